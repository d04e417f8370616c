/*
 * Base for user-center web pages. Subclasses supply the URL suffix and the request JSON, and
 * results reach the game through a static callback.
 */
package com.priravan.usercenter.single.sdk.activity;

import org.json.JSONObject;

/**
 * 用户中心的网页页面：地址由getURLsuffix拼出，结果交给游戏
 */
public abstract class UcWebBasePage extends BaseWebViewPage {

    public abstract String getURLsuffix();

    public abstract void creatDataJson(JSONObject reqjson);

    /**
     * 把结果JSON交给游戏
     */
    public void callBack(int code, String json) {
        // A result is dropped when no callback has been set.
        if (MainActivityProxy.sCallback != null) {
            MainActivityProxy.sCallback.onResult(code, json);
        }
    }

    public String getappSecret() {
        return MainActivityProxy.sAppSecret;
    }
}
