/*
 * Contract for a loader that loads ad sources, runs SDK bidding, reports fill time, and takes
 * adapters from or puts them into the cache, on top of FailedLoader.
 */
package com.fl.saas.base.manager.api;

import android.support.annotation.Nullable;

import com.fl.saas.base.base.AdapterAPI;
import com.fl.saas.common.saas.bean.AdPlace;
import com.fl.saas.common.saas.bean.AdSource;

public interface AdapterGenerator extends FailedLoader {

    void requestAd(AdSource adSource);

    void reportFullAd(AdSource adSource);

    void reqSdkBidAd(AdPlace place);

    @Nullable
    AdapterAPI popCacheAdapter(String placeId, long validCacheTime);

    void pushCacheAdapter(AdapterAPI api);
}
