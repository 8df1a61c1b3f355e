package com.brivora.shoto.pojo;

import com.brivora.shoto.models.Face;

/**
 * One face of the feed's tag-faces card, with the name shown once it is tagged. Two entries are
 * equal when their faces are, which TagFacesElement uses to merge fresh data into its list.
 */
public class FeedTagFacesData {
    private final Face face;
    private String name;

    public FeedTagFacesData(Face face) {
        this.face = face;
        this.name = face.name;
    }

    public Face getFace() {
        return face;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FeedTagFacesData && face.equals(((FeedTagFacesData) o).face);
    }

    @Override
    public int hashCode() {
        return face.hashCode();
    }
}
