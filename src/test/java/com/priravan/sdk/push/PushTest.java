/*
 * Tests the AnzhiPush client against a PushServer stub that serves a JSON config file and logs
 * what the client asks for. The logged events include "config", "skey", "push <pids>", "have_read
 * <pid> <pkg>" and "show_push <pid> <pkg>". The helpers build config files and push entries, sign
 * in a user and make a client that records each shown pid. The tests start the client, poll with
 * TestSupport.waitFor, and compare the shown pids, the server events and the rows in PushDB. Other
 * tests cover the serial number, installed games, the due-time query and PushHttpEngine's handling
 * of 200, 304 and retries.
 */
package com.priravan.sdk.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;

import com.priravan.TestSupport;
import com.priravan.stubs.PushServer;
import com.priravan.usercenter.single.sdk.control.DataControl;
import com.priravan.usercenter.single.sdk.item.UserInfo;
import com.priravan.usercenter.single.sdk.util.Des3Util;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The 24-character key passed to Des3Util for the serial number kept in PushDB and in the
     * external .sn file.
     */
    private static final String SN_KEY = "012345678901234567890123";
    /**
     * Used as end_time for every push and stored row, so that none of them ends during a test.
     */
    private static final long FAR = 4_102_444_800L;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context context;
    private PushServer server;
    private final List<String> shown = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        // PushHttpEngine reads the setting once: every test's server takes the same port
        String address = System.getProperty("push.server");
        // Keeps the port after the last colon of the earlier address, or port 0 (any free port) on
        // the first test, so the address the engine read once stays valid.
        server = new PushServer(address == null ? 0 : Integer.parseInt(address.replaceAll(".*:", "")),
                data(new JSONArray()));
        System.setProperty("push.server", server.address());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private File data(JSONArray pushes) throws Exception {
        File file = tmp.newFile();
        // The version is "v" plus the push count, so a config with a different number of pushes
        // has a different version; expire 60 and rand_min 1 / rand_max 2 set the client's config
        // lifetime and random range.
        JSONObject data = new JSONObject().put("version", "v" + pushes.length()).put("switch_level", 1)
                .put("config", new JSONObject().put("expire", 60).put("rand_min", 1).put("rand_max", 2))
                .put("pushes", pushes);
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static JSONObject push(int pid, long updateTime, int platform, int isRepeat, long start, String pkg)
            throws Exception {
        return push(pid, updateTime, platform, isRepeat, start, pkg, 0);
    }

    /**
     * Builds one server push entry: its item has a title "push <pid>" and a game_filter for one
     * package with the given filter value. The show window is 0 to 86400, all day in seconds, and
     * it ends at FAR.
     */
    private static JSONObject push(int pid, long updateTime, int platform, int isRepeat, long start, String pkg,
            int filter) throws Exception {
        JSONObject item = new JSONObject().put("title", "push " + pid).put("game_filter",
                new JSONArray().put(new JSONObject().put("pkg", pkg).put("filter", filter)));
        return new JSONObject().put("pid", pid).put("update_time", updateTime).put("platform", platform)
                .put("is_repeat", isRepeat).put("start_time", start).put("end_time", FAR)
                .put("show_time", new JSONObject().put("start", 0).put("end", 86400)).put("item", item);
    }

    /**
     * Signing in stores a user whose pid "user-1" matches the user column of the rows the tests
     * insert; without it no user is set.
     */
    private AnzhiPush newPush(boolean loggedIn) {
        if (loggedIn) {
            UserInfo user = new UserInfo();
            user.setSid("sid-1");
            user.setPid("user-1");
            DataControl.getInstance(context).setUserInfo(user);
        }
        // initUniqueFlag marks this instance as the current one; another test shows that a later
        // instance calling it stops the earlier one.
        AnzhiPush push = new AnzhiPush("", "", "imei", "imsi", "mac", 35, "Robolectric phone", 1, "rom 1", "320x470",
                "simsn", context.getPackageName(), AnzhiPush.PUSH_PLATFORM_USERCENTER);
        push.initUniqueFlag(context);
        push.setShowPushListener(new AnzhiPush.OnShowPushListener() {
            @Override
            public void onShowPush(int pid, String data) {
                shown.add(pid + "");
            }
        });
        return push;
    }

    @Test
    public void startShowsStoredAndNewDuePushesForThisGameAndFetchesOnlyChangedOnes() throws Exception {
        final String pkg = context.getPackageName();
        long now = System.currentTimeMillis() / 1000;
        // Push 1 is due now for platform 13 and this package; push 2 has filter 1, push 3 is for
        // platform 11, and push 4 starts in an hour.
        server.load(data(new JSONArray().put(push(1, 100, 13, 0, 0, pkg)).put(push(2, 100, 13, 0, 0, pkg, 1))
                .put(push(3, 100, 11, 0, 0, pkg)).put(push(4, 100, 13, 0, now + 3600, pkg))));
        // Stores pid 9 for platform 13 and user-1, repeating, shown all day until FAR, so it is
        // due before anything is fetched.
        PushDB.getInstance(context).insertAPI(9, push(9, 1, 13, 1, 0, pkg).getJSONObject("item").toString(), 1, 0,
                FAR, 0, 86400, 1, 0, 13, "user-1");
        AnzhiPush push = newPush(true);

        push.start(null, context);
        TestSupport.waitFor(() -> shown.size() == 2);
        // The stored push 9 is shown first, then new push 1; push 2 (filter 1), push 3 (platform
        // 11) and push 4 (not yet started) are not shown.
        assertEquals(Arrays.asList("9", "1"), shown);
        // The round fetches the config, the serial key, then details for pushes 1, 2 and 4; push
        // 3's platform does not match, so it is not requested.
        assertEquals(Arrays.asList("config", "skey", "push 1,2,4"), server.events);
        // push 1 is shown before pushes 2 and 4 are stored
        TestSupport.waitFor(() -> PushDB.getInstance(context).queryAPI(4, 13) != null);
        assertNotNull(PushDB.getInstance(context).queryAPI(2, 13));
        // Push 3, for another platform, is never stored.
        assertNull(PushDB.getInstance(context).queryAPI(3, 13));

        // the server changes push 4 only; the stored config has expired
        server.load(data(new JSONArray().put(push(1, 100, 13, 0, 0, pkg)).put(push(2, 100, 13, 0, 0, pkg, 1))
                .put(push(4, 200, 13, 0, 0, pkg))));
        // The stored config is marked expired so the next start fetches the config again.
        PushDB.getInstance(context).updateCDN(0);
        Thread.sleep(1000);
        push.start(null, context);
        TestSupport.waitFor(() -> server.events.size() == 5);
        // The second round fetches the config and only push 4, whose update_time changed from 100
        // to 200; the serial key is not asked for again.
        assertEquals(Arrays.asList("config", "skey", "push 1,2,4", "config", "push 4"), server.events);
        TestSupport.waitFor(() -> PushDB.getInstance(context).queryAPI(4, 13).getUpdatetime() == 200);

        // the next round shows the stored push 4, now due
        Thread.sleep(1000);
        push.start(null, context);
        TestSupport.waitFor(() -> shown.size() == 3);
        assertEquals(Arrays.asList("9", "1", "4"), shown);
        // The third round shows the stored push 4 and makes no new request, because the config
        // fetched in round two is still within its 60-second expiry.
        assertEquals(5, server.events.size());
    }

    @Test
    public void anInstanceStopsOnceAnotherCallsInitUniqueFlag() throws Exception {
        server.load(data(new JSONArray().put(push(1, 100, 13, 0, 0, context.getPackageName()))));
        AnzhiPush first = newPush(true);
        first.start(null, context);
        TestSupport.waitFor(() -> server.events.contains("config"));
        // newPush calls initUniqueFlag on a second instance; after 2.5 s the first one has done no
        // more than its first config fetch and shown nothing.
        newPush(true);
        Thread.sleep(2500);

        assertEquals(Arrays.asList("config"), server.events);
        assertTrue(shown.isEmpty());
    }

    @Test
    public void withNoUserNothingIsFetched() throws Exception {
        // No user is signed in, so the client makes no request at all.
        newPush(false).start(null, context);
        Thread.sleep(1500);

        assertTrue(server.events.isEmpty());
    }

    @Test
    public void clickOnARepeatingPushReportsHaveReadAndMarksIt() throws Exception {
        // Pid 7 is stored as repeating; clicking it must report have_read with this package and
        // set its delete state to 1.
        PushDB.getInstance(context).insertAPI(7, "{}", 1, 0, FAR, 0, 86400, 1, 0, 13, "user-1");
        newPush(true).onClickPush(context, 7);

        TestSupport.waitFor(() -> PushDB.getInstance(context).queryAPI(7, 13).getDelState() == 1);
        assertTrue(server.events.contains("have_read 7 " + context.getPackageName()));
    }

    @Test
    public void receivedPushIsReportedWithThisPackage() throws Exception {
        newPush(true).postPushReceive(context, 8);

        TestSupport.waitFor(() -> server.events.contains("show_push 8 " + context.getPackageName()));
    }

    @Test
    public void serialNumberIsFetchedOnceAndKeptEncrypted() throws Exception {
        AnzhiPush push = newPush(true);
        String sn = push.getSN(context);

        // The serial number is stored in PushDB encrypted with SN_KEY and copied to DataControl's
        // device SN; the second getSN reuses it, so "skey" is asked for only once.
        assertEquals(sn, Des3Util.decrypt(PushDB.getInstance(context).getSN(), SN_KEY));
        assertEquals(PushDB.getInstance(context).getSN(), DataControl.getInstance(context).getDeviceSN());
        assertEquals(sn, push.getSN(context));
        assertEquals(Arrays.asList("skey"), server.events);
    }

    @Test
    public void serialNumberFileOnExternalStorageIsUsed() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "usercenter/.sn");
        file.getParentFile().mkdirs();
        // An encrypted serial number with a trailing newline in <external>/usercenter/.sn is read
        // and decrypted, with no server request.
        Files.write(file.toPath(), (Des3Util.encrypt("SN-FROM-FILE", SN_KEY) + "\n").getBytes(StandardCharsets.UTF_8));

        assertEquals("SN-FROM-FILE", newPush(true).getSN(context));
        assertTrue(server.events.isEmpty());
    }

    @Test
    public void withTheServerDownATempSerialIsKeptAndReused() throws Exception {
        // With the server stopped, getSN falls back to a serial that starts with "temp2_", keeps
        // it as the temp device SN and returns the same value on the next call.
        server.stop();
        AnzhiPush push = newPush(true);
        String sn = push.getSN(context);

        assertTrue(sn, sn.startsWith("temp2_"));
        assertEquals(sn, push.getSN(context));
        assertEquals(sn, DataControl.getInstance(context).getTempDeviceSN());
    }

    @Test
    public void installedGamesAreTheNonSystemPackagesWithTheSdkMetaData() {
        install("com.game.a", true, 0);
        install("com.game.plain", false, 0);
        install("com.system.game", true, ApplicationInfo.FLAG_SYSTEM);

        // Only com.game.a counts: it is not a system app and it has the ANZHI_SINGLE_SDK_VERSIONS
        // meta-data.
        assertEquals("com.game.a", newPush(false).getInstalledGamePkg(context));
    }

    private void install(String pkg, boolean withSdk, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = flags;
        if (withSdk) {
            info.applicationInfo.metaData = new Bundle();
            info.applicationInfo.metaData.putString("ANZHI_SINGLE_SDK_VERSIONS", "3.7");
        }
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test
    public void dueTimeQueryKeepsPushesInsideBothWindowsOfThisPlatform() {
        PushDB db = PushDB.getInstance(context);
        long nowMillis = System.currentTimeMillis();
        long now = nowMillis / 1000;
        java.util.Calendar midnight = java.util.Calendar.getInstance();
        midnight.set(java.util.Calendar.HOUR_OF_DAY, 0);
        midnight.set(java.util.Calendar.MINUTE, 0);
        midnight.set(java.util.Calendar.SECOND, 0);
        midnight.set(java.util.Calendar.MILLISECOND, 0);
        // Seconds since local midnight; the show window columns are seconds of the day, while
        // start and end are epoch seconds.
        int secondOfDay = (int) (now - midnight.getTimeInMillis() / 1000);
        // Row 1 is inside both windows for platform 13; each of the other rows misses one
        // condition: not yet started, already ended, outside today's hours, or another platform.
        db.insertAPI(1, "due", 0, now - 10, now + 10, secondOfDay - 10, secondOfDay + 10, 0, 0, 13, "u");
        db.insertAPI(2, "not started", 0, now + 10, now + 20, 0, 86400, 0, 0, 13, "u");
        db.insertAPI(3, "ended", 0, now - 20, now - 10, 0, 86400, 0, 0, 13, "u");
        db.insertAPI(4, "outside the hours", 0, now - 10, now + 10, secondOfDay + 10, secondOfDay + 20, 0, 0, 13, "u");
        db.insertAPI(5, "other platform", 0, now - 10, now + 10, 0, 86400, 0, 0, 11, "u");

        // This overload takes the current time in milliseconds and a platform and returns the due
        // rows.
        List<APIItem> due = db.queryAPI(nowMillis, 13);
        assertEquals(1, due.size());
        assertEquals("due", due.get(0).getData());
    }

    @Test
    public void httpEngineReturnsBodyAndHeadersOn200NullOn304AndRetriesOnceAfterAnError() throws Exception {
        PushHttpEngine engine = new PushHttpEngine(context);
        // request returns the body and two header values; passing the third value back gets a 304
        // with a null result, and passing the second value back gets a null result too.
        String[] first = engine.request(PushHttpEngine.CDN_URL);
        assertEquals(200, engine.getCode());
        assertTrue(first[0].contains("\"version\""));
        assertNull(engine.request(PushHttpEngine.CDN_URL, null, first[2]));
        assertEquals(304, engine.getCode());
        assertNull(engine.request(PushHttpEngine.CDN_URL, first[1], null));

        final AtomicInteger calls = new AtomicInteger();
        HttpServer flaky = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        flaky.createContext("/", exchange -> {
            // The first call closes the connection with no response; the engine retries once, gets
            // "ok", and returns null for both header values because the stub sends none.
            if (calls.incrementAndGet() == 1) {
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        flaky.start();
        String[] retried = engine.request("http://127.0.0.1:" + flaky.getAddress().getPort() + "/x");
        flaky.stop(0);
        // Exactly two calls prove the engine retried once and no more.
        assertArrayEquals(new String[] { "ok", null, null }, retried);
        assertEquals(2, calls.get());
    }
}
