/*
 * Turns a response stream into a typed Response for an IJsonDataTrans callback. The body is read
 * as trimmed text, and then the callback's first generic interface decides the result type.
 * String, or a type that cannot be read, passes the text as is; any other class goes through
 * getObject, which subclasses override to change parsing. Success and failure are posted to the
 * main looper when isMainThread is set, else called on the current thread; one lazily made Handler
 * serves both.
 */
package com.fl.saas.config.utils.net.callback.impl;

import android.os.Handler;
import android.os.Looper;

import com.fl.saas.config.utils.LogcatUtil;
import com.fl.saas.config.utils.json.Yson;
import com.fl.saas.config.utils.net.IJsonDataTrans;
import com.fl.saas.config.utils.net.bean.Response;
import com.fl.saas.config.utils.net.callback.CallbackListener;
import com.fl.saas.config.utils.net.utils.StreamUtils;

import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Data is returned
 */
public class JsonCallbackListener<T> implements CallbackListener<T> {

    /**
     * True for the one-argument constructor, so those callbacks arrive on the main thread.
     */
    private boolean isMainThread = true;
    protected IJsonDataTrans<T> iJsonDataTrans;
    protected Handler handle;

    public JsonCallbackListener(IJsonDataTrans<T> iJsonDataTrans) {
        this.iJsonDataTrans = iJsonDataTrans;
    }

    public JsonCallbackListener(IJsonDataTrans<T> iJsonDataTrans,boolean isMainThread){
        this.iJsonDataTrans = iJsonDataTrans;
        this.isMainThread = isMainThread;
    }


    @Override
    public void onSuccess(Response.NetInfo info, InputStream inputStream) {
        Response<T> resultResponse;
        try {
            String result = StreamUtils.toString(inputStream).trim();
            LogcatUtil.d("YdSDK_NET_RESP", result);
            // With no callback, the body is still read and logged, then dropped.
            if(iJsonDataTrans==null) return;
            Class<?> clz = null;
            //通过反射取回调接口的泛型类型
            Type[] types = iJsonDataTrans.getClass().getGenericInterfaces();
            if (types.length > 0 && types[0] instanceof ParameterizedType) {
                Type[] actualTypeArguments = ((ParameterizedType) types[0]).getActualTypeArguments();
                if (actualTypeArguments.length > 0 && actualTypeArguments[0] instanceof Class<?>) {
                    clz = (Class<?>) actualTypeArguments[0];
                }
            }
            // For ApiCallback<Foo> this parses into Foo; for ApiCallback<String> the trimmed text
            // is delivered unparsed.
            if (clz != null && !clz.equals(String.class)) {
                T baseResp = getObject((Class<T>) clz, result);
                if(baseResp == null) {
                    // A null from getObject, such as a failed decryption in the subclass, ends as
                    // a failure with this message instead of a success with null data.
                    onFailure(-1, "Server response object is empty");
                    return;
                }
                resultResponse = new Response<>(info, baseResp);
            } else {
                resultResponse = new Response<>(info, (T) result);
            }

            if (iJsonDataTrans != null) {
                if (isMainThread) {
                    if (handle == null) {
                        handle = new Handler(Looper.getMainLooper());
                    }
                    handle.post(new Runnable() {
                        @Override
                        public void run() {
                            iJsonDataTrans.onSuccess(resultResponse);
                        }
                    });
                } else {
                    iJsonDataTrans.onSuccess(resultResponse);
                }
            }
        } catch (Exception e) {
            // Failures in reading or parsing land here and end with code -1 and an empty message.
            // So does an exception from the callback's own onSuccess when it is called
            // synchronously.
            onFailure();
            e.printStackTrace();
        }
    }

    protected T getObject(Class<T> clz, String result){
        Yson yson = new Yson();
        return yson.fromJson(clz, result);
    }

    @Override
    public void onFailure() {
        onFailure(-1, "");
    }

    public void onFailure(int code,String errMes) {
        if (iJsonDataTrans != null) {
            if (isMainThread) {
                if (handle == null) {
                    handle = new Handler(Looper.getMainLooper());
                }
                handle.post(new Runnable() {
                    @Override
                    public void run() {
                        iJsonDataTrans.onFailure(code, errMes);
                    }
                });
            } else {
                iJsonDataTrans.onFailure(code, errMes);
            }
        }
    }
}
