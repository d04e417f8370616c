/*
 * Tests FormDataManager's auth-code requests, its handling of an expired session and its round
 * bitmap, against a local UserCenterServer whose address goes into the usercenter.server property.
 * Each test builds a MainActivityProxy showing GiftDetailPage as the frame the manager works in,
 * and registers an observer that records each count-down start as "what/total". The requests end
 * on a background task and their results reach the UI thread later, so tests poll with settle()
 * before checking the server's last code, toasts and the observer.
 */
package com.priravan.usercenter.single.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.priravan.TestSupport;
import com.priravan.stubs.UserCenterServer;
import com.priravan.usercenter.single.sdk.activity.GiftDetailPage;
import com.priravan.usercenter.single.sdk.activity.LoginPage;
import com.priravan.usercenter.single.sdk.activity.MainActivityProxy;
import com.priravan.usercenter.single.sdk.item.AuthCodeInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Native graphics mode lets drawing into a Bitmap produce real pixels, which the round bitmap test
 * reads with getPixel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormDataManagerTest {
    private UserCenterServer server;
    private MainActivityProxy frame;
    /**
     * JUnit makes a new instance for each test, so the manager and its observers never carry over
     * between tests.
     */
    private final FormDataManager manager = new FormDataManager();
    private final List<String> told = new ArrayList<String>();
    private final FormDataManager.AuthCodeCountDownObserver observer = new FormDataManager.AuthCodeCountDownObserver() {
        @Override
        public void startCountDown(int what, int totalCount) {
            told.add(what + "/" + totalCount);
        }
    };

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        server = new UserCenterServer();
        // Set before the frame is built, so that all requests go to this server.
        System.setProperty("usercenter.server", server.address());
        frame = Robolectric.buildActivity(MainActivityProxy.class, new Intent(RuntimeEnvironment.getApplication(),
                MainActivityProxy.class).putExtra(MainActivityProxy.EXTRA_PAGE, GiftDetailPage.class.getName()))
                .setup().get();
        // Registered for every test; the registration test adds it a second time.
        manager.registerAuthCodeCountDownObserver(observer);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Lets the AsyncTask's request run and its result reach the UI thread, until done() or 5 s.
     */
    private static void settle(Callable<Boolean> done) throws Exception {
        // done is checked before each wait, so a condition that is already true costs no sleep;
        // one that is never true takes all 50 rounds of 100 ms.
        for (int i = 0; i < 50 && !done.call(); i++) {
            Thread.sleep(100);
            // Runs on the test thread what the task posted to the main looper, such as toasts and
            // count-down calls.
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void phoneCodeLandsInTheInfoAndStartsTheCountDown() throws Exception {
        // Name, phone, no email and 1; the code the server hands out must land in this same info
        // object.
        AuthCodeInfo info = new AuthCodeInfo("player", "13800000000", null, 1);
        manager.getTelAuthCode(frame, info);
        settle(() -> !told.isEmpty());

        assertEquals(server.lastCode, info.getValidCode());
        // One start for the phone wait, with 60 as the total count.
        assertEquals(Arrays.asList(FormDataManager.GET_TEL_CODE_WAITING + "/60"), told);
    }

    @Test
    public void emailCodeLandsInTheInfoAndStartsTheEmailCountDown() throws Exception {
        AuthCodeInfo info = new AuthCodeInfo("player", null, "player@example.com", 1);
        manager.getEmailAuthCode(frame, info);
        settle(() -> !told.isEmpty());

        assertEquals(server.lastCode, info.getValidCode());
        assertEquals(Arrays.asList(FormDataManager.GET_EMAIL_CODE_WAITING + "/60"), told);
    }

    @Test
    public void observerRegisteredTwiceIsToldOnceAndAnUnregisteredOneNot() throws Exception {
        final List<String> other = new ArrayList<String>();
        FormDataManager.AuthCodeCountDownObserver removed = new FormDataManager.AuthCodeCountDownObserver() {
            @Override
            public void startCountDown(int what, int totalCount) {
                other.add("told");
            }
        };
        // observer was already registered in setUp, so this is its second registration, and told
        // must still get exactly one entry.
        manager.registerAuthCodeCountDownObserver(observer);
        manager.registerAuthCodeCountDownObserver(removed);
        manager.unregisterAuthCodeCountDownObserver(removed);
        manager.getTelAuthCode(frame, new AuthCodeInfo("player", "13800000000", null, 1));
        settle(() -> !told.isEmpty());

        assertEquals(1, told.size());
        assertTrue(other.isEmpty());
    }

    @Test
    public void refusedRequestShowsTheServersMessage() throws Exception {
        // An empty phone number should be refused, with the server's message shown as a toast and
        // no count-down started.
        manager.getTelAuthCode(frame, new AuthCodeInfo("player", "", null, 1));
        settle(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(told.isEmpty());
    }

    @Test
    public void unreachableServerShowsNothing() throws Exception {
        server.stop();
        AuthCodeInfo info = new AuthCodeInfo("player", "13800000000", null, 1);
        manager.getTelAuthCode(frame, info);
        // Nothing can signal completion here, so settle waits the full 5 s before the checks that
        // nothing happened.
        settle(() -> false);

        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(info.getValidCode());
        assertTrue(told.isEmpty());
    }

    @Test
    public void expiredSessionToastsAndOpensLoginPage() {
        // An empty message should give the default expiry text and put LoginPage on top; a given
        // message should be shown as it is.
        manager.login(frame, "");
        ShadowLooper.idleMainLooper();
        assertEquals("登录信息已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertTrue(frame.getTopPage() instanceof LoginPage);

        manager.login(frame, "请重新登录");
        ShadowLooper.idleMainLooper();
        assertEquals("请重新登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void roundBitmapIsTheCentredSquareMaskedToACircle() {
        // 200x100 red with the middle 100 columns, x 50 to 149, blue, so the centred 100x100
        // square is all blue.
        Bitmap wide = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.RED);
        for (int x = 50; x < 150; x++) {
            for (int y = 0; y < 100; y++) {
                wide.setPixel(x, y, Color.BLUE);
            }
        }
        Bitmap round = FormDataManager.toRoundBitmap(wide);
        assertEquals(100, round.getWidth());
        assertEquals(100, round.getHeight());
        // (50, 2) is 48 from the centre (50, 50), inside the radius of 50, so it must be blue,
        // which shows the crop took the middle columns; the corners (0, 0) and (99, 99) are about
        // 70 away and must be fully transparent.
        assertEquals(Color.BLUE, round.getPixel(50, 50));
        assertEquals(Color.BLUE, round.getPixel(50, 2));
        assertEquals(0, Color.alpha(round.getPixel(0, 0)));
        assertEquals(0, Color.alpha(round.getPixel(99, 99)));

        // The shorter side sets the square, so 60x90 gives 60x60; null gives null.
        Bitmap tall = FormDataManager.toRoundBitmap(Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888));
        assertEquals(60, tall.getWidth());
        assertEquals(60, tall.getHeight());
        assertNull(FormDataManager.toRoundBitmap(null));
    }
}
