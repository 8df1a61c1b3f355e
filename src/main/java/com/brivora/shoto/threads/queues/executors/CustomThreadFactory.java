/*
 * Creates each executor thread with a given name and priority, plus an uncaught exception handler
 * that logs the error.
 */
package com.brivora.shoto.threads.queues.executors;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.brivora.shoto.lib.Constants;

import java.util.concurrent.ThreadFactory;

public class CustomThreadFactory implements ThreadFactory {

    String TAG = "IMAGELOADEREXECUTOR";
    int priority = 1;

    public CustomThreadFactory(String tag, int priority2) {
        TAG = tag;
        priority = priority2;
    }


    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r);
        t.setName(TAG);
        // Thread.setPriority accepts 1 to 10 and throws IllegalArgumentException outside that
        // range.
        t.setPriority(priority);
        t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                // Crashlytics reporting depends on the flag, while the Log.e line below runs in
                // every case.
                if (Constants.ACTIVATE_CRASHLYTICS) {
                    Crashlytics.logException(e);
                }
                Log.e(TAG, "uncaught error", e);
            }
        });
        return t;
    }
}
