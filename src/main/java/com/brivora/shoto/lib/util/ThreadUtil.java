/*
 * Posts runnables to the main thread, now or after a delay, through one main-Looper Handler that
 * is created on first use and shared by both methods.
 */
package com.brivora.shoto.lib.util;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtil {
    private static Handler handler;

    public static void postToUiThread(Runnable runnable) {
        getHandler();
        handler.post(runnable);
    }

    public static void postToUiThreadDelayed(Runnable runnable, long delayMillis) {
        getHandler();
        handler.postDelayed(runnable, delayMillis);
    }

    private static void getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
    }
}
