/*
 * Outcome callbacks of one request; AdHttpUtils calls exactly one of them for each request.
 */
package com.fl.saas.config.http;

/**
 * Result of an AdHttpUtils request, delivered on the main thread.
 */
public interface HttpCallbackStringListener {
    /**
     * The response body as text.
     */
    void onSuccess(String response);

    /**
     * A redirect that was not followed (e.g. to another protocol); url is its Location.
     */
    void onJump(String url);

    /**
     * Any failure: connection errors, timeouts, and statuses that are neither 200 nor a 3xx with a
     * Location.
     */
    void onError(Exception e);
}
