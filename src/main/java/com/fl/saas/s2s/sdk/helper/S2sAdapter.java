/*
 * doLoad asks S2sRequestHelper for ads and passes itself as the listener. Success keeps the list
 * and reports the adapter loaded; failure hands the error and its code to onLoadFailed. After
 * that, the first ad in the list backs both getMaterialJson and biddingResult. Before a successful
 * load, getMaterialJson returns "" and biddingResult only logs.
 */
package com.fl.saas.s2s.sdk.helper;

import com.fl.saas.base.annotation.Advertiser;
import com.fl.saas.base.base.AdapterAPI;
import com.fl.saas.base.bidding.BiddingResult;
import com.fl.saas.base.interfaces.AdMaterialJson;
import com.fl.saas.common.rest.AdHttpUtils;
import com.fl.saas.config.exception.YdError;
import com.fl.saas.config.http.HttpCallbackStringListener;
import com.fl.saas.config.utils.LogcatUtil;
import com.fl.saas.config.utils.json.Yson;

import java.util.List;

/**
 * The SDK's own adapter: the platform's ads, asked for through S2sRequestHelper. It answers to
 * advertiser id 10, and loads the API-bid sources too.
 */
@Advertiser(10)
public class S2sAdapter extends AdapterAPI implements OnYqAdListener, AdMaterialJson, BiddingResult {

    private static final String TAG = "YdSDK-S2S";

    private List<AdInfoPoJo> adInfoList;

    @Override
    protected void doLoad() {
        S2sRequestHelper.getInstance().requestAd(1, adSource, this);
    }

    @Override
    public void onNativeAdReceived(List<AdInfoPoJo> adInfoList) {
        // Stored before onLoaded, so anything onLoaded sets off already sees the ads.
        this.adInfoList = adInfoList;
        onLoaded();
    }

    @Override
    public void onAdFailed(YdError error) {
        onLoadFailed(error, error.getCode());
    }

    @Override
    public String getMaterialJson() {
        if (adInfoList == null || adInfoList.isEmpty()) {
            return "";
        }
        // Only the first ad is written; Yson includes every non-transient field, including all the
        // url lists.
        return new Yson().toJson(adInfoList.get(0));
    }

    /**
     * Sends the ad's own win or loss notices.
     */
    @Override
    public void biddingResult(boolean isWin, int price, int secondPrice, int secondAdvId) {
        LogcatUtil.d(TAG, "biddingResult isWin:" + isWin + ", price:" + price + ", secondPrice:" + secondPrice + ", secondAdvId:" + secondAdvId);
        if (adInfoList == null || adInfoList.isEmpty()) {
            return;
        }
        AdInfoPoJo adInfo = adInfoList.get(0);
        // One GET per url, sent as it stands: price, secondPrice and secondAdvId are only logged.
        // Results are ignored and errors are only logged.
        for (String url : isWin ? adInfo.notice_success_urls : adInfo.notice_failed_urls) {
            AdHttpUtils.getInstance().doGet(url, new HttpCallbackStringListener() {
                @Override
                public void onSuccess(String result) {
                }

                @Override
                public void onJump(String url) {
                }

                @Override
                public void onError(Exception e) {
                    LogcatUtil.d(TAG, "notice failed:" + e);
                }
            });
        }
    }
}
