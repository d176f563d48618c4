/*
 * Thin wrappers over android.util.Log; String.valueOf makes a null message print as the text
 * "null".
 */
package com.fl.saas.config.utils;

import android.util.Log;

/**
 * Log output of the SDK.
 */
public class LogcatUtil {

    private static final String TAG = "YdSDK";

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
