/*
 * Event describing an album together with allSwapped and success flags, all read-only after
 * construction.
 */
package com.brivora.shoto.lib.eventbus.events;

import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.models.Album;

public class AlbumShareEvent extends Event {
    private AlbumInterface album;
    private boolean allSwapped;
    private boolean success;

    public AlbumInterface getAlbum() {
        return album;
    }

    public boolean isAllSwapped() {
        return allSwapped;
    }

    public boolean isSuccess() {
        return success;
    }

    public AlbumShareEvent(AlbumInterface album, boolean allSwapped, boolean success) {
        this.album = album;
        this.allSwapped = allSwapped;
        this.success = success;
    }

    /**
     * The album-only constructor leaves allSwapped and success at false, so events built this way
     * report isSuccess as false.
     */
    public AlbumShareEvent(Album album) {
        this.album = album;
    }
}
