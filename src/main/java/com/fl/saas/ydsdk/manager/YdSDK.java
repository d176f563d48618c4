/*
 * The entry point: the context and app id go to DeviceUtil first, then crash handling starts, then
 * the init report is sent.
 */
package com.fl.saas.ydsdk.manager;

import android.content.Context;

import com.fl.saas.base.rest.ReportHelper;
import com.fl.saas.common.crash.CrashHandler;
import com.fl.saas.config.utils.DeviceUtil;

/**
 * The SDK's start: the app calls init once, before asking for ads.
 */
public class YdSDK {

    /**
     * Gives the SDK its context and app id, keeps the app's crashes for the config to decide on,
     * and sends the init report (once).
     */
    public static void init(Context context, String appId) {
        // Has to come first: SPUtil and OaidUtils get their context from DeviceUtil and do nothing
        // until it holds one.
        DeviceUtil.init(context, appId);
        CrashHandler.getInstance().init(context);
        ReportHelper.getInstance().reportSDKInit();
    }
}
