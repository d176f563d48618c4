/*
 * One placement-config result: an AdPlace on success, or an error text.
 */
package com.fl.saas.common.listener;

import com.fl.saas.common.saas.bean.AdPlace;

public interface ApiSaaSListener {
    void onSuccess(AdPlace adPlace);

    void onFailed(String error);
}
