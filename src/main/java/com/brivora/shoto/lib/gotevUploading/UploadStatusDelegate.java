package com.brivora.shoto.lib.gotevUploading;

import android.content.Context;

/**
 * Receives the state of one upload, on the main thread. Exactly one of onError, onCompleted and
 * onCancelled ends each upload.
 */
public interface UploadStatusDelegate {
    void onProgress(Context context, UploadInfo uploadInfo);

    /**
     * serverResponse is null when no response came back (a network failure).
     */
    void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception);

    void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse);

    void onCancelled(Context context, UploadInfo uploadInfo);
}
