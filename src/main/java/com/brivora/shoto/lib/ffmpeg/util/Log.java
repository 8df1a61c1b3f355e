package com.brivora.shoto.lib.ffmpeg.util;

import com.brivora.shoto.lib.util.LogUtil;

/**
 * ffmpeg's log: info lines only in debug builds, errors always.
 */
public class Log {
    private static final String TAG = "FFmpeg";
    private static boolean DEBUG = false;

    public static void setDEBUG(boolean debug) {
        DEBUG = debug;
    }

    public static void i(String message) {
        if (DEBUG) {
            LogUtil.controlledLog(TAG, message);
        }
    }

    public static void e(String message) {
        android.util.Log.e(TAG, message);
    }
}
