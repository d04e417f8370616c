// Stand-in (stubs/): a small working replacement for the push server.
package com.priravan.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in for the push server, on 127.0.0.1. It holds the pushes of a JSON data file
 * ({"version", "switch_level", "config": {expire, rand_min, rand_max}, "pushes": [{pid, update_time,
 * platform, is_repeat, start_time, end_time, show_time: {start, end}, item}]}) and answers, to POST:
 * /pcdn/config.json with version, switch_level, config and data (pid, update_time, platform of each
 * push), Last-Modified and ETag, or 304 when If-None-Match or If-Modified-Since matches;
 * /push?pid=a,b with those pushes' details; /push?act=show_push and act=have_read by recording them;
 * /skey?act=add with a new serial number. Each request is kept in events.
 */
public class PushServer {
    private final HttpServer mServer;
    private JSONObject mData;
    private String mLastModified;
    private String mETag;
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public PushServer(int port, File dataFile) throws Exception {
        load(dataFile);
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::serve);
        mServer.start();
    }

    public String address() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * Takes the pushes of a data file; Last-Modified and ETag change with them.
     */
    public synchronized void load(File dataFile) throws Exception {
        mData = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        mLastModified = format.format(new Date());
        mETag = "\"" + Integer.toHexString(mData.toString().hashCode()) + "\"";
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = query(exchange);
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, null);
            } else if (path.equals("/pcdn/config.json")) {
                events.add("config");
                if (mETag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))
                        || mLastModified.equals(exchange.getRequestHeaders().getFirst("If-Modified-Since"))) {
                    reply(exchange, 304, null);
                    return;
                }
                JSONArray data = new JSONArray();
                JSONArray pushes = mData.getJSONArray("pushes");
                for (int i = 0; i < pushes.length(); i++) {
                    JSONObject push = pushes.getJSONObject(i);
                    data.put(new JSONObject().put("pid", push.getInt("pid")).put("update_time",
                            push.getLong("update_time")).put("platform", push.getInt("platform")));
                }
                exchange.getResponseHeaders().set("Last-Modified", mLastModified);
                exchange.getResponseHeaders().set("ETag", mETag);
                reply(exchange, 200, new JSONObject().put("version", mData.getString("version"))
                        .put("switch_level", mData.optInt("switch_level")).put("config", mData.getJSONObject("config"))
                        .put("data", data).toString());
            } else if (path.equals("/push") && params.containsKey("act")) {
                events.add(params.get("act") + " " + params.get("pid") + " " + params.get("pkg"));
                reply(exchange, 200, "{\"code\":200}");
            } else if (path.equals("/push")) {
                events.add("push " + params.get("pid"));
                JSONArray details = new JSONArray();
                for (String pid : params.get("pid").split(",")) {
                    details.put(detail(Integer.parseInt(pid)));
                }
                reply(exchange, 200, details.toString());
            } else if (path.equals("/skey") && "add".equals(params.get("act"))) {
                events.add("skey");
                reply(exchange, 200, new JSONObject().put("sn", UUID.randomUUID().toString()).toString());
            } else {
                reply(exchange, 404, null);
            }
        } catch (Exception e) {
            reply(exchange, 500, String.valueOf(e));
        }
    }

    private JSONObject detail(int pid) throws Exception {
        JSONArray pushes = mData.getJSONArray("pushes");
        for (int i = 0; i < pushes.length(); i++) {
            JSONObject push = pushes.getJSONObject(i);
            if (push.getInt("pid") == pid) {
                return new JSONObject().put("pid", pid).put("is_data", true).put("is_repeat", push.optInt("is_repeat"))
                        .put("start_time", push.getLong("start_time")).put("end_time", push.getLong("end_time"))
                        .put("show_time", push.getJSONObject("show_time")).put("item", push.getJSONObject("item"));
            }
        }
        return new JSONObject().put("pid", pid).put("is_data", false);
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
