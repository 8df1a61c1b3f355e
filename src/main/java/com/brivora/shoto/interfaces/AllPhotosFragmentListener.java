/*
 * Controls an all-photos list: edit mode, a filter type, selection, item removal, and hide or
 * delete notices.
 */
package com.brivora.shoto.interfaces;

import java.util.Set;

public interface AllPhotosFragmentListener {
    void onAssetsSelected(Set<AssetInterface> selectedAssetList);

    boolean isEditable();

    void onFilesHide();

    void onFilesDeleted();

    void notifyDataSetChanged();

    void setEditable(boolean b);

    void setFilter(int photosFilterType);

    void removeItem(AssetInterface asset);

    Set<AssetInterface> getSelectedList();
}
