/*
 * Defines a chained builder for one HTTP call: each setter returns the same request so calls can
 * be strung together, and execute sends it with the collected settings.
 */
package com.fl.saas.config.utils.net.request;

import com.fl.saas.config.utils.net.callback.CallbackListener;

public interface IHttpRequest {


    IHttpRequest setUrl(String url);

    IHttpRequest setData(byte[] data);

    IHttpRequest setListener(CallbackListener callbackListener);

    IHttpRequest setRequestHeader(String key, String value);

    IHttpRequest setRequestMethod(String method);

    IHttpRequest setContentType(String... contentType);

    void execute();
}
