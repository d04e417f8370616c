// Stand-in (stubs/): a plain stand-in for the user centre API, a sign-in service.
package com.priravan.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Random;

/**
 * Plain stand-in for the user centre API (a sign-in service), on 127.0.0.1. POST api/getcode
 * ({loginName, tel, type}) and api/getemailcode ({email, type}) answer {"code":200, "msg", "data": a
 * code it generates}, kept in lastCode; an empty phone number or e-mail is refused with code 400 and
 * a message. Point the user centre at it with -Dusercenter.server=address().
 */
public class UserCenterServer {
    private final HttpServer mServer;
    private final Random mRandom = new Random();
    public volatile String lastCode;

    public UserCenterServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/api/getcode", exchange -> answer(exchange, "tel", "手机号不能为空"));
        mServer.createContext("/api/getemailcode", exchange -> answer(exchange, "email", "邮箱不能为空"));
        mServer.start();
    }

    public String address() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void answer(HttpExchange exchange, String field, String refusal) throws IOException {
        JSONObject reply = new JSONObject();
        try {
            JSONObject request = new JSONObject(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (request.optString(field).isEmpty()) {
                reply.put("code", 400).put("msg", refusal);
            } else {
                lastCode = String.format("%06d", mRandom.nextInt(1_000_000));
                reply.put("code", 200).put("msg", "验证码已发送").put("data", lastCode);
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
