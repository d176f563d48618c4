/*
 * Sets the connection options for file downloads: 5 s to connect, 10 s per read, no cache and
 * redirects followed.
 */
package com.fl.saas.config.utils.net.request.impl;

import java.net.HttpURLConnection;

/**
 * GET request for a file; the body reaches the listener as a stream.
 */
public class FileHttpRequest extends BaseHttpRequest {

    @Override
    protected void setHttpURLConnection(HttpURLConnection httpURLConnection) {
        httpURLConnection.setConnectTimeout(5000);
        httpURLConnection.setUseCaches(false);
        // HttpURLConnection follows redirects only within the same protocol, never from http to
        // https or back.
        httpURLConnection.setInstanceFollowRedirects(true);
        httpURLConnection.setReadTimeout(10000);
    }
}
