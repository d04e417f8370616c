/*
 * Runs a third-party login inside a web page, loading either a QQ or a Weibo login form depending
 * on the LOGIN_TYPE intent extra. The form talks back through a JavaScript bridge registered under
 * the name "Android". When the page calls authlogin with code 200, the data field is decrypted
 * with the app secret and mapped onto a UserInfo. That user is stored in DataControl and reported
 * through LoginSuccessManage. Closing the page instead reports a cancelled login.
 */
package com.priravan.usercenter.single.sdk.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;

import com.priravan.common.util.LogUtils;
import com.priravan.usercenter.single.sdk.control.DataControl;
import com.priravan.usercenter.single.sdk.control.LoginSuccessManage;
import com.priravan.usercenter.single.sdk.item.GiftbagInfo;
import com.priravan.usercenter.single.sdk.item.UserInfo;
import com.priravan.usercenter.single.sdk.util.Des3Util;
import com.priravan.usercenter.single.sdk.util.JsonUtils;
import com.priravan.usercenter.single.sdk.util.RequestAddressUtil;
import com.priravan.usercenter.single.sdk.util.TextUtil;

import org.json.JSONObject;

public class OpenLoginPage extends UcWebBasePage {
    /**
     * Returned by getJsInterfaceName, so the web page reaches QQLoginJsCallJava under this name.
     */
    private static final String INTERFACE_NAME = "Android";

    /**
     * These public keys also name fields of the decrypted login JSON that authlogin reads.
     */
    public static final String CPAUTHURL = "cpauthUrl";
    public static final String LOGIN_TYPE = "LOGIN_TYPE";
    public static final String CPTRANSFER = "cpTransfer";
    public static final String ISADULTH = "isAdulth";

    /**
     * Only LOGIN_QQ is tested; every other value, including the default 0, takes the Weibo branch
     * in getTitle and getURLsuffix.
     */
    public static final int LOGIN_QQ = 1;
    public static final int LOGIN_WEIBO = 2;
    /**
     * Keys of the decrypted login JSON, each copied into one UserInfo field.
     */
    private static final String REGISTTIME = "registTime";
    private static final String EMAIL = "email";
    private static final String TELEPHONE = "telphone";
    private static final String LOGINNAME = "loginName";
    private static final String HEADURL = "headurl";
    private static final String LASTLOGINTIME = "lastlogintime";
    private static final String NICK_NAME = "nickname";
    private static final String TYPE = "type";
    private static final String ANZHICURRENCY = "anzhicurrency";
    private static final String SESSIONTOKEN = "sessiontoken";
    private static final String USERTOKEN = "usertoken";
    private static final String IPLOCATION = "iplocation";
    private static final String ISREALNAMEAUTH = "realNameAuth";
    private static final String CPTOKENURL = "cptokenUrl";
    private static final String URL_TOKEN_WEIBO = "weibo";
    private static final String URL_TOKEN_QQ = "qq";

    private int loginType = 0;
    private int fromType = 0;

    @Override
    public void onPageCreate(Intent intent) {
        // Both extras are read before super.onPageCreate, so any base work done there already sees
        // the chosen login type.
        loginType = intent.getIntExtra(LOGIN_TYPE, 0);
        fromType = intent.getIntExtra("FROME_TYPE", 0);
        super.onPageCreate(intent);
    }

    @Override
    protected void clearCache() {
        // Removes every cookie from the process-wide WebView cookie store, so a session left by an
        // earlier login is not reused.
        CookieSyncManager.createInstance(getActivity());
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().removeAllCookie();
    }

    @Override
    public String getTitle() {
        return loginType == LOGIN_QQ ? "QQ登录" : "微博登录";
    }

    @Override
    protected boolean useAnzhiUserAgent() {
        return loginType == LOGIN_QQ;
    }

    protected boolean isReplaceMobile() {
        return loginType == LOGIN_QQ;
    }

    @Override
    public void creatDataJson(JSONObject reqjson) {
    }


    private boolean iSCheckSid() {
        return false;
    }

    @Override
    public Object getJsCallJavaInterface() {
        return new QQLoginJsCallJava();
    }

    @Override
    public String getURLsuffix() {
        // Concatenating the null literal puts the text "null" in the token parameter, and getType
        // always gives 0. For an appKey of abc this yields "?appKey=abc&token=null&type=0".
        String urlSuffix = "?appKey=" + getAppkey() + "&token=" + null + "&type=" + getType();
        // QQ gives "open-login/qq" plus the query; any other type gives "open-login/weibo" plus
        // the same query.
        return loginType == LOGIN_QQ ? "open-login/" + URL_TOKEN_QQ + urlSuffix : "open-login/" + URL_TOKEN_WEIBO + urlSuffix;
    }

    @Override
    protected String getUa() {
        // Takes the agent kept by DataControl. When TextUtil reports it empty, a fixed desktop
        // Chrome agent string is used instead.
        String ua = DataControl.getInstance(getApplicationContext()).getUA();
        LogUtils.e(" sp  ua  " + ua);
        if (TextUtil.isEmpty(ua)) {
            ua = "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/69.0.3497.81 Safari/537.36";
        }
        return ua;
    }

    @Override
    public String getURL() {
        // getURLsuffix already ends with the query
        return RequestAddressUtil.UcWebUrl(getApplicationContext()) + getURLsuffix();
    }


    public int getType() {
        return 0;
    }

    @Override
    protected int getSoftInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
    }

    @Override
    public void initIntent(Intent intent) {


    }

    @Override
    public boolean closeIv() {
        // Reports code 7 with status -1 and a cancel message before the base page closes, so the
        // caller learns of the cancel.
        callBack(7,
                JsonUtils.creatCallJsonForlogin(null, -1, "取消登录", getApplicationContext()));
        return super.closeIv();
    }

    @Override
    public String getJsInterfaceName() {
        return INTERFACE_NAME;

    }

    class QQLoginJsCallJava implements BaseWebViewPage.JsCallJavaInterface {
        @JavascriptInterface
        public void authlogin(String result) {
            try {
                JSONObject json = new JSONObject(result);
                int code = json.optInt("code");
                String desc = json.optString("msg");
                LogUtils.i("QQLoginJsCallJava authlogin code = " + code + "desc = " + desc);
                // Only code 200 leads to a login; any other code is just logged.
                if (code == 200) {
                    String temp = json.optString("data");
                    String msg = "";
                    try {
                        // If decryption throws, msg stays empty and the check below skips the
                        // whole login, so nothing is stored or reported.
                        msg = Des3Util.decrypt(temp, getappSecret());

                    } catch (Exception e) {
                        LogUtils.e("", e);
                    }
                    if (!TextUtils.isEmpty(msg)) {
                        JSONObject msgJson = new JSONObject(msg);
                        UserInfo info = new UserInfo();
                        info.setLoginName(msgJson.optString(LOGINNAME));
                        info.setUserToken(msgJson.optString(USERTOKEN));
                        info.setTel(msgJson.optString(TELEPHONE));
                        info.setImage(msgJson.optString(HEADURL));
                        info.setEmail(msgJson.optString(EMAIL));
                        info.setAzmoney(msgJson.optInt(ANZHICURRENCY));
                        info.setNickname(msgJson.optString(NICK_NAME));
                        info.setPid(msgJson.optString("pid"));
                        // The login time comes from the device clock, not from the response.
                        info.setLoginTime(System.currentTimeMillis());
                        info.setLastlongtime(msgJson.optString(LASTLOGINTIME));
                        info.setLocation(msgJson.optString(IPLOCATION));
                        // Missing numeric or boolean keys become 0 or false through optInt,
                        // optLong and optBoolean, and missing strings become empty.
                        info.setLoginTpye(msgJson.optInt(TYPE));
                        info.setSid(msgJson.optString(SESSIONTOKEN));
                        info.setRegistTime(msgJson.optLong(REGISTTIME));
                        info.setRealNameAuth(msgJson.optBoolean(ISREALNAMEAUTH));
                        info.setCptoken(msgJson.optString("cptoken"));
                        info.setCptokenUrl(msgJson.optString(CPTOKENURL));
                        info.setAccount(msgJson.optString("account"));
                        info.setSessionId(msgJson.optString("sessionId"));
                        info.setSessionSign(msgJson.optString("sessionSign"));
                        info.setCpauthUrl(msgJson.optString(CPAUTHURL));
                        info.setAdulth(msgJson.optBoolean(ISADULTH));
                        info.setCpTransfer(msgJson.optString(CPTRANSFER));
                        // The user is stored before loginResult runs, so the stored user is
                        // already in place while the result is reported.
                        DataControl.getInstance(getApplicationContext()).setUserInfo(info);
                        LoginSuccessManage.loginResult(info, OpenLoginPage.this,
                                getMainActivityProxy(), 200,
                                "登录成功", true, 1);

                        /***
                         * 从大礼包推送进入时，登录后打开礼包详情页，否则关闭所有页面
                         */
                        Intent intent = getIntent();
                        // The incoming FROM_TAG is compared as a string, while the gift page
                        // receives FROM_TAG as the int 3.
                        if (null != intent && "PUSH_GIFT".equals(intent.getStringExtra("FROM_TAG"))) {
                            GiftbagInfo giftbag = intent.getParcelableExtra("GIFTINFO");
                            Intent giftIntent = new Intent();
                            giftIntent.putExtra("GIFTINFO", giftbag);
                            giftIntent.putExtra("FROM_TAG", 3);
                            giftIntent.putExtra("IS_FROM_VIP", false); // 是否是VIPGift
                            // The true flag is passed to startPage together with the gift intent.
                            startPage(GiftDetailPage.class, giftIntent, true);
                        } else {
                            // Used when the page was not opened from a gift push or the intent is
                            // null.
                            finishAllPage();
                        }
                    }
                }
            } catch (Exception e) {
                LogUtils.e(e);
            }
        }
    }
}
