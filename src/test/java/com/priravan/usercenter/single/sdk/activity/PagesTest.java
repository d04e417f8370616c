/*
 * Opens the plugin pages of MainActivityProxy under Robolectric and checks what each one shows,
 * loads and reports. Each test opens a page through show(), which names the page class in
 * EXTRA_PAGE, builds the activity and returns its top page. The test then works the page through
 * views found by their text, the page's WebView clients and the JavaScript object registered as
 * "Android". setUp resets shared state, points the usercenter.server property at a loopback
 * address and sets the proxy's static app key, secret and result callback, whose calls are
 * collected in results. Login replies are encrypted under SECRET, the same value the proxy holds
 * as sAppSecret, so only they are expected to log a user in.
 */
package com.priravan.usercenter.single.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.priravan.TestSupport;
import com.priravan.plugin.framework.PluginPage;
import com.priravan.usercenter.plugin.R;
import com.priravan.usercenter.single.sdk.control.DataControl;
import com.priravan.usercenter.single.sdk.item.GiftbagInfo;
import com.priravan.usercenter.single.sdk.util.Des3Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    /**
     * 24 characters long; a reply encrypted under any other key of the same length is expected to
     * be refused.
     */
    private static final String SECRET = "0123456789abcdefghijklmn";
    /**
     * Each call of the proxy's callback as "code json", in order; the tests read the first one
     * with results.get(0).
     */
    private final List<String> results = new ArrayList<String>();
    private MainActivityProxy proxy;

    @Before
    public void setUp() throws Exception {
        // Each test starts from reset shared state; the refused-login test expects DataControl to
        // hold no user.
        TestSupport.resetSingletons();
        System.setProperty("usercenter.server", "http://127.0.0.1:9");
        MainActivityProxy.sAppKey = "key-1";
        MainActivityProxy.sAppSecret = SECRET;
        // The callback field is static, so each test sets it again to append to its own results
        // list.
        MainActivityProxy.sCallback = new MainActivityProxy.Callback() {
            @Override
            public void onResult(int code, String json) {
                results.add(code + " " + json);
            }
        };
    }

    /**
     * Adds the page's class name to whatever extras the caller put in intent, builds the activity
     * through setup(), and casts the top page to the asked type, so a different page on top fails
     * with ClassCastException.
     */
    private <T extends PluginPage> T show(Class<T> page, Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivityProxy.class)
                .putExtra(MainActivityProxy.EXTRA_PAGE, page.getName());
        proxy = Robolectric.buildActivity(MainActivityProxy.class, intent).setup().get();
        return page.cast(proxy.getTopPage());
    }

    /**
     * Searches the whole window and returns the first view whose text matches, or null when none
     * does, so a missing label makes the caller's isShown() or performClick() throw
     * NullPointerException.
     */
    private View viewWithText(String text) {
        ArrayList<View> views = new ArrayList<View>();
        proxy.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return views.isEmpty() ? null : views.get(0);
    }

    /**
     * Robolectric's WebView shadow records the last URL given to the WebView; JavaScript calls
     * made through a javascript: URL show up here as well.
     */
    private static String lastUrl(BaseWebViewPage page) {
        return shadowOf(page.getWebView()).getLastLoadedUrl();
    }

    @Test
    public void serviceWebPageShowsItsTitleBarAndTheCloseControlClosesIt() {
        show(AanzhiServiceWebPage.class, new Intent());
        assertTrue(viewWithText("用户中心").isShown());

        viewWithText("关闭").performClick();
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void webPageRoutesLinksGoesBackAndCallsJavaScript() {
        BaseWebViewPage page = show(AanzhiServiceWebPage.class, new Intent());
        WebView web = page.getWebView();
        // A web link is expected to be taken over (true) and loaded in the same WebView.
        assertTrue(page.mWebViewClient.shouldOverrideUrlLoading(web, "https://127.0.0.1:9/next"));
        assertEquals("https://127.0.0.1:9/next", lastUrl(page));

        page.mWebViewClient.shouldOverrideUrlLoading(web, "intent://pay/order?id=1#Intent;scheme=alipays;package=com.pay;end");
        Intent started = shadowOf(proxy).getNextStartedActivity();
        assertEquals("alipays://pay/order?id=1", started.getDataString());
        assertEquals("com.pay", started.getPackage());

        // Other schemes such as tel: are expected to go to an ACTION_VIEW activity with the link
        // as its data.
        page.mWebViewClient.shouldOverrideUrlLoading(web, "tel:10086");
        started = shadowOf(proxy).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("tel:10086", started.getDataString());

        // With history to go back to, Back should step back once in the WebView, return true and
        // leave the activity open.
        shadowOf(web).setCanGoBack(true);
        assertTrue(proxy.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(proxy.isFinishing());

        // A String argument is quoted and a number is not, giving javascript:fn('a',1); the URL is
        // checked only after the main looper has run.
        page.invokeJSMethod("fn", "a", 1);
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:fn('a',1)", lastUrl(page));
    }

    /**
     * Answers a picture query with the path it is given in the Uri's last segment.
     */
    public static class Pictures extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // MatrixCursor.addRow needs as many values as the projection has columns, so only a
            // one-column projection gets a row.
            MatrixCursor cursor = new MatrixCursor(projection);
            // The segment none yields an empty cursor, which the tests use for a picture that
            // cannot be found.
            if (!uri.getLastPathSegment().equals("none")) {
                cursor.addRow(new Object[] { "/sdcard/" + uri.getLastPathSegment() });
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void fileChooserShowsTheDialogAndHandsOnTheChosenPicture() {
        Robolectric.setupContentProvider(Pictures.class, "pictures");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BaseWebViewPage page = show(AanzhiServiceWebPage.class, new Intent());
        final List<Uri> chosen = new ArrayList<Uri>();
        page.mChromClient.openFileChooser(new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri value) {
                chosen.add(value);
            }
        }, "image/*", "");
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog must offer both a camera button and a picture button, found by their tags.
        assertNotNull(dialog.findViewById(android.R.id.content).findViewWithTag("azplg_detail_btn_open_camera"));
        dialog.findViewById(android.R.id.content).findViewWithTag("azplg_detail_btn_open_pic").performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(proxy).getNextStartedActivityForResult().intent.getAction());

        Uri picture = Uri.parse("content://pictures/head.png");
        // The picked picture is given straight to onActivityResult with request code 3 and
        // RESULT_OK; the callback should get that same Uri and no toast should appear.
        proxy.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(picture));
        ShadowLooper.idleMainLooper();
        assertEquals(picture, chosen.get(0));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pictureThatIsNotPngJpgJpegOrGifIsRefused() {
        Robolectric.setupContentProvider(Pictures.class, "pictures");
        BaseWebViewPage page = show(AanzhiServiceWebPage.class, new Intent());
        // a.PNG checks that the extension is matched whatever its case; d.bmp comes last because
        // the latest toast stays set across rounds, so an earlier refusal would make every later
        // name look refused.
        for (String name : new String[] { "a.PNG", "b.jpeg", "c.gif", "d.bmp" }) {
            // Each result is delivered while an upload callback of its own is pending.
            page.mUploadMsg = new ValueCallback<Uri>() {
                @Override
                public void onReceiveValue(Uri value) {
                }
            };
            proxy.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://pictures/" + name)));
            ShadowLooper.idleMainLooper();
            String toast = ShadowToast.getTextOfLatestToast();
            // The name is the failure message; the refusal toast is expected for d.bmp only.
            assertEquals(name, name.equals("d.bmp"), proxy.getString(R.string.anzhi_upload_image_illegal).equals(toast));
        }

        // a picture the provider has no row for is reported as not found
        page.mUploadMsg = value -> {
        };
        proxy.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://pictures/none")));
        ShadowLooper.idleMainLooper();
        assertEquals(proxy.getString(R.string.anzhi_not_find_image), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Adds the login type to the caller's intent, so extras such as FROM_TAG travel with it.
     */
    private OpenLoginPage openLogin(int type, Intent intent) {
        return show(OpenLoginPage.class, intent.putExtra(OpenLoginPage.LOGIN_TYPE, type));
    }

    /**
     * Builds the reply data before encryption; sessiontoken is expected back as the sid and pid as
     * the uid.
     */
    private static String user(String sid, String pid) {
        return "{\"sessiontoken\":\"" + sid + "\",\"pid\":\"" + pid + "\",\"loginName\":\"player\"}";
    }

    @Test
    public void qqLoginClearsCookiesLoadsTheOpenLoginPageAndLogsTheUserIn() throws Exception {
        // The cookie is set first so the test can see that opening the login page removes it.
        CookieManager.getInstance().setCookie("http://127.0.0.1:9/", "old=1");
        OpenLoginPage page = openLogin(OpenLoginPage.LOGIN_QQ, new Intent());
        assertNull(CookieManager.getInstance().getCookie("http://127.0.0.1:9/"));
        // The expected address joins the server property, the qq open-login path and appKey from
        // sAppKey, with token=null and type=0 for this setup.
        assertEquals("http://127.0.0.1:9/open-login/qq?appKey=key-1&token=null&type=0", lastUrl(page));
        assertEquals("QQ登录", page.getTitle());
        // For a graph.qq.com link the page is expected to drop display=mobile and load the rest.
        shadowOf(page.getWebView()).getWebViewClient().shouldOverrideUrlLoading(page.getWebView(),
                "https://graph.qq.com/auth?a=1&display=mobile");
        assertTrue(lastUrl(page).startsWith("https://graph.qq.com/auth?a=1"));
        assertFalse(lastUrl(page).contains("display=mobile"));
        OpenLoginPage.QQLoginJsCallJava android = (OpenLoginPage.QQLoginJsCallJava) shadowOf(page.getWebView())
                .getJavascriptInterface("Android");

        // Code 200 with data encrypted under SECRET should store sid-9 and pid-9, report code 1
        // with sid and uid to the callback, and finish the activity.
        android.authlogin("{\"code\":200,\"data\":\"" + Des3Util.encrypt(user("sid-9", "pid-9"), SECRET) + "\"}");
        assertEquals("sid-9", DataControl.getInstance(proxy).getUserInfo().getSid());
        assertEquals("pid-9", DataControl.getInstance(proxy).getUserInfo().getPid());
        assertEquals("1 {\"code\":200,\"codedesc\":\"登录成功\",\"sid\":\"sid-9\",\"uid\":\"pid-9\"}", results.get(0));
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void weiboLoginFromAGiftPushOpensTheGift() throws Exception {
        OpenLoginPage page = openLogin(OpenLoginPage.LOGIN_WEIBO, new Intent().putExtra("FROM_TAG", "PUSH_GIFT")
                .putExtra("GIFTINFO", new GiftbagInfo("新手礼包", "金币x100")));
        assertTrue(lastUrl(page).startsWith("http://127.0.0.1:9/open-login/weibo?"));
        shadowOf(page.getWebView()).getWebViewClient().shouldOverrideUrlLoading(page.getWebView(),
                "https://api.weibo.com/auth?a=1&display=mobile");
        // Unlike the QQ case, a weibo link keeps display=mobile.
        assertTrue(lastUrl(page).startsWith("https://api.weibo.com/auth?a=1&display=mobile"));
        final OpenLoginPage.QQLoginJsCallJava android = (OpenLoginPage.QQLoginJsCallJava) shadowOf(
                page.getWebView()).getJavascriptInterface("Android");
        final String login = "{\"code\":200,\"data\":\"" + Des3Util.encrypt(user("s", "p"), SECRET) + "\"}";
        // WebView calls its JavaScript interface on its own thread
        Thread bridge = new Thread(new Runnable() {
            @Override
            public void run() {
                android.authlogin(login);
            }
        });
        // join() waits for the bridge call, and idleMainLooper then runs what that call posted, so
        // the page switch is checked only after both.
        bridge.start();
        bridge.join();
        ShadowLooper.idleMainLooper();

        // From a PUSH_GIFT login the gift detail page should be on top and the activity should
        // stay open, where the plain QQ login finishes it.
        assertTrue(proxy.getTopPage() instanceof GiftDetailPage);
        assertFalse(proxy.isFinishing());
        assertTrue(viewWithText("新手礼包").isShown());
    }

    @Test
    public void refusedOrUndecryptableLoginLogsNobodyInAndClosingCancels() throws Exception {
        OpenLoginPage page = openLogin(OpenLoginPage.LOGIN_QQ, new Intent());
        OpenLoginPage.QQLoginJsCallJava android = (OpenLoginPage.QQLoginJsCallJava) shadowOf(page.getWebView())
                .getJavascriptInterface("Android");
        // Neither a code other than 200 nor data encrypted under a different 24-character key may
        // store a user or call back.
        android.authlogin("{\"code\":500,\"data\":\"" + Des3Util.encrypt(user("s", "p"), SECRET) + "\"}");
        android.authlogin("{\"code\":200,\"data\":\"" + Des3Util.encrypt(user("s", "p"), "another-secret-24-chars!")
                + "\"}");
        assertNull(DataControl.getInstance(proxy).getUserInfo());
        assertTrue(results.isEmpty());

        viewWithText("关闭").performClick();
        // Closing without a login should report code 7 with code -1 in the JSON, then finish.
        assertEquals("7 {\"code\":-1,\"codedesc\":\"取消登录\"}", results.get(0));
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void loginPageOpensTheChosenOpenLogin() {
        show(LoginPage.class, new Intent());
        // Clicking the Weibo button should push an OpenLoginPage with the same title that loads
        // the weibo open-login address.
        viewWithText("微博登录").performClick();

        OpenLoginPage top = (OpenLoginPage) proxy.getTopPage();
        assertEquals("微博登录", top.getTitle());
        assertTrue(lastUrl(top).contains("open-login/weibo?"));
    }

    @Test
    public void giftDetailPageShowsTheGift() {
        // The gift is passed in GIFTINFO; the page should show its title bar label and the gift's
        // second value.
        show(GiftDetailPage.class, new Intent().putExtra("GIFTINFO", new GiftbagInfo("新手礼包", "金币x100")));

        assertTrue(viewWithText("礼包详情").isShown());
        assertTrue(viewWithText("金币x100").isShown());
    }
}
