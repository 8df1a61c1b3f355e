package com.brivora.shoto.lib.ffmpeg;

import android.os.AsyncTask;

import com.brivora.shoto.lib.ffmpeg.interfaces.FFmpegExecuteResponseHandler;
import com.brivora.shoto.lib.ffmpeg.util.CommandResult;
import com.brivora.shoto.lib.ffmpeg.util.Log;
import com.brivora.shoto.lib.ffmpeg.util.ShellCommand;
import com.brivora.shoto.lib.ffmpeg.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;

/**
 * Runs one ffmpeg command (binary path first) in the background. Each stderr line is reported as
 * progress; the collected lines go to onSuccess or onFailure, then onFinish.
 */
public class FFmpegExecuteAsyncTask extends AsyncTask<Void, String, CommandResult> {

    private final String[] cmd;
    private final FFmpegExecuteResponseHandler ffmpegExecuteResponseHandler;
    private final ShellCommand shellCommand = new ShellCommand();
    private final long timeout;
    private long startTime;
    private Process process;
    private String output = "";

    FFmpegExecuteAsyncTask(String[] cmd, long timeout, FFmpegExecuteResponseHandler ffmpegExecuteResponseHandler) {
        this.cmd = cmd;
        this.timeout = timeout;
        this.ffmpegExecuteResponseHandler = ffmpegExecuteResponseHandler;
    }

    @Override
    protected void onPreExecute() {
        startTime = System.currentTimeMillis();
        if (ffmpegExecuteResponseHandler != null) {
            ffmpegExecuteResponseHandler.onStart();
        }
    }

    @Override
    protected CommandResult doInBackground(Void... params) {
        try {
            process = shellCommand.run(cmd);
            if (process == null) {
                return CommandResult.getDummyFailureResponse();
            }
            checkAndUpdateProcess();
            return CommandResult.getOutputFromProcess(process);
        } catch (TimeoutException e) {
            Log.e("FFmpeg timed out " + e.getMessage());
            return CommandResult.getDummyFailureResponse();
        } catch (Exception e) {
            Log.e("Error running FFmpeg " + e.getMessage());
        } finally {
            Util.destroyProcess(process);
        }
        return CommandResult.getDummyFailureResponse();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        if (values != null && values[0] != null && ffmpegExecuteResponseHandler != null) {
            ffmpegExecuteResponseHandler.onProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(CommandResult commandResult) {
        if (ffmpegExecuteResponseHandler != null) {
            output += commandResult.output;
            if (commandResult.success) {
                ffmpegExecuteResponseHandler.onSuccess(output);
            } else {
                ffmpegExecuteResponseHandler.onFailure(output);
            }
            ffmpegExecuteResponseHandler.onFinish();
        }
    }

    /**
     * Reads stderr until the process ends, stopping on cancel or when the timeout has passed.
     */
    private void checkAndUpdateProcess() throws TimeoutException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
        final Process running = process;
        Timer timer = new Timer(true);
        if (timeout != Long.MAX_VALUE) {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    running.destroy();
                }
            }, Math.max(0, startTime + timeout - System.currentTimeMillis()));
        }
        while (!Util.isProcessCompleted(process)) {
            if (timeout != Long.MAX_VALUE && System.currentTimeMillis() > startTime + timeout) {
                timer.cancel();
                throw new TimeoutException("FFmpeg timed out");
            }
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (isCancelled()) {
                        timer.cancel();
                        return;
                    }
                    output += line + "\n";
                    publishProgress(line);
                }
            } catch (IOException e) {
                Log.e("Error reading FFmpeg output " + e.getMessage());
            }
        }
        timer.cancel();
    }

    /**
     * False from the moment the task is made until its process has ended.
     */
    boolean isProcessCompleted() {
        return getStatus() == Status.FINISHED || (process != null && Util.isProcessCompleted(process));
    }
}
