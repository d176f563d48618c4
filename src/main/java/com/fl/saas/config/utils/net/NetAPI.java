package com.fl.saas.config.utils.net;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.fl.saas.base.bean.ReportBaseBean;
import com.fl.saas.config.utils.LogcatUtil;
import com.fl.saas.config.utils.net.annotations.YnetPath;

import java.util.HashMap;

/**
 * Network request
 */
public class NetAPI {

    /**
     * Mapping relationship between class and url
     */
    private static final HashMap<Class<?>, String> urlMap = new HashMap<>();


    /**
     * To obtain the address corresponding to the class
     * @param obj obj
     * @return url
     */
    @Nullable
    private static String getUrl(Object obj) {
        // URLs are cached per class. An empty annotation value is not cached, so it is read again
        // on every call.
        Class<?> clz = obj.getClass();
        String url = urlMap.get(clz);
        if (!TextUtils.isEmpty(url)) {
            return url;
        }
        // Without YnetPath this returns null, and postReport then sends nothing.
        if (!clz.isAnnotationPresent(YnetPath.class)) {
            LogcatUtil.e("Please add the YnetPath Annotation！！！");
            return null;
        }

        YnetPath ynetPath = clz.getAnnotation(YnetPath.class);
        if (ynetPath == null) {
            LogcatUtil.e("YnetPath is empty！！！");
            return null;
        }

        url = ynetPath.value();
        if (!TextUtils.isEmpty(url)) {
            urlMap.put(clz, url);
        }
        return url;
    }


    /**
     * Report to the request
     */
    public static <T extends ReportBaseBean, M> void postReport(T requestBody, ApiCallback<M> callback) {
        String url = getUrl(requestBody);
        if (url == null) {
            // No address to post to: fail as any failed request does.
            callback.onFailure(-1, "");
            return;
        }
        // false delivers callbacks on the worker thread. The body is encrypted JSON and the
        // response is decrypted before parsing.
        YdHttp.postJsonEncodeRequest(false, url, requestBody, callback);
    }



    /**
     * Network request callback
     * @param <T> a generic
     */
    public interface ApiCallback<T> extends IJsonDataTrans<T> {

    }
}
