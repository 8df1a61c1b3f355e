/*
 * Supplies one lazily created single-thread executor whose thread runs at priority 4, below
 * Thread.NORM_PRIORITY of 5.
 */
package com.brivora.shoto.threads.queues.executors;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AsyncTaskExecutor extends BaseExecutor {


    static volatile AsyncTaskExecutor instance;
    /**
     * Hides the inherited executor field; getExecutor and enqueueTask below both use this one.
     */
    ThreadPoolExecutor executor = new ThreadPoolExecutor(1 , 1, 0 , TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new CustomThreadFactory(TAG, 4));


    public static AsyncTaskExecutor getInstance()
    {
        if(instance == null) {
            synchronized (AsyncTaskExecutor.class) {
                if (instance == null) {
                    instance = new AsyncTaskExecutor();
                }
            }
        }
        return instance;
    }

    public static ThreadPoolExecutor getExecutor()
    {
        return getInstance().executor;
    }


    /**
     * Overridden so tasks go to this class's pool; the inherited method would use the hidden
     * BaseExecutor field.
     */
    @Override
    public void enqueueTask(Runnable runnable)
    {
        executor.submit(runnable);
    }

}
