/*
 * Failure side of a load. isFailedCallBack lets callers check whether a failure already went out.
 */
package com.fl.saas.base.manager.api;

import com.fl.saas.config.exception.YdError;

/**
 * Receives the failures of a load; the app hears of one failure at most.
 */
public interface FailedLoader {

    /**
     * True once a failure was handed on.
     */
    boolean isFailedCallBack();

    void onLoadFailed(YdError loadError);

    void onAdFailed(YdError loadError);
}
