/*
 * Captures, at construction, the request identifiers, price and advertiser id of an AdSource,
 * together with newly created app and device info and a JSON rendering of DeviceUtil.customMap.
 * These are kept as final fields that every concrete report subclass inherits.
 */
package com.fl.saas.base.bean;

import android.support.annotation.Keep;

import com.fl.saas.common.saas.bean.AdSource;
import com.fl.saas.config.utils.DeviceUtil;

import org.json.JSONObject;

@Keep
public abstract class ReportBaseBean {

    private final String id;
    private final String place_id;
    private final String group_id;
    private final String tagid;
    private final int price;
    private final String test_id;
    private final String track_id;
    private final AppInfo app;
    private final DeviceInfo device;
    private final int adv_id;
    private final String user_defined ;

    private static final String version = "2.8.1";

    public ReportBaseBean(AdSource adSource) {
        this.id = adSource.req_id;
        this.place_id = adSource.place_id;
        this.group_id = adSource.group_id;
        this.tagid = adSource.tagid;
        this.price = adSource.getPrice();
        this.test_id = adSource.test_id;
        this.track_id = adSource.track_id;
        this.adv_id = adSource.adv_id;
        this.app = AppInfo.create();
        this.device = DeviceInfo.create();
        // When no custom map is set, user_defined becomes the empty string rather than null, so
        // the field is always present.
        if (DeviceUtil.customMap != null) {
            user_defined = new JSONObject(DeviceUtil.customMap).toString();
        }else {
            user_defined = "";
        }
    }

}
