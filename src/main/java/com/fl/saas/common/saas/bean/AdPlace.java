/*
 * Mutable public-field record of one placement's settings. The four AdSource lists start empty
 * rather than null. The three boolean methods derive the bidding mode and the cache mode from the
 * fields.
 */
package com.fl.saas.common.saas.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A placement's config as ConfigHelper.handleData builds it.
 */
public class AdPlace {
    public String place_id;
    public String req_id;
    public String group_id;
    public String test_id;
    public String track_id;

    public int all_time;
    public int cache_time;
    public int request_num;
    public int timeout;
    public int requestInterval;
    public boolean has_api_bid;
    public int api_timeout;
    public int client_timeout;
    public boolean server_verify;

    // ad cache
    public boolean isOpenCache;
    /**
     * Read only together with isOpenCache: 1 and 2 select the two cache modes below, and any other
     * value selects neither.
     */
    public int enhanceTarget;
    public long cacheValidTime;
    public double floatingRatio;
    public List<Integer> advCacheabledList;

    public boolean isOpenQuickModel;
    public int refresh_num;
    public int bid_notice_type;
    public int impress_freq_hour;
    public int impress_freq_day;
    public int impress_interval;

    /**
     * Each list holds one group of sources (waterfall, bid, bottom, C2S bid). The lists are public
     * and may be replaced, which is why isBidding checks for null.
     */
    public List<AdSource> ad_sources = new ArrayList<>();
    public List<AdSource> bid_ad_sources = new ArrayList<>();
    public List<AdSource> bottom_ad_sources = new ArrayList<>();
    public List<AdSource> c2s_bid_ad_sources = new ArrayList<>();

    /**
     * S2S bidding runs when the config has bid sources.
     */
    public boolean isBidding() {
        // Null-safe: a null list or an empty list both give false, and one bid source is enough to
        // give true.
        return bid_ad_sources != null && bid_ad_sources.size() > 0;
    }

    /**
     * Cache mode 1 (enhance_target 1): a cached ad is shown before any request.
     */
    public boolean isCachedFirst() {
        // Both cache checks require isOpenCache, so enhanceTarget 1 with the cache off gives
        // false.
        return isOpenCache && enhanceTarget == 1;
    }

    /**
     * Cache mode 2 (enhance_target 2): a cached ad competes on price with the new results.
     */
    public boolean isCachedECPMFirst() {
        return isOpenCache && enhanceTarget == 2;
    }
}
