/*
 * Shares one lazily built pool with two fixed threads, so up to two enqueued tasks run at once;
 * because the queue is unbounded, later tasks wait in submission order instead of starting more
 * threads.
 */
package com.brivora.shoto.threads.queues.executors;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TimelineExecutor extends BaseExecutor {
    /**
     * Volatile gives safe publication under double-checked locking.
     */
    static volatile TimelineExecutor instance;

    ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(), new CustomThreadFactory(TAG, 5));

    public static TimelineExecutor getInstance(){
        if(instance == null){
            synchronized (TimelineExecutor.class){
                if(instance == null)
                    instance = new TimelineExecutor();
            }
        }
        return instance;
    }

    public static ThreadPoolExecutor getExecutor() {
        return getInstance().executor;
    }

    public void enqueueTask(Runnable runnable){
        executor.submit(runnable);
    }
}
