/*
 * One NativeAdManager serves one request. loadAd or preload keeps the builder and starts a
 * BuilderAdLoader that calls back into this manager. bindAdapter points each adapter's listener at
 * the manager, so show and failure events pass through onAdShow and onLoadFailed. These let only
 * the first outcome reach the builder's listener. The cache is static, so all managers share it.
 */
package com.fl.saas.base.manager;

import android.content.Context;

import com.fl.saas.base.base.AdapterAPI;
import com.fl.saas.base.base.BaseBuilder;
import com.fl.saas.base.cache.AdAdapterCache;
import com.fl.saas.base.interfaces.AdListener;
import com.fl.saas.base.interfaces.PreloadDoneCallback;
import com.fl.saas.base.manager.api.ManagerAPI;
import com.fl.saas.base.manager.api.ManagerLoader;
import com.fl.saas.base.manager.loader.BaseLoader;
import com.fl.saas.base.manager.loader.BuilderAdLoader;
import com.fl.saas.base.type.AdType;
import com.fl.saas.common.saas.bean.AdPlace;
import com.fl.saas.common.util.feature.Optional;
import com.fl.saas.config.exception.YdError;
import com.fl.saas.config.utils.LogcatUtil;

/**
 * The manager of one native ad request: it runs a BuilderAdLoader, binds the adapters to itself
 * and tells the builder's listener once, of the shown ad or of the error.
 */
public class NativeAdManager implements ManagerAPI, ManagerLoader<AdapterAPI>, AdListener {

    private static final String TAG = "YdSDK-NativeManager";

    /**
     * One cache for the type: what a preload stores, a later request finds.
     */
    private static final AdAdapterCache<AdapterAPI> CACHES = new AdAdapterCache<>();

    private BaseBuilder builder;
    private boolean isFailedCallBack = false;
    /**
     * Set by the first outcome of either kind. isFailedCallBack is set only when that outcome was
     * a failure.
     */
    private boolean isCallBack = false;

    @Override
    public BaseLoader<?> loadAd(BaseBuilder builder) {
        this.builder = builder;
        // Each call makes a new loader, and the request starts at once on the builder's key.
        BuilderAdLoader<AdapterAPI> loader = new BuilderAdLoader<>(AdType.NATIVE, this);
        loader.request(builder.getKey());
        return loader;
    }

    @Override
    public void preload(BaseBuilder builder, AdPlace adPlace, PreloadDoneCallback preloadDoneCallback) {
        this.builder = builder;
        new BuilderAdLoader<>(AdType.NATIVE, this).preload(adPlace, preloadDoneCallback);
    }

    @Override
    public Optional<Context> getContextOpt() {
        // Empty until loadAd or preload has set the builder.
        return Optional.ofNullable(builder).map(BaseBuilder::getContext);
    }

    @Override
    public AdapterAPI bindAdapter(AdapterAPI adapter) {
        // The adapter's show and failure reach this manager, not the app's listener. The adapter
        // itself is returned, since setAdListener returns this.
        return adapter.setAdListener(this);
    }

    @Override
    public AdAdapterCache<AdapterAPI> getCaches() {
        return CACHES;
    }

    @Override
    public boolean isFailedCallBack() {
        return isFailedCallBack;
    }

    @Override
    public void onLoadFailed(YdError loadError) {
        LogcatUtil.d(TAG, "onLoadFailed:" + loadError);
        // Once any outcome has been delivered, later failures are dropped. Example: a failure
        // after a show never reaches the app.
        if (isCallBack) {
            return;
        }
        isCallBack = true;
        isFailedCallBack = true;
        AdListener listener = builder != null ? builder.getAdListener() : null;
        if (listener != null) {
            listener.onAdFailed(loadError);
        }
    }

    @Override
    public void onAdFailed(YdError loadError) {
        // Adapter-side failures take the same single-delivery path as loader failures.
        onLoadFailed(loadError);
    }

    @Override
    public void onAdShow(AdapterAPI ad) {
        LogcatUtil.d(TAG, "onAdShow:" + ad.getAdSource());
        if (isCallBack) {
            return;
        }
        // The flag is set before the listener runs, so a re-entrant call from inside the listener
        // is ignored.
        isCallBack = true;
        AdListener listener = builder != null ? builder.getAdListener() : null;
        if (listener != null) {
            listener.onAdShow(ad);
        }
    }
}
