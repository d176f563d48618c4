/*
 * Runs a placement's S2S bid. reqSdkBidAd signals onStart, sends the bid sources through
 * ConfigHelper, then reads the bids from the answer. takeWinner picks the source and writes the
 * winning price and notice urls into it. The event then gets either the winner with its bidding
 * handler, or an error: 20401 when no bid matched a source, 20403 when the request itself failed.
 */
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

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * The S2S bid of a placement's bid_ad_sources: the platform answers with bids, each naming the
 * source by its tagid; the highest-priced one wins.
 */
public class BiddingRequest {

    public interface BiddingLoadEvent {
        void onStart();

        void onSucc(@NonNull AdSource adSource, Object obj);

        void onFailed(YdError error);
    }

    private static final String TAG = "YdSDK-Bidding";

    private final String key;
    private final BiddingLoadEvent event;

    /**
     * The bid itself needs no Context: the winner's adapter gets the loader's when it is bound.
     */
    public BiddingRequest(String key, Context context, BiddingLoadEvent event) {
        this.key = key;
        this.event = event;
    }

    public void reqSdkBidAd(AdType adType, AdPlace adPlace) {
        // onStart runs before the request goes out, so every request is bracketed by onStart and
        // then onSucc or onFailed.
        event.onStart();
        // The placement's api_timeout bounds the bid request. place_id and req_id go along with
        // the sources.
        ConfigHelper.getInstance().reqSDKBid(adPlace.bid_ad_sources, adPlace.place_id, adPlace.req_id, adPlace.api_timeout, new SdkBidListener() {
            @Override
            public void onSuccess(JSONObject json) {
                // A missing bids array makes optJSONArray return null. takeWinner then finds
                // nothing, and the result is the 20401 error.
                AdSource winner = takeWinner(adPlace.bid_ad_sources, json.optJSONArray("bids"));
                if (winner == null) {
                    LogcatUtil.d(TAG, "s2s bid of " + key + ": no bid");
                    event.onFailed(new YdError(20401, "s2s bid: no bid"));
                    return;
                }
                LogcatUtil.d(TAG, "s2s bid of " + key + " won by " + winner);
                // The handler is looked up by this type and the winner's adv_id.
                event.onSucc(winner, BiddingManager.getInstance().loadBiddingHandle(adType, winner.adv_id));
            }

            @Override
            public void onFailed(String msg) {
                LogcatUtil.d(TAG, "s2s bid of " + key + " failed: " + msg);
                event.onFailed(new YdError(20403, "s2s bid: " + msg));
            }
        });
    }

    /**
     * The source of the highest bid above 0 (the first of equal ones) takes the bid's price (also as
     * its bidfloor) and notice urls; null when no bid names one of the sources.
     */
    private AdSource takeWinner(List<AdSource> sources, JSONArray bids) {
        AdSource winner = null;
        JSONObject winBid = null;
        for (int i = 0; bids != null && i < bids.length(); i++) {
            JSONObject bid = bids.optJSONObject(i);
            // Prices are read with optInt, so a missing price is 0 and never wins. Each bid must
            // beat the best bid matched so far; a higher bid naming no source doesn't raise that
            // bar.
            if (bid == null || bid.optInt("price") <= (winBid == null ? 0 : winBid.optInt("price"))) {
                continue;
            }
            // Only the first source with the bid's tagid is taken.
            for (AdSource source : sources) {
                if (bid.optString("tagid").equals(source.tagid)) {
                    winner = source;
                    winBid = bid;
                    break;
                }
            }
        }
        if (winner != null) {
            // Example: bids a:50, b:80, c:80 give b the win at 80, because c is not strictly
            // higher.
            winner.price = winBid.optInt("price");
            // It competes in the waterfall by what it pays, as an API bid does.
            winner.bidfloor = winner.price;
            winner.nurl = winBid.optString("nurl");
            winner.lurl = winBid.optString("lurl");
            // The flag sends this source's later onLoaded or onLoadFailed into AdapterAPI's
            // SDK-bid branch.
            winner.isSDKBidAd = true;
        }
        return winner;
    }
}
