package com.projeto.paulo.mysmarthealthcare.helper;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends a request to one of the server's php files and parses its JSON reply. The server's base
 * URL is the system property server.url.
 */
public class HttpJsonParser {

    private static final String DEFAULT_URL = "http://localhost:8080/";

    /**
     * GET sends the params in the query, POST as a form body. Returns the reply as a JSONObject, or
     * null when the request or the parsing fails.
     */
    public JSONObject makeHttpRequest(String file, String method, Map<String, String> params) {
        HttpURLConnection connection = null;
        try {
            StringBuilder encoded = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (encoded.length() > 0) {
                    encoded.append('&');
                }
                encoded.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            String url = System.getProperty("server.url", DEFAULT_URL) + file;
            if ("GET".equals(method)) {
                url += "?" + encoded;
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            if ("POST".equals(method)) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(encoded.toString().getBytes("UTF-8"));
                out.close();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                reply.write(buffer, 0, n);
            }
            in.close();
            return new JSONObject(reply.toString("UTF-8"));
        } catch (Exception e) {
            Log.e("HttpJsonParser", file + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
