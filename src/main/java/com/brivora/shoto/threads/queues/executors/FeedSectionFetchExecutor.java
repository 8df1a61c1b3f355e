/*
 * Supplies a second single-thread pausable executor at priority 5, separate from
 * FeedDataFetchExecutor, so pausing one leaves the other running.
 */
package com.brivora.shoto.threads.queues.executors;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FeedSectionFetchExecutor  extends CancellableExecutor {

    static volatile FeedSectionFetchExecutor instance;

    public FeedSectionFetchExecutor() {
        // One thread over an unbounded queue, so tasks run in submission order and submit is never
        // refused for capacity.
        executor = new PausableThreadPoolExecutor(1 , 1, 0 , TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new CustomThreadFactory(TAG, 5));
    }

    /**
     * Bypasses the id map, so tasks sent this way never appear under any id's list.
     */
    public void enqueueTask(Runnable runnable) {
        executor.submit(runnable);
    }

    public static FeedSectionFetchExecutor getInstance()
    {
        if(instance == null) {
            synchronized (FeedSectionFetchExecutor.class) {
                if (instance == null) {
                    instance = new FeedSectionFetchExecutor();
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
