package com.brivora.shoto.lib.ffmpeg.interfaces;

/**
 * Callbacks of installing the ffmpeg binary.
 */
public interface FFmpegLoadBinaryResponseHandler {

    void onStart();

    void onSuccess();

    void onFailure();

    void onFinish();
}
