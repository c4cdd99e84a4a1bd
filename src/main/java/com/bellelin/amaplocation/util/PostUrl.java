/*
 * Sends one JSON POST per call on a new thread and returns at once, so the caller never sees the
 * status or any failure. The body is the given map with the ext fields merged in, and headerExt
 * supplies extra request headers. Both extra strings go through parse first.
 */
package com.bellelin.amaplocation.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class PostUrl {

    // 在子线程中以 JSON 上报定位：ext 的字段并入请求体，headerExt 的字段作为请求头
    public static void postRequest(final String url, final Map<String, Object> data, final String ext, final String headerExt) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject(data);
                    // putAll runs last, so an ext key that equals a data key wins.
                    body.putAll(parse(ext));
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                    // Header values are turned to text; for example, a number 7 becomes "7".
                    for (Map.Entry<String, Object> header : parse(headerExt).entrySet()) {
                        conn.setRequestProperty(header.getKey(), String.valueOf(header.getValue()));
                    }
                    OutputStream out = conn.getOutputStream();
                    out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
                    out.close();
                    // Reading the response code waits for the server's answer; the code is only
                    // printed.
                    System.out.println("postRequest " + url + ": " + conn.getResponseCode());
                    conn.disconnect();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    // 空串或 "null" 不添加任何字段
    private static JSONObject parse(String json) {
        if (json == null || json.isEmpty() || "null".equals(json)) {
            return new JSONObject();
        }
        return JSON.parseObject(json);
    }
}
