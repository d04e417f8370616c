/*
 * Wraps a JSONObject that is itself the user record. Each setter writes one key, the two getters
 * read sid and pid, and toString gives the text that DataControl saves and later parses back into
 * a new UserInfo.
 */
package com.priravan.usercenter.single.sdk.item;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录用户信息，字段保存在JSON中，toString即为保存的形式
 */
public class UserInfo {
    /**
     * The object passed to the constructor is stored, not copied, so a change made through either
     * reference shows in both.
     */
    private final JSONObject mData;

    public UserInfo() {
        this(new JSONObject());
    }

    public UserInfo(JSONObject data) {
        mData = data;
    }

    /**
     * org.json's put declares JSONException, so it is rethrown unchecked and setters need no
     * throws clause. Passing a null value removes the key instead of storing null.
     */
    private void put(String key, Object value) {
        try {
            mData.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
    }

    public String getSid() {
        // optString returns "" when sid is absent, never null.
        return mData.optString("sid");
    }

    /**
     * Same rule as getSid: a missing pid reads as "".
     */
    public String getPid() {
        return mData.optString("pid");
    }

    @Override
    public String toString() {
        return mData.toString();
    }

    public void setLoginName(String loginName) {
        put("loginName", loginName);
    }

    public void setUserToken(String userToken) {
        put("userToken", userToken);
    }

    public void setTel(String tel) {
        put("tel", tel);
    }

    public void setImage(String image) {
        put("image", image);
    }

    public void setEmail(String email) {
        put("email", email);
    }

    /**
     * Numbers and booleans are stored as JSON values, so toString writes them unquoted; for
     * example, setAzmoney(5) produces "azmoney":5.
     */
    public void setAzmoney(int azmoney) {
        put("azmoney", azmoney);
    }

    public void setNickname(String nickname) {
        put("nickname", nickname);
    }

    public void setPid(String pid) {
        put("pid", pid);
    }

    public void setLoginTime(long loginTime) {
        put("loginTime", loginTime);
    }

    public void setLastlongtime(String lastlongtime) {
        put("lastlongtime", lastlongtime);
    }

    public void setLocation(String location) {
        put("location", location);
    }

    /**
     * The key is written exactly as loginTpye, and records already saved carry that spelling.
     */
    public void setLoginTpye(int loginTpye) {
        put("loginTpye", loginTpye);
    }

    public void setSid(String sid) {
        put("sid", sid);
    }

    public void setRegistTime(long registTime) {
        put("registTime", registTime);
    }

    public void setRealNameAuth(boolean realNameAuth) {
        put("realNameAuth", realNameAuth);
    }

    public void setCptoken(String cptoken) {
        put("cptoken", cptoken);
    }

    public void setCptokenUrl(String cptokenUrl) {
        put("cptokenUrl", cptokenUrl);
    }

    public void setAccount(String account) {
        put("account", account);
    }

    public void setSessionId(String sessionId) {
        put("sessionId", sessionId);
    }

    public void setSessionSign(String sessionSign) {
        put("sessionSign", sessionSign);
    }

    public void setCpauthUrl(String cpauthUrl) {
        put("cpauthUrl", cpauthUrl);
    }

    public void setAdulth(boolean adulth) {
        put("adulth", adulth);
    }

    public void setCpTransfer(String cpTransfer) {
        put("cpTransfer", cpTransfer);
    }
}
