package com.brivora.shoto.lib.ffmpeg.interfaces;

/**
 * Callbacks of one ffmpeg run: onStart, then onProgress for each line ffmpeg writes to stderr,
 * then onSuccess or onFailure with the output, then onFinish.
 */
public interface FFmpegExecuteResponseHandler {

    void onStart();

    void onProgress(String message);

    void onSuccess(String message);

    void onFailure(String message);

    void onFinish();
}
