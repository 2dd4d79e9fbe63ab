// Stand-in for the maker's SDK: a plain HTTP GET/POST on a worker thread, answered on the main looper.
package com.drarivio.sdk.services;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

public class CustomHttpRequest {
    public static void get(URL url, Callback<String> callback) {
        send(url, null, callback);
    }

    public static void post(URL url, String body, Callback<String> callback) {
        send(url, body, callback);
    }

    private static void send(URL url, String body, Callback<String> callback) {
        new Thread(() -> {
            try {
                URLConnection connection = url.openConnection();
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() >= 400) {
                    throw new IOException("HTTP " + ((HttpURLConnection) connection).getResponseCode() + " from " + url);
                }
                try (InputStream in = connection.getInputStream()) {
                    Drarivio.deliver(callback, new String(in.readAllBytes(), StandardCharsets.UTF_8), null);
                }
            } catch (Exception e) {
                Drarivio.deliver(callback, null, e);
            }
        }, "CustomHttpRequest").start();
    }
}
