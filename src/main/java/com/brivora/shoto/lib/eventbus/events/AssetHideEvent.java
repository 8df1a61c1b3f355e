/*
 * Event carrying one asset object, set in the constructor and returned as-is by getAsset.
 */
package com.brivora.shoto.lib.eventbus.events;

import com.brivora.shoto.interfaces.AssetInterface;

public class AssetHideEvent extends Event {
    private AssetInterface asset;

    public AssetHideEvent(AssetInterface asset) {
        this.asset = asset;
    }

    public AssetInterface getAsset() {
        return asset;
    }

}
