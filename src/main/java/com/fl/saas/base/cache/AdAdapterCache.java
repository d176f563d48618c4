/*
 * Keeps adapters in a ConcurrentHashMap under string keys, each stamped with
 * DeviceUtil.getBootTime() when added. getCacheAd first evicts a stale or invalid entry, then
 * removes and returns what is left, so a cached adapter is handed out at most once.
 */
package com.fl.saas.base.cache;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;

import com.fl.saas.base.base.AdapterAPI;
import com.fl.saas.base.interfaces.AdValid;
import com.fl.saas.common.util.feature.Optional;
import com.fl.saas.config.utils.DeviceUtil;
import com.fl.saas.config.utils.LogcatUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdAdapterCache<T extends AdapterAPI> {

    private static final String TAG = "YdSDK-Cache";

    private final Map<String, Pair<Long, T>> adAdapterCache = new ConcurrentHashMap<>();

    private void printCacheList(){
        StringBuilder sb = new StringBuilder();
        sb.append("cache size:").append(adAdapterCache.size()).append(",");
        for (Pair<Long, T> value : adAdapterCache.values()) {
            sb.append("timeStamp:").append(DeviceUtil.getBootTime() -value.first).append(",");
            sb.append("source:").append(value.second.getAdSource()).append(";");
            sb.append("/n");
        }
        LogcatUtil.d(TAG, sb.toString());
    }

    // 缓存时间戳异常、超过缓存时长或广告已失效时移除
    private void cleanInvalid(String key, long cacheDuration) {
        boolean invalid = true;
        Pair<Long, T> stPair = adAdapterCache.get(key);
        if (stPair != null) {
            // Example: stored at 1000, now 4000, duration 2000 gives 3000 > 2000, so invalid. A
            // stamp later than the current boot time also counts as invalid.
            invalid = stPair.first < 0 || DeviceUtil.getBootTime() < stPair.first || DeviceUtil.getBootTime() - stPair.first > cacheDuration;
        }
        AdapterAPI adAdapter = stPair != null ? stPair.second : null;
        // For a missing key, invalid stays true and removeCacheAd simply finds nothing to remove.
        if (adAdapter instanceof AdValid) {
            invalid = invalid || !((AdValid)adAdapter).isValid();
        }
        if (invalid) {
            removeCacheAd(key);
        }
    }

    public @Nullable T getCacheAd(String key, long cacheDuration) {
        LogcatUtil.d(TAG, "getCacheAd,key:"+ key);
        cleanInvalid(key, cacheDuration);
        printCacheList();
        // remove rather than get takes the adapter out on a hit. Validity is checked again after
        // removal, so an adapter found invalid is dropped and null is returned.
        return Optional.ofNullable(adAdapterCache.remove(key))
                .map(longPair -> longPair.second)
                .filter(st-> {
                    LogcatUtil.d(TAG, "getCacheAd,key:"+ key + ", "+ st.getAdSource());
                    if (st instanceof AdValid) {
                        return ((AdValid)st).isValid();
                    }else{
                        return true;
                    }
                })
                .orElse(null);
    }

    public void addCacheAd(String key, T st) {
        LogcatUtil.d(TAG, "addCacheAd,key:"+ key);
        if (st != null) {
            LogcatUtil.d(TAG, "addCacheAd,key:"+ key + ", " + st.getAdSource());
            // The adapter and its AdSource are marked as cached. Reusing a key replaces the old
            // entry and restamps it, and null adapters are not stored.
            st.setCache();
            st.getAdSource().isCacheAd = true;
            adAdapterCache.put(key, Pair.create(DeviceUtil.getBootTime(), st));
        }
        printCacheList();
    }

    public void removeCacheAd(String key) {
        // Null or empty keys are ignored, since ConcurrentHashMap rejects null keys.
        if (!TextUtils.isEmpty(key)) {
            adAdapterCache.remove(key);
        }
    }


}
