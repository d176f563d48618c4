/*
 * Pairs a parsed body with transport info. isSuccess treats a null response or null data as
 * failure, so FileCallbackListener's onSuccess(null) counts as failed.
 */
package com.fl.saas.config.utils.net.bean;

/**
 * Reply encapsulation class
 */
public class Response<T> {
    private final NetInfo info;
    private final T data;

    /**
     * 判断结果是否正确
     */
    public static boolean isSuccess(Response<?> response) {
        return response != null && response.getData() != null;
    }

    public Response(NetInfo info, T data) {
        this.info = info;
        this.data = data;
    }

    public int getLength() {
        // Needs a non-null info.
        return info.length;
    }

    public T getData() {
        return data;
    }

    public static class NetInfo {
        private final int length;

        public NetInfo(int length) {
            this.length = length;
        }
    }
}
