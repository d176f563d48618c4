/*
 * Plain holder of an advertiser id and tag id, built through create. createEmpty sets adv_id to 0.
 */
package com.fl.saas.base.widget;

/**
 * Which advertiser and tag the shown ad came from.
 */
public class AdInfo {
    public int adv_id;
    public String tagid;

    public static AdInfo create(int advId, String tagid) {
        AdInfo info = new AdInfo();
        info.adv_id = advId;
        info.tagid = tagid;
        return info;
    }

    public static AdInfo createEmpty() {
        return create(0, "");
    }
}
