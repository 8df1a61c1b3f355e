/*
 * Event reporting an album id together with a States.status value and a list of assets, all fixed
 * at construction.
 */
package com.brivora.shoto.lib.eventbus.events;

import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.States;

import java.util.List;

public class AlbumStatusEvent extends Event {
    private String albumId;
    private States.status status;
    private List<AssetInterface> assets;

    public AlbumStatusEvent(String albumId, States.status status, List<AssetInterface> assets) {
        this.albumId = albumId;
        this.status = status;
        // The list is kept as the caller's instance, so later changes to it show through
        // getAssets.
        this.assets = assets;
    }

    public String getAlbumId() {
        return albumId;
    }

    public States.status getStatus() {
        return status;
    }

    public List<AssetInterface> getAssets() {
        return assets;
    }
}
