/*
 * Empty implementation of FFmpegExecuteResponseHandler where each callback does nothing, so a
 * caller can subclass it and override only the events it needs, such as progress or failure.
 */
package com.brivora.shoto.lib.ffmpeg;

import com.brivora.shoto.lib.ffmpeg.interfaces.FFmpegExecuteResponseHandler;

public class ExecuteBinaryResponseHandler implements FFmpegExecuteResponseHandler {
    @Override
    public void onSuccess(String message) {
    }

    @Override
    public void onProgress(String message) {
    }

    @Override
    public void onFailure(String message) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onFinish() {
    }
}
