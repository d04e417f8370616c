/*
 * Copies the library file named by the bspatch.lib system property to lib/libbspatch_az.so under
 * the app's data directory before BSDiff.getInstance is called. It then writes two text files into
 * a temporary folder, runs the external bsdiff command there to make game.patch, and applies that
 * patch with bspatchSafe to produce patched.txt. Finally it prints whether the native patcher
 * reports itself enabled, the patch size, and whether patched.txt equals new.txt byte for byte.
 */
import android.content.Context;

import com.priravan.market.util.BSDiff;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * BSDiff: installs the stand-in libbspatch_az.so into the app's data "lib" folder (the package
 * installer's part), makes a patch with Debian's bsdiff and applies it.
 * mvn -q test -Dtest=PatchExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class PatchExample {

    @Test
    public void patch() throws Throwable {
        Context context = RuntimeEnvironment.getApplication();
        File lib = new File(context.getApplicationInfo().dataDir, "lib/libbspatch_az.so");
        lib.getParentFile().mkdirs();
        // Files.copy without REPLACE_EXISTING throws FileAlreadyExistsException if the library is
        // already at that path.
        Files.copy(Paths.get(System.getProperty("bspatch.lib")), lib.toPath());
        File dir = Files.createTempDirectory("patch").toFile();
        Files.write(new File(dir, "old.txt").toPath(), "version 1 of the game\n".repeat(100).getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "new.txt").toPath(), "version 2 of the game\n".repeat(120).getBytes(StandardCharsets.UTF_8));
        // The process runs in dir, so the relative file names resolve there, and waitFor blocks
        // until bsdiff exits, before the patch is applied.
        new ProcessBuilder("bsdiff", "old.txt", "new.txt", "game.patch").directory(dir).inheritIO().start().waitFor();

        BSDiff patcher = BSDiff.getInstance(context);
        System.out.println("native enabled: " + patcher.isNativeEnabled());
        patcher.bspatchSafe(dir + "/old.txt", dir + "/patched.txt", dir + "/game.patch");
        // Files.mismatch returns -1 exactly when the two files have identical content.
        System.out.println("patch of " + new File(dir, "game.patch").length() + " bytes; patched file equals new.txt: "
                + (Files.mismatch(new File(dir, "patched.txt").toPath(), new File(dir, "new.txt").toPath()) == -1));
    }
}
