/*
 * Wraps one IHttpRequest so the shared pool can run it and, as a Delayed, so ThreadPoolManager's
 * DelayQueue can hold it back for a retry. When execute throws, run() sets a deadline
 * retryDelayTime ahead and re-queues this same task. It does so until retryCount reaches
 * maxRetryCount, then reports onFailure to the listener.
 */
package com.fl.saas.config.utils.net;

import com.fl.saas.config.utils.net.callback.CallbackListener;
import com.fl.saas.config.utils.net.request.IHttpRequest;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class HttpTask implements ThreadPoolManager.DelayTask {

    private IHttpRequest httpRequest;
    private CallbackListener mListener;
    /**
     * The default of 0 sends the first failure straight to onFailure; with 2, the request runs at
     * most three times.
     */
    private int maxRetryCount = 0;
    private long retryDelayTime = 1500;
    private long delayTime;
    private int retryCount = 0;

    public HttpTask(IHttpRequest request, CallbackListener listener) {
        this.httpRequest = request;
        this.mListener = listener;
    }

    private void setDelayTime() {
        this.delayTime = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(retryDelayTime);
    }

    @Override
    public void run() {
        try {
            httpRequest.execute();
        } catch (Exception e) {
            if (retryCount < getMaxRetryCount()) {
                setDelayTime();
                ThreadPoolManager.getInstance().addDelayTask(this);
                retryCount++;
            } else {
                if (mListener != null) {
                    mListener.onFailure();
                }
            }
        }
    }

    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    /**
     * 设置重试时间
     *
     */
    public void setRetryDelayTime(long retryDelayTime) {
        this.retryDelayTime = retryDelayTime;
    }


    /**
     * 设置重试次数
     *
     */
    public void setMaxRetryCount(int maxRetryCount) {
        this.maxRetryCount = maxRetryCount;
    }

    @Override
    public long getDelay(TimeUnit unit) {
        // Time left until delayTime; zero or less lets the DelayQueue release the task.
        return unit.convert(delayTime - System.nanoTime(), TimeUnit.NANOSECONDS);
    }

    @Override
    public int compareTo(Delayed other) {
        // Earliest deadline first, which sets the order of the DelayQueue's head.
        return Long.compare(getDelay(TimeUnit.NANOSECONDS), other.getDelay(TimeUnit.NANOSECONDS));
    }


}
