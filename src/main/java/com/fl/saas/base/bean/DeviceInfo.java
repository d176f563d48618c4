/*
 * Builds the device section of a report from Build constants, the default Locale and the display
 * metrics. The metrics come from DeviceUtil's context when there is one, otherwise from
 * Resources.getSystem(). The fields are public and plain, so the serializer reads them directly.
 */
package com.fl.saas.base.bean;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.support.annotation.Keep;
import android.util.DisplayMetrics;

import com.fl.saas.config.utils.DeviceUtil;

import java.util.Locale;

/**
 * The device's part of a report body (serialized by Yson), with DeviceUtil.getDeviceInfo's keys.
 */
@Keep
public class DeviceInfo {
    /**
     * Fixed value. create never changes it.
     */
    public String os = "Android";
    public String osv;
    public int api_level;
    public String make;
    public String brand;
    public String model;
    public String language;
    public int w;
    public int h;
    public double density;

    public static DeviceInfo create() {
        DeviceInfo info = new DeviceInfo();
        info.osv = Build.VERSION.RELEASE;
        info.api_level = Build.VERSION.SDK_INT;
        info.make = Build.MANUFACTURER;
        info.brand = Build.BRAND;
        info.model = Build.MODEL;
        info.language = Locale.getDefault().getLanguage();
        Context context = DeviceUtil.getContext();
        // Resources.getSystem() is used when no context is set, so create never needs a context to
        // fill the screen fields.
        DisplayMetrics metrics = context != null ? context.getResources().getDisplayMetrics()
                : Resources.getSystem().getDisplayMetrics();
        info.w = metrics.widthPixels;
        // Raw pixel sizes; density is the metrics' scale factor, kept as a double.
        info.h = metrics.heightPixels;
        info.density = metrics.density;
        return info;
    }
}
