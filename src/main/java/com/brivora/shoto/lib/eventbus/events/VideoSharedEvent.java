/*
 * Event carrying a video id and an album id, both set once by the constructor and exposed
 * read-only through getters.
 */
package com.brivora.shoto.lib.eventbus.events;

public class VideoSharedEvent extends Event {

    private String videoId;
    private String albumId;

    public VideoSharedEvent(String videoId, String albumId) {
        this.videoId = videoId;
        this.albumId = albumId;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getAlbumId() {
        return albumId;
    }

}
