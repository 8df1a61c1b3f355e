/*
 * Event subclass that holds one AssetInterface, so any asset type implementing that interface can
 * be passed.
 */
package com.brivora.shoto.lib.eventbus.events;

import com.brivora.shoto.interfaces.AssetInterface;

public class HiddenAssetDeletedEvent extends Event {
    private AssetInterface asset;

    public HiddenAssetDeletedEvent(AssetInterface asset) {
        this.asset = asset;
    }

    public AssetInterface getAsset() {
        return asset;
    }
}
