/*
 * Lazily built singleton that keeps two JSON objects copied from an ad source's config entry. Each
 * synchronized setter builds a fresh object holding only its listed keys and then replaces the
 * stored reference. Keys missing from the input are therefore missing from the result, and no
 * earlier value survives.
 */
package com.fl.saas.config;

import org.json.JSONObject;

/**
 * Settings the config gives for the network with adv_id 3, kept for its adapter.
 */
public class ConfigLib {

    private static volatile ConfigLib sInstance;
    private JSONObject ksSensorConfig;
    private JSONObject ksAppConfig;

    public static ConfigLib getInstance() {
        if (sInstance == null) {
            synchronized (ConfigLib.class) {
                if (sInstance == null) {
                    sInstance = new ConfigLib();
                }
            }
        }
        return sInstance;
    }

    /**
     * The ad source's shake/sensor settings (from its config entry).
     */
    public synchronized void setKsSensorConfig(JSONObject adSourceJson) {
        if (adSourceJson == null) {
            return;
        }
        JSONObject config = new JSONObject();
        // Copies only these four keys, and only those present in the entry.
        copy(adSourceJson, config, "sensitivity", "rd_type", "rd_auto_type", "rd_auto_time");
        ksSensorConfig = config;
    }

    /**
     * The network's app registration (app id and key) from the ad source's config entry.
     */
    public synchronized void setKsAppConfig(JSONObject adSourceJson) {
        if (adSourceJson == null) {
            return;
        }
        JSONObject config = new JSONObject();
        // Copies only app_id and app_key, and only those present in the entry.
        copy(adSourceJson, config, "app_id", "app_key");
        ksAppConfig = config;
    }

    private static void copy(JSONObject from, JSONObject to, String... keys) {
        for (String key : keys) {
            // opt returns null for a missing key, so that key is skipped. JSONObject.NULL is not
            // null and is copied.
            Object value = from.opt(key);
            if (value != null) {
                try {
                    to.put(key, value);
                } catch (Exception ignore) {
                    // keys are never null
                }
            }
        }
    }
}
