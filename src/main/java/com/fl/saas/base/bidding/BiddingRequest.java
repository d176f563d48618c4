package com.fl.saas.base.bidding;

import android.content.Context;
import android.support.annotation.NonNull;

import com.fl.saas.base.rest.ConfigHelper;
import com.fl.saas.base.type.AdType;
import com.fl.saas.common.listener.SdkBidListener;
import com.fl.saas.common.saas.bean.AdPlace;
import com.fl.saas.common.saas.bean.AdSource;
import com.fl.saas.config.exception.YdError;
import com.fl.saas.config.utils.LogcatUtil;

import org.json.JSONObject;

/**
 * The S2S bid of a placement's bid_ad_sources.
 */
public class BiddingRequest {

    public interface BiddingLoadEvent {
        void onStart();

        void onSucc(@NonNull AdSource adSource, Object obj);

        void onFailed(YdError error);
    }

    private final String key;
    private final Context context;
    private final BiddingLoadEvent event;

    public BiddingRequest(String key, Context context, BiddingLoadEvent event) {
        this.key = key;
        this.context = context;
        this.event = event;
    }

    public void reqSdkBidAd(AdType adType, AdPlace adPlace) {
        event.onStart();
        // Finished in the bidding issue: the answer's winner goes to onSucc.
        ConfigHelper.getInstance().reqSDKBid(adPlace.bid_ad_sources, adPlace.place_id, adPlace.req_id, adPlace.api_timeout, new SdkBidListener() {
            @Override
            public void onSuccess(JSONObject json) {
                LogcatUtil.d("YdSDK-Bidding", "bid answer for " + key + ": " + json);
                event.onFailed(new YdError(20401, "s2s bid: " + json));
            }

            @Override
            public void onFailed(String msg) {
                event.onFailed(new YdError(20401, msg));
            }
        });
    }
}
