/*
 * Host side of a loader: it supplies an optional Context, binds adapters of type S, and exposes
 * their cache.
 */
package com.fl.saas.base.manager.api;

import android.content.Context;

import com.fl.saas.base.base.AdapterAPI;
import com.fl.saas.base.cache.AdAdapterCache;
import com.fl.saas.common.util.feature.Optional;

public interface ManagerLoader<S extends AdapterAPI> extends FailedLoader {

    Optional<Context> getContextOpt();

    S bindAdapter(S adapter);

    AdAdapterCache<S> getCaches();
}
