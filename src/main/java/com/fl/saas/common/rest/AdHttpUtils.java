/*
 * Runs single GET or POST requests with HttpURLConnection inside a ThreadPoolManager task. Every
 * outcome is reported through a Handler bound to the main looper, so listener code may touch
 * views. Each request produces exactly one callback. onSuccess receives the body of a 200
 * response, onJump receives the Location of a 3xx response that has one, and onError covers
 * everything else, including timeouts and other status codes. The class is a lazily built
 * singleton, and the callers shown use only getInstance.
 */
package com.fl.saas.common.rest;

import android.os.Handler;
import android.os.Looper;

import com.fl.saas.config.http.HttpCallbackStringListener;
import com.fl.saas.config.utils.LogcatUtil;
import com.fl.saas.config.utils.net.ThreadPoolManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain-text HTTP for the platform and tracker: the work runs on ThreadPoolManager, the result
 * is posted to the main thread.
 */
public class AdHttpUtils {

    private static final String TAG = "YdSDK-Http";
    /**
     * Milliseconds. The two limits apply separately: one to opening the connection and one to each
     * blocking read.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 5000;

    private static volatile AdHttpUtils sInstance;
    /**
     * Bound to the main looper when the object is created, so callbacks reach the main thread
     * whichever thread first called getInstance.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static AdHttpUtils getInstance() {
        if (sInstance == null) {
            synchronized (AdHttpUtils.class) {
                if (sInstance == null) {
                    sInstance = new AdHttpUtils();
                }
            }
        }
        return sInstance;
    }

    public void doGet(String url, HttpCallbackStringListener listener) {
        // Returns immediately. The listener must not be null, because every outcome calls it.
        ThreadPoolManager.getInstance().addTask(() -> request("GET", url, null, listener));
    }

    public void doPost(String url, String body, HttpCallbackStringListener listener) {
        ThreadPoolManager.getInstance().addTask(() -> request("POST", url, body, listener));
    }

    private void request(String method, String url, String body, HttpCallbackStringListener listener) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setUseCaches(false);
            // Redirects within one protocol are followed; any other comes back as onJump.
            connection.setInstanceFollowRedirects(true);
            // A request has a body only when body is non-null. doPost with a null body sends a
            // POST with no content.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/plain;charset=UTF-8");
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // This call performs the exchange. Same-protocol redirects have already been followed,
            // so a 3xx seen here is one that was not followed.
            int code = connection.getResponseCode();
            // Only 200 counts as success: a 204, for example, goes to onError as "HTTP 204 for
            // <url>".
            if (code == HttpURLConnection.HTTP_OK) {
                String result;
                try (InputStream is = connection.getInputStream()) {
                    result = readText(is);
                }
                post(() -> listener.onSuccess(result));
            } else if (code >= 300 && code < 400 && connection.getHeaderField("Location") != null) {
                String location = connection.getHeaderField("Location");
                post(() -> listener.onJump(location));
            } else {
                // Thrown so that other statuses, and a 3xx without a Location header, take the
                // same onError path as network failures.
                throw new IOException("HTTP " + code + " for " + url);
            }
        } catch (Exception e) {
            LogcatUtil.d(TAG, method + " " + url + " failed: " + e);
            post(() -> listener.onError(e));
        } finally {
            // Runs on every path, after the body has been fully read or the error has been posted.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * Reads to the end of the stream in 4 KB chunks and holds the whole body in memory. The text
     * is always decoded as UTF-8, whatever charset the response names.
     */
    private static String readText(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = is.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
