package com.brivora.shoto.lib.ffmpeg.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.brivora.shoto.lib.ffmpeg.FFmpegExecuteAsyncTask;

public class Util {

    public static boolean isDebug(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * A missing process counts as completed.
     */
    public static boolean isProcessCompleted(Process process) {
        if (process == null) {
            return true;
        }
        try {
            process.exitValue();
            return true;
        } catch (IllegalThreadStateException e) {
            return false;
        }
    }

    public static void destroyProcess(Process process) {
        if (process != null) {
            process.destroy();
        }
    }

    /**
     * Cancels the task, which also stops its process. Returns false when there is no task or it
     * was already cancelled.
     */
    public static boolean killAsync(FFmpegExecuteAsyncTask asyncTask) {
        return asyncTask != null && !asyncTask.isCancelled() && asyncTask.cancel(true);
    }
}
