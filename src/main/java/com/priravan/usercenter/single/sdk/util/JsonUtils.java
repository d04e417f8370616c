/*
 * Builds the JSON reply handed to the game after a login attempt.
 */
package com.priravan.usercenter.single.sdk.util;

import android.content.Context;

import com.priravan.usercenter.single.sdk.item.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * 交给游戏的登录结果：code、codedesc，登录成功时带上用户的sid和uid
     */
    public static String creatCallJsonForlogin(UserInfo info, int code, String desc, Context context) {
        // Without a user, code 0 and desc "ok" give {"code":0,"codedesc":"ok"}.
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("codedesc", desc);
            // With a user, sid and uid come from UserInfo and read as "" when absent. A null desc
            // leaves codedesc out.
            if (info != null) {
                json.put("sid", info.getSid());
                json.put("uid", info.getPid());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
