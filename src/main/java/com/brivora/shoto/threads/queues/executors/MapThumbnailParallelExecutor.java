package com.brivora.shoto.threads.queues.executors;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MapThumbnailParallelExecutor extends BaseExecutor {
    static volatile MapThumbnailParallelExecutor instance;

    private MapThumbnailParallelExecutor(){}

    /**
     * The pool keeps four core threads, so queued tasks run up to four at a time even
     * though the queue is unbounded.
     */
    ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(), new CustomThreadFactory(TAG, 4));

    public static MapThumbnailParallelExecutor getInstance(){
        if(instance == null){
            synchronized (MapThumbnailParallelExecutor.class){
                if(instance == null)
                    instance = new MapThumbnailParallelExecutor();
            }
        }
        return instance;
    }

    public static ThreadPoolExecutor getExecutor() {
        return getInstance().executor;
    }

    public void enqueueTask(Runnable runnable){
        // An exception thrown by the task stays in the discarded Future and is not reported.
        executor.submit(runnable);
    }
}
