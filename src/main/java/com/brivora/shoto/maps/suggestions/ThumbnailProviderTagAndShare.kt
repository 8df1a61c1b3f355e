/*
 * Supplies text and layout for suggestion cards and markers. displayTotalSuggestionCardsFriendHave
 * turns a MapViewDataModel into a count string, using its object type and suggestionCardType.
 * setLayoutParams sizes a thumbnail container and its images by how many images there are.
 */
package com.brivora.shoto.maps.suggestions

import android.widget.RelativeLayout

import com.facebook.drawee.view.SimpleDraweeView
import com.brivora.shoto.fragments.activities.mapview.MapViewDataModel
import com.brivora.shoto.lib.Constants
import com.brivora.shoto.lib.Util
import com.brivora.shoto.lib.cache.GlobalCache
import com.brivora.shoto.lib.controllers.RequestDataController
import com.brivora.shoto.lib.util.ExceptionHandler
import com.brivora.shoto.lib.util.JsonUtil
import com.brivora.shoto.lib.util.ModelUtil
import com.brivora.shoto.models.Album
import com.brivora.shoto.models.Notification
import com.brivora.shoto.models.Photo
import com.brivora.shoto.models.Trip

import org.json.JSONException
import org.json.JSONObject

class ThumbnailProviderTagAndShare {

    var isShowBiggerThumbnail: Boolean = false

    /**
     * Given a MapModel, returns the number of photos and videos to show on its suggestion card,
     * or an empty string if the card type is not handled.
     */
    fun displayTotalSuggestionCardsFriendHave(mapViewDataModel: MapViewDataModel): String {
        // Album cards handle types 2 and 3. Any other object is cast to Notification, which throws
        // if it is neither, and handles types 0 and 1. Every other combination returns an empty
        // string.
        if (mapViewDataModel.`object` is Album) {
            val album = mapViewDataModel.`object` as Album
            if (mapViewDataModel.suggestionCardType == 3) {
                // An album with no cached trip passes true here to RequestDataController. Its
                // recommendedCount is force-unwrapped and added to the current user's photo and
                // video counts.
                val showsBoth = getTrip(album) == null
                val totalPhotos = (album.getPhotoCount(Constants.user_id(), false) + album.getVideoCount(Constants.user_id(), false)) + RequestDataController(album, showsBoth).recommendedCount!!
                return "" + totalPhotos
            } else if (mapViewDataModel.suggestionCardType == 2) {
                if (album.albumId == "5c8610758190d64305000001") {
                    val hi = "Hi"
                    print(hi)
                }
                val totalPhotos = album.getPhotoCount(Constants.user_id(), false) + album.getVideoCount(Constants.user_id(), false)
                return "" + totalPhotos
            }
        } else {
            val notification = mapViewDataModel.`object` as Notification
            if (mapViewDataModel.suggestionCardType == 0) {
                val notificationIds = JsonUtil.toSet<String>(notification.items)
                // Counts only active Photo rows whose PhotoId appears in the notification's JSON
                // item set. Duplicates in the set cannot inflate the count, and ids not stored
                // locally are not counted.
                val columnIn = ModelUtil.getColumnIn(Photo::class.java, "PhotoId", "PhotoId", ModelUtil.ParamsList(notificationIds), "Status = 'active'")
                return "" + columnIn.size
            } else if (mapViewDataModel.suggestionCardType == 1) {
                var totalPhotos = 0
                try {
                    // The message is JSON carrying "pc" and "vc" counts. For example, pc 4 and vc
                    // 1 gives "5". Malformed JSON is reported and the card shows "0".
                    val numberTags = JSONObject(notification.message)
                    totalPhotos = JsonUtil.safeJsonInt(numberTags, "pc") + JsonUtil.safeJsonInt(numberTags, "vc")
                } catch (e: JSONException) {
                    ExceptionHandler.sendException(e)
                }
                return "" + totalPhotos
            }
        }
        return ""
    }

    /**
     * Returns null for a null album or when GlobalCache holds no trip for the album id.
     */
    protected fun getTrip(album: Album?): Trip? {
        var trip: Trip? = null
        if (album != null) {
            trip = GlobalCache.getInstance().getTripForAlbum(album.albumId)
        }
        return trip
    }

    /**
     * Both the container and the images must already hold RelativeLayout.LayoutParams, or the
     * casts throw. An empty list takes the multi-item width. Every width passes through
     * Util.dpToPx, and each image is made square.
     */
    fun setLayoutParams(relThumbContainer: RelativeLayout, markerImageList: ArrayList<SimpleDraweeView>, widthForSingleItem: Int, widthForMultiItem: Int, dimensForEachImage: Int) {
        if (markerImageList.size == 1) {
            var params = relThumbContainer.layoutParams as RelativeLayout.LayoutParams
            params.width = Util.dpToPx(widthForSingleItem.toFloat()).toInt()
            relThumbContainer.layoutParams = params
        } else {
            var params = relThumbContainer.layoutParams as RelativeLayout.LayoutParams
            params.width = Util.dpToPx(widthForMultiItem.toFloat()).toInt()
            relThumbContainer.layoutParams = params
        }

        for (markerImage in markerImageList) {
            var params = markerImage.layoutParams as RelativeLayout.LayoutParams
            params.width = Util.dpToPx(dimensForEachImage.toFloat()).toInt()
            params.height = Util.dpToPx(dimensForEachImage.toFloat()).toInt()
            markerImage.layoutParams = params
        }
    }
}
