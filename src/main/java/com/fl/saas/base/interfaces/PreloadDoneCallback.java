/*
 * Callback run once when a ManagerAPI preload has finished.
 */
package com.fl.saas.base.interfaces;

public interface PreloadDoneCallback {
    void preloadDone();
}
