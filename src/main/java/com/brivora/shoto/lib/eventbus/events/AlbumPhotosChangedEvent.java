/*
 * Event built with either a justTaken flag or an album id. The flag constructor leaves albumId
 * null, and the album id constructor leaves justTaken at its default of false.
 */
package com.brivora.shoto.lib.eventbus.events;

public class AlbumPhotosChangedEvent extends Event {

    private Boolean justTaken = false;
    private String albumId;

    public AlbumPhotosChangedEvent(Boolean justTaken){
        this.justTaken = justTaken;
    }

    public AlbumPhotosChangedEvent(String albumId){
        this.albumId = albumId;
    }

    public String getAlbumId(){
        return albumId;
    }

    public Boolean getJustTaken(){
        return justTaken;
    }
}
