/*
 * Builds the caption and helper values for a map of suggestion cards. handleShareGetPhotos keeps
 * only the cards inside the map's visible region. It then passes running totals through
 * calculatePhotosCount for each card and each nested card, and turns the totals into a "Share … &
 * get …" caption. Other methods decide whether two located cards are close enough to merge, find
 * the newest located card's position by sorting on creation date, and load a circular placeholder
 * bitmap. The isShowBiggerThumbnail setter keeps the thumbnail provider's flag equal to this
 * presenter's flag.
 */
package com.brivora.shoto.maps.suggestions

import android.graphics.Bitmap
import android.location.Location

import com.bumptech.glide.Glide
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.brivora.shoto.R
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

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONException
import org.json.JSONObject

class SuggestionsMapPresenter(val thumbnailProviderTagAndShare: ThumbnailProviderTagAndShare) {

    var isShowBiggerThumbnail = false
        set(showBiggerThumbnail) {
            field = showBiggerThumbnail
            // Forwarding here means that setting the flag through the presenter always updates the
            // provider too.
            thumbnailProviderTagAndShare.isShowBiggerThumbnail = showBiggerThumbnail
        }


    var maxZoomOnce = AtomicBoolean(true)

    /**
     * Null entries and cards without a position are dropped before counting. Top-level visible
     * cards are counted first, then their nested mapViewDataModelList entries. Nested entries are
     * counted without their own bounds check.
     */
    fun handleShareGetPhotos(paginationEnded: Boolean, mapView: GoogleMap, items: List<MapViewDataModel?>): String {
        val thisItems = ArrayList<MapViewDataModel>()
        for (item in items) {
            if (item != null) {
                val latLng = item.latLng
                val projection = mapView.projection
                val bounds = projection.visibleRegion.latLngBounds
                if (latLng != null && bounds.contains(latLng)) {
                    thisItems.add(item)
                }
            }
        }

        var totalSharedPhotoCount = 0
        var totalRecommendedPhotoCount = 0
        for (model in thisItems) {
            // calculatePhotosCount returns new totals rather than mutating anything, so each
            // result must be written back before the next card is counted.
            val totalPhotos = calculatePhotosCount(model, totalSharedPhotoCount, totalRecommendedPhotoCount)
            totalSharedPhotoCount = totalPhotos.first
            totalRecommendedPhotoCount = totalPhotos.second
        }

        for (item in thisItems) {
            val mapViewDataModels = item.mapViewDataModelList
            if (mapViewDataModels != null) {
                for (innerItem in mapViewDataModels) {
                    val totalPhotos =
                        calculatePhotosCount(innerItem, totalSharedPhotoCount, totalRecommendedPhotoCount)
                    totalSharedPhotoCount = totalPhotos.first
                    totalRecommendedPhotoCount = totalPhotos.second
                }
            }
        }

        // With shared 3 and recommended 0, only the "Share" branch matches. When both totals are
        // 0, paginationEnded chooses between the final message and the still-searching one.
        return if (totalSharedPhotoCount != 0 && totalRecommendedPhotoCount != 0) {
            "Share " + Util.getPluralPhotos(totalSharedPhotoCount) + " & get " + Util.getPluralPhotos(
                totalRecommendedPhotoCount
            )
        } else if (totalSharedPhotoCount != 0 && totalRecommendedPhotoCount == 0) {
            "Share " + Util.getPluralPhotos(totalSharedPhotoCount)
        } else if (totalSharedPhotoCount == 0 && totalRecommendedPhotoCount != 0) {
            "Get " + Util.getPluralPhotos(totalRecommendedPhotoCount)
        } else {
            if (paginationEnded) {
                "No photos found"
            } else {
                Util.getString(R.string.seraching_for_more_photos)
            }
        }
    }

    /**
     * Adds one card's counts to the totals passed in and returns the pair as (shared,
     * recommended). Album cards count only for suggestionCardType 2 or 3. Any other object is cast
     * to Notification and counts only for types 0 or 1. Any other type returns the totals
     * unchanged, and a non-Album, non-Notification object throws ClassCastException at the cast.
     */
    fun calculatePhotosCount(
        mapViewDataModel: MapViewDataModel,
        totalSharedPhotoCount: Int,
        totalRecommendedPhotoCount: Int
    ): Pair<Int, Int> {
        var totalSharedPhotoCount = totalSharedPhotoCount
        var totalRecommendedPhotoCount = totalRecommendedPhotoCount
        if (mapViewDataModel.`object` is Album) {
            val album = mapViewDataModel.`object` as Album
            // Type 2 adds the user's own photos plus videos to the shared total only.
            if (mapViewDataModel.suggestionCardType == 2) {
                val sharedPhotos = album.getPhotoCount(Constants.user_id(), false) + album.getVideoCount(
                    Constants.user_id(),
                    false
                )
                totalSharedPhotoCount += sharedPhotos
            } else if (mapViewDataModel.suggestionCardType == 3) {
                var sharedPhotos = album.getPhotoCount(Constants.user_id(), false) + album.getVideoCount(
                    Constants.user_id(),
                    false
                )
                totalSharedPhotoCount += sharedPhotos
                // Type 3 also adds the request controller's recommended count. isAlert is true
                // when the cache has no trip for this album, and the !! throws if recommendedCount
                // is null.
                val isAlert = getTrip(album) == null
                val remoteRequestCount = RequestDataController(album, isAlert).recommendedCount!!
                totalRecommendedPhotoCount += remoteRequestCount
            }
        } else {
            val notification = mapViewDataModel.`object` as Notification
            if (mapViewDataModel.suggestionCardType == 0) {
                // Type 0 counts Photo rows whose PhotoId is in the notification's item set and
                // whose status is active, so inactive or unknown ids add nothing.
                val photoCount = ModelUtil.getColumnIn(
                    Photo::class.java, "PhotoId", "PhotoId",
                    ModelUtil.ParamsList(JsonUtil.toSet(notification.items)), "Status = 'active'"
                ).size
                totalSharedPhotoCount += photoCount
            } else if (mapViewDataModel.suggestionCardType == 1) {
                try {
                    // Type 1 reads "pc" and "vc" from the message JSON, so pc 4 and vc 1 add 5
                    // recommended. A malformed message is reported and adds nothing.
                    val jsonObjectMeta = JSONObject(notification.message)
                    val pc = JsonUtil.safeJsonInt(jsonObjectMeta, "pc")
                    val vc = JsonUtil.safeJsonInt(jsonObjectMeta, "vc")
                    totalRecommendedPhotoCount += pc + vc
                } catch (e: JSONException) {
                    ExceptionHandler.sendException(e)
                }

            }
        }
        return Pair(totalSharedPhotoCount, totalRecommendedPhotoCount)
    }

    fun createTempBitmap(): Bitmap {
        // The bitmap is square, 65 dp on each side converted to pixels, and circle-cropped.
        val newSize = Util.dpToPx(65)
        // get() blocks the calling thread until Glide has decoded the drawable.
        return Glide.with(Util.getAnyContext())
            .asBitmap()
            .load(R.drawable.ic_user)
            .circleCrop()
            .override(newSize, newSize)
            .submit()
            .get()
    }

    internal fun getTrip(album: Album?): Trip? {
        return if (album == null) {
            null
        } else {
            // The trip is looked up in the shared cache by albumId, so this returns null for a
            // null album or an album with no cached trip.
            GlobalCache.getInstance().getTripForAlbum(album.albumId)
        }

    }

    fun shouldMergeTwoItems(iModel: MapViewDataModel, jModel: MapViewDataModel): Boolean {
        // The null checks short-circuit before getDistanceBetweenTwoModel, whose !! would
        // otherwise throw. Location.distanceTo is in meters, so cards 30 m apart merge and cards
        // 50 m or more apart do not.
        return if (iModel.latLng != null && jModel.latLng != null && getDistanceBetweenTwoModel(
                iModel,
                jModel
            ) < 50
        ) true else false
    }

    fun getDistanceBetweenTwoModel(iModel: MapViewDataModel, jModel: MapViewDataModel): Float {
        // The provider strings are only labels. The distance depends only on latitude and
        // longitude, and both latLng values must be non-null.
        val locationA = Location(iModel.id.toString())
        locationA.latitude = iModel.latLng!!.latitude
        locationA.longitude = iModel.latLng!!.longitude

        val locationB = Location(jModel.toString())
        locationB.latitude = jModel.latLng!!.latitude
        locationB.longitude = jModel.latLng!!.longitude

        return locationA.distanceTo(locationB)
    }

    fun getLatestLatLongCard(items: List<MapViewDataModel>): LatLng? {
        val modelsSuggestion = ArrayList<MapViewDataModel>()
        var latLngLatest: LatLng? = null

        // An empty list, or one with no located item, returns null.
        if (items.size > 0) {
            for (i in items.indices) {
                if (items[i].latLng != null) {
                    modelsSuggestion.add(items[i])
                }
            }

            // With no located item, null is returned.
            if (modelsSuggestion.size > 0) {
                try {
                    // Sorting reorders the local modelsSuggestion copy, so the caller's list keeps
                    // its order. If sorting throws, the first located item in input order is used
                    // instead.
                    sortSuggestionCardsBasedOnDate(modelsSuggestion)
                    latLngLatest = modelsSuggestion[0].latLng
                } catch (ignore: Exception) {
                    latLngLatest = modelsSuggestion[0].latLng
                }

            }
        }

        return latLngLatest
    }

    /**
     * Sorts in place, so the list passed in must actually be mutable, even though the parameter is
     * typed List.
     */
    fun sortSuggestionCardsBasedOnDate(friendCollection: List<MapViewDataModel>) {
        // Orders cards newest first by their creation date
        class StringDateComparator : Comparator<MapViewDataModel> {
            /**
             * The 'Z' is matched as a literal and no time zone is set, so both dates are parsed in
             * the device's default zone. A new formatter is made for each sort call.
             */
            var dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")

            override fun compare(lhs: MapViewDataModel, rhs: MapViewDataModel): Int {
                var leftDate: String? = null
                var rightDate: String? = null

                if (lhs.`object` is Album) {
                    leftDate = (lhs.`object` as Album).createdAt
                } else if (lhs.`object` is Notification) {
                    leftDate = (lhs.`object` as Notification).createdAt
                }

                if (rhs.`object` is Album) {
                    rightDate = (rhs.`object` as Album).createdAt
                } else if (rhs.`object` is Notification) {
                    rightDate = (rhs.`object` as Notification).createdAt
                }

                try {
                    // Comparing right to left gives descending order: a later rhs yields a
                    // positive result and puts lhs after it. A null createdAt makes parse throw
                    // something other than ParseException, which escapes the comparator.
                    return dateFormat.parse(rightDate).compareTo(dateFormat.parse(leftDate))
                } catch (e: ParseException) {
                    ExceptionHandler.sendException(e)
                }

                // Dates that fail to parse compare as equal.
                return 0
            }//end compare

        }
        // Collections.sort is stable, so cards that compare equal keep their relative order.
        Collections.sort(friendCollection, StringDateComparator())//end collections sort
    }

}
