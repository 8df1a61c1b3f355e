/*
 * Event carrying an album plus an optional ActiveAndroid model and a success flag, set through one
 * of three constructors.
 */
package com.brivora.shoto.lib.eventbus.events;

import com.activeandroid.Model;
import com.brivora.shoto.models.Album;

public class AlbumViewersChangedEvent extends Event {
    private Album album;
    private Model model;
    /**
     * Defaults to true, so only the three-argument constructor can report a failure; the other two
     * constructors always leave it true.
     */
    private Boolean success = true;

    public Album getAlbum() {
        return album;
    }

    public Model getModel() {return model;}

    public Boolean getSuccess(){
        return success;
    }

    public AlbumViewersChangedEvent(Album album) {
        this.album = album;
        this.model = null;
    }

    public AlbumViewersChangedEvent(Album album, Model model){
        this.album = album;
        this.model = model;
    }

    public AlbumViewersChangedEvent(Album album, Boolean success, Model model) {
        this.album = album;
        this.success = success;
        this.model = model;
    }

}
