package com.brivora.shoto.lib.ffmpeg.interfaces;

import com.brivora.shoto.lib.ffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.brivora.shoto.lib.ffmpeg.exceptions.FFmpegNotSupportedException;

import java.util.Map;

/**
 * Installs the ffmpeg binary and runs commands with it.
 */
public interface FFmpegInterface {

    /**
     * Copies the binary into the app's data dir and makes it executable.
     */
    void loadBinary(FFmpegLoadBinaryResponseHandler ffmpegLoadBinaryResponseHandler) throws FFmpegNotSupportedException;

    /**
     * Runs ffmpeg with the given arguments on the calling thread.
     */
    void execute(Map<String, String> environmentVars, String[] cmd, FFmpegExecuteResponseHandler ffmpegExecuteResponseHandler) throws FFmpegCommandAlreadyRunningException;

    void execute(String[] cmd, FFmpegExecuteResponseHandler ffmpegExecuteResponseHandler) throws FFmpegCommandAlreadyRunningException;

    /**
     * Runs ffmpeg with the given arguments on an async task.
     */
    void executeAsync(Map<String, String> environmentVars, String[] cmd, FFmpegExecuteResponseHandler ffmpegExecuteResponseHandler) throws FFmpegCommandAlreadyRunningException;

    void executeAsync(String[] cmd, FFmpegExecuteResponseHandler ffmpegExecuteResponseHandler) throws FFmpegCommandAlreadyRunningException;

    /**
     * Version reported by the installed binary.
     */
    String getDeviceFFmpegVersion() throws FFmpegCommandAlreadyRunningException;

    /**
     * Version of the binary the app ships.
     */
    String getLibraryFFmpegVersion();

    boolean isFFmpegCommandRunning();

    boolean killRunningProcesses();

    /**
     * Timeout of a run in milliseconds.
     */
    void setTimeout(long timeout);
}
