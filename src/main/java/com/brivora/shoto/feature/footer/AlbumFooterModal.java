/*
 * Holds a current album id, the ordered list of ids it belongs to and a separately set height; the
 * constructors store their arguments as given, without checks.
 */
package com.brivora.shoto.feature.footer;

import java.util.ArrayList;

public class AlbumFooterModal{
    String albumId;
    ArrayList<String>albumIdList;
    int height;


    public AlbumFooterModal(String albumId, ArrayList<String> albumIdList) {
        this.albumId = albumId;
        this.albumIdList = albumIdList;
    }

    public AlbumFooterModal() {
    }

    public String getAlbumId() {
        return albumId;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    public ArrayList<String> getAlbumIdList() {
        return albumIdList;
    }

}
