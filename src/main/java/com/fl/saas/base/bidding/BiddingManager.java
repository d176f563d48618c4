/*
 * Finds Bidding implementations through SPILoader once, when the lazily created singleton is first
 * requested. Each one is sorted into one of three static constructor registries by kind:
 * AdapterAPI classes by advertiser id and ad type, MixNativeHandler classes by advertiser id, and
 * the rest by their BiddingHandler id plus any advertiser ids listed in extend. loadBiddingHandle
 * searches those registries and builds a new instance through the public no-arg constructor.
 */
package com.fl.saas.base.bidding;

import android.support.annotation.NonNull;

import com.fl.saas.base.adapter.MixNativeHandler;
import com.fl.saas.base.annotation.Advertiser;
import com.fl.saas.base.annotation.BiddingHandler;
import com.fl.saas.base.base.AdapterAPI;
import com.fl.saas.base.type.AdType;
import com.fl.saas.common.util.SPILoader;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BiddingManager {

    private BiddingManager() {
        registerBiddingHandle();
    }

    /**
     * Holder idiom: INSTANCE, and with it registration, is created on the first getInstance call,
     * under the JVM's class-initialization guarantees.
     */
    private static final class Holder {
        private static final BiddingManager INSTANCE = new BiddingManager();
    }

    public static BiddingManager getInstance() {
        return Holder.INSTANCE;
    }

    private static final Map<Integer, Constructor<? extends Bidding>> biddingMap = new HashMap<>();
    private static final Map<Integer, Constructor<? extends Bidding>> handleMap = new HashMap<>();

    /**
     * key-adv_id
     * key2-type
     */
    private static final Map<Integer, Map<AdType, Constructor<? extends Bidding>>> adapterBidding = new HashMap<>();

    /**
     * A listed class that cannot be found or lacks a public no-arg constructor throws
     * RuntimeException, which fails singleton creation. Classes not assignable to Bidding are
     * skipped. Because AdapterAPI is tested first, a class implementing both AdapterAPI and
     * MixNativeHandler lands only in adapterBidding.
     */
    private void registerBiddingHandle() {
        List<String> spis = SPILoader.loadSPINames(getClass().getClassLoader(), Bidding.class);
        for (String spi : spis) {
            try {
                Class<?> spClazz = Class.forName(spi);
                if (!Bidding.class.isAssignableFrom(spClazz)) {
                    continue;
                }
                if (AdapterAPI.class.isAssignableFrom(spClazz)) {
                    registerAdapterTypeBidding((Class<Bidding>) spClazz);

                } else if (MixNativeHandler.class.isAssignableFrom(spClazz)){

                    registerMixNativeTypeBidding((Class<Bidding>) spClazz);

                }else {
                    registerBidding((Class<Bidding>) spClazz);
                }
            } catch (ClassNotFoundException | NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private void registerMixNativeTypeBidding(Class<? extends Bidding> spClass) throws NoSuchMethodException {
        Advertiser advertiser = spClass.getAnnotation(Advertiser.class);
        if (advertiser == null) {
            return;
        }
        int advId = getAdvId(advertiser);
        Constructor<? extends Bidding> constructor = spClass.getConstructor();
        handleMap.put(advId, constructor);
    }





    /**
     * 预实例化的广告源（AdapterAPI）按广告类型注册bidding
     */
    private void registerAdapterTypeBidding(Class<? extends Bidding> spClass) throws NoSuchMethodException {
        Advertiser advertiser = spClass.getAnnotation(Advertiser.class);
        if (advertiser == null) {
            return;
        }
        int advId = getAdvId(advertiser);
        Constructor<? extends Bidding> constructor = spClass.getConstructor();

        // The inner per-type map is created on first use for each advertiser id.
        Map<AdType, Constructor<? extends Bidding>> map = adapterBidding.get(advId);
        if (map == null) {
            map = new HashMap<>();
            adapterBidding.put(advId, map);
        }
        // Two classes with the same advertiser id and the same AdType keep only the one registered
        // last.
        AdType type = AdType.getType(spClass);
        map.put(type, constructor);
    }

    private void registerBidding(Class<? extends Bidding> spClass) throws NoSuchMethodException {
        BiddingHandler biddingHandler = spClass.getAnnotation(BiddingHandler.class);
        if (biddingHandler == null) {
            return;
        }
        int id = biddingHandler.value();
        Constructor<? extends Bidding> constructor = spClass.getConstructor();
        biddingMap.put(id, constructor);

        // extend lets one handler serve several advertisers: each listed class's advertiser id is
        // mapped to this same constructor, and ids of zero or below are skipped.
        Class<?>[] extend = biddingHandler.extend();

        if (extend == null || extend.length == 0) {
            return;
        }
        for (Class<?> clz : extend) {
            Advertiser advertiser = clz.getAnnotation(Advertiser.class);
            if (advertiser == null) {
                continue;
            }
            int advId = getAdvId(advertiser);
            if (advId <= 0) {
                continue;
            }
            // These entries share biddingMap with handler ids, so they can overwrite or be
            // overwritten by another handler registered under the same number.
            biddingMap.put(advId, constructor);
        }

    }


    @SuppressWarnings("all")
    private int getAdvId(@NonNull Advertiser advertiser) {
        int advId = advertiser.value();
        // -1 表示使用自定义的广告源id
        if (advId == -1) {
            advId = advertiser.custom();
        }
        return advId;
    }


    /**
     * biddingMap wins first. Failing that, handleMap is used only when adType is null; otherwise
     * adapterBidding is searched by advertiser id and then by adType. The result is null when
     * nothing matches or the constructor throws, with the exception printed. Each successful call
     * returns a fresh instance.
     */
    public Bidding loadBiddingHandle(AdType adType, int advId) {
        Constructor<? extends Bidding> constructor = biddingMap.get(advId);
        if (constructor == null) {
            if (adType == null && handleMap.containsKey(advId)) {
                constructor = handleMap.get(advId);
            } else if (adapterBidding.containsKey(advId)) {
                constructor = adapterBidding.get(advId).get(adType);
            }
        }

        Bidding bidding = null;
        if (constructor != null) {
            try {
                bidding = constructor.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bidding;
    }
}
