/*
 * Event carrying one asset id, fixed in the constructor and read via getAssetId.
 */
package com.brivora.shoto.lib.eventbus.events;

public class CommentDownloadEvent extends Event {
    String assetId;

    public CommentDownloadEvent(String assetId) {
        this.assetId = assetId;
    }

    public String getAssetId() {
        return assetId;
    }
}
