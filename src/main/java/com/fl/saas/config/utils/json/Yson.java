/*
 * One Gson instance, built once and shared by every Yson object, does both directions. Gson
 * instances are thread-safe, so concurrent callers need no lock. fromJson turns every parse
 * failure into null after logging it, so callers check for null rather than catch.
 */
package com.fl.saas.config.utils.json;

import com.fl.saas.config.utils.LogcatUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;

/**
 * Object ↔ JSON by fields, private and inherited ones included. Static fields are written too
 * (ReportBaseBean carries its version that way); only transient fields are left out.
 */
public class Yson {

    private static final Gson GSON = new GsonBuilder()
            .excludeFieldsWithModifiers(Modifier.TRANSIENT)
            .create();

    public String toJson(Object obj) {
        return GSON.toJson(obj);
    }

    /**
     * Returns null when the text is empty or can't be read as the given class.
     */
    public <T> T fromJson(Class<T> clz, String json) {
        // Blank text such as "   " counts as empty as well.
        if (clz == null || json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return GSON.fromJson(json, clz);
        } catch (Exception e) {
            LogcatUtil.d("YdSDK-Yson", "fromJson failed: " + e);
            return null;
        }
    }
}
