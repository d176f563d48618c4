/*
 * Sends one HTTP or HTTPS request through HttpURLConnection, using settings gathered by chained
 * setters, and reports the outcome to a callback listener. execute opens the connection and
 * applies the stored headers, the default timeouts and a JSON content type. It then lets the
 * subclass hook adjust the connection, writes any body bytes and branches on the status code. A
 * 200 hands the live response stream to the listener's onSuccess, while any other code logs the
 * error body and calls onFailure. All setters must run before execute, and failures in the main
 * block are logged and rethrown unchecked.
 */
package com.fl.saas.config.utils.net.request.impl;

import android.text.TextUtils;

import com.fl.saas.config.utils.LogcatUtil;
import com.fl.saas.config.utils.net.bean.Response;
import com.fl.saas.config.utils.net.callback.CallbackListener;
import com.fl.saas.config.utils.net.request.IHttpRequest;
import com.fl.saas.config.utils.net.utils.StreamUtils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

abstract class BaseHttpRequest implements IHttpRequest {

    /**
     * Content types supplied by the caller and read by subclasses in their connection hook; null
     * until setContentType is called.
     */
    protected String[] contentType;

    @Override
    public IHttpRequest setContentType(String ...contentType) {
        this.contentType = contentType;
        return this;
    }

    private String url;
    private byte[] data;
    private Map<String, String> reqHeader;
    private String method;
    /**
     * Set to true when a URL starting with "https" is given, and decides whether execute casts the
     * connection to HttpsURLConnection.
     */
    private boolean isHttps = false;

    private CallbackListener mCallbackListener;

    @Override
    public IHttpRequest setUrl(String url) {
        this.url = url;
        if (url.startsWith("https")) {
            isHttps = true;
        }
        return this;
    }

    @Override
    public IHttpRequest setRequestMethod(String method) {
        this.method = method;
        return this;
    }

    @Override
    public IHttpRequest setRequestHeader(String key, String value) {
        // The map is created on the first header; a repeated key replaces the earlier value.
        if (reqHeader == null)
            reqHeader = new HashMap<>();
        reqHeader.put(key, value);
        return this;
    }

    @Override
    public IHttpRequest setData(byte[] data) {
        this.data = data;
        return this;
    }

    @Override
    public IHttpRequest setListener(CallbackListener callbackListener) {
        mCallbackListener = callbackListener;
        return this;
    }

    @Override
    public void execute() {
        HttpURLConnection httpURLConnection = null;
        try {
            // A malformed URL throws here and ends in the outer catch.
            URL url = new URL(getUrl());
            if (isHttps()){
                httpURLConnection = (HttpsURLConnection) url.openConnection();
            }else{
                httpURLConnection = (HttpURLConnection) url.openConnection();
            }
            if (getReqHeader() != null && !getReqHeader().isEmpty()) {
                for (Map.Entry<String, String> entry : getReqHeader().entrySet()) {
                    httpURLConnection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            // Connect timeout is 5000 ms and read timeout is 3000 ms; running past either throws
            // SocketTimeoutException, which the outer catch handles.
            httpURLConnection.setConnectTimeout(5000);
            httpURLConnection.setUseCaches(false);
            //设置该HttpURLConnection实例是否自动执行重定向
            httpURLConnection.setInstanceFollowRedirects(true);
            httpURLConnection.setReadTimeout(3000);
            // TextUtils.equals is null-safe and case-sensitive, so only the exact string "POST"
            // turns on input and output here.
            if (TextUtils.equals(getMethod(), "POST")) {
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
            }
            httpURLConnection.setRequestMethod(getMethod());
            httpURLConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            // The request type's own settings go last, so they override the defaults above.
            setHttpURLConnection(httpURLConnection);
            // Getting the output stream connects, so the method and every header must already be
            // set above; when data is null no body is written.
            if (getData() != null) {
                OutputStream os = httpURLConnection.getOutputStream();
                BufferedOutputStream bos = new BufferedOutputStream(os);
                bos.write(getData());
                bos.flush();
                os.close();
            }
            // Only 200 counts as success; other 2xx codes, such as 204, take the error branch.
            int responseCode = httpURLConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                // The stream is closed as soon as onSuccess returns and the connection is
                // disconnected in finally, so the listener must read the body before returning;
                // contentLength is -1 when the server sends no length.
                try (InputStream inputStream = httpURLConnection.getInputStream()) {
                    int contentLength = httpURLConnection.getContentLength();
                    if (getCallbackListener() != null) {
                        Response.NetInfo netInfo = new Response.NetInfo(contentLength);
                        getCallbackListener().onSuccess(netInfo, inputStream);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // getErrorStream may return null when there is no error body; StreamUtils then
                // yields null and onError skips the message line.
                try (InputStream inputStream = httpURLConnection.getErrorStream()){
                    onError(StreamUtils.toString(inputStream));
                    if (getCallbackListener() != null) {
                        getCallbackListener().onFailure();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // Any failure above, including timeouts and non-IO exceptions thrown by the listener,
            // is logged with the request details and rethrown unchecked, so callers of execute
            // must catch it.
            e.printStackTrace();
            onError(e.getMessage());
            throw new RuntimeException("请求失败");
        } finally {
            // Runs on both success and failure, after the response stream has been closed.
            if (httpURLConnection != null)
                httpURLConnection.disconnect();
        }

    }


    public String getUrl() {
        return url;
    }

    public byte[] getData() {
        return data;
    }

    public CallbackListener getCallbackListener() {
        return mCallbackListener;
    }

    public Map<String, String> getReqHeader() {
        return reqHeader;
    }

    public String getMethod() {
        return method;
    }

    public boolean isHttps() {
        return isHttps;
    }

    /**
     * Called after the defaults are set and before the body is written, so an implementation may
     * replace timeouts, caching or headers.
     */
    protected abstract void setHttpURLConnection(HttpURLConnection httpURLConnection);


    /**
     * Logs the URL, the method, every header and, when non-empty, the message under one tag.
     */
    protected void onError(String e) {
        LogcatUtil.d("YdSDK_NET_ERROR", "URL: " + url);
        LogcatUtil.d("YdSDK_NET_ERROR", "METHOD: " + method);
        if (reqHeader != null && !reqHeader.isEmpty()) {

            for (Map.Entry<String, String> entry : reqHeader.entrySet()) {
                LogcatUtil.d("YdSDK_NET_ERROR", entry.getKey() + ":" + entry.getValue());
            }
        }
        if (!TextUtils.isEmpty(e)) {
            LogcatUtil.d("YdSDK_NET_ERROR", "msg: " + e);
        }
    }
}
