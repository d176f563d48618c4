/*
 * Static store for the SDK's application context, app id and a few values the app supplies. It
 * also builds the app and device JSON objects that other code attaches to requests. init must run
 * before getAppInfo, getDeviceInfo and checkApkExist, or those calls return partial data or false;
 * getDisplayMetrics then falls back to system resources. The remaining helpers make request ids,
 * format today's date, post to the main thread and convert dp to pixels.
 */
package com.fl.saas.config.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.fl.saas.ydsdk.manager.YdConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The SDK's context, app id and the app/device facts sent with its requests.
 */
public class DeviceUtil {

    private static final String TAG = "YdSDK-Device";

    /**
     * Set by init and null before it; getReqID then hashes the text "null".
     */
    public static String appId;
    /**
     * Custom values of the app, sent as "user_defined".
     */
    public static Map<String, Object> customMap;
    /**
     * Packages the platform asks about (init report's app_list); ConfigHelper clears it once sent.
     */
    public static JSONArray appList;
    /**
     * An Activity for preloading, when the app gives one; else the application context is used.
     */
    public static Context preloadAcitity;

    /**
     * Written only by init and read without locking.
     */
    private static Context sContext;
    /**
     * Every access in setMaterialAdv holds this list's own monitor.
     */
    private static final List<String> materialAdv = new ArrayList<>();

    /**
     * Called by the SDK's start: keeps the application context and the app id.
     */
    public static void init(Context context, String appId) {
        // The context must not be null, because getApplicationContext is called on it directly.
        Context app = context.getApplicationContext();
        sContext = app != null ? app : context;
        DeviceUtil.appId = appId;
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * Milliseconds since boot; not changed by clock adjustments.
     */
    public static long getBootTime() {
        // Useful for measuring intervals, because wall-clock changes do not move it.
        return SystemClock.elapsedRealtime();
    }

    /**
     * A new request id for the placement.
     */
    public static String getReqID(String placeId) {
        // Combines app id, placement id, current milliseconds and a random UUID before hashing, so
        // two calls in the same millisecond still get different inputs.
        return MD5Utils.getMD5(appId + "_" + placeId + "_" + System.currentTimeMillis() + "_" + UUID.randomUUID());
    }

    public static JSONObject getAppInfo() {
        JSONObject app = new JSONObject();
        try {
            // putOpt ignores null values, so a missing appId, name or version leaves that key out.
            app.putOpt("app_id", appId);
            Context context = sContext;
            if (context != null) {
                String pkg = context.getPackageName();
                app.putOpt("bundle", pkg);
                ApplicationInfo info = context.getApplicationInfo();
                if (info != null) {
                    app.putOpt("name", String.valueOf(info.loadLabel(context.getPackageManager())));
                }
                // If this throws, the object built so far (app_id, bundle, name) is still
                // returned.
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkg, 0);
                app.putOpt("ver", packageInfo.versionName);
                // getLongVersionCode exists only from API 28 (P). Older devices use the int
                // versionCode field.
                app.putOpt("ver_code", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? packageInfo.getLongVersionCode() : packageInfo.versionCode);
            }
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            LogcatUtil.d(TAG, "getAppInfo: " + e);
        }
        return app;
    }

    public static JSONObject getDeviceInfo() {
        JSONObject device = new JSONObject();
        try {
            device.putOpt("os", "Android");
            device.putOpt("osv", Build.VERSION.RELEASE);
            device.putOpt("api_level", Build.VERSION.SDK_INT);
            device.putOpt("make", Build.MANUFACTURER);
            device.putOpt("brand", Build.BRAND);
            device.putOpt("model", Build.MODEL);
            device.putOpt("language", Locale.getDefault().getLanguage());
            // A null oaid leaves the key out of the object.
            device.putOpt("oaid", OaidUtils.oaid);
            DisplayMetrics metrics = getDisplayMetrics();
            // Without a context, the sizes come from the system display metrics.
            device.putOpt("w", metrics.widthPixels);
            device.putOpt("h", metrics.heightPixels);
            device.putOpt("density", (double) metrics.density);
            Context context = sContext;
            if (context != null) {
                // ANDROID_ID is added only when init has stored a context.
                device.putOpt("android_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            }
        } catch (JSONException e) {
            LogcatUtil.d(TAG, "getDeviceInfo: " + e);
        }
        return device;
    }

    /**
     * Returns true only when the package manager finds the package. On Android 11 and later, the
     * result also depends on the package visibility that the app's manifest declares.
     */
    public static boolean checkApkExist(String pkg) {
        Context context = sContext;
        if (context == null || TextUtils.isEmpty(pkg)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Today as yyyy-MM-dd.
     */
    public static String getDate() {
        // A new formatter on every call, because SimpleDateFormat is not thread-safe. Locale.US
        // keeps the digits ASCII, and the device's default time zone decides the day.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public static void postUI(Runnable runnable) {
        // Always posts, even from the main thread, so the runnable runs after the current work
        // finishes.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static int dip2px(float dp) {
        // Adding 0.5 rounds to the nearest pixel: at density 2.75, 10dp gives 27.5 + 0.5, which is
        // 28.
        return (int) (dp * getDisplayMetrics().density + 0.5f);
    }

    /**
     * Whether the app lets the SDK look at installed apps.
     */
    public static boolean isAppList() {
        // True unless the app configuration disables access to the installed-app list.
        return !YdConfig.getInstance().hasDisableAppListAccess();
    }

    /**
     * Keeps the advertisers (adv ids) named by the init report; null entries are skipped.
     */
    public static void setMaterialAdv(List<String> advIds) {
        // The contents are replaced in place, so the lock object never changes, and readers
        // holding the lock never see a half-filled list.
        synchronized (materialAdv) {
            materialAdv.clear();
            if (advIds != null) {
                for (String id : advIds) {
                    if (id != null) {
                        materialAdv.add(id);
                    }
                }
            }
            LogcatUtil.d(TAG, "material adv: " + materialAdv);
        }
    }

    private static DisplayMetrics getDisplayMetrics() {
        Context context = sContext;
        // Without a stored context, the system resources are used. They describe the default
        // display but ignore the app's configuration.
        return context != null ? context.getResources().getDisplayMetrics()
                : Resources.getSystem().getDisplayMetrics();
    }
}
