package com.fl.saas.base.adapter;

/**
 * Marks a handler of mixed native ads; BiddingManager registers such Bidding classes by advertiser
 * and hands them out when no ad type is given.
 */
public interface MixNativeHandler {
}
