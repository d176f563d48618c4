/*
 * init queues one background read on ThreadPoolManager. The read tries a reflected system class
 * first and a content provider second. The first non-empty answer is stored in the volatile oaid,
 * which stays "" until then and is read by other classes in the package. Once the read has been
 * queued, init never starts another, even if both sources gave nothing.
 */
package com.fl.saas.config.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.fl.saas.config.utils.net.ThreadPoolManager;

import java.lang.reflect.Method;

/**
 * Reads the device's OAID (open anonymous device id) once, off the main thread, from the
 * system services that offer it; DeviceUtil sends it as "oaid". Empty where none offers it.
 */
public class OaidUtils {

    private static final String TAG = "YdSDK-Oaid";

    static volatile String oaid = "";
    private static volatile boolean started = false;

    public static void init() {
        if (started) {
            return;
        }
        Context context = DeviceUtil.getContext();
        if (context == null) {
            return;
        }
        // Set only after a context exists, so a call made before DeviceUtil has one leaves a later
        // call free to start the read.
        started = true;
        ThreadPoolManager.getInstance().addTask(() -> {
            String id = readFromIdProvider(context);
            if (TextUtils.isEmpty(id)) {
                id = readFromContentProvider(context);
            }
            if (!TextUtils.isEmpty(id)) {
                // An empty or null result keeps the current value, so oaid never goes back to
                // empty once filled.
                oaid = id;
            }
            LogcatUtil.d(TAG, "oaid: " + oaid);
        });
    }

    /**
     * The system id provider class some ROMs ship (getOAID(Context)).
     */
    private static String readFromIdProvider(Context context) {
        try {
            // Any failure here yields null: a missing class, a missing method, no public
            // no-argument constructor for newInstance, or an exception from the call. The content
            // provider is then tried.
            Class<?> clz = Class.forName("com.android.id.impl.IdProviderImpl");
            Method method = clz.getMethod("getOAID", Context.class);
            Object value = method.invoke(clz.newInstance(), context);
            return value != null ? value.toString() : null;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * The id content provider other ROMs offer.
     */
    private static String readFromContentProvider(Context context) {
        Uri uri = Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/OAID");
        // try-with-resources closes the cursor on every path and accepts a null cursor.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("value");
                // Reads the "value" column of the first row; getColumnIndex gives -1 when the
                // column is absent, which becomes null.
                return index >= 0 ? cursor.getString(index) : null;
            }
        } catch (Throwable e) {
            LogcatUtil.d(TAG, "no id provider: " + e);
        }
        return null;
    }
}
