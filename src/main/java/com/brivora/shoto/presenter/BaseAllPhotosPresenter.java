/*
 * Supplies grid layout rules and list data for the sectioned photo views. Span sizes come from the
 * view type reported by one of three sectioned adapters, which adapterType selects.
 * getPhotoAdapterData bundles the sorted assets, ordered headers and counts into a
 * PhotoAdapterData, and maps the header filter to the adapter's own type value.
 */
package com.brivora.shoto.presenter;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.adapters.lists.albums.AlbumViewSectionedContributorsPhotosAdapter;
import com.brivora.shoto.adapters.lists.albums.AlbumViewSectionedPhotosAdapter;
import com.brivora.shoto.adapters.lists.albums.AlbumViewSectionedUserPhotosAdapter;
import com.brivora.shoto.adapters.lists.data.PhotoAdapterData;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.util.LogUtil;

import java.util.List;

public class BaseAllPhotosPresenter {

    String TAG = this.getClass().getSimpleName();

    // adapterType selects which sectioned adapter supplies the item view type
    public int getCustomSpanSize (
            int position,
            int adapterType,
            AlbumViewSectionedPhotosAdapter albumViewSectionedTimePhotosAdapter,
            AlbumViewSectionedUserPhotosAdapter albumViewSectionedUserPhotosAdapter,
            AlbumViewSectionedContributorsPhotosAdapter albumViewSectionedContributorsPhotosAdapter){

        // Starting from the time adapter also covers adapterType 3 and any value the switch does
        // not list.
        RecyclerView.Adapter sectionedRecyclerViewAdapter = albumViewSectionedTimePhotosAdapter;

        switch (adapterType) {

            case -1:
            case 0:
            case 1:
            {
                sectionedRecyclerViewAdapter = albumViewSectionedTimePhotosAdapter;
            }
            break;
            case 2: {
                sectionedRecyclerViewAdapter = albumViewSectionedContributorsPhotosAdapter;
            }
            break;

            case 3: {

            }
            break;
            case 4: {
                sectionedRecyclerViewAdapter = albumViewSectionedUserPhotosAdapter;
            }
            break;
        }
        // The span rules below depend only on this view type, so the chosen adapter must already
        // hold the item at this position.
        int itemType = sectionedRecyclerViewAdapter.getItemViewType(position);


        switch (itemType) {

            // View type 100 spans exactly 3 columns, whatever getNumberOfGridColumns returns.
            case 100 : {
                LogUtil.controlledLog(TAG," grid layout type footer:" + itemType);
                return 3;

            }
            case 3:
            case 6:
            case 7:
            case 10:
            case 11:
            case 12:
            case 13:
            // These types fill a whole row. For example, with 4 grid columns each of them spans 4,
            // while any other type spans 1, so ordinary items sit one per cell.
            case 14: {
                return Util.getNumberOfGridColumns();
            }
            default:
                return 1;
        }
    }


    /**
     * Fills a fresh PhotoAdapterData from the arguments, then stores the header filter translated
     * into the adapter's StringHeaderType value.
     */
    public PhotoAdapterData getPhotoAdapterData(HashArrayList<Object, AssetInterface> sortedAssetsHash,List<Object> sortedOrderedHeaders,int myPhotosCount, List<AssetInterface> allAssetsTimeSorted, int headerType) {
        PhotoAdapterData photoAdapterData = new PhotoAdapterData();
        photoAdapterData.setAssetHash(sortedAssetsHash);
        photoAdapterData.setOrderedCategories(sortedOrderedHeaders);
        photoAdapterData.setMyPhotos(myPhotosCount);
        photoAdapterData.setAllAssets(allAssetsTimeSorted);
        //convert the headerType to the adapterDataType
        headerType = this.getFilterTypeForAdapter(headerType);
        photoAdapterData.setType(headerType);
        return photoAdapterData;
    }


    /**
     * Maps header filter 3 to place, 0 and -1 to lastAdded, and every other value, such as 1, 2 or
     * 4, to time. The initial lastAdded value is overwritten in every branch.
     */
    int getFilterTypeForAdapter(int headerType) {
        int ret = AlbumViewSectionedPhotosAdapter.StringHeaderType.lastAdded.value();
        if(headerType == 3) {
            ret = AlbumViewSectionedPhotosAdapter.StringHeaderType.place.value();
        } else if(headerType == 0 || headerType == -1) {
            ret = AlbumViewSectionedPhotosAdapter.StringHeaderType.lastAdded.value();
        } else {
            ret = AlbumViewSectionedPhotosAdapter.StringHeaderType.time.value();
        }
        return ret;
    }

}
