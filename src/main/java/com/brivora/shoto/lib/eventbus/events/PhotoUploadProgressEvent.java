/*
 * Event reporting upload progress for a share target. Building it also writes the percentage into
 * GlobalCache's album upload progress, keyed by shareTargetId, so constructing the event updates
 * shared state even if nothing handles it. The short constructor reports plain progress, with
 * sharing false and zero done and total counts. The long one adds item counts and the sharing
 * flag.
 */
package com.brivora.shoto.lib.eventbus.events;

import com.brivora.shoto.lib.cache.GlobalCache;

public class PhotoUploadProgressEvent extends Event {
    private String shareTargetId;
    private int percentage;
    private boolean sharing;
    private int done;
    private int total;

    public PhotoUploadProgressEvent(String shareTargetId, int percentage) {
        this.shareTargetId = shareTargetId;
        this.percentage = percentage;
        this.sharing = false;
        this.done = 0;
        this.total = 0;
        // This write runs inside the constructor, before the event can be delivered anywhere, so
        // the cache holds the percentage as soon as the object exists.
        GlobalCache.getInstance().getAlbumUploadProgress().put(shareTargetId, percentage);
    }

    public PhotoUploadProgressEvent(String shareTargetId, int percentage, int done, int total, boolean sharing) {
        this.shareTargetId = shareTargetId;
        this.percentage = percentage;
        this.sharing = sharing;
        this.done = done;
        this.total = total;
        // Both constructors write the cache the same way, so either form of the event records
        // progress.
        GlobalCache.getInstance().getAlbumUploadProgress().put(shareTargetId, percentage);
    }

    public String getShareTargetId() {
        return shareTargetId;
    }

    public int getPercentage() {
        return percentage;
    }

    public boolean isSharing() {
        return sharing;
    }

    public int getDone() {
        return done;
    }

    public int getTotal() {
        return total;
    }

}
