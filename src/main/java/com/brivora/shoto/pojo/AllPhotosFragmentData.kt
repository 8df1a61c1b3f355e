/*
 * Groups asset lists, sort keys, received album ids, the album-to-friend mapping and a hide flag;
 * the properties are read-only, but the lists stay mutable.
 */
package com.brivora.shoto.pojo

import com.brivora.shoto.interfaces.AssetInterface
import com.brivora.shoto.lib.HashArrayList

data class AllPhotosFragmentData(
    val toBeShownAssets: MutableList<AssetInterface>,
    val sortedPhotosList: HashArrayList<Any, AssetInterface>,
    val photosSortKeys: List<Any>,
    val albumsIdsReceived: MutableList<String>,
    val sharedAlbumIdToFriendIdsHash: HashArrayList<String, String>,
    val shouldHideReceived: Boolean,
)
