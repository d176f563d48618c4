/*
 * A lazily made, process-wide singleton for the app's settings; the one flag starts false and is
 * volatile, so every thread reads the latest write.
 */
package com.fl.saas.ydsdk.manager;

/**
 * The app's choices for the SDK.
 */
public class YdConfig {

    private static volatile YdConfig sInstance;
    /**
     * When true the SDK doesn't look at installed apps; allowed by default.
     */
    private volatile boolean disableAppListAccess = false;

    public static YdConfig getInstance() {
        if (sInstance == null) {
            synchronized (YdConfig.class) {
                if (sInstance == null) {
                    sInstance = new YdConfig();
                }
            }
        }
        return sInstance;
    }

    public boolean hasDisableAppListAccess() {
        return disableAppListAccess;
    }
}
