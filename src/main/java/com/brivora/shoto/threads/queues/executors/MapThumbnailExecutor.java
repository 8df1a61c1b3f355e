/*
 * Keeps one lazily created, shared holder of a one-thread pool; tasks passed to enqueueTask wait
 * in an unbounded queue and run one at a time, in the order they were submitted.
 */
package com.brivora.shoto.threads.queues.executors;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MapThumbnailExecutor extends BaseExecutor {
    /**
     * Volatile so that a thread passing the unlocked null check sees a fully built instance, not
     * one still under construction.
     */
    static volatile MapThumbnailExecutor instance;

    private MapThumbnailExecutor(){}

    ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(), new CustomThreadFactory(TAG, 4));

    public static MapThumbnailExecutor getInstance(){
        if(instance == null){
            synchronized (MapThumbnailExecutor.class){
                if(instance == null)
                    instance = new MapThumbnailExecutor();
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
