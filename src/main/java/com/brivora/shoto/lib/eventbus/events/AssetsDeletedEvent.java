/*
 * Event built from one asset, capturing its asset id and putting its album id into a fresh
 * one-element set.
 */
package com.brivora.shoto.lib.eventbus.events;

import com.brivora.shoto.interfaces.AssetInterface;

import java.util.HashSet;
import java.util.Set;

public class AssetsDeletedEvent extends Event {

    private String assetId;
    private Set<String> albumIds;
    private AssetInterface asset;

    public AssetsDeletedEvent(AssetInterface asset) {
        this.asset = asset;
        // Dereferences asset, so a null asset throws here. The ids are captured once and do not
        // follow later changes to the asset.
        this.assetId = asset.getAssetId();
        this.albumIds = new HashSet<>();
        this.albumIds.add(asset.getAlbumId());
    }

    public Set<String> getAlbumIds() {
        return albumIds;
    }

    public String getAssetId() {
        return assetId;
    }

    public AssetInterface getAsset() {
        return asset;
    }

}
