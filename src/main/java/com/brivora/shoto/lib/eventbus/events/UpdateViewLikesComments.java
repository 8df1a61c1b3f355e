/*
 * Event carrying one asset and a handleMultipleEvents flag, both set at construction. The
 * constructor always overwrites the flag's false initializer, so callers must choose it
 * explicitly.
 */
package com.brivora.shoto.lib.eventbus.events;

import com.brivora.shoto.interfaces.AssetInterface;

public class UpdateViewLikesComments extends Event {
    private AssetInterface asset;
    private boolean handleMultipleEvents = false;

    public UpdateViewLikesComments(AssetInterface asset, boolean handleMultipleEvents) {
        this.asset = asset;
        this.handleMultipleEvents = handleMultipleEvents;
    }

    public AssetInterface getAsset() {
        return asset;
    }

    public boolean isHandleMultipleEvents() {
        return handleMultipleEvents;
    }
}
