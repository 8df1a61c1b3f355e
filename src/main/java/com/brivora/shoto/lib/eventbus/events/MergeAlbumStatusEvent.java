/*
 * Event subclass carrying a status message string and a list of merged trip album ids.
 */
package com.brivora.shoto.lib.eventbus.events;

import java.util.List;

public class MergeAlbumStatusEvent extends Event {
    private String message;
    private List<String> mergedTripAlbumIDs;

    public MergeAlbumStatusEvent(String message, List<String> mergedTripAlbumIDs) {
        super();
        this.message = message;
        this.mergedTripAlbumIDs = mergedTripAlbumIDs;
    }

    public String getMessage() {
        return message;
    }

    public List<String> getMergedTripAlbumIDs() {
        return mergedTripAlbumIDs;
    }

    /**
     * Replaces the list reference after construction; the message has no setter, so it keeps its
     * constructor value.
     */
    public void setMergedTripAlbumIDs(List<String> mergedTripAlbumIDs) {
        this.mergedTripAlbumIDs = mergedTripAlbumIDs;
    }
}
