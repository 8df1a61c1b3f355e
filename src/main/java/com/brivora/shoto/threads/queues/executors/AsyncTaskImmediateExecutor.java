/*
 * Supplies a second single-thread executor at priority 4, separate from AsyncTaskExecutor, so its
 * tasks never wait behind that queue.
 */
package com.brivora.shoto.threads.queues.executors;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AsyncTaskImmediateExecutor extends BaseExecutor {


    static volatile AsyncTaskImmediateExecutor instance;
    /**
     * Hides the inherited executor field; with one thread and an unbounded queue, tasks run one at
     * a time in order.
     */
    ThreadPoolExecutor executor = new ThreadPoolExecutor(1 , 1, 0 , TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new CustomThreadFactory(TAG, 4));


    public static AsyncTaskImmediateExecutor getInstance()
    {
        if(instance == null) {
            synchronized (AsyncTaskImmediateExecutor.class) {
                if (instance == null) {
                    instance = new AsyncTaskImmediateExecutor();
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
     * Needed because the inherited enqueueTask refers to BaseExecutor's own field, not to the one
     * declared here.
     */
    @Override
    public void enqueueTask(Runnable runnable)
    {
        executor.submit(runnable);
    }

}
