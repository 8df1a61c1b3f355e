package com.brivora.shoto.lib.gotevUploading;

/**
 * How an upload shows in the notification area: a progress notification while it runs, which is
 * removed when it completes if completed.autoClear is set, and otherwise stays, full.
 */
public class UploadNotificationConfig {
    public final StatusConfig completed = new StatusConfig();

    public static class StatusConfig {
        public boolean autoClear = false;
    }
}
