/*
 * Raw request hook: the response stream with its info, or a bare failure.
 */
package com.fl.saas.config.utils.net.callback;

import com.fl.saas.config.utils.net.bean.Response;

import java.io.InputStream;

/**
 * Network request callback
 */
public interface CallbackListener<T> {
    void onSuccess(Response.NetInfo info, InputStream inputStream);
    void onFailure();
}
