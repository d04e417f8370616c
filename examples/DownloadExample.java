/*
 * Writes 3,000,000 random bytes to game.apk in a temporary folder, serves that folder with the
 * stub FileServer, and downloads the file into downloaded.apk with an AnzhiMutiThreadDownloadTask
 * started through AnzhiDownloadTaskExecutor. The callback prints each event. Both complete and
 * failed count the latch down, so the test thread stops waiting on either outcome. After the wait,
 * it prints the requests the server recorded and whether the downloaded bytes equal the served
 * ones, then stops the server.
 */
import com.priravan.download.lib.AnzhiDownloadTaskExecutor;
import com.priravan.download.lib.AnzhiMutiThreadDownloadTask;
import com.priravan.download.lib.model.AnzhiDownloadInfo;
import com.priravan.stubs.FileServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The download library: serves a 3 MB file from the stub server, downloads it in parts and prints
 * what the callback reports.
 * mvn -q test -Dtest=DownloadExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

    @Test
    public void download() throws Exception {
        File www = Files.createTempDirectory("www").toFile();
        byte[] data = new byte[3_000_000];
        new Random().nextBytes(data);
        try (FileOutputStream out = new FileOutputStream(new File(www, "game.apk"))) {
            out.write(data);
        }
        FileServer server = new FileServer(www);
        File apk = new File(www, "downloaded.apk");
        // The expected size is data.length, so the info matches the file being served, and the
        // download target is the path of apk in the same folder.
        AnzhiDownloadInfo info = new AnzhiDownloadInfo(1, "game", "com.example.game", server.url("game.apk"),
                apk.getPath(), data.length);
        // Only onDownloadComplete and onDownloadFailed count this down. A suspended download
        // leaves the wait running until the 60-second limit.
        final CountDownLatch done = new CountDownLatch(1);
        AnzhiMutiThreadDownloadTask task = new AnzhiMutiThreadDownloadTask(RuntimeEnvironment.getApplication(), info);
        task.setDownloadCallback(new AnzhiMutiThreadDownloadTask.DownloadCallback() {
            public void onDownloadStart(AnzhiDownloadInfo i) {
                System.out.println("start " + i.getIntegrateUrl());
            }

            public void onDownloadProgressed(AnzhiDownloadInfo i) {
                System.out.println("progress " + i.getCurrentBytes() + "/" + i.getAppSize());
            }

            public void onDownloadComplete(AnzhiDownloadInfo i) {
                System.out.println("complete " + i);
                done.countDown();
            }

            public void onDownloadFailed(AnzhiDownloadInfo i) {
                System.out.println("failed " + i);
                done.countDown();
            }

            public void onDownloadSuspended(AnzhiDownloadInfo i) {
                System.out.println("suspended " + i);
            }
        });
        AnzhiDownloadTaskExecutor.execute(task);
        // The boolean result of await is not used, so after 60 seconds the code goes on to print
        // and compare whatever is on disk.
        done.await(60, TimeUnit.SECONDS);
        System.out.println("server saw: " + server.requests);
        // Arrays.equals is true only if the lengths and every byte match.
        System.out.println("file " + apk + " equals the served one: "
                + Arrays.equals(data, Files.readAllBytes(apk.toPath())));
        // The server is stopped only after the downloaded file has been read back.
        server.stop();
    }
}
