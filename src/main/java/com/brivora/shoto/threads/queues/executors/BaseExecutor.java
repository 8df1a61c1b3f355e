/*
 * Base for the executor singletons: a tag taken from the runtime class, a thread pool field and a
 * submit method that subclasses override when they declare their own pool.
 */
package com.brivora.shoto.threads.queues.executors;

import java.util.concurrent.ThreadPoolExecutor;

public class BaseExecutor{

    /**
     * Set before any subclass field initializer runs, so subclasses can pass it to
     * CustomThreadFactory as the thread name.
     */
    String TAG = getClass().getSimpleName();

    static volatile BaseExecutor instance;

    ThreadPoolExecutor executor;

    protected static BaseExecutor getInstance()
    {
        if(instance == null) {
            synchronized (BaseExecutor.class) {
                if (instance == null) {
                    instance = new BaseExecutor();
                }
            }
        }
        return instance;
    }

    protected void enqueueTask(Runnable runnable)
    {
        executor.submit(runnable);
    }
}
