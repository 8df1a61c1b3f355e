/*
 * Wraps a PausableThreadPoolExecutor that each subclass creates in its constructor, adding pause
 * and resume and a map from an id to the CancellableRunnable tasks enqueued under it. A tracked
 * task registers a finish callback that takes it out of its id's list, so the map holds only tasks
 * not yet reported finished. All map access runs in synchronized methods.
 */
package com.brivora.shoto.threads.queues.executors;

import com.brivora.shoto.interfaces.CancellableRunnable;
import com.brivora.shoto.interfaces.RunnableFinishedCallback;
import com.brivora.shoto.threads.workers.Worker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CancellableExecutor {




    PausableThreadPoolExecutor executor;
    Boolean paused = false;


    String TAG = this.getClass().getSimpleName();

    /**
     * An id's list can become empty once its tasks finish; the key itself is not removed.
     */
    HashMap<String, List<CancellableRunnable>> runnables = new HashMap<>();

    private synchronized void addToRunnableList(final String id, final CancellableRunnable runnable) {

        List<CancellableRunnable> runnableList = runnables.get(id);
        if(runnableList == null){
            runnableList = new ArrayList<>();
            runnables.put(id, runnableList);
        }

        runnableList.add(runnable);

        // The callback goes through removeItem, which takes this object's lock, so removal stays
        // ordered with concurrent additions.
        runnable.addCallback(new RunnableFinishedCallback() {
            @Override
            public void finished() {
                removeItem(id, runnable);
            }
        });

    }

    private synchronized void removeItem(String id, CancellableRunnable runnable)
    {
        List<CancellableRunnable> runnableList = runnables.get(id);
        if(runnableList != null){
            runnableList.remove(runnable);
        }
    }




    public void enqueueTask(String id, CancellableRunnable runnable)
    {
        // Tracked before submit so the finish callback can never run before the task is in its
        // list.
        addToRunnableList(id, runnable);
        executor.submit(runnable);
    }

    /**
     * Workers are submitted without tracking, so the id goes unused.
     */
    public void enqueueTask(String id, Worker runnable)
    {
        executor.submit(runnable);
    }

    public void resume()
    {
        // The flag keeps repeated pause or resume calls from reaching the executor more than once
        // in a row.
        if(paused) {
            paused = false;
            executor.resume();
        }
    }

    public void pause()
    {
        if(!paused) {
            paused = true;
            executor.pause();
        }
    }



}
