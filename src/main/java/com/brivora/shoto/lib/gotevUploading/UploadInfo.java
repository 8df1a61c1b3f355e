package com.brivora.shoto.lib.gotevUploading;

/**
 * Snapshot of an upload's progress.
 */
public class UploadInfo {
    private final String uploadId;
    private final int progressPercent;

    UploadInfo(String uploadId, int progressPercent) {
        this.uploadId = uploadId;
        this.progressPercent = progressPercent;
    }

    public String getUploadId() {
        return uploadId;
    }

    public int getProgressPercent() {
        return progressPercent;
    }
}
