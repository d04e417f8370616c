/*
 * Stand-in for libbspatch_az.so, the outside native patch library that BSDiff loads from the app's
 * data "lib" folder. It exports the same JNI entry point and hands the work to Debian's bspatch
 * program (package bsdiff): argv = {old file, new file, patch file}; returns bspatch's exit status,
 * or -1 when it cannot be run.
 */
#include <jni.h>
#include <spawn.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>

extern char **environ;

JNIEXPORT jint JNICALL Java_com_priravan_market_util_BSDiff_bspatch(JNIEnv *env, jclass cls, jobjectArray argv)
{
    char *args[5] = { "bspatch", NULL, NULL, NULL, NULL };
    jint result = -1;
    int i;
    if (argv == NULL || (*env)->GetArrayLength(env, argv) < 3) {
        return -1;
    }
    for (i = 0; i < 3; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, argv, i);
        const char *chars = s == NULL ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
        args[i + 1] = chars == NULL ? NULL : strdup(chars);
        if (chars != NULL) {
            (*env)->ReleaseStringUTFChars(env, s, chars);
        }
        if (args[i + 1] == NULL) {
            goto done;
        }
    }
    pid_t pid;
    int status;
    if (posix_spawnp(&pid, "bspatch", NULL, NULL, args, environ) == 0 && waitpid(pid, &status, 0) == pid
            && WIFEXITED(status)) {
        result = WEXITSTATUS(status);
    }
done:
    for (i = 1; i < 4; i++) {
        free(args[i]);
    }
    return result;
}
