/*
 * One bid result: the JSON response on success, or an error text.
 */
package com.fl.saas.common.listener;

import org.json.JSONObject;

public interface SdkBidListener {
    void onSuccess(JSONObject response);

    void onFailed(String error);
}
