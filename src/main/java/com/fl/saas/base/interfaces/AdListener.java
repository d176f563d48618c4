/*
 * Two-outcome callback. NativeAdManager implements it between the adapters and the app's listener.
 */
package com.fl.saas.base.interfaces;

import com.fl.saas.base.base.AdapterAPI;
import com.fl.saas.config.exception.YdError;

/**
 * The app's listener of a request: the ad that is shown, or the error when none is.
 */
public interface AdListener {

    void onAdShow(AdapterAPI ad);

    void onAdFailed(YdError error);
}
