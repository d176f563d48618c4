/*
 * Lifecycle of one loader: request starts a load by placement key, preload fills the cache from a
 * given AdPlace, and destroy frees what was loaded.
 */
package com.fl.saas.base.manager.api;

import com.fl.saas.base.interfaces.PreloadDoneCallback;
import com.fl.saas.common.saas.bean.AdPlace;

/**
 * Starts a load of a placement, or its preload, and frees what it loaded.
 */
public interface LoadAPI {

    void request(String key);

    void preload(AdPlace adPlace, PreloadDoneCallback preloadDoneCallback);

    void destroy();
}
