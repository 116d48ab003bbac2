/*
 * Sends form-encoded POSTs on the app executor. request reads the base URL on the calling thread.
 * The worker then builds the body, posts it and parses the whole reply as one JSONObject. The
 * callback always runs exactly once on that worker, with null after any failure.
 */
package com.renneria.kenjoycnc.net;

import android.preference.PreferenceManager;

import com.renneria.kenjoycnc.RenneriaCNCApp;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Requests to the app's server, whose base URL is the "server_url" setting.
 */
public class NetUtils {
    /**
     * Milliseconds, applied to connecting and to each read separately.
     */
    private static final int TIMEOUT = 15000;

    public interface NetCallback {
        // called on the worker thread; null when the request or the JSON failed
        void onResult(JSONObject response);
    }

    /**
     * Posts params form-encoded to the base URL plus path off the UI thread and hands the JSON
     * answer to callback.
     */
    public static void request(final String path, final Map<String, Object> params, final NetCallback callback) {
        // Read when the call is made; the empty default makes the path alone the URL, which new
        // URL rejects, so the callback gets null.
        final String baseUrl = PreferenceManager.getDefaultSharedPreferences(RenneriaCNCApp.getAppContext())
                .getString("server_url", "");
        RenneriaCNCApp.executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject response = null;
                try {
                    response = new JSONObject(post(baseUrl + path, params));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                callback.onResult(response);
            }
        });
    }

    private static String post(String url, Map<String, Object> params) throws IOException {
        StringBuilder body = new StringBuilder();
        // Pairs are joined in the map's iteration order: a 1 and b "x y" give "a=1&b=x+y", and a
        // null value is sent as "null".
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (body.length() > 0)
                body.append('&');
            body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        byte[] data = body.toString().getBytes("UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The body length is known up front, so it is sent as a fixed Content-Length.
            connection.setFixedLengthStreamingMode(data.length);
            OutputStream out = connection.getOutputStream();
            out.write(data);
            out.close();
            // HttpURLConnection throws IOException here for error statuses, so those replies also
            // end as null.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1)
                answer.write(buffer, 0, n);
            in.close();
            return answer.toString("UTF-8");
        } finally {
            // Runs on success and failure alike, so the connection is always released.
            connection.disconnect();
        }
    }
}
