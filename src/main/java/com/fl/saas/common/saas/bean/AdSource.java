/*
 * Mutable record of one ad source: ids, prices, kind flags, counters, times, bid-notice URLs and
 * display settings. Other code fills most of these public fields directly, and parseJson reads the
 * remaining display settings from the source's JSON entry. getPrice and getAdvPrice derive a price
 * from price, bidfloor and the kind flags, and getPreLoadStr turns isPreload into a flag letter.
 */
package com.fl.saas.common.saas.bean;

import android.arch.core.util.Function;

import org.json.JSONObject;

/**
 * One ad source of a placement's config (or one built for a bid). Equality is identity: the
 * loaders key maps by the instance.
 */
public class AdSource {
    // ids
    public String req_id;
    public String place_id;
    public String group_id;
    public String test_id;
    public String track_id;
    public String tagid;
    public String mTagid;
    public int adv_id;
    public int mAdv_id;
    public String app_id;
    public String app_key;
    public String slot_id;
    public String buyer_id;
    public String sdk_info;
    public String opensdk_ver;
    public String creative_id;
    public String advName;
    public String customClassName;
    public String customParameJson;

    // prices
    public int price;
    public int bidfloor;
    /**
     * Flag string in the same "A"/"S" form that getPreLoadStr produces; it starts as "S".
     */
    public String bidfloor_filter_sts = "S";
    public int floating_value;
    public int c2sSecondPrice;
    public int c2sSecondAdvId;

    // kinds of source
    public boolean isApiBidAd;
    public boolean isApiAd;
    public boolean isSDKBidAd;
    public boolean isC2SBidAd;
    public boolean isBottomAd;
    public boolean isCacheAd;
    public boolean isPreload;
    public boolean isTop;

    // counts
    public int sumNum;
    public int c2sSumNum;
    public int sequence;
    public int adHierarchy;

    // times
    public long reqTime;
    public long responseTime;
    public long cost_time;

    // bid notices
    public String nurl;
    public String lurl;
    public String biddingUrl;

    // display settings
    public String skip = "S";
    public String is_download = "S";
    public boolean closeButtonShow = true;
    /**
     * These defaults hold until parseJson or other code overwrites them. rd_skip_time and
     * rd_click_time start at -1.
     */
    public int count_down = 5;
    public int button_size = 50;
    public int sensitivity = 50;
    public int scale_type;
    public int display_mask = 1;
    public int rd_type = 1;
    public int rd_countdown = 15;
    public int rd_skip_time = -1;
    public int rd_click_time = -1;
    public int rd_auto_type = 2;
    public int rd_auto_time = 0;
    public String rd_autoskip_sts = "S";
    public int adSizeH;
    public int adSizeW;

    /**
     * Only stored and returned here; the class never calls it.
     */
    private Function<Integer, Integer> priorityStrategy;
    private int ctype;
    private String title;
    private String desc;

    /**
     * Reads the settings that ConfigHelper (or S2sRequestHelper for an API bid) does not read
     * itself; a key that is absent keeps the current value.
     */
    public void parseJson(JSONObject json) {
        if (json == null) {
            return;
        }
        // Each key falls back to the field's current value, so calling parseJson twice with
        // partial JSON merges the two. optInt converts numeric strings: "rd_countdown":"10" gives
        // 10, while "x" keeps 15.
        buyer_id = json.optString("buyer_id", buyer_id);
        sdk_info = json.optString("sdk_info", sdk_info);
        opensdk_ver = json.optString("opensdk_ver", opensdk_ver);
        floating_value = json.optInt("floating_value", floating_value);
        scale_type = json.optInt("scale_type", scale_type);
        display_mask = json.optInt("display_mask", display_mask);
        rd_type = json.optInt("rd_type", rd_type);
        rd_countdown = json.optInt("rd_countdown", rd_countdown);
        rd_skip_time = json.optInt("rd_skip_time", rd_skip_time);
        rd_click_time = json.optInt("rd_click_time", rd_click_time);
        rd_auto_type = json.optInt("rd_auto_type", rd_auto_type);
        rd_auto_time = json.optInt("rd_auto_time", rd_auto_time);
        rd_autoskip_sts = json.optString("rd_autoskip_sts", rd_autoskip_sts);
        // The short JSON keys "h" and "w" fill adSizeH and adSizeW.
        adSizeH = json.optInt("h", adSizeH);
        adSizeW = json.optInt("w", adSizeW);
    }

    /**
     * "A" shows the close button, other types hide it.
     */
    public void setCloseButtonShow(String closeButtonType) {
        // Calling equals on the constant makes null acceptable: null, like every value other than
        // "A", hides the button.
        closeButtonShow = "A".equals(closeButtonType);
    }

    /**
     * The source's effective price: its price, or its bidfloor when it has none.
     */
    public int getPrice() {
        // Any price of 0 or less falls back to the floor: price 0 with bidfloor 120 gives 120, and
        // price 150 gives 150.
        return price > 0 ? price : bidfloor;
    }

    /**
     * The price the advertiser pays: a bid source (C2S, S2S bid, API bid) pays its bid, a
     * waterfall or bottom source its layer's bidfloor.
     */
    public int getAdvPrice() {
        // Unlike getPrice, this never falls back. A C2S source with price 0 gives 0, and a
        // waterfall source with price 200 and bidfloor 100 gives 100.
        if (isC2SBidAd || isSDKBidAd || isApiBidAd) {
            return price;
        }
        return bidfloor;
    }

    public String getPreLoadStr() {
        return isPreload ? "A" : "S";
    }

    public Function<Integer, Integer> getPriorityStrategy() {
        return priorityStrategy;
    }

    public void setPriorityStrategy(Function<Integer, Integer> priorityStrategy) {
        this.priorityStrategy = priorityStrategy;
    }

    public int getCtype() {
        return ctype;
    }

    public void setCtype(int ctype) {
        this.ctype = ctype;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    @Override
    public String toString() {
        // Shows only the five fields most useful for telling sources apart in logs.
        return "AdSource{adv_id=" + adv_id + ", tagid=" + tagid + ", price=" + price
                + ", bidfloor=" + bidfloor + ", sequence=" + sequence + "}";
    }
}
