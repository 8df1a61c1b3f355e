/*
 * Holds one named section of assets, fixed at construction; totalPhotos is stored as passed rather
 * than counted from the assets list, so the two need not match.
 */
package com.brivora.shoto.adapters.lists.data;

import com.brivora.shoto.interfaces.AssetInterface;

import java.util.List;

public class OtherSection {
    private int totalPhotos;
    private String sectionName;
    private List<AssetInterface> assets;

    public OtherSection(String sectionName, List<AssetInterface> assets, int totalPhotos){
        this.sectionName = sectionName;
        this.assets = assets;
        this.totalPhotos = totalPhotos;
    }

    public String getSectionName() {
        return sectionName;
    }

    public List<AssetInterface> getAssets() {
        return assets;
    }

    public int getTotalPhotos(){
        return totalPhotos;
    }

}
