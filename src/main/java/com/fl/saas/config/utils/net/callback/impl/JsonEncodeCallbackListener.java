/*
 * Decrypts the trimmed response body with AesUtils before Yson parsing. Only getObject changes, so
 * a callback typed String receives the body still encrypted.
 */
package com.fl.saas.config.utils.net.callback.impl;

import android.text.TextUtils;

import com.fl.saas.config.utils.AesUtils;
import com.fl.saas.config.utils.json.Yson;
import com.fl.saas.config.utils.net.IJsonDataTrans;

public class JsonEncodeCallbackListener<T> extends JsonCallbackListener<T> {


    public JsonEncodeCallbackListener(IJsonDataTrans<T> iJsonDataTrans) {
        super(iJsonDataTrans);
    }

    public JsonEncodeCallbackListener(IJsonDataTrans<T> iJsonDataTrans, boolean isMainThread) {
        super(iJsonDataTrans, isMainThread);
    }

    @Override
    protected T getObject(Class<T> clz, String result) {
        Yson yson = new Yson();
        String json = AesUtils.decrypt(result);
        // Returning null makes the parent report "Server response object is empty".
        if (TextUtils.isEmpty(json)) {
            // Decryption failure
            return null;
        }
        return yson.fromJson(clz, json);
    }
}
