/*
 * Hands a downloaded stream to an IJsonDataTrans callback on the calling thread. It reads the
 * callback's first declared generic interface. An InputStream type argument, or one it cannot
 * read, gets the stream; any other class closes the stream and yields onSuccess(null).
 */
package com.fl.saas.config.utils.net.callback.impl;

import com.fl.saas.config.utils.net.IJsonDataTrans;
import com.fl.saas.config.utils.net.bean.Response;
import com.fl.saas.config.utils.net.callback.CallbackListener;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 *  Obtain document flow response processing
 */
public class FileCallbackListener<T> implements CallbackListener{

    private IJsonDataTrans iJsonDataTrans;

    public FileCallbackListener(IJsonDataTrans iJsonDataTrans) {
        this.iJsonDataTrans = iJsonDataTrans;
    }

    @Override
    public void onSuccess(Response.NetInfo info, InputStream inputStream) {
        try {
            Class<?> clz = null;
            //通过反射取回调接口的泛型类型
            Type[] types = iJsonDataTrans.getClass().getGenericInterfaces();
            // For new NetAPI.ApiCallback<InputStream>(){} the first interface is
            // ApiCallback<InputStream>, giving InputStream; a raw implementation leaves clz null.
            if (types.length > 0 && types[0] instanceof ParameterizedType) {
                Type[] actualTypeArguments = ((ParameterizedType) types[0]).getActualTypeArguments();
                if (actualTypeArguments.length > 0 && actualTypeArguments[0] instanceof Class<?>) {
                    clz = (Class<?>) actualTypeArguments[0];
                }
            }
            // If another type than InputStream is defined, return null; an unread type gets the stream
            if (clz != null && !clz.equals(InputStream.class)) {
                inputStream.close();
                iJsonDataTrans.onSuccess(null);
                return;
            }
            // The stream is closed when this block exits, so the callback must read it before
            // onSuccess returns.
            try (BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream)) {
                Response<InputStream> response = new Response<>(info, bufferedInputStream);
                iJsonDataTrans.onSuccess(response);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            // Also reached when the callback's own onSuccess throws, which then receives onFailure
            // as well.
            iJsonDataTrans.onFailure(-1, "server exception");
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure() {
        iJsonDataTrans.onFailure(-1, "server exception");
    }
}
