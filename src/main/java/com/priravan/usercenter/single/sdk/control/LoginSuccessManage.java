/*
 * Turns a login outcome into the JSON reply for the game, optionally showing the description as a
 * toast first.
 */
package com.priravan.usercenter.single.sdk.control;

import com.priravan.usercenter.single.sdk.activity.MainActivityProxy;
import com.priravan.usercenter.single.sdk.activity.UcWebBasePage;
import com.priravan.usercenter.single.sdk.item.UserInfo;
import com.priravan.usercenter.single.sdk.util.JsonUtils;

public class LoginSuccessManage {

    /**
     * 把登录结果交给游戏，callbackCode为回调的类型
     */
    public static void loginResult(UserInfo info, UcWebBasePage page, MainActivityProxy frame, int code,
            String desc, boolean showToast, int callbackCode) {
        if (showToast) {
            frame.showToastSafe(desc);
        }
        // info may be null, in which case the reply carries only code and codedesc.
        page.callBack(callbackCode, JsonUtils.creatCallJsonForlogin(info, code, desc, frame));
    }
}
