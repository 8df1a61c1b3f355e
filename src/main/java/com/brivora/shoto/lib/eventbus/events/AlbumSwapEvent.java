/*
 * Event carrying an album, a list of ActiveAndroid models, and allSwapped and success flags. All
 * four are set together by its one constructor, and there are no setters.
 */
package com.brivora.shoto.lib.eventbus.events;

import com.activeandroid.Model;
import com.brivora.shoto.models.Album;

import java.util.List;

public class AlbumSwapEvent extends Event {
    private Album album;
    private List<Model> friends;
    private boolean allSwapped;
    private boolean success;

    public Album getAlbum() {
        return album;
    }

    public List<Model> getFriends() {
        return friends;
    }

    public boolean isAllSwapped() {
        return allSwapped;
    }

    public boolean isSuccess() {
        return success;
    }

    public AlbumSwapEvent(Album album, List<Model> friends, boolean allSwapped, boolean success) {
        this.album = album;
        // The friends list is stored by reference, not copied, so getFriends returns the caller's
        // own list.
        this.friends = friends;
        this.allSwapped = allSwapped;
        this.success = success;
    }
}
