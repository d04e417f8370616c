/*
 * Resolves the two user-center base addresses, each of which ends in a slash.
 */
package com.priravan.usercenter.single.sdk.util;

import android.content.Context;

/**
 * 用户中心的地址。系统属性usercenter.server（如http://127.0.0.1:8080）设置时，所有地址都指向它
 */
public class RequestAddressUtil {
    public static final String SERVER_SETTING = "usercenter.server";

    private static String address(String shipped) {
        String server = System.getProperty(SERVER_SETTING);
        return server == null || server.isEmpty() ? shipped : server + "/";
    }

    public static String getWebLogin(Context context) {
        return address("https://m.acme.example/");
    }

    public static String UcWebUrl(Context context) {
        return address("https://uc.acme.example/");
    }
}
