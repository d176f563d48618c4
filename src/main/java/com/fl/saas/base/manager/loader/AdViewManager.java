/*
 * Coordinates one ad request for a placement: it splits the placement's sources into waterfall
 * layers, requests them through the AdapterGenerator, runs C2S, SDK and API bidding alongside, and
 * falls back to bottom sources when nothing fills. Results arrive through the public setters,
 * onSDKBidFailed and retrunBottomResult. Messages on timeHandle, which runs on the main looper,
 * drive per-layer timeouts, next-layer requests and the overall deadline. Every path ends in
 * selectAdShow, which waits until the waterfall and each started bidding channel have finished,
 * then picks a winner by bidfloor, sequence and C2S price and passes it to callBackLoadAd to show,
 * report bid outcomes and feed the cache. The shared flags and maps are partly reset by init on
 * each requestSdkAd and fully reset by resetData before a re-request.
 */
package com.fl.saas.base.manager.loader;

import android.arch.core.util.Function;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import com.fl.saas.base.base.AdapterAPI;
import com.fl.saas.base.bidding.BiddingResult;
import com.fl.saas.base.interfaces.AdTrackId;
import com.fl.saas.base.interfaces.PreloadDoneCallback;
import com.fl.saas.base.manager.WaterfallHierarchyController;
import com.fl.saas.base.manager.api.AdapterGenerator;
import com.fl.saas.base.rest.ReportHelper;
import com.fl.saas.base.widget.ErrorInfo;
import com.fl.saas.common.saas.bean.AdPlace;
import com.fl.saas.common.saas.bean.AdSource;
import com.fl.saas.common.util.feature.Optional;
import com.fl.saas.config.exception.YdError;
import com.fl.saas.config.utils.DeviceUtil;
import com.fl.saas.config.utils.LogcatUtil;
import com.fl.saas.config.utils.SPUtil;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class AdViewManager {

    /**
     * Message codes for timeHandle. REQ_TIME_OUT and REQ_NEXT carry the layer index in arg1, and
     * the other codes are sent empty. The two public codes are handled here but are not scheduled
     * in this class, so callers can arm them through sendMessageDelayed.
     */
    private static final int REQ_TIME_OUT = 0;
    private static final int REQ_ALL_TIME_OUT = 1;
    private static final int REQ_BOTTOM_TIME_OUT = 2;
    private static final int REQ_C2S_BID_TIME_OUT = 3;
    private static final int REQ_QUICK_DONE = 4;
    private static final int REQ_NEXT = 5;
    public static final int REQ_S2S_BID_TIME_OUT = 6;
    public static final int REQ_A2S_BID_TIME_OUT = 7;

    /**
     * Every ad request, failure callback, fill report and cache push or pop goes through this
     * generator.
     */
    private final AdapterGenerator mAdapterGenerator;

    public AdViewManager(AdapterGenerator adapterGenerator) {
        this.mAdapterGenerator = adapterGenerator;
    }
    /**
     * Copied into the tagid of the API-bid source that reqAPIBid builds.
     */
    public String key;
    //当前生成ad的源码
    public AdapterAPI adViewAdapter;
    /**
     * The placement whose remaining ad_sources feed later layers. getRation and getQuickRation
     * remove sources from that list, so the list shrinks as the waterfall advances.
     */
    public AdPlace adSaasPlace;
    public boolean isWaterfallDone = false;
    /**
     * Index of the newest layer. In quick mode it is incremented once per source, so each source
     * becomes its own layer.
     */
    public int nowNum = 0;//瀑布流标签层级
    /**
     * The REQ_TIME_OUT handler and cyclicQueryController compare layer indexes against this value
     * to recognise the last layer.
     */
    public int sumHierarchyNum;//总共请求的标签层级
    /**
     * Fills that selectAdShow chooses from: layer fills copied in by cyclicQueryController,
     * results recorded through setSuccessAds, and the cached-ECPM entry. selectAdShow clears it
     * after deciding.
     */
    public Map<AdSource, AdapterAPI> successAds = new ConcurrentHashMap<>();//成功的广告标签
    /**
     * Filled only by setCacheAd as the pool of cache candidates. destroy also releases these
     * adapters.
     */
    public Map<AdSource, AdapterAPI> allSuccessAds = new ConcurrentHashMap<>();//成功的广告标签
    public Map<AdSource, AdapterAPI> bottomSuccessAds = new ConcurrentHashMap<>();//成功的兜底广告标签
    public Map<AdSource, AdapterAPI> c2sSuccessAds = new ConcurrentHashMap<>();//C2S竞价成功的广告标签
    public Map<AdSource, AdapterAPI> c2sFailAds = new ConcurrentHashMap<>();//C2S竞价失败的广告标签
    /**
     * One controller per waterfall layer, keyed by layer index. cyclicQueryController walks it
     * upward from layer 0.
     */
    public Map<Integer, WaterfallHierarchyController> adStatus = new ConcurrentHashMap<>();
    /**
     * C2S sources tied at the highest advertiser price, filled by c2sBidResult. selectAdShow shows
     * entry 0 when the C2S price wins.
     */
    public List<AdSource> c2sResultAds = new ArrayList<>();
    /**
     * The placement passed to requestSdkAd. It is kept for reports, cache settings, the floating
     * ratio, the bid notice type and the frequency keys.
     */
    protected AdPlace originalAdPlace;
    private boolean isLastHierarchy = false;//是否为最后一层标签
    public int bottomFailNum;//兜底广告请求失败数量
    public int bottomFinishNum;//兜底广告请求完成数量
    public boolean isBottomAdDone = false;//兜底广告请求是否完成
    public boolean isShowBottomAd = false;//是否展示兜底广告
    public boolean isBottomAdCallback = false;//兜底广告是否回调
    public boolean has_c2s_bid = false;//是否请求C2S标识
    public boolean isC2SAdDone = false;//C2S广告是否完成
    public int c2sBidFailNum;//C2S广告请求失败数量
    public int c2sBidFinishNum;//C2S广告请求完成数量
    public boolean has_api_bid = false;
    public boolean apiBidRetrun = false;
    public boolean has_sdk_bid = false;
    public boolean sdkBidRetrun = false;
    public boolean isOnlySdkBid = false;//是否是只有S2S竞价广告
    public boolean has_bottom_ad = false;//是否存在兜底广告
    /**
     * Second price sent with bid notices. c2sBidResult and selectAdShow set it from losing bids,
     * and callBackLoadAd moves it toward or caps it at the winning price.
     */
    private int c2sSecondPrice = 0;//C2S二价
    private int c2sSecondAdvId = 0;//C2S二价对应的广告源ID
    private final List<ErrorInfo> errInfos = new ArrayList<>();
    public boolean isCallback = false;//是否已经有广告返回
    /**
     * Records layers whose quick-mode timeout already triggered a next request, so a repeated
     * message for the same layer does nothing.
     */
    public Map<Integer, Integer> quickModleResultKey = new ConcurrentHashMap<>();//快速模式广告请求是否完成
    public boolean isQuickModleDone = false;//快速模式广告是否请求完成
    /**
     * Lowest bidfloor among the sources handed out so far (see setCurrentPriceFloor).
     * nextRequestSdkAd compares filled prices against it.
     */
    private int currentPriceFloor;//当前层级的价格
    /**
     * Ensures that only the first source of the first layer is marked isTop.
     */
    private boolean isSetTop = false;
    private boolean isCacheMode = false;//缓存模式
    /**
     * Layer index at which a high-priced fill stopped the waterfall, or -1 while it runs.
     * cyclicQueryController finishes once that layer is done, even when the layer is empty.
     */
    private int waterfallFlowStop = -1;//瀑布流停止
    public boolean isPreloadMode = false;//预加载模式
    private PreloadDoneCallback preloadDoneCallback;
    private boolean isSelectBottomAdapter = false;//是否选择了兜底广告，
    /**
     * Re-requests still allowed. The value is loaded from refresh_num only on the first
     * requestSdkAd, because refreshRequestCount then flips to false. changeReRequestCount counts
     * it down.
     */
    private int needReRequestCount = 0;
    private boolean refreshRequestCount = true;
    /**
     * Boot-clock time at which requestSdkAd started. Reports subtract it from the current boot
     * time to give elapsed time.
     */
    public long reqTime;
    private boolean isReRequest = false;

    /**
     * Partial reset at the start of each requestSdkAd. It clears the layer index, the callback
     * flags and the result maps, but keeps the bidding, bottom and timer state that resetData
     * clears.
     */
    private void init() {
        nowNum = 0;
        isSetTop = false;
        isWaterfallDone = false;
        isCallback = false;
        successAds.clear();
        allSuccessAds.clear();
        bottomSuccessAds.clear();
        c2sFailAds.clear();
        c2sSuccessAds.clear();
    }

    /**
     * Starts API bidding when the placement asks for it. It builds a synthetic AdSource marked
     * isApiBidAd that carries this manager's key and the placement's ids, requests it, and arms
     * REQ_A2S_BID_TIME_OUT for api_timeout so selectAdShow never waits forever on apiBidRetrun.
     * has_api_bid is overwritten either way, and selectAdShow and nextRequestSdkAd read it.
     */
    private void reqAPIBid(AdPlace adPlace) {
        has_api_bid = adPlace.has_api_bid;
        if (has_api_bid) {
            adSaasPlace = adPlace;

            AdSource adSource = new AdSource();
            adSource.tagid = key;
            adSource.isApiBidAd = true;
            adSource.group_id = adPlace.group_id;
            adSource.test_id = adPlace.test_id;
            adSource.place_id = adPlace.place_id;
            adSource.req_id = adPlace.req_id;
            adSource.track_id = adPlace.track_id;

            mAdapterGenerator.requestAd(adSource);

            if (timeHandle != null) {
                timeHandle.sendEmptyMessageDelayed(REQ_A2S_BID_TIME_OUT, adSaasPlace.api_timeout);
            }
        }
    }


    /**
     * Marks every bottom source, stamps the list size into sumNum and requests all of them at
     * once. REQ_BOTTOM_TIME_OUT marks the bottom round done even if some sources never answer. The
     * method reads adSaasPlace.timeout, so adSaasPlace must be set before the call.
     */
    private void requestBottomAd(List<AdSource> adSources) {
        LogcatUtil.d("YdSDK-Manager", "requestBottomAd");
        for (AdSource adSource : adSources) {
            adSource.isBottomAd = true;
            adSource.sumNum = adSources.size();
            mAdapterGenerator.requestAd(adSource);
        }
        if (timeHandle != null) {
            timeHandle.sendEmptyMessageDelayed(REQ_BOTTOM_TIME_OUT, adSaasPlace.timeout);
        }
    }

    /**
     * Called when the waterfall ended with nothing to show. If any bidding channel was started,
     * the decision is left to selectAdShow. Otherwise bottom sources are tried. With no bottom
     * sources, the request ends as no fill: the layer and overall timers are cancelled, the
     * collected errors are reported, and the preload callback is notified.
     */
    private void waterfallFlowDone() {
        if (has_api_bid || has_sdk_bid || has_c2s_bid) {
            isWaterfallDone = true;
            selectAdShow();
        } else {
            if (has_bottom_ad) {
                isShowBottomAd = true;
                disposeBottomAd();
            } else {
                LogcatUtil.d("YdSDK-Manager", "ad no fill");
                if (timeHandle != null) {
                    timeHandle.removeMessages(REQ_TIME_OUT);
                    timeHandle.removeMessages(REQ_ALL_TIME_OUT);
                }
                if (originalAdPlace != null) {
                    // The collected errors are cleared after this report so they are not reported
                    // again by a later selectAdShow.
                    long end = DeviceUtil.getBootTime() - reqTime;
                    ReportHelper.getInstance().reportFillFail(originalAdPlace.req_id, originalAdPlace.place_id, originalAdPlace.group_id, originalAdPlace.test_id, errInfos, originalAdPlace.track_id, end);
                    errInfos.clear();
                }
                if (isPreloadMode && preloadDoneCallback != null) {
                    preloadDoneCallback.preloadDone();
                }
                mAdapterGenerator.onLoadFailed(new YdError(20401, "ad no fill"));
            }
        }
    }

    /**
     * While isBottomAdDone is false, an empty list just waits; further bottom results and the
     * bottom timeout call back into this method.
     */
    private void disposeBottomAd() {//如果兜底广告请求完成但是列表为空时，代表广告加载流程结束，返回错误信息。
        if (isBottomAdDone) {//完成
            if (bottomSuccessAds.size() <= 0) {
                mAdapterGenerator.onLoadFailed(new YdError(20401, "bottom ad list is null"));
            } else {
                showBottomAd();
            }
        } else {
            if (bottomSuccessAds.size() > 0) {
                showBottomAd();
            }
        }
    }

    /**
     * Runs at most once per request because of isBottomAdCallback. It picks the bottom fill with
     * the highest bidfloor and breaks ties by the smallest sequence. Example: fills with bidfloor
     * 300 and sequence 2, bidfloor 300 and sequence 1, and bidfloor 200 keep both 300s, and the
     * one with sequence 1 is shown.
     */
    private void showBottomAd() {
        if (isBottomAdCallback) {
            LogcatUtil.d("YdSDK-Manager", "showBottomAd 2");
            return;
        } else {
            isBottomAdCallback = true;
        }

        if (timeHandle != null) {
            // Both the bottom deadline and the overall deadline are cancelled, so neither can fire
            // after the bottom ad has been chosen.
            timeHandle.removeMessages(REQ_BOTTOM_TIME_OUT);
            timeHandle.removeMessages(REQ_ALL_TIME_OUT);
        }

        // adSources holds every entry tied at the highest bidfloor seen so far. It is cleared when
        // a higher bidfloor appears, and lower ones are ignored.
        List<AdSource> adSources = new ArrayList<>();
        int top_bidfloor = -1;
        for (AdSource adSource : bottomSuccessAds.keySet()) {
            if (top_bidfloor == -1) {
                top_bidfloor = adSource.bidfloor;
                adSources.add(adSource);
            } else {
                if (top_bidfloor == adSource.bidfloor) {
                    adSources.add(adSource);
                } else if (adSource.bidfloor > top_bidfloor) {
                    adSources.clear();
                    adSources.add(adSource);
                    top_bidfloor = adSource.bidfloor;
                }
            }
        }
        LogcatUtil.d("YdSDK-Manager", "Bottom Ads广告数量:" + adSources.size());
        if (adSources.size() == 1) {
            this.adViewAdapter = bottomSuccessAds.get(adSources.get(0));
            callBackLoadAd(adSources.get(0));
        } else if (adSources.size() > 1) {
            //多条key值相同，sequence排序，从小到大，最先展示
            AdSource topPriorityAdSource = null;
            // Starting at 10000 means a source whose sequence is 10000 or more is never picked. If
            // every tied source is like that, topPriorityAdSource stays null and the load fails.
            int minSequence = 10000;
            for (AdSource adSource : adSources) {
                if (minSequence > adSource.sequence) {
                    minSequence = adSource.sequence;
                    topPriorityAdSource = adSource;
                }
            }
            if (topPriorityAdSource == null) {
                mAdapterGenerator.onLoadFailed(new YdError(20401, "No available ads found in bottom ad"));
            } else {
                this.adViewAdapter = bottomSuccessAds.get(topPriorityAdSource);
                callBackLoadAd(topPriorityAdSource);
            }
        } else {
            mAdapterGenerator.onLoadFailed(new YdError(20401, "bottom ad list is null"));
        }
    }

    /**
     * Final step for a chosen source. Unless a failure was already reported (which is ignored in
     * cache mode), it shows the ad, moves the second price, feeds the cache, sends win and loss
     * notices to API-bid, C2S and cached-ECPM bidders, reports the fill, and finally reports SDK
     * bidding through biddingReq. The show step is skipped in cache mode and preload mode.
     */
    private void callBackLoadAd(AdSource adSource) {
        LogcatUtil.d("YdSDK-Manager", "填充回调执行:" + adSource.adv_id);
        if (mAdapterGenerator.isFailedCallBack() && !isCacheMode) {
            LogcatUtil.d("YdSDK-Manager", "已经执行过失败回调,不进行填充");
        } else {
            if (!isCacheMode &&!isPreloadMode) {
                //若展示的广告没有优先级策略，取成功广告中第一个带策略的广告展示
                AdSource showSource = adSource;
                Function<Integer, Integer> priorityStrategy = adSource.getPriorityStrategy();
                if (priorityStrategy == null) {
                    for (Map.Entry<AdSource, AdapterAPI> entry : successAds.entrySet()) {
                        AdSource source = entry.getKey();
                        priorityStrategy = source.getPriorityStrategy();
                        if (priorityStrategy != null) {
                            adViewAdapter = entry.getValue();
                            showSource = source;
                            break;
                        }
                    }
                }
                LogcatUtil.d("YdSDK-Manager", "Ad show:" + (adViewAdapter == null ? "null" : adViewAdapter.getAdSource()));
                if (priorityStrategy != null) {
                    showSource.price = priorityStrategy.apply(adSource.getPrice());
                }
                // showAd runs on the UI thread through DeviceUtil.postUI, and the Optional skips
                // it when no adapter is set.
                DeviceUtil.postUI(() -> Optional.ofNullable(adViewAdapter).ifPresent(AdapterAPI::showAd));
                // Each real show increments the per-placement impression counters.
                updateImpressFreq();
                adSource = showSource;
            }

            //处理胜出广告
            int rand = new Random().nextInt(10) + 86;
            double floating_ratio = 1;//默认竞胜浮动系数
            // floating_ratio scales the winning price in loss notices. A placement floatingRatio
            // of 1 or less keeps the ratio at 1.
            if (originalAdPlace.floatingRatio > 1) {
                floating_ratio = originalAdPlace.floatingRatio;
            }
            if (adSource.price > 0 && adSource.price > c2sSecondPrice) {
                int diff = adSource.price - c2sSecondPrice;
                if (diff > 100) {
                    c2sSecondPrice += diff * rand / 100;
                    c2sSecondAdvId = adSource.adv_id;
                }
            } else if (adSource.bidfloor > 0 && adSource.bidfloor > c2sSecondPrice) {
                int diff = adSource.bidfloor - c2sSecondPrice;
                if (diff > 100) {
                    c2sSecondPrice += diff * rand / 100;
                    c2sSecondAdvId = adSource.adv_id;
                }
            }
            //缓存广告添加
            if (adSaasPlace != null && adSaasPlace.isOpenCache) {
                // In cache mode and preload mode, setCacheAd still pushes the best leftover fill.
                // Passing null only means that no shown source is removed from the candidates
                // first.
                if (isCacheMode || isPreloadMode) {
                    setCacheAd(null);//本次展示不能缓存
                } else {
                    setCacheAd(adSource);
                }
            }
            // Every non-cached API-bid fill gets a notice. The winner, matched by hashCode, gets a
            // win at its bidfloor when bidResultSelfReturn allows it. The others get a loss at the
            // winner's bidfloor times floating_ratio, together with the winner's adv_id.
            if (has_api_bid) {
                for (AdSource adSource1 : successAds.keySet()) {
                    if (!adSource1.isCacheAd) {
                        if (adSource1.isApiBidAd) {
                            AdapterAPI adapterAPI = successAds.get(adSource1);
                            if (adapterAPI instanceof BiddingResult) {
                                if (adSource.hashCode() == adSource1.hashCode()) {
                                    if (bidResultSelfReturn()) {
                                        ((BiddingResult) adapterAPI).biddingResult(true, adSource.bidfloor, c2sSecondPrice, c2sSecondAdvId);//竞价结果回传
                                    }
                                } else {
                                    ((BiddingResult) adapterAPI).biddingResult(false, (int) (adSource.bidfloor * floating_ratio), c2sSecondPrice, adSource.adv_id);//竞价结果回传
                                }
                            }
                        }
                    }
                }
            }


            if (has_c2s_bid && c2sSuccessAds.size() > 0) {//C2S结果回传给广告
                // bidPrice is the winner's price, or its bidfloor when the price is 0. Lowering
                // c2sSecondPrice to bidPrice keeps the reported second price from exceeding the
                // winning price.
                int bidPrice = adSource.price > 0 ? adSource.price : adSource.bidfloor;
                if (bidPrice < c2sSecondPrice) {
                    c2sSecondPrice = bidPrice;
                    c2sSecondAdvId = adSource.adv_id;
                }
                for (AdSource source : c2sSuccessAds.keySet()) {
                    if (!source.isCacheAd) {
                        AdapterAPI adapterAPI = c2sSuccessAds.get(source);
                        if (adapterAPI instanceof BiddingResult) {
                            if (adSource.hashCode() == source.hashCode()) {
                                if (bidResultSelfReturn()) {
                                    ((BiddingResult) adapterAPI).biddingResult(true, bidPrice, c2sSecondPrice, c2sSecondAdvId);//竞价结果回传
                                }
                            } else {
                                // A loser's notice price is bidPrice times floating_ratio. If that
                                // is below the loser's own fill price, it is raised by
                                // floating_value percent. Example: bidPrice 1000 and ratio 1.2
                                // give 1200; with a loser price of 1500 and floating_value 10, the
                                // notice price becomes 1320.
                                int price = (int) (bidPrice * floating_ratio);//S2S系数竞胜
                                AdSource adSource1 = adapterAPI.getAdSource();
                                if (price < adSource1.price) {//如果竞胜价格小于填充价格，就以固定值进行竞胜
                                    price = (int) (price * (100.0 + adSource1.floating_value) / 100.0);
                                }
                                ((BiddingResult) adapterAPI).biddingResult(false, price, c2sSecondPrice, adSource.adv_id);//竞价结果回传
                            }
                        }
                    }
                }
                // C2S sources that failed also get loss notices with the same price rule, and they
                // are not filtered by isCacheAd.
                for (AdSource source : c2sFailAds.keySet()) {
                    AdapterAPI adapterAPI = c2sFailAds.get(source);
                    if (adapterAPI instanceof BiddingResult) {
                        int price = (int) (bidPrice * floating_ratio);//S2S系数竞胜
                        AdSource adSource1 = adapterAPI.getAdSource();
                        if (price < adSource1.price) {//如果竞胜价格小于填充价格，就以固定值进行竞胜
                            price = (int) (price * (100.0 + adSource1.floating_value) / 100.0);
                        }
                        ((BiddingResult) adapterAPI).biddingResult(false, price, c2sSecondPrice, adSource.adv_id);//竞价结果回传
                    }
                }
            }

            // In cached-ECPM mode the popped cache entry sits in successAds. If the first C2S
            // entry found there is cached, it alone gets a win or loss notice here, priced by the
            // same rules from the winner's getPrice.
            if (originalAdPlace.isCachedECPMFirst()){
                int price = adSource.getPrice();
                if (price < c2sSecondPrice) {
                    c2sSecondPrice = price;
                    c2sSecondAdvId = adSource.adv_id;
                }
                AdSource c2sAd = null;
                for (AdSource source : successAds.keySet()) {
                    if (source.isC2SBidAd) {
                        c2sAd = source;
                        break;
                    }
                }
                // Only a cached C2S entry is handled here; fresh C2S fills were already notified
                // through c2sSuccessAds above.
                if (c2sAd != null && c2sAd.isCacheAd){
                    LogcatUtil.d("YdSDK-Manager", "缓存模式2,竞价广告回传");
                    AdapterAPI adapterAPI = successAds.get(c2sAd);
                    if (adapterAPI instanceof BiddingResult) {
                        if (adSource.hashCode() == c2sAd.hashCode()) {
                            if (bidResultSelfReturn()) {
                                ((BiddingResult) adapterAPI).biddingResult(true, price, c2sSecondPrice, c2sSecondAdvId);//竞价结果回传
                            }
                        } else {
                            int res_price = (int) (price * floating_ratio);//S2S系数竞胜
                            AdSource adSource1 = adapterAPI.getAdSource();
                            if (res_price < adSource1.price) {//如果竞胜价格小于填充价格，就以固定值进行竞胜
                                res_price = (int) (res_price * (100.0 + adSource1.floating_value) / 100.0);
                            }
                            ((BiddingResult) adapterAPI).biddingResult(false, res_price, c2sSecondPrice, adSource.adv_id);//竞价结果回传
                        }
                    }
                }
            }


            //上报填充广告
            if (!isCacheMode && adViewAdapter != null) {
                // In cache mode the fill was already reported in requestSdkAd, so it is not
                // reported again here.
                mAdapterGenerator.reportFullAd(adViewAdapter.getAdSource());
            }
            // Runs last, after the second price has taken its final value for this show.
            biddingReq(adSource);
        }
    }

    /**
     * 上报二方竞价结果
     *
     * @param adSource 胜出的广告
     */
    private void biddingReq(AdSource adSource) {
        // Runs only when SDK bidding was started. If the winner is the SDK-bid source, the report
        // passes 1 with its own ids and URLs. Otherwise it passes 0 with the SDK-bid source's ids
        // and URLs and the winner's adv_id. The price sent is the winner's price, or its bidfloor
        // when the price is 0.
        if (has_sdk_bid) {
            String price = adSource.price > 0 ? adSource.price + "" : adSource.bidfloor + "";
            if (adSource.isSDKBidAd) {//自身为二方竞价
                long end = DeviceUtil.getBootTime() - reqTime;
                JSONObject json = ReportHelper.getInstance().reqBidJson(adSource.adv_id, 1, price, c2sSecondPrice + "", adSource.adv_id + "", adSource.nurl, adSource.lurl, adSource.tagid, end);
                ReportHelper.getInstance().reportSDKBidding(json);
            } else {
                AdSource sdkBidAd = null;
                // There is no break, so if several SDK-bid entries are present, the last one
                // iterated is reported.
                for (AdSource source : successAds.keySet()) {
                    if (source.isSDKBidAd) {
                        sdkBidAd = source;
                    }
                }
                if (sdkBidAd != null) {
                    long end = DeviceUtil.getBootTime() - reqTime;
                    JSONObject json = ReportHelper.getInstance().reqBidJson(sdkBidAd.adv_id, 0, price, c2sSecondPrice + "", adSource.adv_id + "", sdkBidAd.nurl, sdkBidAd.lurl, sdkBidAd.tagid, end);
                    ReportHelper.getInstance().reportSDKBidding(json);
                }
            }
        }
    }

    /**
     * Gathers every fill of this request into allSuccessAds: the current successAds, each layer
     * controller that has an ad, and the C2S fills. It then drops the shown source, and drops
     * SDK-bid and API sources unless their adv_id is in advCacheabledList. Finally it pushes the
     * highest-priced remaining fill to the cache, with the current second price and advertiser id
     * stored on its AdSource.
     */
    private void setCacheAd(AdSource adSource) {
        allSuccessAds.putAll(successAds);
        for (int i : adStatus.keySet()) {
            WaterfallHierarchyController waterfallHierarchyController = adStatus.get(i);
            if (waterfallHierarchyController.isHasAd()) {
                allSuccessAds.putAll(waterfallHierarchyController.successAds);
            }
        }
        allSuccessAds.putAll(c2sSuccessAds);
        LogcatUtil.d("YdSDK-Cache", "本次请求成功的广告数量:" + allSuccessAds.size());
        for (AdSource source : allSuccessAds.keySet()) {
            // The comparison is by reference, so a null argument removes nothing.
            if (source == adSource) {//移除这次展示的广告
                allSuccessAds.remove(source);
            }
            //移除二方竞价和聚合广告里面的竞价广告
            if (source.isSDKBidAd || source.isApiAd) {
                //移除不在缓存列表里面的广告
                if (originalAdPlace == null || originalAdPlace.advCacheabledList == null || originalAdPlace.advCacheabledList.size() <= 0) {
                    // With no cacheable list configured, every SDK-bid and API source is dropped.
                    allSuccessAds.remove(source);
                } else {
                    boolean isMove = true;
                    for (int i : originalAdPlace.advCacheabledList) {
                        if (source.adv_id == i) {
                            isMove = false;
                            break;
                        }
                    }
                    if (isMove) {
                        allSuccessAds.remove(source);
                    } else {
                        LogcatUtil.d("YdSDK-Cache", "匹配到服务端配置，不移除竞价广告:" + source.adv_id);
                    }
                }
            }
        }
        LogcatUtil.d("YdSDK-Cache", "可用于缓存的广告数量:" + allSuccessAds.size());
        if (allSuccessAds.size() > 0) {
            AdSource topSource = null;
            int topPrice = -1;
            for (AdSource source : allSuccessAds.keySet()) {
                // A price of 0 or below is replaced by the bidfloor on the shared AdSource itself,
                // so the change persists beyond this method.
                if (source.price <= 0) {
                    source.price = source.bidfloor;
                }
                if (topPrice == -1) {
                    topSource = source;
                    topPrice = source.price;
                } else {
                    if (source.price > topPrice) {
                        topPrice = source.price;
                        topSource = source;
                    }
                }
            }
            // A C2S winner's bidfloor is overwritten with its price, so later bidfloor comparisons
            // on the cached entry use the bid price.
            if (topSource.isC2SBidAd) {
                if (topSource.price > 0) {
                    topSource.bidfloor = topSource.price;
                }
            }
            AdapterAPI adapterAPI = allSuccessAds.get(topSource);
            if (adapterAPI != null) {
                LogcatUtil.d("YdSDK-Cache", "保存缓存广告,type:" + adapterAPI.getAdSource().adv_id);
                // The stored second price and advertiser id are what the cached-first path reads
                // back when it sends a win notice.
                adapterAPI.getAdSource().c2sSecondPrice = c2sSecondPrice;
                adapterAPI.getAdSource().c2sSecondAdvId = c2sSecondAdvId;
                mAdapterGenerator.pushCacheAdapter(adapterAPI);
            }
        }
    }

    /**
     * Keeps the smallest floor: the value is taken when currentPriceFloor is 0 or less, and later
     * only when it is lower. Example: floors 500, 300, 400 leave 300. A floor of 0 replaces the
     * stored value, and the next call then accepts any value.
     */
    private void setCurrentPriceFloor(int price) {
        if (currentPriceFloor <= 0 || currentPriceFloor > price) {
            currentPriceFloor = price;
        }
    }

    /**
     * Full reset used by changeReRequestCount before a re-request. Every flag, counter and map,
     * the second price and the floor return to their start values, and all pending timeHandle
     * messages are removed. c2sSecondAdvId, adViewAdapter, adSaasPlace, originalAdPlace and the
     * re-request counters keep their values.
     */
    private void resetData() {
        isWaterfallDone = false;//瀑布流是否加载完毕
        isCallback = false;
        isLastHierarchy = false;
        isBottomAdDone = false;
        isShowBottomAd = false;
        isBottomAdCallback = false;//是否执行过兜底广告回调
        has_c2s_bid = false;//是否请求C2S竞价
        isC2SAdDone = false;//C2S竞价是否已经结束
        has_api_bid = false;//是否请求聚合竞价
        apiBidRetrun = false;//聚合竞价是否已经结束
        has_sdk_bid = false;//是否请求二方竞价
        sdkBidRetrun = false;//二方竞价是否已经结束
        isOnlySdkBid = false;//是否是只有S2S竞价广告
        has_bottom_ad = false;
        isQuickModleDone = false;//快速模式广告是否请求完成
        isSetTop = false;
        isCacheMode = false;//是不是缓存模式，只取缓存
        isPreloadMode = false;
        isSelectBottomAdapter = false;
        c2sBidFailNum = 0;
        c2sBidFinishNum = 0;
        bottomFailNum = 0;
        bottomFinishNum = 0;
        nowNum = 0;//瀑布流标签层级
        sumHierarchyNum = 0;
        c2sSecondPrice = 0;
        currentPriceFloor = 0;
        waterfallFlowStop = -1;

        successAds.clear();
        allSuccessAds.clear();
        bottomSuccessAds.clear();
        c2sSuccessAds.clear();
        c2sFailAds.clear();
        adStatus.clear();
        c2sResultAds.clear();
        errInfos.clear();
        quickModleResultKey.clear();
        // After destroy, timeHandle is null, so only the timer cleanup is skipped.
        if (timeHandle == null) {
            return;
        }
        timeHandle.removeCallbacksAndMessages(null);
    }

    /**
     * Runs on the main looper, so all timeout handling is serialised there. destroy sets it to
     * null, which is why every sender checks for null first. Each message code is tested on its
     * own.
     */
    Handler timeHandle = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            // C2S deadline: selection stops waiting for more C2S bids and decides with those that
            // have arrived.
            if (REQ_C2S_BID_TIME_OUT == msg.what) {
                LogcatUtil.d("YdSDK-Manager", "C2S竞价广告时间结束");
                isC2SAdDone = true;
                selectAdShow();
            }

            if (REQ_S2S_BID_TIME_OUT == msg.what) {
                LogcatUtil.d("YdSDK-Adapter", "sdkBidTimeHandler");
                // The sdkBidRetrun guard stops a late timeout from re-running selection after the
                // SDK bid has already finished.
                if (!sdkBidRetrun) {
                    sdkBidRetrun = true;
                    selectAdShow();
                }
            }

            if (REQ_A2S_BID_TIME_OUT == msg.what) {
                LogcatUtil.d("YdSDK-Adapter", "apiBidTimeHandler");
                if (has_api_bid) {
                    if (!apiBidRetrun) {
                        apiBidRetrun = true;
                        selectAdShow();
                    }
                }
            }

            // Marks the bottom round done. disposeBottomAd runs only if the waterfall has already
            // switched to the bottom path; otherwise the flag is read later.
            if (REQ_BOTTOM_TIME_OUT == msg.what) {
                LogcatUtil.d("YdSDK-Manager", "兜底广告时间结束:" + isShowBottomAd);
                isBottomAdDone = true;
                if (isShowBottomAd) {
                    disposeBottomAd();
                }
            }
            if (REQ_NEXT == msg.what) {//达到时间，没有请求完成，请求下一层
                // The request interval elapsed for layer arg1. The layer's reqNext flag allows
                // only one next-layer request per layer, and nothing is requested once the
                // waterfall is done.
                if (!adStatus.get(msg.arg1).isReqNext() && !isWaterfallDone) {
                    LogcatUtil.d("YdSDK-Manager", msg.arg1 + "层到达请求间隔时间,未完全全部回调。");
                    adStatus.get(msg.arg1).setReqNext(true);
                    nextRequestSdkAd();
                }
            }
            // Layer timeout. In quick mode each source is its own layer, so the timeout only moves
            // on to the next source. Otherwise the layer is marked timed out: an empty last layer
            // ends the waterfall through waterfallFlowDone, and any other case is re-evaluated by
            // cyclicQueryController.
            if (msg.what == REQ_TIME_OUT) {//单层超时处理
                LogcatUtil.d("YdSDK-Manager", "单层超时统计,超时层为:" + msg.arg1);
                if (adSaasPlace != null && adSaasPlace.isOpenQuickModel) {
                    LogcatUtil.d("YdSDK-Manager", "加速请求模式超时:" + msg.arg1 + "__是否已经完成:" + isCallback);
                    // The layer number is recorded before nextRequestSdkAd runs, so a second
                    // timeout for the same layer cannot request again.
                    if (quickModleResultKey != null && quickModleResultKey.get(msg.arg1) == null && !isCallback) {
                        quickModleResultKey.put(msg.arg1, msg.arg1);
                        nextRequestSdkAd();
                    }
                } else {
                    if (!isCallback) {
                        LogcatUtil.d("YdSDK-Manager", msg.arg1 + "层超时，判断广告选择逻辑");
                        if (adStatus.get(msg.arg1) != null) {
                            adStatus.get(msg.arg1).setTimeOut(true);
                            if (!adStatus.get(msg.arg1).isHasAd() && msg.arg1 == sumHierarchyNum - 1) {
                                waterfallFlowDone();
                            } else {
                                cyclicQueryController(msg.arg1);
                            }
                        }
                    } else {
                        LogcatUtil.d("YdSDK-Manager", msg.arg1 + "层超时，已经给过回调不再处理");
                    }
                }
            }
            // Quick mode arms this once no source is left. It decides with whatever filled, or
            // ends through waterfallFlowDone.
            if (REQ_QUICK_DONE == msg.what) {
                if (successAds != null && successAds.size() > 0) {
                    isWaterfallDone = true;
                    selectAdShow();
                } else {
                    waterfallFlowDone();
                }
            }
            // Overall deadline. The preload callback is notified first. If successAds holds
            // anything, every waiting flag is forced done so selectAdShow decides now; otherwise
            // the request fails with a timeout error.
            if (REQ_ALL_TIME_OUT == msg.what) {//总超时到达，加载到哪一层就直接显示哪一层的广告
                if (isPreloadMode) {
                    if(preloadDoneCallback != null){
                        preloadDoneCallback.preloadDone();
                    }
                }
                if (successAds != null && successAds.size() > 0) {
                    LogcatUtil.d("YdSDK-Manager", "request time out,AD fill");
                    isWaterfallDone = true;
                    isC2SAdDone = true;
                    sdkBidRetrun = true;
                    apiBidRetrun = true;
                    selectAdShow();
                } else {
                    mAdapterGenerator.onLoadFailed(new YdError(20408, "request time out"));
                    LogcatUtil.d("YdSDK-Manager", "request time out");
                }
            }
        }
    };

    public void setKey(String k) {
        this.key = k;
    }

    public AdapterAPI getValidAdapter() {
        return adViewAdapter;
    }

    /**
     * Forces an immediate decision: it marks the waterfall and every bidding channel done and runs
     * selectAdShow. isSelectBottomAdapter blocks repeats until resetData.
     */
    public synchronized void selectBottomAdapter() {
        LogcatUtil.d("YdSDK-Adapter", "selectBottomAdapter");
        if (!isSelectBottomAdapter) {
            isSelectBottomAdapter = true;
            isWaterfallDone = true;
            isC2SAdDone = true;
            sdkBidRetrun = true;
            apiBidRetrun = true;
            selectAdShow();
        }
    }

    /**
     * Lets callers schedule handler codes such as REQ_S2S_BID_TIME_OUT. The call does nothing
     * after destroy.
     */
    public void sendMessageDelayed(int what, long ad_timeout) {
        if (timeHandle == null) {
            return;
        }
        Message message = new Message();
        message.what = what;
        timeHandle.sendMessageDelayed(message, ad_timeout);
    }

    public void removeMessages(int what) {
        if (timeHandle == null) {
            return;
        }
        timeHandle.removeMessages(what);
    }

    /**
     * Walks layers from 0 up to hierarchy and stops at the first layer not yet done, so a lower
     * layer always decides before a higher one. The first done layer with an ad copies its fills
     * into successAds and triggers selection. A done empty layer ends the waterfall when it is the
     * last layer, the only layer, or the stop layer. Example: layer 0 done and empty, layer 1
     * pending, layer 2 done with an ad; called with 2, the walk stops at layer 1 and nothing is
     * shown yet.
     */
    public synchronized void cyclicQueryController(int hierarchy) {
        LogcatUtil.d("YdSDK-Manager", "cyclicQueryController:" + hierarchy);
        //那一层请求结束，广告则按照那层的逻辑进行下一步处理。
        for (int i = 0; i <= hierarchy; i++) {
            WaterfallHierarchyController controller = adStatus.get(i);
            if (controller != null && controller.isDone()) {
                if (controller.isHasAd()) {
                    LogcatUtil.d("YdSDK-Manager", "轮询到第" + i + "层广告完成");
                    isWaterfallDone = true;
                    successAds.putAll(controller.successAds);
                    selectAdShow();
                    break;
                } else {
                    // The stop layer counts only when it is the layer this call was made for.
                    if (i == hierarchy) {
                        if (waterfallFlowStop != -1) {
                            if (waterfallFlowStop == hierarchy) {
                                LogcatUtil.d("YdSDK-Manager", "轮询到第" + i + "层广告,瀑布流有高价填充");
                                isWaterfallDone = true;
                                selectAdShow();
                            }
                        }
                    }
                    if (sumHierarchyNum == 1) {//如果只有一层
                        isWaterfallDone = true;
                        selectAdShow();
                    }
                    if (sumHierarchyNum - 1 == i) {//如果是最后一层
                        isWaterfallDone = true;
                        selectAdShow();
                    }
                }
            } else {
                //该层未就绪，停止轮询
                break;
            }
        }
    }


    //预加载
    public void preloadSdkAd(AdPlace adPlace, PreloadDoneCallback preloadDoneCallback) {
        // Preload mode skips the cached-first show, the show step in callBackLoadAd and the
        // no-fill callback in selectAdShow. It notifies the callback once selection, no fill or
        // the overall deadline is reached. requestSdkAd never clears the flag; resetData does.
        isPreloadMode = true;
        this.preloadDoneCallback = preloadDoneCallback;
        requestSdkAd(adPlace);
    }

    /**
     * Marks SDK bidding as pending, so selectAdShow and nextRequestSdkAd wait for sdkBidRetrun,
     * which onSDKBidFailed or REQ_S2S_BID_TIME_OUT sets.
     */
    public void hasSdkBid() {
        has_sdk_bid = true;
    }

    /**
     * Entry point of a request. The order matters: init, then the cached-first show, then the
     * first layer with its bottom, API and C2S requests, then the timers, then the cached-ECPM
     * entry. Exceptions are printed and not rethrown.
     */
    public void requestSdkAd(AdPlace adPlace) {
        try {
            reqTime = DeviceUtil.getBootTime();
            init();
            if (adPlace == null) {
                mAdapterGenerator.onLoadFailed(new YdError(20400, "adPlace is null"));
                return;
            }
            originalAdPlace = adPlace;

            // refresh_num is read only on the first call. While re-requests remain, caching is
            // forced on and enhanceTarget is set to 2.
            if(refreshRequestCount){
                refreshRequestCount = false;
                needReRequestCount = adPlace.refresh_num;
            }
            if(needReRequestCount > 0){
                adPlace.isOpenCache = true;
                adPlace.enhanceTarget = 2;
            }
            //瀑布流，标签总层数
            sumHierarchyNum = adPlace.ad_sources.size() % adPlace.request_num == 0
                    ? (adPlace.ad_sources.size() - adPlace.ad_sources.size() % adPlace.request_num) / adPlace.request_num
                    : (adPlace.ad_sources.size() - adPlace.ad_sources.size() % adPlace.request_num) / adPlace.request_num + 1;
            // sumHierarchyNum is the ceiling of ad_sources.size() / request_num. Example: 7
            // sources with request_num 3 gives (7 - 1) / 3 + 1 = 3 layers, and 6 sources gives 2.
            // request_num must be positive.
            //如果开启了缓存，先获取缓存的广告。
            if (!isPreloadMode){
                // In cached-first mode a valid cached adapter is shown at once and reported as the
                // fill. isCacheMode then makes the waterfall below run only to collect fills for
                // the cache, not to show them.
                if (adPlace.isCachedFirst()){
                    AdapterAPI cachedAdapter = mAdapterGenerator.popCacheAdapter(adPlace.place_id, adPlace.cacheValidTime);
                    // The cached entry takes this request's track_id before any report uses it.
                    updateCacheTrackId(cachedAdapter, adPlace.track_id);
                    if (cachedAdapter != null) {
                        LogcatUtil.d("YdSDK-Cache", "开启缓存广告功能,且缓存有效,缓存模式:1");
                        if (mAdapterGenerator.isFailedCallBack()) {
                            LogcatUtil.d("YdSDK-Manager", "已经执行过失败回调,不进行填充");
                            return;
                        }
                        adViewAdapter = cachedAdapter;
                        AdSource adSource1 = cachedAdapter.getAdSource();
                        Function<Integer, Integer> priorityStrategy = adSource1.getPriorityStrategy();
                        if (priorityStrategy != null) {
                            // The priority strategy rewrites the cached price before the fill
                            // report and the win notice read it.
                            adViewAdapter.getAdSource().price = priorityStrategy.apply(adSource1.getPrice());
                        }
                        LogcatUtil.d("YdSDK-Manager", "填充回调执行:" + adSource1.adv_id);
                        mAdapterGenerator.reportFullAd(adSource1);
                        isCacheMode = true;
                        adViewAdapter.showAd();
                        updateImpressFreq();
                        LogcatUtil.d("YdSDK-Manager", "Ad show cache:" + adSource1);
                        //缓存展示，回传
                        if (adSource1.isC2SBidAd) {
                            // A cached C2S ad reports its win using the second price and
                            // advertiser id that setCacheAd stored on it.
                            if (cachedAdapter instanceof BiddingResult) {
                                LogcatUtil.d("YdSDK-Manager", "缓存模式1,竞价广告回传");
                                if (bidResultSelfReturn()) {
                                    ((BiddingResult) cachedAdapter).biddingResult(true, adSource1.getPrice(), adSource1.c2sSecondPrice, adSource1.c2sSecondAdvId);//竞价结果回传
                                }
                            }
                        }
                    }
                }
            }
            if (adPlace.ad_sources.size() > 0) {//瀑布流
                // getRation removes this layer's sources from adPlace.ad_sources and sets
                // adSaasPlace to adPlace.
                List<AdSource> adSources = getRation(adPlace);
                WaterfallHierarchyController layerController = new WaterfallHierarchyController();
                layerController.hierarchy = nowNum;
                layerController.adNum = adSources.size();//标签数量
                adStatus.put(nowNum, layerController);//标签状态
                for (AdSource adSource : adSources) {
                    // In quick mode the sources are numbered from layer 1 upward and each gets its
                    // own REQ_TIME_OUT, while the only controller stored in adStatus is under
                    // layer 0.
                    if (adPlace.isOpenQuickModel) {
                        nowNum++;
                    }
                    adSource.adHierarchy = nowNum;
                    mAdapterGenerator.requestAd(adSource);
                    if (adPlace.isOpenQuickModel) {//发送每层级的广告超时
                        Message msg = new Message();
                        msg.what = REQ_TIME_OUT;
                        msg.arg1 = nowNum;
                        if (timeHandle != null) {
                            timeHandle.sendMessageDelayed(msg, adPlace.timeout);
                        }
                    }
                }
                // Bottom sources start with the first layer only when getRation found it to be the
                // last layer; otherwise nextRequestSdkAd starts them together with the last layer.
                if (isLastHierarchy && adSaasPlace != null && adSaasPlace.bottom_ad_sources != null && adSaasPlace.bottom_ad_sources.size() > 0) {
                    has_bottom_ad = true;
                    requestBottomAd(adPlace.bottom_ad_sources);
                }

                //一方竞价
                reqAPIBid(adPlace);
                //C2S请求
                if (adPlace.c2s_bid_ad_sources != null && adPlace.c2s_bid_ad_sources.size() > 0) {
                    has_c2s_bid = true;
                    for (AdSource bsource : adPlace.c2s_bid_ad_sources) {
                        bsource.isC2SBidAd = true;
                        bsource.c2sSumNum = adPlace.c2s_bid_ad_sources.size();
                        mAdapterGenerator.requestAd(bsource);
                    }
                }

                if (timeHandle != null) {
                    // Outside quick mode, both the layer timeout and the interval timer for the
                    // next layer are armed. The all_time deadline is read from adSaasPlace, which
                    // getRation has set to adPlace.
                    if (!adPlace.isOpenQuickModel) {//如果不是快速模式，先发送单层级时间
                        Message msg = new Message();
                        msg.what = REQ_TIME_OUT;//每层级超时
                        msg.arg1 = nowNum;
                        timeHandle.sendMessageDelayed(msg, adPlace.timeout);

                        Message message = new Message();
                        message.arg1 = nowNum;
                        message.what = REQ_NEXT;
                        timeHandle.sendMessageDelayed(message, adPlace.requestInterval);//每层级请求间隔请求下一层标签
                    }
                    if (has_c2s_bid) {
                        timeHandle.sendEmptyMessageDelayed(REQ_C2S_BID_TIME_OUT, adPlace.client_timeout);
                    }
                    timeHandle.sendEmptyMessageDelayed(REQ_ALL_TIME_OUT, adSaasPlace.all_time);
                }
                // In cached-ECPM mode a cached adapter competes as an ordinary fill in successAds
                // instead of being shown first.
                if (adPlace.isCachedECPMFirst()){
                    AdapterAPI cachedAdapter = mAdapterGenerator.popCacheAdapter(adPlace.place_id, originalAdPlace.cacheValidTime);
                    updateCacheTrackId(cachedAdapter, adPlace.track_id);
                    if (cachedAdapter != null) {
                        this.setSuccessAds(cachedAdapter.getAdSource(), cachedAdapter);
                    }
                }

            } else {//直接C2S竞价、二方竞价，或者兜底广告
                // With no waterfall sources, the waterfall counts as done at once, and the outcome
                // rests on C2S, bottom, API and SDK bidding.
                isWaterfallDone = true;
                //C2S请求
                if (adPlace.c2s_bid_ad_sources != null && adPlace.c2s_bid_ad_sources.size() > 0) {
                    has_c2s_bid = true;
                    for (AdSource bsource : adPlace.c2s_bid_ad_sources) {
                        bsource.isC2SBidAd = true;
                        bsource.c2sSumNum = adPlace.c2s_bid_ad_sources.size();
                        mAdapterGenerator.requestAd(bsource);
                    }
                }
                if (adPlace.bottom_ad_sources != null && adPlace.bottom_ad_sources.size() > 0) {
                    has_bottom_ad = true;
                    adSaasPlace = adPlace;
                    requestBottomAd(adPlace.bottom_ad_sources);
                }
                if (adPlace.isBidding()) {
                    adSaasPlace = adPlace;
                    // isOnlySdkBid marks a request in which SDK bidding is the only channel.
                    // onSDKBidFailed uses it to fall back to bottom ads or to fail.
                    isOnlySdkBid = !has_api_bid && !has_c2s_bid;
                }
                //一方竞价
                reqAPIBid(adPlace);
                if (timeHandle != null) {
                    if (has_c2s_bid) {
                        timeHandle.sendEmptyMessageDelayed(REQ_C2S_BID_TIME_OUT, adPlace.client_timeout);
                    }
                    timeHandle.sendEmptyMessageDelayed(REQ_ALL_TIME_OUT, adPlace.all_time);
                }

                // Nothing was started at all, so the request fails immediately.
                if (!has_c2s_bid && !has_bottom_ad && !has_api_bid && !adPlace.isBidding()) {
                    mAdapterGenerator.onLoadFailed(new YdError(20400, "ad list is null"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks SDK bidding finished and no longer pending, then reruns selection. When SDK bidding
     * was the only channel, the failure turns to bottom ads through isShowBottomAd, and if the
     * waterfall is already done the error is also passed to onLoadFailed.
     */
    public void onSDKBidFailed(YdError adError) {
        LogcatUtil.d("YdSDK-Manager", "reqSDKBid onFailed:" + adError);
        if (isOnlySdkBid) {
            isShowBottomAd = true;
        }
        sdkBidRetrun = true;
        has_sdk_bid = false;
        selectAdShow();
        if (isWaterfallDone && isOnlySdkBid) {
            mAdapterGenerator.onLoadFailed(adError);
        }
    }

    /**
     * Advances the waterfall by one layer, or by one source in quick mode. First, once every
     * started bidding channel has finished, any C2S or waterfall fill priced at or above
     * currentPriceFloor stops the waterfall: waterfallFlowStop records the layer and
     * cyclicQueryController decides. Example: with a floor of 300, a C2S fill at 350 stops the
     * waterfall, while one at 250 lets the next layer be requested.
     */
    public synchronized void nextRequestSdkAd() {
        LogcatUtil.d("YdSDK-Manager", "nextRequestSdkAd，下一层开始请求");
        //当前价格不为0，代表有层级在加载中。
        boolean isHighPrice = false;
        boolean c2sIsDone = !has_c2s_bid || isC2SAdDone;
        boolean sdkBidIsDone = !has_sdk_bid || sdkBidRetrun;
        boolean apiBidIsDone = !has_api_bid || apiBidRetrun;
        // currentPriceFloor of 0 means no floor was recorded, so the high-price check is skipped.
        if (currentPriceFloor > 0 && c2sIsDone && sdkBidIsDone && apiBidIsDone) {//当前价格不为0，代表有层级或者广告在加载中、达到间隔时间或者不存在可用配置、二方竞价发生错误。
            if (c2sSuccessAds.size() > 0) {
                for (AdSource adSource : c2sSuccessAds.keySet()) {
                    if (adSource.price >= currentPriceFloor) {
                        isHighPrice = true;
                        break;
                    }
                }
            }
            if (successAds.size() > 0) {
                for (AdSource adSource : successAds.keySet()) {
                    if (adSource.price >= currentPriceFloor) {
                        isHighPrice = true;
                        break;
                    }
                }
            }
        }
        if (isHighPrice) {//如果当前价格小于自由广告当中的任意一个，那么就直接展示。如果当前的价格要大于等于当前所有层级的最高价格，代表如果有，那么可以更新当前价格。
            LogcatUtil.d("YdSDK-Manager", "有高价格广告填充,瀑布流停止请求");
            waterfallFlowStop = nowNum;
            cyclicQueryController(nowNum);//如果自由广告比当前请求的广告数据价格大，那么就停止后续的所有请求，轮询判断结果。
        } else {
            // Quick mode requests one more source per call, each with its own timeout. When no
            // source is left, bottom sources are requested if they were not already, and
            // REQ_QUICK_DONE is armed once after adSaasPlace.timeout.
            if (adSaasPlace != null && adSaasPlace.isOpenQuickModel) {//如果是快速请求模式
                if (isCallback) {
                    return;
                }
                List<AdSource> adSources = getQuickRation(adSaasPlace);
                if (adSources != null && adSources.size() > 0) {
                    for (AdSource adSource : adSources) {
                        // The pre-increment gives the new source the next unused layer number, and
                        // that number is matched by its REQ_TIME_OUT arg1.
                        adSource.adHierarchy = ++nowNum;
                        mAdapterGenerator.requestAd(adSource);
                        Message msg = new Message();
                        msg.what = REQ_TIME_OUT;
                        msg.arg1 = nowNum;
                        if (timeHandle != null) {
                            timeHandle.sendMessageDelayed(msg, adSaasPlace.timeout);
                        }
                    }
                } else {
                    if (!isQuickModleDone) {
                        isQuickModleDone = true;
                        // Not when the first round, which took every source, already asked for them.
                        if (!has_bottom_ad && adSaasPlace != null && adSaasPlace.bottom_ad_sources != null && adSaasPlace.bottom_ad_sources.size() > 0) {
                            has_bottom_ad = true;
                            requestBottomAd(adSaasPlace.bottom_ad_sources);
                        }
                        Message msg = new Message();
                        msg.what = REQ_QUICK_DONE;
                        if (timeHandle != null) {
                            timeHandle.sendMessageDelayed(msg, adSaasPlace.timeout);
                        }
                    }
                }
            } else {
                // nowNum grows even when no sources remain, so a call with an exhausted list only
                // advances the counter.
                nowNum++;
                List<AdSource> adSources = getRation(adSaasPlace);//返回的为标签。
                if (adSources != null && adSources.size() > 0) {
                    WaterfallHierarchyController layerController = new WaterfallHierarchyController();
                    layerController.hierarchy = nowNum;
                    layerController.adNum = adSources.size();//标签数量
                    adStatus.put(nowNum, layerController);//标签状态
                    for (AdSource adSource : adSources) {
                        adSource.adHierarchy = nowNum;
                        mAdapterGenerator.requestAd(adSource);
                    }

                    // getRation flagged this as the last layer, so the bottom sources are
                    // requested together with it.
                    if (isLastHierarchy) {
                        if (adSaasPlace != null && adSaasPlace.bottom_ad_sources != null && adSaasPlace.bottom_ad_sources.size() > 0) {
                            has_bottom_ad = true;
                            requestBottomAd(adSaasPlace.bottom_ad_sources);
                        }
                    }

                    // The same pair of timers as for the first layer: a layer timeout plus an
                    // interval for requesting the layer after it.
                    if (timeHandle != null) {
                        Message msg = new Message();
                        msg.what = REQ_TIME_OUT;//每层级超时
                        msg.arg1 = nowNum;
                        timeHandle.sendMessageDelayed(msg, adSaasPlace.timeout);

                        Message message = new Message();
                        message.arg1 = nowNum;
                        message.what = REQ_NEXT;
                        timeHandle.sendMessageDelayed(message, adSaasPlace.requestInterval);//每层级请求间隔请求下一层标签
                    }
                }
            }
        }
    }

    /**
     * These setters only record results as they arrive; selection happens later in selectAdShow or
     * cyclicQueryController.
     */
    public synchronized void setSuccessAds(AdSource adSource, AdapterAPI adapterAPI) {
        successAds.put(adSource, adapterAPI);
    }

    /**
     * The S2S-named setters fill the C2S maps read by c2sBidResult and by the loss notices in
     * callBackLoadAd.
     */
    public synchronized void setS2SSuccessAds(AdSource adSource, AdapterAPI adapterAPI) {
        c2sSuccessAds.put(adSource, adapterAPI);
    }

    public synchronized void setS2SFailAds(AdSource adSource, AdapterAPI adapterAPI) {
        c2sFailAds.put(adSource, adapterAPI);
    }


    public synchronized void setBottomSuccessAds(AdSource adSource, AdapterAPI adapterAPI) {
        bottomSuccessAds.put(adSource, adapterAPI);
    }

    public synchronized void setErrInfo(ErrorInfo errInfo) {
        errInfos.add(errInfo);
    }

    /**
     * Returns true when an error with the same adv_id and tagid was already recorded. An exception
     * during the comparison, such as a null adv_id on a stored entry, yields false.
     */
    public synchronized boolean isHasAdErrInfo(ErrorInfo errInfo) {
        try {
            for (ErrorInfo info : errInfos) {
                if (info.adv_id.equals(errInfo.adv_id) && info.tagid.equals(errInfo.tagid)) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Gatekeeper and decision. It returns early until the waterfall and each started bidding
     * channel are done, and isCallback lets the decision happen only once per request. The winner
     * is the fill with the highest bidfloor in successAds, with ties broken by the smallest
     * sequence, unless the top C2S price is higher. In that case the first top C2S source wins,
     * and the waterfall bidfloor becomes the second price if it is higher. Afterwards successAds
     * is cleared and the collected errors are reported.
     */
    public synchronized void selectAdShow() {
        LogcatUtil.d("YdSDK-Manager", "selectAdShow");
        if (!isWaterfallDone) {//瀑布流请求未完成
            LogcatUtil.d("YdSDK-Manager", "Wait for waterfall flow results");
            return;
        }
        if (has_c2s_bid && !isC2SAdDone) {//C2S竞价未完成
            LogcatUtil.d("YdSDK-Manager", "Wait for c2s bidding results");
            return;
        }
        if (has_sdk_bid && !sdkBidRetrun) {//二方竞价未完成
            LogcatUtil.d("YdSDK-Manager", "Wait for s2s bidding results");
            return;
        }
        if (has_api_bid && !apiBidRetrun) {//聚合竞价未完成
            LogcatUtil.d("YdSDK-Manager", "Wait for api bidding results");
            return;
        }
        if (isCallback) {
            LogcatUtil.d("YdSDK-Manager", "It's already been called back");
            return;
        }
        // Set before timers are removed or callbacks run, so re-entrant calls from timers or
        // setters return at the guard.
        isCallback = true;
        if (timeHandle != null) {
            timeHandle.removeMessages(REQ_TIME_OUT);
            timeHandle.removeMessages(REQ_C2S_BID_TIME_OUT);
            timeHandle.removeMessages(REQ_ALL_TIME_OUT);
        }
        List<AdSource> adSources = new ArrayList<>();
        int top_bidfloor = -1;
        for (AdSource adSource : successAds.keySet()) {
            if (top_bidfloor == -1) {
                top_bidfloor = adSource.bidfloor;
                adSources.add(adSource);
            } else {
                if (top_bidfloor == adSource.bidfloor) {
                    adSources.add(adSource);
                } else if (adSource.bidfloor > top_bidfloor) {
                    adSources.clear();
                    adSources.add(adSource);
                    top_bidfloor = adSource.bidfloor;
                }
            }
        }
        LogcatUtil.d("YdSDK-Manager", "Ads广告数量:" + adSources.size());
        // c2s_price is -1 when there are no C2S fills, so any waterfall fill with a bidfloor of 0
        // or more beats it. Example: waterfall bidfloor 500 and C2S top 600 mean C2S wins, and the
        // second price becomes 500 if it was lower.
        int c2s_price = c2sBidResult();//C2S竞价最高价
        if (adSources.size() == 1) {//如果只有1个成功，且价格不低于C2S价格，直接展示
            // A tie with the C2S price goes to the waterfall fill, because the test is greater
            // than or equal.
            if (adSources.get(0).bidfloor >= c2s_price) {
                this.adViewAdapter = successAds.get(adSources.get(0));
                callBackLoadAd(adSources.get(0));
            } else {//如果失败，且大于c2s竞价保留二价，那么C2S展示广告代替
                if (adSources.get(0).bidfloor > c2sSecondPrice) {
                    c2sSecondPrice = adSources.get(0).bidfloor;
                    c2sSecondAdvId = adSources.get(0).adv_id;
                }
                this.adViewAdapter = c2sSuccessAds.get(c2sResultAds.get(0));
                callBackLoadAd(c2sResultAds.get(0));
            }
        } else if (adSources.size() > 1) {
            //多条key值相同，sequence排序，从小到大，最先展示
            AdSource topPriorityAdSource = null;
            int minSequence = 10000;
            for (AdSource adSource : adSources) {
                if (minSequence > adSource.sequence) {
                    minSequence = adSource.sequence;
                    topPriorityAdSource = adSource;
                }
            }
            if (topPriorityAdSource == null) {
                mAdapterGenerator.onLoadFailed(new YdError(20401, "No available ads found"));
            } else {
                // The waterfall fill is compared with C2S by bidfloor, while C2S fills are ranked
                // by getAdvPrice.
                int price = topPriorityAdSource.bidfloor;
                if (price >= c2s_price) {
                    this.adViewAdapter = successAds.get(topPriorityAdSource);
                    callBackLoadAd(topPriorityAdSource);
                } else {//C2S价格更高，展示C2S广告
                    if (topPriorityAdSource.bidfloor > c2sSecondPrice) {
                        c2sSecondPrice = topPriorityAdSource.bidfloor;
                        c2sSecondAdvId = topPriorityAdSource.adv_id;
                    }
                    this.adViewAdapter = c2sSuccessAds.get(c2sResultAds.get(0));
                    callBackLoadAd(c2sResultAds.get(0));
                }
            }
        } else {
            // With no waterfall fill, a positive C2S price shows the C2S winner. Otherwise the
            // bottom ads are tried, or the request fails outside cache and preload modes.
            if (c2s_price > 0) {
                this.adViewAdapter = c2sSuccessAds.get(c2sResultAds.get(0));
                callBackLoadAd(c2sResultAds.get(0));
            } else {
                if (has_bottom_ad) {
                    isShowBottomAd = true;
                    disposeBottomAd();//广告请求失败兜底广告
                } else {
                    if(!isCacheMode && !isPreloadMode){
                        mAdapterGenerator.onLoadFailed(new YdError(20401, "load ad list is null"));
                    }
                }
            }
        }
        // Cleared after the decision so that layer fills copied in by cyclicQueryController do not
        // carry over; callBackLoadAd has already read them.
        successAds.clear();
        if (originalAdPlace != null) {
            long end = DeviceUtil.getBootTime() - reqTime;
            ReportHelper.getInstance().reportFillFail(originalAdPlace.req_id, originalAdPlace.place_id, originalAdPlace.group_id, originalAdPlace.test_id, errInfos, originalAdPlace.track_id, end);
            errInfos.clear();
        }
        // In preload mode the caller learns that loading has finished whichever branch ran.
        if (isPreloadMode && preloadDoneCallback != null) {
            preloadDoneCallback.preloadDone();
        }
    }

    /**
     * Returns the highest getAdvPrice among C2S fills, or -1 when C2S is off or has no fills.
     * c2sResultAds collects every source tied at that price, and each time a higher price appears
     * the previous top becomes the second price. Example: prices 400, 600, 500 in iteration order
     * give 600, with a second price of 400, because 500 comes after 600 and is neither equal nor
     * higher.
     */
    public int c2sBidResult() {
        if (has_c2s_bid && c2sSuccessAds.size() > 0) {
            int price = -1;
            for (AdSource adSource : c2sSuccessAds.keySet()) {
                if (price == -1) {
                    price = adSource.getAdvPrice();
                    c2sResultAds.add(adSource);
                } else {
                    if (price == adSource.getAdvPrice()) {
                        c2sResultAds.add(adSource);
                    } else if (adSource.getAdvPrice() > price) {
                        // The advertiser recorded for the second price is the first source of the
                        // group just displaced.
                        c2sSecondPrice = price;
                        c2sSecondAdvId = c2sResultAds.get(0).adv_id;
                        price = adSource.getAdvPrice();
                        c2sResultAds.clear();
                        c2sResultAds.add(adSource);
                    }
                }
            }
            if (c2sResultAds.size() > 0) {
                return c2sResultAds.get(0).getAdvPrice();
            }
            return -1;
        } else {
            return -1;
        }
    }

    /**
     * Once failures plus fills among bottom sources equal the number of bottom sources, the bottom
     * round is done, and if the bottom path is active disposeBottomAd decides. The counts compared
     * are the public bottomFailNum and bottomFinishNum.
     */
    public void retrunBottomResult() {
        if (adSaasPlace == null) {
            return;
        }
        if (!has_bottom_ad) {
            return;
        }
        if (bottomFailNum + bottomFinishNum == adSaasPlace.bottom_ad_sources.size()) {//拉取完成了
            LogcatUtil.d("YdSDK-Manager", "兜底广告全部返回结果,"+isShowBottomAd);
            isBottomAdDone = true;
            if (isShowBottomAd) {
                disposeBottomAd();
            }
        }
    }

    /**
     * Hands out the next single source in quick mode, removing it from the placement list and
     * updating the price floor. An empty list means no sources are left.
     */
    public synchronized List<AdSource> getQuickRation(AdPlace adPlace) {
        List<AdSource> adSources = new ArrayList<>();
        if (adPlace == null) {
            return adSources;
        }
        if (adPlace.ad_sources == null || adPlace.ad_sources.size() == 0) {
            return adSources;
        }
        adSources.add(adPlace.ad_sources.get(0));
        setCurrentPriceFloor(adPlace.ad_sources.get(0).bidfloor);
        adPlace.ad_sources.remove(0);
        this.adSaasPlace = adPlace;
        return adSources;
    }

    /**
     * Hands out the next layer: up to request_num sources taken from the front of ad_sources and
     * removed from it. When request_num or fewer remain, all of them are taken, the list is
     * cleared and isLastHierarchy is set. Example: 7 sources with request_num 3 give layers of 3,
     * 3 and then the last 1.
     */
    public synchronized List<AdSource> getRation(AdPlace adPlace) {
        List<AdSource> adSources = new ArrayList<>();
        if (adPlace == null) {
            return adSources;
        }
        if (adPlace.ad_sources.size() <= adPlace.request_num) {//如果总数，小于等于可选数,标记为最后一个层级
            isLastHierarchy = true;
            for (int i = 0; i < adPlace.ad_sources.size(); i++) {
                if (i == 0 && !isSetTop) {
                    adPlace.ad_sources.get(i).isTop = true;
                    isSetTop = true;
                }
                // sumNum holds the size of the layer each source belongs to.
                adPlace.ad_sources.get(i).sumNum = adPlace.ad_sources.size();
                setCurrentPriceFloor(adPlace.ad_sources.get(i).bidfloor);
                adSources.add(adPlace.ad_sources.get(i));
            }
            adPlace.ad_sources.clear();
            this.adSaasPlace = adPlace;
            return adSources;
        }
        // Each step reads index 0 and then removes it, so the loop index only counts; it also
        // marks isTop when i is 0.
        for (int i = 0; i < adPlace.request_num; i++) {
            if (i == 0 && !isSetTop) {
                adPlace.ad_sources.get(i).isTop = true;
                isSetTop = true;
            }
            setCurrentPriceFloor(adPlace.ad_sources.get(0).bidfloor);
            adPlace.ad_sources.get(0).sumNum = adPlace.request_num;
            adSources.add(adPlace.ad_sources.get(0));
            adPlace.ad_sources.remove(0);
        }
        this.adSaasPlace = adPlace;
        return adSources;
    }

    public void onAdFailed(YdError error) {
        mAdapterGenerator.onLoadFailed(error);
    }

    /**
     * Releases the shown adapter and every adapter in successAds and allSuccessAds, then drops
     * timeHandle, after which every method that uses timeHandle skips its timer work. Exceptions
     * are printed and not rethrown.
     */
    public void destroy() {
        try {
            if (adViewAdapter != null) {
                adViewAdapter.destroy();
                adViewAdapter = null;
            }

            for (Map.Entry<AdSource, AdapterAPI> entry : successAds.entrySet()) {
                entry.getValue().destroy();
            }

            for (Map.Entry<AdSource, AdapterAPI> entry : allSuccessAds.entrySet()) {
                entry.getValue().destroy();
            }

            if (timeHandle != null) {
                // Every pending timeout and next-layer message goes, as in resetData.
                timeHandle.removeCallbacksAndMessages(null);
                timeHandle = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * While re-requests remain, it uses one up, fully resets state through resetData and sets
     * isReRequest, then returns whether a new request may start. refreshRequestCount stays false,
     * so refresh_num is not loaded again.
     */
    public boolean changeReRequestCount(){
        if(needReRequestCount > 0){
            needReRequestCount--;
            resetData();
            isReRequest = true;
            return true;
        }else {
            needReRequestCount = 0;
            isReRequest = false;
            return false;
        }
    }


    public boolean isReRequest(){
        return isReRequest;
    }

    /**
     * A null adapter is ignored. An adapter that implements AdTrackId also gets the id set on
     * itself.
     */
    private void updateCacheTrackId(AdapterAPI adapterAPI, String track_id){
        if (adapterAPI != null){
            adapterAPI.getAdSource().track_id = track_id;
            if(adapterAPI instanceof AdTrackId){
                ((AdTrackId) adapterAPI).setTrackId(track_id);
            }
        }
    }

    /**
     * Lets callers send a bid result straight to the shown adapter, with 0 as the last argument.
     * Adapters that do not implement BiddingResult are skipped.
     */
    public void biddingResultUpload(boolean isSelf, int bidfloor, int c2sPrice){
        if (adViewAdapter instanceof BiddingResult){
            ((BiddingResult) adViewAdapter).biddingResult(isSelf, bidfloor, c2sPrice, 0);
        }
    }

    /**
     * Win notices go out unless the placement's bid_notice_type is 1, and they also go out when
     * there is no placement. Loss notices do not depend on this.
     */
    private boolean bidResultSelfReturn(){
        return originalAdPlace == null || originalAdPlace.bid_notice_type != 1;
    }

    /**
     * Counts shows per placement in SPUtil keys prefixed with place_id. The hour count restarts at
     * 1 when more than 3600 seconds have passed since the stored hour start, and the day count
     * restarts when DeviceUtil.getDate() differs from the stored day. Example: with an hour start
     * at 1000 s, a show at 4000 s adds one, while a show at 4700 s resets the count to 1 with a
     * new start of 4700.
     */
    private void updateImpressFreq(){
        if (originalAdPlace == null){
            return;
        }
        LogcatUtil.d("YdSDK-Manager", "updateImpressFreq");
        final String lastShowDayStr = originalAdPlace.place_id + "lastShowDay";
        final String lastDayNumberStr = originalAdPlace.place_id + "lastDayShowNumber";
        final String lastShowHourStr = originalAdPlace.place_id + "lastShowHour";
        final String lastHourNumberStr = originalAdPlace.place_id + "lastHourShowNumber";
        final String lastShowSecStr = originalAdPlace.place_id + "lastShowSec";

        final String impressFreqDayStr = originalAdPlace.place_id + "impressFreqDay";
        final String impressFreqHourStr = originalAdPlace.place_id + "impressFreqHour";
        final String impressFreqIntervalStr = originalAdPlace.place_id + "impressFreqInterval";

        String lastShowDay = SPUtil.getInstance().getString(lastShowDayStr);
        int lastDayNumber = SPUtil.getInstance().getInt(lastDayNumberStr);
        long lastShowHour = SPUtil.getInstance().getLong(lastShowHourStr);
        int lastHourNumber = SPUtil.getInstance().getInt(lastHourNumberStr);
        long currentTimeSec = System.currentTimeMillis() / 1000;
        String currentDay = DeviceUtil.getDate();

        // The time of the last show is stored in seconds on every call.
        SPUtil.getInstance().putLong(lastShowSecStr, currentTimeSec);

        if (currentTimeSec - lastShowHour > 3600) {
            SPUtil.getInstance().putLong(lastShowHourStr, currentTimeSec);
            SPUtil.getInstance().putInt(lastHourNumberStr, 1);
        } else {
            SPUtil.getInstance().putInt(lastHourNumberStr, lastHourNumber + 1);
        }

        if (!currentDay.equals(lastShowDay)) {
            SPUtil.getInstance().putString(lastShowDayStr, currentDay);
            SPUtil.getInstance().putInt(lastDayNumberStr, 1);
        } else {
            SPUtil.getInstance().putInt(lastDayNumberStr, lastDayNumber + 1);
        }

        // The placement's day, hour and interval limits are stored next to the counters under the
        // same prefix.
        SPUtil.getInstance().putInt(impressFreqDayStr, originalAdPlace.impress_freq_day);
        SPUtil.getInstance().putInt(impressFreqHourStr, originalAdPlace.impress_freq_hour);
        SPUtil.getInstance().putInt(impressFreqIntervalStr, originalAdPlace.impress_interval);
    }
}
