/*
 * Receiver for adapter data: loader-footer state, an empty result, cursor-backed albums, a full
 * data set with headers and album-to-asset matches, or appended assets. Each call that sets data
 * also carries an int albumIndex.
 */
package com.brivora.shoto.interfaces;

import com.brivora.shoto.adapters.lists.data.PhotoAdapterData;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.models.Album;

import java.util.List;

public interface AdapterDataControlsCallback {
    void onLoaderStateChanged(boolean showFooterLoader);
    void onEmptyDataSet();

    void onSetCursorData(List<Album> albums, int albumIndex);
    void onSetData(PhotoAdapterData albums, List<String> headers, HashArrayList<String, String> albumAssetMatches, boolean updateEye, int albumIndex);
    void onAddData(List<AssetInterface> assets, int albumIndex);
}
