/*
 * Read-only details of the ad that was shown.
 */
package com.fl.saas.base.manager.api;

import com.fl.saas.base.widget.AdInfo;

/**
 * What the shown ad was: its price and its advertiser.
 */
public interface ManagerInfoAPI {

    int getEcpm();

    AdInfo getAdInfo();
}
