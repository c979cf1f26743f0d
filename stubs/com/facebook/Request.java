// Stand-in for the Facebook SDK's Request: sends one Graph call over HTTP to the address in the
// facebook.graphBaseURL system property and hands the parsed answer to a callback.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The URL is the base URL plus graphPath, with the parameters and the session's access_token in
 * the query string. The callback runs on the main thread.
 */
public class Request {
    public interface Callback {
        void onCompleted(Response response);
    }

    private static final String TAG = "Request";
    private static final String DEFAULT_BASE_URL = "https://graph.facebook.com/";

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    /**
     * Sends the request on a new thread. Errors end in a Response without a graph object, so the
     * callback is always called unless it is null.
     */
    public void executeAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Response response = execute();
                if (callback == null) return;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCompleted(response);
                    }
                });
            }
        }, "graph-request").start();
    }

    private Response execute() {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(buildUrl());
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(httpMethod != null ? httpMethod.name() : HttpMethod.GET.name());
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = in != null ? read(in) : "";
            Log.d(TAG, httpMethod + " " + graphPath + " -> " + status);
            return new Response(status, parse(text));
        } catch (IOException e) {
            Log.w(TAG, httpMethod + " " + graphPath + " failed", e);
            return new Response(-1, null);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @SuppressWarnings("deprecation")
    private String buildUrl() {
        String base = System.getProperty("facebook.graphBaseURL", DEFAULT_BASE_URL);
        if (!base.endsWith("/")) base += "/";
        String path = graphPath != null ? graphPath : "";
        // "/fql" and "fql" name the same path under the base URL.
        while (path.startsWith("/")) path = path.substring(1);

        StringBuilder query = new StringBuilder();
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                Object value = parameters.get(key);
                if (value == null) continue;
                appendParameter(query, key, String.valueOf(value));
            }
        }
        String token = session != null ? session.getTokenString() : null;
        if (token != null) appendParameter(query, "access_token", token);

        if (query.length() == 0) return base + path;
        return base + path + (path.indexOf('?') >= 0 ? "&" : "?") + query;
    }

    private static void appendParameter(StringBuilder query, String key, String value) {
        if (query.length() > 0) query.append('&');
        query.append(encode(key)).append('=').append(encode(value));
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Null when the text is not a JSON object.
     */
    private JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            Log.w(TAG, "answer to " + graphPath + " is not a JSON object");
            return null;
        }
    }
}
