package com.fl.saas.base.bidding;

/**
 * A bidder that BiddingManager registers through META-INF/services.
 */
public interface Bidding {
}
