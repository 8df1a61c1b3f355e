/*
 * Event bundling an album with a map coordinate and a location name. All three are set together in
 * the constructor and exposed through read-only getters.
 */
package com.brivora.shoto.lib.eventbus.events;

import com.google.android.gms.maps.model.LatLng;
import com.brivora.shoto.models.Album;

public class AlbumLocationReceivedEvent extends Event {
    private Album album;
    /**
     * Map coordinate from the Google Maps model classes.
     */
    private LatLng latLng;
    private String locationName;

    public Album getAlbum() {
        return album;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public String getLocationName() {
        return locationName;
    }

    public AlbumLocationReceivedEvent(Album album, LatLng latLng, String locationName) {
        this.album = album;
        this.latLng = latLng;
        this.locationName = locationName;
    }
}
