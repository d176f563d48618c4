/*
 * Drives one ad request. request stores the key, fetches the place config, and passes the place to
 * an AdViewManager; for a bidding place it first starts an SDK bid request. The manager was built
 * with this loader, so it calls back into requestAd, reqSdkBidAd, the cache methods and the
 * failure methods. Adapters reach it through loadAdapter, which binds them via the host
 * ManagerLoader inside a DeviceUtil.postUI task and then loads them. A failed non-preload request
 * reloads the config while the manager allows it; after that the failure goes to the host. The
 * accessors read the ad source of the manager's current valid adapter.
 */
package com.fl.saas.base.manager.loader;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.fl.saas.base.base.AdapterAPI;
import com.fl.saas.base.bidding.BiddingRequest;
import com.fl.saas.base.cache.AdAdapterCache;
import com.fl.saas.base.interfaces.AdMaterialJson;
import com.fl.saas.base.interfaces.PreloadDoneCallback;
import com.fl.saas.base.manager.api.AdapterGenerator;
import com.fl.saas.base.manager.api.LoadAPI;
import com.fl.saas.base.manager.api.ManagerInfoAPI;
import com.fl.saas.base.manager.api.ManagerLoader;
import com.fl.saas.base.rest.ConfigHelper;
import com.fl.saas.base.rest.ReportHelper;
import com.fl.saas.base.type.AdType;
import com.fl.saas.base.widget.AdInfo;
import com.fl.saas.common.listener.ApiSaaSListener;
import com.fl.saas.common.saas.bean.AdPlace;
import com.fl.saas.common.saas.bean.AdSource;
import com.fl.saas.common.util.feature.Optional;
import com.fl.saas.config.exception.YdError;
import com.fl.saas.config.utils.DeviceUtil;
import com.fl.saas.config.utils.LogcatUtil;

public abstract class BaseLoader<T extends AdapterAPI>
        implements LoadAPI, ManagerInfoAPI, AdapterGenerator {

    @NonNull
    private final AdViewManager manager;
    @NonNull
    protected ManagerLoader<T> mLoader;
    private AdPlace mAdPlace;
    private String key;
    /**
     * Guards reportFullAd so the fill time is reported at most once. preload sets it up front, so
     * a shared preload never reports.
     */
    private boolean isTrafficTimeReported = false;
    /**
     * 初始化时间，用于计算时效
     */
    private long trafficStartTime;

    public BaseLoader(@NonNull ManagerLoader<T> loader) {
        mLoader = loader;
        manager = new AdViewManager(this);
    }

    /**
     * Binds the adapter through the host, then gives it the Context and the manager as its
     * AdAdapter. Returns null when no Context is present or any step throws, so callers must check
     * for null.
     */
    private AdapterAPI handleAdapterConfig(AdapterAPI adapterAPI) {
        return mLoader.getContextOpt()
                .map(context -> {
                    AdapterAPI api = null;
                    try {
                        api = mLoader.bindAdapter((T) adapterAPI).setContext(context).setAdAdapter(manager);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return api;
                })
                .orElse(null);
    }

    private Optional<AdSource> getValidAdSource() {
        return getValidAdapter().map(adapter -> adapter.getAdSource());
    }

    @Override
    public void request(String key) {
        this.key = key;//通知manager设置key
        manager.setKey(key);
        loadConfig(key);
    }

    @Override
    public void preload(AdPlace adPlace, PreloadDoneCallback preloadDoneCallback) {
        // A null place or callback is ignored, and the callback is never invoked.
        if (adPlace == null || preloadDoneCallback == null) {
            return;
        }
        isTrafficTimeReported = true;
        // 公用预加载，后面不用再上报请求
        manager.preloadSdkAd(adPlace, preloadDoneCallback);
    }

    protected void loadConfig(String key) {
        // This nanoTime mark goes to the config request and is the start point for the elapsed
        // time in reportFullAd.
        trafficStartTime = System.nanoTime();
        /*** 加载配置信息 ***/
        ConfigHelper.getInstance().requestConfig(key, new ApiSaaSListener() {
            @Override
            public void onSuccess(AdPlace adPlace) {
                mAdPlace = adPlace;
                //竞价
                if (adPlace.isBidding()) {
                    // The manager is flagged and the bid request started, and the regular
                    // requestSdkAd below still runs, so for a bidding place both are started.
                    manager.hasSdkBid();
                    reqSdkBidAd(adPlace);
                }

                //非竞价
                manager.requestSdkAd(adPlace);
            }

            @Override
            public void onFailed(String error) {
                // Goes through this class's onLoadFailed, not the host's, so the re-request rule
                // there also covers config failures.
                BaseLoader.this.onLoadFailed(new YdError(20400, error));
                LogcatUtil.d("YdSDK", "requestConfig, error: " + error);
            }
        }, trafficStartTime);
    }

    @Override
    public void reportFullAd(AdSource adSource) {
        if (!isTrafficTimeReported) {
            // Elapsed time in milliseconds: for example, 250,000,000 ns since loadConfig gives
            // 250.
            long costTime = (System.nanoTime() - trafficStartTime) / 1000000;
            ReportHelper.getInstance().reportFullAd(adSource, costTime);
            isTrafficTimeReported = true;
        }
    }

    protected void loadAdapter(AdapterAPI adapterAPI) {
        // Binding and loading run in a task posted through DeviceUtil.postUI, not on the caller's
        // thread. Exceptions are caught inside the task and only logged.
        DeviceUtil.postUI(() -> {
                    try {
                        AdapterAPI adapterApi = handleAdapterConfig(adapterAPI);
                        if (adapterApi != null) {
                            adapterApi.load();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
        );
    }

    @Override
    public void reqSdkBidAd(AdPlace adPlace) {
        // Without a Context no bid request is built, so none of the bid callbacks fire.
        mLoader.getContextOpt().ifPresent(context -> {
            BiddingRequest request = new BiddingRequest(key, context, new BiddingRequest.BiddingLoadEvent() {
                @Override
                public void onStart() {
                    // Arms the manager's bid timeout with the place's api_timeout as soon as
                    // bidding starts.
                    manager.sendMessageDelayed(AdViewManager.REQ_S2S_BID_TIME_OUT, adPlace.api_timeout);
                }

                @Override
                public void onSucc(@NonNull AdSource adSource, Object obj) {
                    handleSDKBidAd(adSource, obj);
                }

                @Override
                public void onFailed(YdError error) {
                    manager.onSDKBidFailed(error);
                }
            });
            // The ad type comes from the type's manager that runs this loader.
            request.reqSdkBidAd(AdType.getType(mLoader.getClass()), adPlace);
        });
    }

    /**
     * 当竞价成功后需要处理的逻辑。
     * @param adSource 竞价得到的结果
     * @param obj 竞价返回的对象,可能不是适配器
     */
    protected abstract void handleSDKBidAd(@NonNull AdSource adSource,Object obj);

    @Override
    @Nullable
    public AdapterAPI popCacheAdapter(String placeId, long validCacheTime) {
        // Returns null when there is no Context, when no cache entry is valid for validCacheTime,
        // or when rebinding fails. A hit is rebound to this loader's manager and has its cache
        // state cleared before reuse.
        return mLoader.getContextOpt()
                .map(context -> {
                    AdapterAPI adapterAPI = mLoader.getCaches()
                            .getCacheAd(placeId, validCacheTime);
                    if (adapterAPI != null) {
                        //成功拿到缓存,重新绑定
                        adapterAPI = handleAdapterConfig(adapterAPI);
                        // A rebinding that failed gives null: no cached ad then.
                        if (adapterAPI != null) {
                            adapterAPI.clearCache();
                        }
                    }
                    return adapterAPI;
                })
                .orElse(null);
    }

    @Override
    public void pushCacheAdapter(AdapterAPI adapterAPI) {
        // The raw cast drops the generic bound, so any AdapterAPI can be stored. A null adapter or
        // ad source throws before insertion, and the exception is only logged.
        try {
            ((AdAdapterCache) mLoader.getCaches()).addCacheAd(adapterAPI.getAdSource().place_id, adapterAPI);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean isFailedCallBack() {
        return mLoader.isFailedCallBack();
    }

    @Override
    public void onLoadFailed(YdError loadError) {
        // A failed request (not a preload) is made again while the place's refresh_num allows it,
        // once the failing call has returned.
        if (!manager.isPreloadMode && manager.changeReRequestCount()) {
            DeviceUtil.postUI(() -> loadConfig(key));
            return;
        }
        // Preloads, and requests with no re-requests left, pass the failure on to the host.
        mLoader.onLoadFailed(loadError);
    }

    @Override
    public void onAdFailed(YdError loadError) {
        // Ad failures skip the re-request rule and go straight to the host.
        mLoader.onAdFailed(loadError);
    }

    public Optional<T> getValidAdapter() {
        return Optional.ofNullable(manager).map(manager -> {
            Object object = null;
            // An exception from the manager is logged and treated as no adapter.
            try {
                object = manager.getValidAdapter();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return (T) object;
        });
    }

    public void selectBottomAd() {
        manager.selectBottomAdapter();
    }

    @NonNull
    public T getValidAdapterOrNull() {
        // Gives null when there is no valid adapter.
        return getValidAdapter().orElse(null);
    }

    @Override
    public int getEcpm() {
        // 0 when there is no valid adapter.
        return getValidAdSource().map(adSource -> adSource.getAdvPrice()).orElse(0);
    }

    @Override
    public AdInfo getAdInfo() {
        // Falls back to an empty AdInfo when there is no valid adapter.
        return getValidAdSource().map(adSource -> AdInfo.create(adSource.mAdv_id, adSource.mTagid)).orElseGet(AdInfo::createEmpty);
    }

    public String getMaterialJson() {
        T adapter = getValidAdapterOrNull();
        // Only adapters that implement AdMaterialJson carry material. Any other adapter, or null,
        // yields the empty string.
        if (adapter instanceof AdMaterialJson) {
            return ((AdMaterialJson) adapter).getMaterialJson();
        }
        return "";
    }

    public AdPlace getAdPlace() {
        return this.mAdPlace;
    }

    //获取requestID
    public String getReqId() {
        // Empty string when there is no valid adapter.
        return getValidAdSource().map(adSource -> adSource.req_id).orElse("");
    }

    public void biddingResultUpload(boolean isWin, int winPrice, int notifyType) {
        manager.biddingResultUpload(isWin, winPrice, notifyType);
    }

    @Override
    public void destroy() {
        manager.destroy();
    }
}
