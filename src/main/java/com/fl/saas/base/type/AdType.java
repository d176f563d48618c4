/*
 * Each ad type joins a platform position number, a manager class made per request by reflection,
 * and an adapter base class. getType and fromPosition map a class or a number back to a type. Each
 * constant owns an AdapterLoader that reads the adapter list once, on first use, and then makes
 * one adapter instance per ad source.
 */
package com.fl.saas.base.type;

import android.content.Context;
import android.text.TextUtils;

import com.fl.saas.base.annotation.Advertiser;
import com.fl.saas.base.base.AdapterAPI;
import com.fl.saas.base.base.BaseBuilder;
import com.fl.saas.base.manager.NativeAdManager;
import com.fl.saas.base.manager.api.ManagerAPI;
import com.fl.saas.common.util.SPILoader;
import com.fl.saas.config.utils.LogcatUtil;
import com.fl.saas.s2s.sdk.helper.S2sAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ad types: each has the position the platform names it by (config_list), its manager and
 * the base class of its adapters.
 */
public enum AdType {

    // Native ads: the app gets the ad's material and renders it. Its adapters extend AdapterAPI.
    NATIVE(1, NativeAdManager.class, AdapterAPI.class);

    private final int position;
    private final Class<? extends ManagerAPI> managerClass;
    private final Class<? extends AdapterAPI> adapterClass;
    /**
     * One loader per constant, so each type keeps its own lazily built adv_id registry.
     */
    private final AdapterLoader adapterLoader = new AdapterLoader(this);

    AdType(int position, Class<? extends ManagerAPI> managerClass, Class<? extends AdapterAPI> adapterClass) {
        this.position = position;
        this.managerClass = managerClass;
        this.adapterClass = adapterClass;
    }

    /**
     * The type of a manager or adapter class, or null.
     */
    public static AdType getType(Class<?> clazz) {
        for (AdType type : values()) {
            // Matches by assignability in declaration order. NATIVE's adapter base is AdapterAPI,
            // so every AdapterAPI subclass maps to NATIVE.
            if (type.managerClass.isAssignableFrom(clazz) || type.adapterClass.isAssignableFrom(clazz)) {
                return type;
            }
        }
        return null;
    }

    /**
     * The type the platform names by position, or null.
     */
    public static AdType fromPosition(int position) {
        for (AdType type : values()) {
            if (type.position == position) {
                return type;
            }
        }
        return null;
    }

    /**
     * A new manager for one request, or null when it can't be made.
     */
    public ManagerAPI createManager() {
        try {
            // Needs a public no-argument constructor. Any failure is printed and turned into null.
            return managerClass.getConstructor().newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public BaseBuilder createDefaultBuilder(Context context) {
        return new BaseBuilder(context);
    }

    public AdapterLoader getAdapterGenerator() {
        return adapterLoader;
    }

    /**
     * Makes the adapter of an ad source. Adapters are registered in
     * META-INF/services/com.fl.saas.base.base.AdapterAPI and name their advertiser with @Advertiser.
     */
    public static final class AdapterLoader {

        private final AdType adType;
        /**
         * Null until the first getAdapters call builds it.
         */
        private Map<Integer, Class<?>> adapters;

        private AdapterLoader(AdType adType) {
            this.adType = adType;
        }

        /**
         * adapter_class from the config wins; API-bid sources (no adv_id) load through the S2S
         * adapter; the others through the adapter registered for their adv_id.
         */
        public AdapterAPI loadAdapter(int advId, String customClassName) throws ReflectiveOperationException {
            Class<?> clazz;
            if (!TextUtils.isEmpty(customClassName)) {
                // A configured class name wins even when advId is set, and it is loaded without
                // the registry's type check.
                clazz = Class.forName(customClassName);
            } else if (advId == 0) {
                clazz = S2sAdapter.class;
            } else {
                clazz = getAdapters().get(advId);
            }
            if (clazz == null) {
                // An adv_id missing from the registry is reported as ClassNotFoundException, one
                // kind of ReflectiveOperationException.
                throw new ClassNotFoundException("no " + adType + " adapter for adv_id " + advId);
            }
            // A class that isn't an AdapterAPI fails this cast with ClassCastException.
            return (AdapterAPI) clazz.getConstructor().newInstance();
        }

        /**
         * synchronized, so concurrent first calls build the map only once and later calls get the
         * same map.
         */
        private synchronized Map<Integer, Class<?>> getAdapters() {
            if (adapters == null) {
                adapters = new HashMap<>();
                List<String> names = SPILoader.loadSPINames(AdType.class.getClassLoader(), AdapterAPI.class);
                for (String name : names) {
                    try {
                        Class<?> clazz = Class.forName(name);
                        Advertiser advertiser = clazz.getAnnotation(Advertiser.class);
                        // Skips classes without @Advertiser, classes that are not adapters, and
                        // adapters that belong to another type.
                        if (advertiser == null || !AdapterAPI.class.isAssignableFrom(clazz) || getType(clazz) != adType) {
                            continue;
                        }
                        // -1 表示使用自定义的广告源id
                        int advId = advertiser.value() == -1 ? advertiser.custom() : advertiser.value();
                        // When two classes claim one adv_id, the one listed later replaces the
                        // earlier.
                        adapters.put(advId, clazz);
                    } catch (ClassNotFoundException e) {
                        // A listed class that cannot be found is logged and skipped; the rest
                        // still register.
                        LogcatUtil.d("YdSDK-AdType", "adapter not found: " + name);
                    }
                }
            }
            return adapters;
        }
    }
}
