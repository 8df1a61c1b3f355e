/*
 * Event carrying a set of album ids, kept as the same set instance the caller passed in.
 */
package com.brivora.shoto.lib.eventbus.events;

import java.util.Set;

public class AlbumCreatedEvent extends Event {

    private Set<String> albumIds;

    public Set<String> getAlbumIds() {
        return albumIds;
    }

    public AlbumCreatedEvent(Set<String> albumIds) {
        this.albumIds = albumIds;
    }
}
