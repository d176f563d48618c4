/*
 * Decrypts a platform response and parses it as JSON. Every failure becomes null and a log line,
 * so callers only need a null check.
 */
package com.fl.saas.config.http;

import android.text.TextUtils;

import com.fl.saas.config.utils.AesUtils;
import com.fl.saas.config.utils.LogcatUtil;

import org.json.JSONObject;

public class NetDataUtils {

    /**
     * The platform's encrypted response → JSON; null when it can't be decrypted or parsed.
     */
    public static JSONObject parseResponseNew(String response) {
        // null or "" returns null without attempting to decrypt.
        if (TextUtils.isEmpty(response)) {
            return null;
        }
        // Trimmed first, so a trailing newline in the body does not break Base64 decoding.
        String data = AesUtils.decrypt(response.trim());
        if (TextUtils.isEmpty(data)) {
            LogcatUtil.d("YdSDK-Net", "response can't be decrypted");
            return null;
        }
        // Decrypted text that is not a JSON object, for example an array, ends up here and gives
        // null.
        try {
            return new JSONObject(data);
        } catch (Exception e) {
            LogcatUtil.d("YdSDK-Net", "response is no JSON: " + e.getMessage());
            return null;
        }
    }
}
