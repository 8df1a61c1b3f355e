/*
 * Event carrying the asset chosen as an album's cover, set once at construction and returned by a
 * getter.
 */
package com.brivora.shoto.lib.eventbus.events;

import com.brivora.shoto.interfaces.AssetInterface;

public class AlbumCoverChangedEvent extends Event {

    private AssetInterface coverPhoto;

    public AssetInterface getCoverPhoto() {
        return coverPhoto;
    }

    public AlbumCoverChangedEvent(AssetInterface coverPhoto) {
        this.coverPhoto = coverPhoto;
    }
}
