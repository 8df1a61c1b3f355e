/*
 * Supplies one lazily created single-thread executor at normal priority 5 for tasks submitted
 * through enqueueTask or getExecutor.
 */
package com.brivora.shoto.threads.queues.executors;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FullViewLoaderExecutor extends BaseExecutor {

    static volatile FullViewLoaderExecutor instance;
    /**
     * Hides the inherited field; one thread with an unbounded queue runs tasks strictly in
     * submission order.
     */
    ThreadPoolExecutor executor = new ThreadPoolExecutor(1 , 1, 0 , TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new CustomThreadFactory(TAG, 5));


    public static FullViewLoaderExecutor getInstance()
    {
        if(instance == null) {
            synchronized (FullViewLoaderExecutor.class) {
                if (instance == null) {
                    instance = new FullViewLoaderExecutor();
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
     * Overridden so submission uses this class's pool instead of the hidden BaseExecutor field.
     */
    @Override
    public void enqueueTask(Runnable runnable)
    {
        executor.submit(runnable);
    }


}
