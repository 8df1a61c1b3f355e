/*
 * Event subclass that stores a single asset id string, returned by getAssetId.
 */
package com.brivora.shoto.lib.eventbus.events;

public class LikeDownloadEvent extends Event {

    String assetId;
    public LikeDownloadEvent(String assetId) {
        this.assetId = assetId;
    }

    public String getAssetId() {
        return assetId;
    }


}
