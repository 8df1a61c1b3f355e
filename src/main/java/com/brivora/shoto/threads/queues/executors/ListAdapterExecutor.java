/*
 * Supplies one lazily created two-thread executor at priority 5, the only pool here that runs two
 * of its tasks at once.
 */
package com.brivora.shoto.threads.queues.executors;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ListAdapterExecutor extends BaseExecutor {


    static volatile ListAdapterExecutor instance;
    /**
     * Two threads share one unbounded queue, so two tasks can run together and may finish in
     * either order.
     */
    ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new CustomThreadFactory(TAG, 5));


    public static ListAdapterExecutor getInstance() {
        if (instance == null) {
            synchronized (ListAdapterExecutor.class) {
                if (instance == null) {
                    instance = new ListAdapterExecutor();
                }
            }
        }
        return instance;
    }

    public static ThreadPoolExecutor getExecutor() {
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
