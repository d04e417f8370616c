/*
 * Runs whole downloads of AnzhiMutiThreadDownloadTask against a FileServer that serves a temporary
 * "www" folder and records each request as "GET <path> bytes=<range>". Each test writes random
 * bytes into that folder, submits a task through AnzhiDownloadTaskExecutor, and waits on a
 * Recorder until the download completes, fails or is stopped. It then checks the callback events,
 * the requests the server saw, the bytes in the target file, and the per-part rows in
 * AnzhiTableDownloadThread. Some tests add their own server contexts to pace a response, fail one
 * range, answer 200 to a range, hold a body open or redirect. The last two tests cover the folder
 * settings in AnzhiDownloadConfig and an APK link clicked inside the user-center web page.
 */
package com.priravan.download.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.priravan.TestSupport;
import com.priravan.download.lib.model.AnzhiDownloadInfo;
import com.priravan.download.lib.model.AnzhiDownloadThreadInfo;
import com.priravan.stubs.FileServer;
import com.priravan.usercenter.single.sdk.activity.AanzhiServiceWebPage;
import com.priravan.usercenter.single.sdk.activity.MainActivityProxy;
import com.priravan.usercenter.single.sdk.control.UcdownLoadManage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context context;
    private File www;
    private FileServer server;

    /**
     * Collects callback events in order. The progressed latch opens on the first progress report.
     * The done latch opens on complete, on failed, or on a progress report with state 3. The last
     * field keeps the most recent info from a failure or a progress report so the tests can read
     * error type, state and byte count.
     */
    static class Recorder implements AnzhiMutiThreadDownloadTask.DownloadCallback {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch progressed = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(1);
        volatile AnzhiDownloadInfo last;

        @Override
        public void onDownloadStart(AnzhiDownloadInfo info) {
            events.add("start");
        }

        @Override
        public void onDownloadComplete(AnzhiDownloadInfo info) {
            events.add("complete");
            done.countDown();
        }

        @Override
        public void onDownloadFailed(AnzhiDownloadInfo info) {
            events.add("failed");
            last = info;
            done.countDown();
        }

        @Override
        public void onDownloadProgressed(AnzhiDownloadInfo info) {
            events.add("progress" + info.getDownloadState());
            last = info;
            progressed.countDown();
            // A stopped download reports its end only as progress with state 3 rather than through
            // a separate callback, so this is the cancel tests' end signal.
            if (info.getDownloadState() == 3) {
                done.countDown();
            }
        }

        @Override
        public void onDownloadSuspended(AnzhiDownloadInfo info) {
            events.add("suspended");
        }

        /**
         * Sixty seconds leaves room for the paced 3,000,000-byte download; the message lists the
         * events seen so far if it times out.
         */
        void await() throws InterruptedException {
            assertTrue("download did not end: " + events, done.await(60, TimeUnit.SECONDS));
        }
    }

    @Before
    public void setUp() throws Exception {
        // Clears the singletons before each test, such as the executors and the part table, so
        // queued aids and stored parts from an earlier test do not carry over.
        TestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        www = tmp.newFolder("www");
        server = new FileServer(www);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The target file is <tmp>/<aid>.apk, so two infos with the same aid share one file, and the
     * download URL is the server's URL for the given path.
     */
    private AnzhiDownloadInfo info(long aid, String path, long size) {
        return new AnzhiDownloadInfo(aid, path, "com.example.game", server.url(path),
                new File(tmp.getRoot(), aid + ".apk").getPath(), size);
    }

    /**
     * Each call makes a new Recorder, so starting the same aid twice gives two separate event
     * logs.
     */
    private Recorder start(AnzhiDownloadInfo info) {
        Recorder recorder = new Recorder();
        AnzhiMutiThreadDownloadTask task = new AnzhiMutiThreadDownloadTask(context, info);
        task.setDownloadCallback(recorder);
        AnzhiDownloadTaskExecutor.execute(task);
        return recorder;
    }

    /**
     * A clean run starts with "start", reports at least one progress with state 1, completes
     * exactly once and never fails.
     */
    private void assertCompletedOnce(Recorder recorder) {
        assertEquals("start", recorder.events.get(0));
        assertTrue(recorder.events.contains("progress1"));
        assertEquals(1, Collections.frequency(recorder.events, "complete"));
        assertFalse(recorder.events.contains("failed"));
    }

    @Test
    public void smallFileDownloadsInOnePart() throws Exception {
        byte[] data = TestSupport.writeRandomFile(new File(www, "small.apk"), 100_000);
        AnzhiDownloadInfo info = info(101, "small.apk", data.length);
        Recorder recorder = start(info);
        recorder.await();

        assertCompletedOnce(recorder);
        assertArrayEquals(data, Files.readAllBytes(new File(info.getApkPath()).toPath()));
        // A 100,000-byte file takes a single request whose range is 0 to size - 1, both ends
        // inclusive.
        assertEquals(Arrays.asList("GET /small.apk bytes=0-99999"), server.requests);
        // the ended download is no longer reported as queued, though no other task was submitted
        TestSupport.waitFor(() -> !AnzhiDownloadTaskExecutor.getInstance().isInQueue(101L));
    }

    @Test
    public void aPartThatFailsForGoodStopsTheOtherParts() throws Exception {
        final byte[] data = TestSupport.writeRandomFile(new File(www, "parts.apk"), 3_000_000);
        final Pattern range = Pattern.compile("bytes=(\\d+)-(\\d+)");
        // the range of part 1 gets 404; the others are sent at about 300 KB/s, so that parts run side by side
        server.server().createContext("/paced/", exchange -> {
            Matcher m = range.matcher(exchange.getRequestHeaders().getFirst("Range"));
            assertTrue(m.matches());
            int from = Integer.parseInt(m.group(1));
            int to = Integer.parseInt(m.group(2));
            // 600,001 is where part 1 starts (part k starts at k × 600,001), so only that part's
            // request gets a 404.
            if (from == 600_001) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // Sends 6000 bytes every 20 ms, about 300 KB/s, so the whole 2.4 MB of the four good
            // parts would take several seconds and the parts are still running when part 1 fails.
            exchange.sendResponseHeaders(206, to - from + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = from; i <= to; i += 6000) {
                    out.write(data, i, Math.min(6000, to - i + 1));
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        Recorder recorder = start(info(109, "paced/parts.apk", data.length));
        recorder.await();

        // A 404 on a single part is enough to fail the whole download exactly once, with the same
        // error type 8 as a missing file.
        assertEquals(1, Collections.frequency(recorder.events, "failed"));
        assertFalse(recorder.events.contains("complete"));
        assertEquals(8, recorder.last.getErrorType());
        // the other four parts were stopped well before their 2,399,999 bytes
        assertTrue(String.valueOf(recorder.last.getCurrentBytes()), recorder.last.getCurrentBytes() < 1_200_000);
    }

    @Test
    public void anAnswerOf200ToARangeRequestIsAskedAgain() throws Exception {
        final byte[] data = TestSupport.writeRandomFile(new File(www, "whole.apk"), 1000);
        // This context ignores the Range header, answers 200 with the whole body and logs "whole"
        // for each request.
        server.server().createContext("/whole/", exchange -> {
            server.requests.add("whole");
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        });
        Recorder recorder = start(info(110, "whole/a.apk", data.length));
        // A second request, with no failure reported, shows that the task answers a 200 to a range
        // request by asking again instead of accepting the body or giving up.
        TestSupport.waitFor(() -> server.requests.size() == 2);
        assertFalse(recorder.events.toString(), recorder.events.contains("failed"));

        // Cancelling by aid stops the running task, which then ends with a progress report of
        // state 3.
        assertTrue(AnzhiDownloadTaskExecutor.cancel(110));
        recorder.await();
        assertEquals(3, recorder.last.getDownloadState());
    }

    @Test
    public void largeFileDownloadsInFiveRangesAndPartsCoverTheFile() throws Exception {
        byte[] data = TestSupport.writeRandomFile(new File(www, "big.apk"), 3_000_000);
        AnzhiDownloadInfo info = info(102, "big.apk", data.length);
        Recorder recorder = start(info);
        recorder.await();

        assertCompletedOnce(recorder);
        assertArrayEquals(data, Files.readAllBytes(new File(info.getApkPath()).toPath()));
        // sectionSize = 3,000,000 / 5; each part is sectionSize + 1 bytes, the last clamped to the end.
        // A part that is helped before it connects asks only for its lower half, so only starts are checked.
        for (String from : new String[] { "0-", "600001-", "1200002-", "1800003-", "2400004-" }) {
            // With 3,000,000 bytes, sectionSize is 600,000 and each part spans 600,001 bytes, so
            // the starts are 0, 600,001, 1,200,002, 1,800,003 and 2,400,004.
            assertTrue(server.requests.toString(),
                    server.requests.stream().anyMatch(r -> r.startsWith("GET /big.apk bytes=" + from)));
        }
        long total = 0;
        // Each part row stored for aid 102 must end in state 5, and the part sizes must add up to
        // the file length.
        for (AnzhiDownloadThreadInfo part : AnzhiTableDownloadThread.getInstance(context).find("aid=102", null, null,
                null)) {
            assertEquals(5, part.getState());
            total += part.getThreadSize();
        }
        assertEquals(data.length, total);

        // the file is deleted and the same aid is downloaded again from its finished parts
        assertTrue(new File(info.getApkPath()).delete());
        // The part rows from the first run are still stored with state 5, and this run must still
        // produce a complete, byte-for-byte equal file.
        recorder = start(info(102, "big.apk", data.length));
        recorder.await();

        assertCompletedOnce(recorder);
        assertArrayEquals(data, Files.readAllBytes(new File(info.getApkPath()).toPath()));
    }

    @Test
    public void resumeFetchesOnlyTheMissingRange() throws Exception {
        byte[] data = TestSupport.writeRandomFile(new File(www, "resume.apk"), 1_000_000);
        AnzhiDownloadInfo info = info(103, "resume.apk", data.length);
        // an earlier run stopped with part 0 at 200,000 of 500,000 bytes and part 1 finished
        try (RandomAccessFile apk = new RandomAccessFile(info.getApkPath(), "rw")) {
            // Builds the target file as an earlier run would have left it: full length, with part
            // 0's first 200,000 bytes and all of part 1 written.
            apk.setLength(data.length);
            apk.write(data, 0, 200_000);
            apk.seek(500_000);
            apk.write(data, 500_000, 500_000);
        }
        // Part 0 covers 0–499,999 with 200,000 bytes done and state 0; part 1 covers
        // 500,000–999,999, is fully done and has state 5.
        addPart(103, 0, 0, 499_999, 200_000, 0);
        addPart(103, 1, 500_000, 999_999, 500_000, 5);
        // 700,000 is the sum of both parts' done bytes (200,000 + 500,000).
        info.setCurrentBytes(700_000);

        Recorder recorder = start(info);
        recorder.await();

        assertCompletedOnce(recorder);
        // Only the rest of part 0 is fetched: from 200,000, its stored rangeFrom, to 499,999;
        // finished part 1 is not requested again.
        assertEquals(Arrays.asList("GET /resume.apk bytes=200000-499999"), server.requests);
        assertArrayEquals(data, Files.readAllBytes(new File(info.getApkPath()).toPath()));
    }

    @Test
    public void resumeOfAFileOver2GiBCountsEveryByte() throws Exception {
        // 3,000,000,000 is above Integer.MAX_VALUE (2,147,483,647), so any byte count or offset
        // kept in an int would overflow.
        long size = 3_000_000_000L;
        byte[] tail = new byte[1000];
        new Random(1).nextBytes(tail);
        // sparse files: only the last 1000 bytes are written
        try (RandomAccessFile served = new RandomAccessFile(new File(www, "huge.apk"), "rw")) {
            served.seek(size - tail.length);
            served.write(tail);
        }
        AnzhiDownloadInfo info = info(112, "huge.apk", size);
        // Part 0 covers 0 to size - 1001 and is finished; part 1 covers the last 1000 bytes and
        // has none done. Only that tail should be fetched and written at the right offset.
        addPart(112, 0, 0, size - 1001, size - 1000, 5);
        addPart(112, 1, size - 1000, size - 1, 0, 0);
        info.setCurrentBytes(size - 1000);
        Recorder recorder = start(info);
        recorder.await();

        assertCompletedOnce(recorder);
        byte[] written = new byte[tail.length];
        try (RandomAccessFile apk = new RandomAccessFile(info.getApkPath(), "r")) {
            apk.seek(size - tail.length);
            apk.readFully(written);
        }
        assertArrayEquals(tail, written);
    }

    /**
     * rangeFrom is stored as from + done, the next byte still to fetch, while threadSize is the
     * whole part's length. For resume part 0: rangeFrom 200,000, rangeTo 499,999, threadSize
     * 500,000. add must return a row id above 0.
     */
    private void addPart(long aid, int id, long from, long to, long done, int state) {
        AnzhiDownloadThreadInfo part = new AnzhiDownloadThreadInfo();
        part.setAid(aid);
        part.setThreadId(id);
        part.setRangeFrom(from + done);
        part.setRangeTo(to);
        part.setThreadSize(to - from + 1);
        part.setCurrentBytes(done);
        part.setState(state);
        assertTrue(AnzhiTableDownloadThread.getInstance(context).add(part) > 0);
    }

    @Test
    public void cancelRemovesAQueuedTaskAndStopsARunningOneWithState3() throws Exception {
        final byte[] data = TestSupport.writeRandomFile(new File(www, "slow.apk"), 200_000);
        final CountDownLatch release = new CountDownLatch(1);
        // Declares 100,000 bytes, sends 50,000, then holds the body open until release, so the
        // download keeps running while the test cancels.
        server.server().createContext("/slow/", exchange -> {
            exchange.sendResponseHeaders(206, 100_000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data, 0, 50_000);
                out.flush();
                release.await(30, TimeUnit.SECONDS);
                out.write(data, 50_000, 50_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        AnzhiDownloadInfo running = info(104, "slow/a.apk", data.length);
        Recorder runningRecorder = start(running);
        // Waiting for the first progress report makes sure aid 104 is already running before the
        // other two tasks are submitted.
        assertTrue(runningRecorder.progressed.await(30, TimeUnit.SECONDS));
        // the same aid waits for the running download's lock and holds the executor's only worker
        Recorder waitingRecorder = start(info(104, "slow/a.apk", data.length));
        // Aid 105 waits behind the blocked worker and is never run, which is why its file does not
        // have to exist on the server.
        Recorder queuedRecorder = start(info(105, "small.apk", data.length));
        assertTrue(AnzhiDownloadTaskExecutor.getInstance().isInQueue(105L));

        assertTrue(AnzhiDownloadTaskExecutor.cancel(105));
        assertFalse(AnzhiDownloadTaskExecutor.getInstance().isInQueue(105L));
        // Cancelling a running aid also returns true.
        assertTrue(AnzhiDownloadTaskExecutor.cancel(104));
        // the waiting task is queued or already taken by the worker: a second call cancels it then
        AnzhiDownloadTaskExecutor.cancel(104);
        assertFalse(AnzhiDownloadTaskExecutor.getInstance().isInQueue(104L));
        // The server finishes the body only after the cancel, so the running task must end with
        // state 3 instead of completing.
        release.countDown();

        runningRecorder.await();
        assertEquals(3, runningRecorder.last.getDownloadState());
        assertFalse(runningRecorder.events.contains("complete"));
        assertFalse(waitingRecorder.events.contains("complete"));
        assertTrue(queuedRecorder.events.isEmpty());
    }

    @Test
    public void notFoundFailsWithErrorType8() throws Exception {
        // No file is written to www here, so the request finds nothing and fails with the same
        // error type 8 as the 404 part above.
        Recorder recorder = start(info(106, "missing.apk", 1000));
        recorder.await();

        assertEquals(Arrays.asList("start", "failed"), recorder.events);
        assertEquals(8, recorder.last.getErrorType());
    }

    @Test
    public void redirectIsFollowedToTheFile() throws Exception {
        byte[] data = TestSupport.writeRandomFile(new File(www, "target.apk"), 50_000);
        // Answers with a 302 whose Location points to target.apk; the task must follow it and save
        // that file's bytes.
        server.server().createContext("/moved.apk", exchange -> {
            exchange.getResponseHeaders().set("Location", server.url("target.apk"));
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        AnzhiDownloadInfo info = info(107, "moved.apk", data.length);
        Recorder recorder = start(info);
        recorder.await();

        assertCompletedOnce(recorder);
        assertArrayEquals(data, Files.readAllBytes(new File(info.getApkPath()).toPath()));
    }

    @Test
    public void moreBytesThanTheSizeFailsWithErrorType3() throws Exception {
        AnzhiDownloadInfo info = info(108, "small.apk", 1000);
        // Stored progress of 2000 bytes is larger than the 1000-byte size, so the task fails with
        // error type 3 before it sends any request.
        info.setCurrentBytes(2000);
        Recorder recorder = start(info);
        recorder.await();

        assertEquals(Arrays.asList("start", "failed"), recorder.events);
        assertEquals(3, recorder.last.getErrorType());
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void configFolders() {
        // Download folder type -1 maps to the app's private "plugin" dir and type 1 to
        // <external>/Download/<package>; the backup folder uses Download1, and the image cache
        // with a null context is <external>/Download.
        String external = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
        assertEquals(context.getDir("plugin", Context.MODE_PRIVATE).getAbsolutePath(),
                AnzhiDownloadConfig.getDownloadDir(context, -1, "x"));
        assertEquals(external + "/Download/" + context.getPackageName(),
                AnzhiDownloadConfig.getDownloadDir(context, 1, "x"));
        assertEquals(external + "/Download1/" + context.getPackageName(), AnzhiDownloadConfig.getBackDownloadDir(context));
        assertEquals(external + "/Download", AnzhiDownloadConfig.getImgCacheDir(null));
    }

    @Test
    public void apkLinkInAWebPageIsDownloadedToTheConfigFolderAndOpenedForInstall() throws Exception {
        byte[] data = TestSupport.writeRandomFile(new File(www, "game.apk"), 80_000);
        // Opens the service web page inside MainActivityProxy, then calls its WebView's download
        // listener with the APK MIME type and size, as a clicked link would.
        Intent start = new Intent(context, MainActivityProxy.class)
                .putExtra(MainActivityProxy.EXTRA_PAGE, AanzhiServiceWebPage.class.getName());
        AanzhiServiceWebPage page = (AanzhiServiceWebPage) Robolectric.buildActivity(MainActivityProxy.class, start)
                .setup().get().getTopPage();

        shadowOf(page.getWebView()).getDownloadListener().onDownloadStart(server.url("game.apk"), "ua", "",
                UcdownLoadManage.APK_TYPE, data.length);

        Intent install = null;
        // Polls for up to 300 × 100 ms = 30 s until the download has started an activity.
        for (int i = 0; i < 300 && install == null; i++) {
            Thread.sleep(100);
            install = shadowOf((Application) context).getNextStartedActivity();
        }
        // The APK is saved under the type-1 download folder with the file name taken from the URL.
        File apk = new File(AnzhiDownloadConfig.getDownloadDir(context, 1, null), "game.apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(UcdownLoadManage.APK_TYPE, install.getType());
        assertEquals(apk.getPath(), install.getData().getPath());
        assertArrayEquals(data, Files.readAllBytes(apk.toPath()));
        // The link's URL is remembered under "bbs_load_url" in the "usercenter_data" preferences.
        assertEquals(server.url("game.apk"), context.getSharedPreferences("usercenter_data", 0)
                .getString("bbs_load_url", null));
    }
}
