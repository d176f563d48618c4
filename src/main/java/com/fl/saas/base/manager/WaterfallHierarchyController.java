/*
 * State of one waterfall layer, changed by AdapterAPI as its sources return and read by
 * layerReturned to decide what to do next. A layer counts as done once every source has returned
 * or it has timed out.
 */
package com.fl.saas.base.manager;

import com.fl.saas.base.base.AdapterAPI;
import com.fl.saas.common.saas.bean.AdSource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The state of one waterfall layer: how many sources it asked, which have filled, whether it has
 * finished (all returned, or timed out) and whether the next layer was already requested.
 */
public class WaterfallHierarchyController {

    public int hierarchy;
    public int adNum;//标签数量
    public int finishNum;//已返回结果的数量（成功或失败）
    /**
     * Keyed by the source that filled. isHasAd reads its size.
     */
    public Map<AdSource, AdapterAPI> successAds = new ConcurrentHashMap<>();
    private boolean isReqNext = false;
    private boolean isTimeOut = false;

    public boolean isDone() {
        // Example: adNum 3 and finishNum 2 is not done unless timed out. The >= keeps extra
        // returns counted as done.
        return isTimeOut || finishNum >= adNum;
    }

    public boolean isHasAd() {
        return successAds.size() > 0;
    }

    public boolean isReqNext() {
        return isReqNext;
    }

    public void setReqNext(boolean reqNext) {
        isReqNext = reqNext;
    }

    public void setTimeOut(boolean timeOut) {
        isTimeOut = timeOut;
    }
}
