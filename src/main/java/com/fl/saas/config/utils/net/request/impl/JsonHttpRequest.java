/*
 * Sends requests as JSON unless told otherwise: the hook reapplies the base timeouts and caching,
 * then sets Content-Type from the caller's types, each call replacing the previous one so only the
 * last type is sent, or falls back to JSON in UTF-8.
 */
package com.fl.saas.config.utils.net.request.impl;

import java.net.HttpURLConnection;

public class JsonHttpRequest extends BaseHttpRequest {

    @Override
    protected void setHttpURLConnection(HttpURLConnection httpURLConnection){
        httpURLConnection.setConnectTimeout(5000);
        httpURLConnection.setUseCaches(false);
        //设置该HttpURLConnection实例是否自动执行重定向
        httpURLConnection.setInstanceFollowRedirects(true);
        httpURLConnection.setReadTimeout(3000);
        if (contentType != null && contentType.length > 0) {
            for (String type : contentType) {
                httpURLConnection.setRequestProperty("Content-Type", type);
            }
        } else {
            httpURLConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        }
    }
}
