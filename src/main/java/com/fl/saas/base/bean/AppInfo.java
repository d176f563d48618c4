/*
 * Builds the app section of a report from DeviceUtil's stored app id and context. With no context
 * only app_id is filled. If the label or package lookup throws, name and ver stay null while
 * bundle is already set.
 */
package com.fl.saas.base.bean;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.support.annotation.Keep;

import com.fl.saas.config.utils.DeviceUtil;

/**
 * The app's part of a report body (serialized by Yson), with DeviceUtil.getAppInfo's keys.
 */
@Keep
public class AppInfo {
    public String app_id;
    public String bundle;
    public String name;
    public String ver;

    public static AppInfo create() {
        AppInfo info = new AppInfo();
        info.app_id = DeviceUtil.appId;
        Context context = DeviceUtil.getContext();
        if (context != null) {
            info.bundle = context.getPackageName();
            try {
                // loadLabel returns a CharSequence, so String.valueOf turns it into the stored
                // text.
                info.name = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(info.bundle, 0);
                // getPackageInfo throws when the package is not found. The catch then leaves ver
                // null.
                info.ver = packageInfo.versionName;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return info;
    }
}
