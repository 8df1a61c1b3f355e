/*
 * Supplies one lazily created single-thread executor at priority 5, separate from
 * ListAdapterExecutor, so its tasks run strictly one after another.
 */
package com.brivora.shoto.threads.queues.executors;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ListElementExecutor extends BaseExecutor {


    static volatile ListElementExecutor instance;
    /**
     * Hides the inherited field; one thread over an unbounded queue keeps submission order.
     */
    ThreadPoolExecutor executor = new ThreadPoolExecutor(1 , 1, 0 , TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new CustomThreadFactory(TAG, 5));


    public static ListElementExecutor getInstance()
    {
        if(instance == null) {
            synchronized (ListElementExecutor.class) {
                if (instance == null) {
                    instance = new ListElementExecutor();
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
