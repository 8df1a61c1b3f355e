/*
 * Empty implementation of FFmpegLoadBinaryResponseHandler; loadBinary calls onSuccess or onFailure
 * and then onFinish, so subclasses override only what they need.
 */
package com.brivora.shoto.lib.ffmpeg;

import com.brivora.shoto.lib.ffmpeg.interfaces.FFmpegLoadBinaryResponseHandler;

public class LoadBinaryResponseHandler implements FFmpegLoadBinaryResponseHandler {
    @Override
    public void onSuccess() {
    }

    @Override
    public void onFailure() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onFinish() {
    }
}
