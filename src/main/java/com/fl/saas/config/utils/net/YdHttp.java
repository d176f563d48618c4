/*
 * Builds POST and GET requests and hands them to the shared pool as HttpTasks. Both POST entry
 * points serialize the request object with Yson and encrypt it before sending. isEncode only picks
 * whether the response listener decrypts the body before parsing, and isMainThread picks whether
 * results are posted to the main looper. The same listener is given to the request and to the
 * HttpTask, which calls its onFailure when execute throws.
 */
package com.fl.saas.config.utils.net;

import android.text.TextUtils;

import com.fl.saas.config.utils.AesUtils;
import com.fl.saas.config.utils.LogcatUtil;
import com.fl.saas.config.utils.json.Yson;
import com.fl.saas.config.utils.net.callback.impl.FileCallbackListener;
import com.fl.saas.config.utils.net.callback.impl.JsonCallbackListener;
import com.fl.saas.config.utils.net.callback.impl.JsonEncodeCallbackListener;
import com.fl.saas.config.utils.net.request.IHttpRequest;
import com.fl.saas.config.utils.net.request.impl.FileHttpRequest;
import com.fl.saas.config.utils.net.request.impl.JsonHttpRequest;

import java.io.UnsupportedEncodingException;

public class YdHttp {


    /**
     * POST
     * @param url url
     * @param reqObj reqObj
     * @param dataTrans net call back
     */
    public static <T> void postJsonEncodeRequest(boolean isMainThread, String url, Object reqObj, IJsonDataTrans<T> dataTrans) {
        String paramsJson = reqObjToStr(reqObj);
        // The request body is encrypted exactly as in postJsonRequest; the only difference is
        // JsonEncodeCallbackListener, which decrypts the response.
        postJsonRequest(isMainThread, url, paramsJson, true, dataTrans);
    }

    public static <T> void postJsonRequest(boolean isMainThread, String url, Object reqObj, IJsonDataTrans<T> dataTrans) {
        String paramsJson = reqObjToStr(reqObj);
        postJsonRequest(isMainThread, url, paramsJson, false, dataTrans);
    }

    /**
     * 转为json并加密为string
     */
    private static String reqObjToStr(Object reqObj) {
        Yson yson = new Yson();
        String paramsJson = yson.toJson(reqObj);
        //加密
        paramsJson = AesUtils.encrypt(paramsJson);
        LogcatUtil.d("YdSDK_REQ", paramsJson);
        return paramsJson;
    }


    /**
     * 请求接口
     */
    private static <M> void postJsonRequest(boolean isMainThread, String url, String paramsJson, boolean isEncode, IJsonDataTrans<M> dataTrans) {
        JsonCallbackListener<M> jsonCallbackListener;
        //是否需要解密响应
        if (!isEncode) {
            jsonCallbackListener = new JsonCallbackListener<>(dataTrans, isMainThread);
        } else {
            jsonCallbackListener = new JsonEncodeCallbackListener<>(dataTrans, isMainThread);
        }
        byte[] params = null;
        try {
            // An empty string leaves params null, so the request is built with no body data.
            if (!TextUtils.isEmpty(paramsJson)) {
                params = paramsJson.getBytes("UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        IHttpRequest httpRequest = new JsonHttpRequest()
                .setUrl(url)
                .setData(params)
                .setRequestMethod("POST")
                .setListener(jsonCallbackListener);
        // No retry count is set, so an execute that throws reports onFailure at once.
        HttpTask httpTask = new HttpTask(httpRequest, jsonCallbackListener);
        //发送
        ThreadPoolManager.getInstance().addTask(httpTask);
    }

    /**
     * file get
     */
    public static <M> void getFile(String url, IJsonDataTrans<M> dataTrans) {
        FileCallbackListener<M> callbackListener = new FileCallbackListener<>(dataTrans);
        IHttpRequest httpRequest = new FileHttpRequest()
                .setUrl(url)
                .setRequestMethod("GET")
                .setListener(callbackListener);
        HttpTask httpTask = new HttpTask(httpRequest, callbackListener);
        // The callback arrives on the pool thread, because FileCallbackListener posts nothing to
        // the main looper.
        ThreadPoolManager.getInstance().addTask(httpTask);
    }
}
