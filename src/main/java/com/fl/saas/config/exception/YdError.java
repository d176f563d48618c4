/*
 * Immutable pair of an error code and a message; create is the same as calling the constructor.
 */
package com.fl.saas.config.exception;

/**
 * An error code and message handed to the app when an ad can't be loaded.
 */
public class YdError {
    private final int code;
    private final String msg;

    public YdError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public static YdError create(int code, String msg) {
        return new YdError(code, msg);
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        // Gives, for example, YdError{code=0, msg='x'}.
        return "YdError{code=" + code + ", msg='" + msg + "'}";
    }
}
