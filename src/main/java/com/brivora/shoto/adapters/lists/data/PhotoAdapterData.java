/*
 * Carries what a photo list adapter needs: a view type, the album, assets stored in assetHash
 * under Object keys, a list of Object keys, a flat allAssets list and a myPhotos count. The
 * collections start empty rather than null. Each setter replaces the reference by plain
 * assignment, so changes a caller later makes to a list it passed in are seen through the getters.
 */
package com.brivora.shoto.adapters.lists.data;

import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.HashArrayList;

import java.util.ArrayList;
import java.util.List;

public class PhotoAdapterData {
    int type;
    HashArrayList<Object, AssetInterface> assetHash = new HashArrayList<Object, AssetInterface>();
    List<Object> orderedCategories = new ArrayList<Object>();
    List<AssetInterface> allAssets = new ArrayList<AssetInterface>();
    AlbumInterface album;
    /**
     * Starts at 0 and changes only through setMyPhotos; nothing here derives it from the asset
     * lists.
     */
    int myPhotos = 0;

    public PhotoAdapterData(){
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public AlbumInterface getAlbum() {
        return album;
    }

    public void setAlbum(AlbumInterface album) {
        this.album = album;
    }

    public HashArrayList<Object, AssetInterface> getAssetHash() {
        return assetHash;
    }

    public void setAssetHash(HashArrayList<Object, AssetInterface> assetHash) {
        this.assetHash = assetHash;
    }

    public List<Object> getOrderedCategories() {
        return orderedCategories;
    }

    public void setOrderedCategories(List<Object> orderedCategories) {
        this.orderedCategories = orderedCategories;
    }

    public int getMyPhotos() {
        return myPhotos;
    }

    public void setMyPhotos(int myPhotos) {
        this.myPhotos = myPhotos;
    }

    public List<AssetInterface> getAllAssets() {
        return allAssets;
    }

    public void setAllAssets(List<AssetInterface> allAssets) {
        this.allAssets = allAssets;
    }
}
