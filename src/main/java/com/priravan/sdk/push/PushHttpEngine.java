/*
 * Sends POST requests to push endpoints and returns the response body together with its
 * Last-Modified and ETag headers. Both public request overloads lead to a private request. It
 * builds the connection, using createHttpsConnection for https URLs, and adds any conditional
 * headers. It then polls the response code up to three times and, on any exception, runs once
 * more. The last status code is kept in mCode on the instance, where getCode reads it.
 */
package com.priravan.sdk.push;

import android.content.Context;

import com.priravan.common.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class PushHttpEngine {

    public static volatile int HTTP_TIMEOUT = 20;

    /**
     * 系统属性push.server（如http://127.0.0.1:8090）设置时，所有push地址都指向它
     */
    public static final String SERVER_SETTING = "push.server";

    /**
     * These URLs are computed once when the class loads, so setting push.server afterwards does
     * not change them.
     */
    public static final String API_URL = System.getProperty(SERVER_SETTING, "https://p.acme.example") + "/push";

    public static final String CDN_URL = System.getProperty(SERVER_SETTING, "http://p.cdn.acme.example") + "/pcdn/config.json";

    public static final String POST_ONCLICK_URL = API_URL + "?act=have_read&a=b";

    public static final String SN_URL = System.getProperty(SERVER_SETTING, "https://p.acme.example") + "/skey";

    /**
     * Status code of the most recent request on this instance, or -1 when none was obtained. A
     * non-200 code such as 304 is still stored, so getCode can tell it apart from a failure after
     * request returns null.
     */
    private int mCode;

    private Context mContext;

    public static final boolean DEBUG_MODEL = false;

    public PushHttpEngine(Context context) {
        mContext = context;
    }

    public String[] request(String url) {
        return request(url, null, null);
    }

    public int getCode() {
        return mCode;
    }

    /**
     * Returns {body, Last-Modified, ETag}. The last two are null when the server omits them and
     * can be passed back in on the next call. Returns null for any status other than 200, and
     * after a failed retry.
     */
    public String[] request(String url, String ifModifiedSince, String ifNoneMatch) {
        return request(url, ifModifiedSince, ifNoneMatch, true);
    }

    /**
     * isRetry lets an exception cause one repeat of the whole request with isRetry false, so at
     * most two attempts are made and the recursion stops there.
     */
    private String[] request(String url, String ifModifiedSince,
            String ifNoneMatch, boolean isRetry) {
        try {
            LogUtils.i("Acme_push request url>> " + url);
            HttpURLConnection conn = null;
            // The prefix check is case-sensitive, so any other URL, including an upper-case HTTPS
            // scheme, is opened with the default socket factory.
            if (url.startsWith("https://")) {
                conn = createHttpsConnection(url);
            } else {
                URL u = new URL(url);
                conn = (HttpURLConnection) u.openConnection();
            }
            if (ifModifiedSince != null) {
                LogUtils.v("Acme_push If-Modified-Since:" + ifModifiedSince);
                conn.setRequestProperty("If-Modified-Since",
                        ifModifiedSince);
            }
            if (ifNoneMatch != null) {
                LogUtils.v("Acme_push If-None-Match:" + ifNoneMatch);
                conn.setRequestProperty("If-None-Match", ifNoneMatch);
            }
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // 以post方式请求
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            // 设置消息的类型
            conn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            conn.setRequestProperty("User-Agent", "Acme");
            conn.setUseCaches(false);

            // Try up to three times to get a response code, waiting a second after a failure. When
            // all three throw, the last exception leads to the retry below and mCode stays -1.
            mCode = -1;
            for (int i = 0; i < 3; i++) {
                try {
                    mCode = conn.getResponseCode();
                } catch (Exception e) {
                    LogUtils.e(e);
                    if (i == 2) {
                        throw e;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ignored) {
                    }
                    continue;
                }
                // A -1 returned without an exception also leads to another attempt, with no pause.
                if (mCode != -1) {
                    break;
                }
            }

            LogUtils.v("Acme_push http code " + mCode);
            if (mCode == 200) {
                // 获得数据然后返回
                InputStream is = conn.getInputStream();
                ByteArrayOutputStream outstream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = -1;
                // Copies the stream in 1024-byte chunks until read returns -1, so the whole body
                // is held in memory.
                while ((len = is.read(buffer)) != -1) {
                    outstream.write(buffer, 0, len);
                }
                is.close();
                String lm = conn.getHeaderField("Last-Modified");
                String etag = conn.getHeaderField("ETag");
                // Decodes the bytes with the platform default charset.
                String body = new String(outstream.toByteArray());
                LogUtils.v("Acme_push response>> " + body);
                return new String[] { body, lm, etag };
            }
        } catch (Exception e) {
            LogUtils.e(e);
            if (isRetry) {
                return request(url, ifModifiedSince, ifNoneMatch, false);
            }
        }
        return null;
    }

    /**
     * A fresh TLS context is built for each connection, and its socket factory is set on that
     * connection only.
     */
    private HttpURLConnection createHttpsConnection(String url) throws IOException, NoSuchAlgorithmException, KeyManagementException {
        HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // null trust managers: use the platform's default certificate validation
        sslContext.init(null, null, new SecureRandom());
        SSLSocketFactory ssf = sslContext.getSocketFactory();
        conn.setSSLSocketFactory(ssf);
        return conn;
    }

}
