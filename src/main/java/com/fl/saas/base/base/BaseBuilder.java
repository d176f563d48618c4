/*
 * Chained request settings: the Context is fixed at construction, while the placement key and
 * listener are set fluently and read back by the manager.
 */
package com.fl.saas.base.base;

import android.content.Context;

import com.fl.saas.base.interfaces.AdListener;

/**
 * What the app gives a request: its Context, the placement (key) and the listener that hears of
 * the shown ad or of the error.
 */
public class BaseBuilder {

    /**
     * Final, so every request made with this builder uses the same Context.
     */
    private final Context context;
    private String key;
    private AdListener adListener;

    public BaseBuilder(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns the builder itself so the calls can be chained, as AdExample does.
     */
    public BaseBuilder setKey(String key) {
        this.key = key;
        return this;
    }

    public String getKey() {
        return key;
    }

    public BaseBuilder setAdListener(AdListener adListener) {
        this.adListener = adListener;
        return this;
    }

    public AdListener getAdListener() {
        return adListener;
    }
}
