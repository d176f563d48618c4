/*
 * Preloads a list of ad places one at a time, in list order, using a static index as the cursor.
 * requestPreloadAd resets the index and starts the chain. It only runs on its first call, since
 * isRequest is never cleared here. requestAd reports a traffic request for the place at the index,
 * then builds a manager and builder from its AdType and hands over a callback that calls next.
 * next moves the index on and recurses until the list ends. A place that can't be loaded advances
 * the chain at once.
 */
package com.fl.saas.base.rest;

import android.content.Context;

import com.fl.saas.base.base.BaseBuilder;
import com.fl.saas.base.manager.api.ManagerAPI;
import com.fl.saas.base.type.AdType;
import com.fl.saas.common.saas.bean.AdPlace;
import com.fl.saas.common.saas.bean.PreAdPlace;
import com.fl.saas.config.utils.DeviceUtil;
import com.fl.saas.config.utils.LogcatUtil;

import java.lang.ref.WeakReference;
import java.util.List;

public class PreloadHelper {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile PreloadHelper sInstance;
    private static int index = 0;
    private static boolean isRequest = false;
    /**
     * Held weakly so a preload activity is not kept alive; once collected, get() returns null and
     * every later place is skipped.
     */
    private static WeakReference<Context> contextRef;

    public static PreloadHelper getInstance() {
        if (sInstance == null) {
            synchronized (PreloadHelper.class) {
                if (sInstance == null) {
                    sInstance = new PreloadHelper();
                    // The context is chosen only once, when the singleton is first created, and
                    // the preload activity is preferred.
                    if (DeviceUtil.preloadAcitity != null) {
                        contextRef = new WeakReference<>(DeviceUtil.preloadAcitity);
                    } else {
                        contextRef = new WeakReference<>(DeviceUtil.getContext());
                    }
                }
            }
        }

        return sInstance;
    }


    private void requestAd(List<PreAdPlace> list) {
        // Precondition: index is within the list, so the list given to requestPreloadAd must not
        // be empty.
        PreAdPlace preAdPlace = list.get(index);
        // A null entry is skipped like any other place that can't be loaded.
        if (preAdPlace == null) {
            next(list);
            return;
        }
        AdPlace adPlace = preAdPlace.getAdPlace();
        AdType adType = AdType.fromPosition(preAdPlace.getPosition());
        if (adType == null) {
            next(list);
            return;
        }

        String reqId = DeviceUtil.getReqID(adPlace.place_id);

        // The traffic request is reported before the load attempt, so it is sent even when no
        // manager, builder or context is available.
        ConfigHelper.getInstance().sdkTrafficReq(adPlace.req_id, adPlace.place_id,
                adPlace.group_id, adPlace.test_id, reqId, true, 0L);

        Context context = contextRef.get();
        ManagerAPI manager = adType.createManager();
        if (manager != null && context != null) {
            BaseBuilder builder = adType.createDefaultBuilder(context);
            if (builder != null) {
                // The chain moves on only when preload invokes this callback, so places load one
                // after another.
                manager.preload(builder, adPlace, () -> next(list));
                return;
            }
        }
        next(list);

    }

    private void next(List<PreAdPlace> list) {
        index++;
        // Example with three places: index runs 0, 1, 2, then reaches 3 and the chain stops.
        if (index < list.size()) {
            requestAd(list);
        }
    }

    public synchronized void requestPreloadAd(List<PreAdPlace> list) {
        if (isRequest) {
            LogcatUtil.d("YdSDK-Preload", "PreloadAd has been requested");
            return;
        }
        index = 0;
        requestAd(list);
        // Set after the chain starts, so later calls are logged and ignored.
        isRequest = true;
    }
}
