package com.fl.saas.config.utils.net.bean;

/**
 * Reply encapsulation class
 */
public class Response<T> {
    private final NetInfo info;
    private final T date;

    /**
     * 判断结果是否正确
     */
    public static boolean isSuccess(Response<?> response) {
        // Success only means the data is non-null; info and length are not checked.
        return response != null && response.getDate() != null;
    }

    public Response(NetInfo info, T date) {
        this.info = info;
        this.date = date;
    }

    public int getLength() {
        // A Response built with null info throws NullPointerException here.
        return info.length;
    }

    public T getDate() {
        return date;
    }

    public static class NetInfo {
        private final int length;

        public NetInfo(int length) {
            this.length = length;
        }
    }
}
