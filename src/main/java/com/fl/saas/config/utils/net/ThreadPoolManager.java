/*
 * Runs network and other background work on one process-wide pool. Plain tasks go into an
 * unbounded queue, and a looping dispatcher feeds them into the executor; when the executor is
 * full, its rejection handler puts the task back into that queue to be dispatched again. Delayed
 * tasks wait in a DelayQueue until due, and a second loop hands them to the same executor. A
 * separate two-thread scheduler serves fixed-rate and one-shot timed jobs.
 */
package com.fl.saas.config.utils.net;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager {
    private static final ThreadPoolManager threadPoolManager = new ThreadPoolManager();
    private final LinkedBlockingQueue<Runnable> mQueue = new LinkedBlockingQueue<>();
    private final DelayQueue<DelayTask> mDelayQueue = new DelayQueue<>();
    private final ThreadPoolExecutor mThreadPoolExecutor;
    private final ScheduledExecutorService mScheduledExecutorService;

    private ThreadPoolManager() {
        mScheduledExecutorService = Executors.newScheduledThreadPool(2);

        // The two dispatcher loops hold two of the three core threads for good. From idle, the
        // first task gets the third core thread, the next four wait in the bounded queue, and
        // tasks six to twelve start new threads up to the maximum of ten. A thirteenth is rejected
        // back into mQueue. Threads above the core size exit after 15 seconds idle.
        mThreadPoolExecutor = new ThreadPoolExecutor(
                3,
                10,
                15,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(4),
                (r, executor) -> addTask(r)
        );

        mThreadPoolExecutor.execute(coreThread);

        mThreadPoolExecutor.execute(delayThread);
    }

    public int getThreadActiveCount() {
        if (mThreadPoolExecutor == null) {
            return 0;
        }
        return mThreadPoolExecutor.getActiveCount();
    }

    public int getThreadCount() {
        if (mThreadPoolExecutor == null) {
            return 0;
        }
        return mThreadPoolExecutor.getPoolSize();
    }

    public static ThreadPoolManager getInstance() {
        return threadPoolManager;
    }

    public Runnable coreThread = new Runnable() {
        Runnable run = null;

        @Override
        public void run() {
            while (true) {
                try {
                    run = mQueue.take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // When the pool is saturated, the rejection handler sends the task back into
                // mQueue through addTask, where this loop takes it again.
                mThreadPoolExecutor.execute(run);
            }
        }
    };

    /**
     * 延迟任务线程
     */
    public Runnable delayThread = new Runnable() {
        DelayTask task = null;

        @Override
        public void run() {
            while (true) {
                try {
                    // take blocks until the earliest task's getDelay reaches zero or below.
                    task = mDelayQueue.take();
                    mThreadPoolExecutor.execute(task);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public void addDelayTask(CustomDelayTask customDelayTask) {
        if (customDelayTask != null) {
            mDelayQueue.offer(customDelayTask);
        }
    }

    public void addDelayTask(HttpTask httpTask) {
        if (httpTask != null) {
            mDelayQueue.offer(httpTask);
        }
    }

    public void addTask(Runnable r) {
        if (r != null) {
            try {
                mQueue.put(r);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void removeTask(Runnable r) {
        if (r == null) {
            return;
        }
        // A task already handed to a worker is in neither queue and keeps running.
        boolean removeQueue = mQueue.remove(r);
        if (!removeQueue) {
            mThreadPoolExecutor.remove(r);
        }

    }

    /**
     * 周期性的执行某些任务
     *
     * @param command      执行的内容
     * @param initialDelay 延迟时间
     * @param period       周期间隔时间
     * @param unit         时间单位
     * @return ScheduledFuture<?>
     */
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        return mScheduledExecutorService.scheduleAtFixedRate(command, initialDelay, period, unit);
    }

    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        return mScheduledExecutorService.schedule(command, delay, unit);
    }

    public interface DelayTask extends Runnable, Delayed {
    }
}
