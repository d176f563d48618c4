/*
 * Concrete loader that builds each ad source's adapter through the AdType's adapter generator,
 * keyed by the source's adv_id and customClassName, and then loads it. A bid result that is
 * already an adapter is loaded directly; any other result sends the source down the same creation
 * path.
 */
package com.fl.saas.base.manager.loader;

import android.support.annotation.NonNull;

import com.fl.saas.base.base.AdapterAPI;
import com.fl.saas.base.manager.api.ManagerLoader;
import com.fl.saas.base.type.AdType;
import com.fl.saas.common.saas.bean.AdSource;

public class BuilderAdLoader<T extends AdapterAPI> extends BaseLoader<T> {

    @NonNull
    private final AdType mAdType;

    public BuilderAdLoader(@NonNull AdType adType, @NonNull ManagerLoader<T> loader) {
        super(loader);
        mAdType = adType;
    }

    @Override
    public void requestAd(AdSource adSource) {
        // Null sources and a missing Context are ignored. Errors while creating or setting up the
        // adapter are only logged.
        if (adSource != null) {
            mLoader.getContextOpt().ifPresent(context -> {
                try {
                    AdapterAPI adapter = mAdType.getAdapterGenerator().loadAdapter(adSource.adv_id, adSource.customClassName);
                    loadAdapter(adapter.setAdSource(adSource));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    @Override
    protected void handleSDKBidAd(@NonNull AdSource adSource, Object obj) {
        if (obj instanceof AdapterAPI) {
            AdapterAPI api = (AdapterAPI) obj;
            api.setAdSource(adSource);
            loadAdapter(api);
        } else {
            requestAd(adSource);
        }
    }
}
