/*
 * A lazily made singleton over one private preferences file. Each call asks DeviceUtil for the
 * context afresh, so the same instance starts working once a context exists. get picks the typed
 * getter from the default's class and put picks the typed setter from the value's class. The typed
 * helpers supply the defaults "", 0 and 0L.
 */
package com.fl.saas.config.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's values kept in SharedPreferences. Without a context (DeviceUtil.init not yet called)
 * reads give the default and writes are dropped.
 */
public class SPUtil {

    public static final String UPLOAD_DATE = "upload_date";
    private static final String SP_NAME = "yd_saas_sp";
    private static final String TAG = "YdSDK-SP";

    private static volatile SPUtil sInstance;

    public static SPUtil getInstance() {
        // Double-checked locking: the volatile field makes a published instance fully visible to
        // other threads.
        if (sInstance == null) {
            synchronized (SPUtil.class) {
                if (sInstance == null) {
                    sInstance = new SPUtil();
                }
            }
        }
        return sInstance;
    }

    private SharedPreferences prefs() {
        Context context = DeviceUtil.getContext();
        if (context == null) {
            LogcatUtil.d(TAG, "no context");
            return null;
        }
        // Android hands back the same cached SharedPreferences object for a given name within the
        // process.
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads the value as the type of the default (String, Integer, Long, Boolean, Float).
     */
    public Object get(String key, Object defaultObject) {
        SharedPreferences sp = prefs();
        if (sp == null) {
            return defaultObject;
        }
        if (defaultObject instanceof String) {
            return sp.getString(key, (String) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        }
        // A null default or an unlisted type returns the raw stored value of whatever type, such
        // as a Set<String>; a missing key gives the default.
        Object value = sp.getAll().get(key);
        return value != null ? value : defaultObject;
    }

    /**
     * Stores the value by its type; any other type is stored as its text.
     */
    public void put(String key, Object object) {
        SharedPreferences sp = prefs();
        if (sp == null) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object == null) {
            // A null value removes the key, so a later get returns the caller's default.
            editor.remove(key);
        } else {
            // For example, a Double 1.5 is stored as the String "1.5" and must be read back with a
            // String default.
            editor.putString(key, object.toString());
        }
        // apply updates the in-memory copy at once and writes to disk in the background, without
        // blocking the caller.
        editor.apply();
    }

    public String getString(String key) {
        return (String) get(key, "");
    }

    public int getInt(String key) {
        // The key must hold an int or be absent; the Integer default makes get use getInt.
        return (Integer) get(key, 0);
    }

    public long getLong(String key) {
        return (Long) get(key, 0L);
    }

    public void putString(String key, String value) {
        put(key, value);
    }

    public void putInt(String key, int value) {
        put(key, value);
    }

    public void putLong(String key, long value) {
        put(key, value);
    }
}
