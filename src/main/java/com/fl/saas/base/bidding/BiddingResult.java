/*
 * Callback carrying one auction's outcome as plain ints.
 */
package com.fl.saas.base.bidding;

/**
 * Hears the auction's result: won or lost, the price, and the second price with its advertiser.
 */
public interface BiddingResult {

    void biddingResult(boolean isWin, int price, int secondPrice, int secondAdvId);
}
