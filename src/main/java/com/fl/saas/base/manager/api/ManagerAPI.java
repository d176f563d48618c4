package com.fl.saas.base.manager.api;

import com.fl.saas.base.base.BaseBuilder;
import com.fl.saas.base.interfaces.PreloadDoneCallback;
import com.fl.saas.base.manager.loader.BaseLoader;
import com.fl.saas.common.saas.bean.AdPlace;

/**
 * An ad type's manager: one request (or one preload) of a placement.
 */
public interface ManagerAPI {

    /**
     * Requests an ad on the builder's placement; the builder's listener hears of the result. The
     * loader returned answers for the shown ad.
     */
    BaseLoader<?> loadAd(BaseBuilder builder);

    /**
     * Loads the placement into the type's cache; the callback runs when the preload is over.
     */
    void preload(BaseBuilder builder, AdPlace adPlace, PreloadDoneCallback preloadDoneCallback);
}
