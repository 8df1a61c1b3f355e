/*
 * Bundles the counts, asset lists, matched albums and optional person models needed for one face
 * detail into a single value, so they can be passed as one object.
 */
package com.brivora.shoto.pojo.faceDetailView

import com.brivora.shoto.interfaces.AssetInterface
import com.brivora.shoto.interfaces.TaggableModel
import com.brivora.shoto.lib.HashArrayList
import com.brivora.shoto.models.Album
import com.brivora.shoto.models.Contact
import com.brivora.shoto.models.Face
import com.brivora.shoto.models.Friend

/**
 * As a data class it gets equals, hashCode, copy and componentN from every property below; the
 * vals only fix references, so the ArrayList, HashSet and HashArrayList contents can still change,
 * and no count is checked for range.
 */
data class AsyncOutputLoaderData(
    val albumsIdsInvited: ArrayList<String>,
    val sharedAlbumIdToFriendIdsHash: HashArrayList<String, String>,
    val showReceived: Boolean,
    val unrequestedPhotos: Int,
    val unrequestedVideos: Int,
    val face: Face?,
    val faceAssetIds: HashSet<String>,
    val matchedAlbums: ArrayList<Album>,
    val matchedPhotoCount: Int,
    val matchedVideoCount: Int,
    val totalPhotoCount: Int,
    val isMyFace: Boolean,
    val assetInterface: AssetInterface?,
    val taggedUser: TaggableModel?,
    val isFriend: Boolean,
    val receivedPhotos: Int,
    val receivedVideos: Int,
    val facePhotos: ArrayList<AssetInterface>,
    val matchedPhotos: ArrayList<AssetInterface>,
    val friendName: String,
    val location: String,
    val friend: Friend?,
    val contact: Contact?
)
