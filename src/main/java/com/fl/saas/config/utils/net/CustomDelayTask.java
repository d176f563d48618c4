/*
 * Implements Delayed around a Runnable. The trigger time is fixed at construction, getDelay counts
 * down to it and goes negative once it is due, and compareTo orders tasks by remaining delay so a
 * delay queue yields the earliest first.
 */
package com.fl.saas.config.utils.net;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * A task that ThreadPoolManager runs on its pool once its delay has passed
 * (ThreadPoolManager.getInstance().addDelayTask(task)).
 */
public class CustomDelayTask implements ThreadPoolManager.DelayTask {

    private final Runnable runnable;
    private final long triggerTime;

    /**
     * @param delayMillis delay counted from now, in milliseconds
     */
    public CustomDelayTask(Runnable runnable, long delayMillis) {
        this.runnable = runnable;
        // nanoTime is monotonic and ignores wall-clock changes; a delay of 1500 ms adds
        // 1,500,000,000 ns.
        this.triggerTime = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(delayMillis);
    }

    @Override
    public void run() {
        // A null runnable makes the task do nothing when it runs.
        if (runnable != null) {
            runnable.run();
        }
    }

    @Override
    public long getDelay(TimeUnit unit) {
        return unit.convert(triggerTime - System.nanoTime(), TimeUnit.NANOSECONDS);
    }

    @Override
    public int compareTo(Delayed other) {
        return Long.compare(getDelay(TimeUnit.NANOSECONDS), other.getDelay(TimeUnit.NANOSECONDS));
    }
}
