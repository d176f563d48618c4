/*
 * Base of every ad-source adapter. load stamps the request time, reports the request and calls
 * doLoad, which must end in onLoaded or onLoadFailed. Those two pick a branch by the source's kind
 * (C2S bid, API bid, SDK bid, bottom, quick mode, plain waterfall layer). They update that kind's
 * counters and flags on the shared AdViewManager, then ask it to pick an ad or move the waterfall
 * on. The setters must run before load. destroy drops the manager, listener and context unless the
 * adapter is cached, so results arriving after it are ignored.
 */
package com.fl.saas.base.base;

import android.content.Context;

import com.fl.saas.base.interfaces.AdListener;
import com.fl.saas.base.manager.WaterfallHierarchyController;
import com.fl.saas.base.manager.loader.AdViewManager;
import com.fl.saas.base.rest.ReportHelper;
import com.fl.saas.base.widget.ErrorInfo;
import com.fl.saas.common.saas.bean.AdSource;
import com.fl.saas.config.exception.YdError;
import com.fl.saas.config.utils.DeviceUtil;
import com.fl.saas.config.utils.LogcatUtil;

/**
 * The adapters' base. An adapter loads one ad source's ad in doLoad() and ends it with onLoaded()
 * or onLoadFailed(); this class reports the result to the tracker and into the AdViewManager, as
 * its counters and flags expect for each kind of source.
 */
public abstract class AdapterAPI {

    private static final String TAG = "YdSDK-Adapter";

    /**
     * Set through the chained setters before load. load and onLoaded also write reqTime and
     * responseTime into adSource.
     */
    protected AdSource adSource;
    protected Context context;
    protected AdViewManager adViewManager;
    protected AdListener adListener;
    /**
     * A cached adapter belongs to the cache: destroy leaves it alone until a request takes it back.
     */
    private boolean isCache = false;

    public AdapterAPI setAdSource(AdSource adSource) {
        this.adSource = adSource;
        return this;
    }

    public AdapterAPI setContext(Context context) {
        this.context = context;
        return this;
    }

    public AdapterAPI setAdAdapter(AdViewManager adViewManager) {
        this.adViewManager = adViewManager;
        return this;
    }

    public AdapterAPI setAdListener(AdListener adListener) {
        this.adListener = adListener;
        return this;
    }

    public AdSource getAdSource() {
        return adSource;
    }

    public void setCache() {
        isCache = true;
    }

    public void clearCache() {
        isCache = false;
    }

    public void load() {
        // Stamped before doLoad starts, because onLoaded measures responseTime from it.
        adSource.reqTime = DeviceUtil.getBootTime();
        ReportHelper.getInstance().reportRequest(adSource);
        doLoad();
    }

    /**
     * The adapter's own load; it ends in onLoaded() or onLoadFailed().
     */
    protected abstract void doLoad();

    /**
     * Hands the ad to the app's listener and reports the display.
     */
    public void showAd() {
        LogcatUtil.d(TAG, "showAd:" + adSource);
        ReportHelper.getInstance().reportRequestShow(adSource);
        // Both reports go out before the listener is told, so a listener that destroys the adapter
        // does not stop them.
        ReportHelper.getInstance().reportDisplay(adSource);
        if (adListener != null) {
            adListener.onAdShow(this);
        }
    }

    public void destroy() {
        // A cached adapter keeps its manager, listener and context so it can still be shown later.
        // clearCache must come first for destroy to free them.
        if (isCache) {
            return;
        }
        adViewManager = null;
        adListener = null;
        context = null;
    }

    /**
     * The ad has loaded; adSource.price holds its price when it has one.
     */
    protected void onLoaded() {
        // Read once into a local so the whole method works on one manager. After destroy the field
        // is null and the result is dropped.
        AdViewManager manager = adViewManager;
        if (manager == null || adSource == null) {
            return;
        }
        LogcatUtil.d(TAG, "onLoaded:" + adSource);
        // Example: reqTime 1000 and boot time now 1350 give responseTime 350, in getBootTime's
        // units.
        adSource.responseTime = DeviceUtil.getBootTime() - adSource.reqTime;
        ReportHelper.getInstance().reportResponse(adSource);
        // The flags are tested in this order, so a source with several flags set takes the first
        // matching branch.
        if (adSource.isC2SBidAd) {
            ReportHelper.getInstance().reportC2SBiddingAd(adSource);
            manager.setS2SSuccessAds(adSource, this);
            // Fills and failures each count towards c2sSumNum, so c2sReturned can end the bid when
            // all have answered.
            manager.c2sBidFinishNum++;
            c2sReturned(manager);
        } else if (adSource.isApiBidAd) {
            // A result after the bid's timeout no longer competes.
            if (!manager.apiBidRetrun) {
                manager.removeMessages(AdViewManager.REQ_A2S_BID_TIME_OUT);
                manager.setSuccessAds(adSource, this);
                // The flag makes later returns of this bid ignored, including the timeout's, once
                // the first result is in.
                manager.apiBidRetrun = true;
                manager.selectAdShow();
            }
        } else if (adSource.isSDKBidAd) {
            if (!manager.sdkBidRetrun) {
                manager.removeMessages(AdViewManager.REQ_S2S_BID_TIME_OUT);
                manager.setSuccessAds(adSource, this);
                manager.sdkBidRetrun = true;
                manager.selectAdShow();
            }
        } else if (adSource.isBottomAd) {
            // The counter counts fills here and failures in onLoadFailed. retrunBottomResult
            // decides from both.
            manager.setBottomSuccessAds(adSource, this);
            manager.bottomFinishNum++;
            manager.retrunBottomResult();
        } else if (isQuickMode(manager)) {
            // Quick mode shows the first fill.
            manager.setSuccessAds(adSource, this);
            // Marking the waterfall done makes layerReturned return at once for any layer that
            // finishes later.
            manager.isWaterfallDone = true;
            manager.selectAdShow();
        } else {
            // A source whose layer has no controller is ignored.
            WaterfallHierarchyController controller = manager.adStatus.get(adSource.adHierarchy);
            if (controller != null) {
                controller.successAds.put(adSource, this);
                // The ad is stored before finishNum rises, so isHasAd is already true when
                // layerReturned checks the finished layer.
                controller.finishNum++;
                layerReturned(manager, controller);
            }
        }
    }

    /**
     * The ad could not load. errorType is the ad network's own code (reported for code 20412).
     */
    protected void onLoadFailed(YdError error, int errorType) {
        AdViewManager manager = adViewManager;
        if (manager == null || adSource == null) {
            return;
        }
        LogcatUtil.d(TAG, "onLoadFailed:" + adSource + ", " + error);
        ErrorInfo errorInfo = new ErrorInfo();
        errorInfo.adv_id = String.valueOf(adSource.adv_id);
        errorInfo.tagid = adSource.tagid;
        errorInfo.code = error.getCode();
        errorInfo.errorType = errorType;
        errorInfo.msg = error.getMsg();
        // Only the first failure matching isHasAdErrInfo is recorded, so repeats from the same
        // source don't pile up.
        if (!manager.isHasAdErrInfo(errorInfo)) {
            manager.setErrInfo(errorInfo);
        }
        if (adSource.isC2SBidAd) {
            manager.setS2SFailAds(adSource, this);
            manager.c2sBidFailNum++;
            c2sReturned(manager);
        } else if (adSource.isApiBidAd) {
            // The failed API bid stores nothing but still counts as returned, so selectAdShow
            // decides without it.
            if (!manager.apiBidRetrun) {
                manager.removeMessages(AdViewManager.REQ_A2S_BID_TIME_OUT);
                manager.apiBidRetrun = true;
                manager.selectAdShow();
            }
        } else if (adSource.isSDKBidAd) {
            if (!manager.sdkBidRetrun) {
                manager.removeMessages(AdViewManager.REQ_S2S_BID_TIME_OUT);
                manager.onSDKBidFailed(error);
            }
        } else if (adSource.isBottomAd) {
            manager.bottomFailNum++;
            manager.retrunBottomResult();
        } else if (isQuickMode(manager)) {
            // As a timeout does: each source starts at most one further request.
            int hierarchy = adSource.adHierarchy;
            // The layer is keyed on its first failure. Example: two failures on layer 2 start only
            // one nextRequestSdkAd, and none start after isCallback is set.
            if (manager.quickModleResultKey.get(hierarchy) == null && !manager.isCallback) {
                manager.quickModleResultKey.put(hierarchy, hierarchy);
                manager.nextRequestSdkAd();
            }
        } else {
            WaterfallHierarchyController controller = manager.adStatus.get(adSource.adHierarchy);
            if (controller != null) {
                // A failure still counts towards finishNum, so a layer with no fills can finish
                // and hand over to the next.
                controller.finishNum++;
                layerReturned(manager, controller);
            }
        }
    }

    private boolean isQuickMode(AdViewManager manager) {
        // A manager without adSaasPlace never runs in quick mode.
        return manager.adSaasPlace != null && manager.adSaasPlace.isOpenQuickModel;
    }

    /**
     * All C2S sources returned: the bid is over.
     */
    private void c2sReturned(AdViewManager manager) {
        // Example: c2sSumNum 3, with 2 fills and 1 failure, gives 3 and ends the bid. isC2SAdDone
        // keeps selectAdShow to one call even if more results arrive.
        if (!manager.isC2SAdDone && manager.c2sBidFinishNum + manager.c2sBidFailNum >= adSource.c2sSumNum) {
            manager.isC2SAdDone = true;
            manager.selectAdShow();
        }
    }

    /**
     * A finished layer with an ad is polled; a finished empty layer asks for the next one, or, when
     * that was already asked for or none is left, polls the layers asked so far.
     */
    private void layerReturned(AdViewManager manager, WaterfallHierarchyController controller) {
        if (!controller.isDone() || manager.isWaterfallDone) {
            return;
        }
        if (controller.isHasAd()) {
            manager.cyclicQueryController(controller.hierarchy);
        } else if (!controller.isReqNext() && controller.hierarchy < manager.sumHierarchyNum - 1) {
            controller.setReqNext(true);
            manager.nextRequestSdkAd();
        } else {
            // Polls from nowNum, the manager's current position, not from the layer that just
            // finished.
            manager.cyclicQueryController(manager.nowNum);
        }
    }
}
