/*
 * Event wrapping a single asset, supplied at construction and handed back unchanged through
 * getAsset.
 */
package com.brivora.shoto.lib.eventbus.events;

import com.brivora.shoto.interfaces.AssetInterface;

public class AssetUnhideEvent extends Event {
    private AssetInterface asset;

    public AssetUnhideEvent(AssetInterface asset) {
        this.asset = asset;
    }

    public AssetInterface getAsset() {
        return asset;
    }

}
