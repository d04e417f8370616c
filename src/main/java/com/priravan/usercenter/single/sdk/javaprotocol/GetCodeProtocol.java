/*
 * Sends one JSON POST asking the user-center server to send a verification code, then keeps the
 * reply's message and data. The constructors build the body with appkey first and then the request
 * fields. request performs the blocking exchange and returns the code, and getData and getCodeDesc
 * read what that call stored. Subclasses choose another endpoint through the protected
 * constructor.
 */
package com.priravan.usercenter.single.sdk.javaprotocol;

import android.content.Context;

import com.priravan.common.util.LogUtils;
import com.priravan.usercenter.single.sdk.activity.MainActivityProxy;
import com.priravan.usercenter.single.sdk.util.RequestAddressUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 向用户中心请求发送手机验证码
 */
public class GetCodeProtocol {
    private final Context mContext;
    private final String mInterface;
    private final JSONObject mBody = new JSONObject();
    /**
     * Both fields stay null until a request parses a reply, and a failed request leaves any
     * earlier values in place.
     */
    private String mData;
    private String mCodeDesc;

    public GetCodeProtocol(MainActivityProxy frame, String loginName, String tel, int type) {
        this(frame, "api/getcode");
        put("loginName", loginName);
        put("tel", tel);
        put("type", type);
    }

    protected GetCodeProtocol(MainActivityProxy frame, String interfaceName) {
        mContext = frame.getApplicationContext();
        mInterface = interfaceName;
        put("appkey", MainActivityProxy.sAppKey);
    }

    /**
     * A null value drops the key from the body.
     */
    protected void put(String key, Object value) {
        try {
            mBody.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
    }

    /**
     * @return 服务器返回的code，无法连接服务器时为-1
     */
    public int request() {
        try {
            // The endpoint path is appended to the base address, which always ends in a slash.
            HttpURLConnection con = (HttpURLConnection) new URL(RequestAddressUtil.UcWebUrl(mContext) + mInterface)
                    .openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(15000);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream out = con.getOutputStream()) {
                out.write(mBody.toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // getInputStream throws for HTTP error statuses, which lands in the catch block and
            // yields -1.
            try (InputStream in = con.getInputStream()) {
                byte[] buffer = new byte[1024];
                for (int len; (len = in.read(buffer)) != -1;) {
                    body.write(buffer, 0, len);
                }
            }
            JSONObject json = new JSONObject(body.toString("UTF-8"));
            mCodeDesc = json.optString("msg");
            // Missing data gives null rather than "".
            mData = json.optString("data", null);
            // A reply with no code field also returns -1, the same as a failed connection.
            return json.optInt("code", -1);
        } catch (Exception e) {
            LogUtils.e("request " + mInterface + " failed", e);
            return -1;
        }
    }

    /**
     * 服务器发送的验证码
     */
    public String getData() {
        return mData;
    }

    public String getCodeDesc() {
        return mCodeDesc;
    }
}
