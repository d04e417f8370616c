/*
 * Holds the fixed fields of a verification-code request. Only the code can change, and it stays
 * null until setValidCode stores what the server returned.
 */
package com.priravan.usercenter.single.sdk.item;

/**
 * 获取验证码的请求信息，服务器下发的验证码写回validCode
 */
public class AuthCodeInfo {
    private final String mLoginName;
    private final String mTel;
    private final String mEmail;
    private final int mType;
    private String mValidCode;

    /**
     * Any argument may be null; nothing is checked here.
     */
    public AuthCodeInfo(String loginName, String tel, String email, int type) {
        mLoginName = loginName;
        mTel = tel;
        mEmail = email;
        mType = type;
    }

    public String getLoginName() {
        return mLoginName;
    }

    public String getTel() {
        return mTel;
    }

    public String getEmail() {
        return mEmail;
    }

    public int getType() {
        return mType;
    }

    public String getValidCode() {
        return mValidCode;
    }

    public void setValidCode(String validCode) {
        mValidCode = validCode;
    }
}
