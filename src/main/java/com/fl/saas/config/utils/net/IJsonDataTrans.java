/*
 * Caller-side result callback: a typed Response on success, else code and message.
 */
package com.fl.saas.config.utils.net;

import com.fl.saas.config.utils.net.bean.Response;

/**
 * Json cast with Obj
 */
public interface IJsonDataTrans<T> {
    void onSuccess(Response<T> tResponse);
    void onFailure(int code, String msg);
}
