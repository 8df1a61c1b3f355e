/*
 * Supplies one lazily created single-thread pausable executor at Thread.NORM_PRIORITY, 5, that
 * accepts both tracked and untracked tasks.
 */
package com.brivora.shoto.threads.queues.executors;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FeedDataFetchExecutor  extends CancellableExecutor {

    static volatile FeedDataFetchExecutor instance;

    public FeedDataFetchExecutor() {
        // One thread over an unbounded queue, so every task, tracked or not, runs one at a time in
        // submission order.
        executor = new PausableThreadPoolExecutor(1 , 1, 0 , TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new CustomThreadFactory(TAG, 5));
    }

    /**
     * Submits straight to the pool without recording the task under an id, unlike
     * enqueueTask(String, CancellableRunnable).
     */
    public void enqueueTask(Runnable runnable) {
        executor.submit(runnable);
    }

    public static FeedDataFetchExecutor getInstance()
    {
        if(instance == null) {
            synchronized (FeedDataFetchExecutor.class) {
                if (instance == null) {
                    instance = new FeedDataFetchExecutor();
                }
            }
        }
        return instance;
    }

    public static ThreadPoolExecutor getExecutor()
    {
        return getInstance().executor;
    }
}
