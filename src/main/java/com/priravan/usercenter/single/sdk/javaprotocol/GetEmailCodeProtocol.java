/*
 * Sends the same kind of request as GetCodeProtocol but to the email endpoint, with a body holding
 * appkey, email and type.
 */
package com.priravan.usercenter.single.sdk.javaprotocol;

import com.priravan.usercenter.single.sdk.activity.MainActivityProxy;

/**
 * 向用户中心请求发送邮箱验证码
 */
public class GetEmailCodeProtocol extends GetCodeProtocol {

    public GetEmailCodeProtocol(MainActivityProxy frame, String email, int type) {
        super(frame, "api/getemailcode");
        put("email", email);
        put("type", type);
    }
}
