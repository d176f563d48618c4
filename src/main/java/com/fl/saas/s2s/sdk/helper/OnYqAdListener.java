/*
 * Callbacks for one ad request: a YdError on failure, or the parsed ads on success; S2sAdapter
 * keeps the list and uses its first entry.
 */
package com.fl.saas.s2s.sdk.helper;

import com.fl.saas.config.exception.YdError;

import java.util.List;

public interface OnYqAdListener {
    void onAdFailed(YdError error);

    void onNativeAdReceived(List<AdInfoPoJo> adInfoList);
}
