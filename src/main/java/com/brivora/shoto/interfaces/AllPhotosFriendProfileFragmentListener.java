/*
 * Repeats the nine AllPhotosFragmentListener members without extending it, and adds select-all,
 * the full asset list and a share handler. As a result, neither type can stand in for the other.
 */
package com.brivora.shoto.interfaces;

import java.util.List;
import java.util.Set;

public interface AllPhotosFriendProfileFragmentListener {
    void onAssetsSelected(Set<AssetInterface> selectedAssetList);

    boolean isEditable();

    void onFilesHide();

    void onFilesDeleted();

    void notifyDataSetChanged();

    void setEditable(boolean b);

    void setFilter(int photosFilterType);

    void removeItem(AssetInterface asset);

    Set<AssetInterface> getSelectedList();

    void selectAllPhotos(boolean b);

    List<AssetInterface> getAllPhotosList();

    void handleShare();
}
