/*
 * Decides whether a map suggestion's one-time tooltip may appear and builds its text. The case is
 * chosen by whether the model's object is an Album or a Notification and by suggestionCardType.
 * canShowInfoWindow both checks and records the tooltip in shared preferences, so it answers true
 * at most once per preference key. getWindowText reads counts from the album, the local photo
 * table or the notification's JSON message, and names the first friend when one is present.
 */
package com.brivora.shoto.maps.suggestions.infoWindow

import android.content.SharedPreferences

import com.brivora.shoto.fragments.activities.mapview.MapViewDataModel
import com.brivora.shoto.lib.Constants
import com.brivora.shoto.lib.Util
import com.brivora.shoto.lib.cache.GlobalCache
import com.brivora.shoto.lib.controllers.RequestDataController
import com.brivora.shoto.lib.util.ExceptionHandler
import com.brivora.shoto.lib.util.JsonUtil
import com.brivora.shoto.lib.util.ModelUtil
import com.brivora.shoto.lib.util.PreferencesUtil
import com.brivora.shoto.models.Album
import com.brivora.shoto.models.Notification
import com.brivora.shoto.models.Photo
import com.brivora.shoto.models.Trip

import org.json.JSONException
import org.json.JSONObject

 class InfoWindowPresenter {

     /**
      * Holds the tooltip flags that canShowInfoWindow reads and writes.
      */
     val sharedPreferences: SharedPreferences

     init {
         sharedPreferences = PreferencesUtil.getPreferences()
     }

    /**
     * Album type 3 uses the orange key, Album type 2 and Notification type 0 share the blue key,
     * and Notification type 1 uses the red key; any other combination returns false. The flag is
     * written before returning true, so a second call for the same key returns false. Showing the
     * blue Album tooltip also suppresses the blue Notification one. apply() updates the in-memory
     * preferences at once and writes to disk later.
     */
    fun canShowInfoWindow(mapViewDataModel: MapViewDataModel): Boolean {
        if (mapViewDataModel.`object` is Album) {
            val album = mapViewDataModel.`object` as Album
            if (mapViewDataModel.suggestionCardType == 3) {
                val check = sharedPreferences.getBoolean("tooltip_displayed_orange_frnd_thumb", false)
                if (!check) {
                    val editor = sharedPreferences.edit()
                    editor.putBoolean("tooltip_displayed_orange_frnd_thumb", true)
                    editor.apply()
                    return true
                }
            } else if (mapViewDataModel.suggestionCardType == 2) {
                val check = sharedPreferences.getBoolean("tooltip_displayed_blue_frnd_thumb", false)
                if (!check) {
                    val editor = sharedPreferences.edit()
                    editor.putBoolean("tooltip_displayed_blue_frnd_thumb", true)
                    editor.apply()
                    return true
                }
            }
        } else if (mapViewDataModel.`object` is Notification) {
            val notification = mapViewDataModel.`object` as Notification
            if (mapViewDataModel.suggestionCardType == 0) {
                val check = sharedPreferences.getBoolean("tooltip_displayed_blue_frnd_thumb", false)
                if (!check) {
                    val editor = sharedPreferences.edit()
                    editor.putBoolean("tooltip_displayed_blue_frnd_thumb", true)
                    editor.apply()
                    return true
                }
            } else if (mapViewDataModel.suggestionCardType == 1) {
                val check = sharedPreferences.getBoolean("tooltip_displayed_red_frnd_thumb", false)
                if (!check) {
                    val editor = sharedPreferences.edit()
                    editor.putBoolean("tooltip_displayed_red_frnd_thumb", true)
                    editor.apply()
                    return true
                }
            }
        }
        return false
    }


    /**
     * Returns an empty string for any object or card type not handled below. When friendList has a
     * non-null first entry, its fancyName is used; otherwise the text says your friend.
     */
    fun getWindowText(mapViewDataModel: MapViewDataModel): String {
        var content = ""

        if (mapViewDataModel.`object` is Album) {
            val album = mapViewDataModel.`object` as Album
            if (mapViewDataModel.suggestionCardType == 3) {
                val trip = getTrip(album)
                val isTripAvailable = trip == null
                // Only the photo count enters this text.
                val photoCount = album.getPhotoCount(Constants.user_id(), false)
                val videoCount = album.getVideoCount(Constants.user_id(), false)
                val friendCount = RequestDataController(album, isTripAvailable).recommendedCount.toInt()
                if (mapViewDataModel.friendList.size > 0 && mapViewDataModel.friendList[0] != null) {
                    content = "You took " + Util.getPluralPhotos(photoCount) + " with " + mapViewDataModel.friendList[0].fancyName + " here."
                } else {
                    content = "You took " + Util.getPluralPhotos(photoCount) + " with your friend here."
                }
            } else if (mapViewDataModel.suggestionCardType == 2) {
                if (mapViewDataModel.friendList.size > 0 && mapViewDataModel.friendList[0] != null) {
                    // Photos and videos are summed here, so 4 photos and 1 video give the plural
                    // wording for 5.
                    content = "You have " + Util.getPluralPhotos((album.getPhotoCount(Constants.user_id(), false) + album.getVideoCount(Constants.user_id(), false))) + " of " + mapViewDataModel.friendList[0].fancyName
                } else {
                    content = "You have " + Util.getPluralPhotos((album.getPhotoCount(Constants.user_id(), false) + album.getVideoCount(Constants.user_id(), false))) + " of your friend"
                }
            }
        } else if (mapViewDataModel.`object` is Notification) {
            val notification = mapViewDataModel.`object` as Notification
            if (mapViewDataModel.suggestionCardType == 0) {
                val itemIds = JsonUtil.toSet<String>(notification.items)
                // The count is the number of rows ModelUtil.getColumnIn returns for the
                // notification's item IDs with Status = 'active'.
                val p = ModelUtil.getColumnIn(Photo::class.java, "PhotoId", "PhotoId", ModelUtil.ParamsList(itemIds), "Status = 'active'")
                if (mapViewDataModel.friendList != null && !mapViewDataModel.friendList.isEmpty() && mapViewDataModel.friendList[0] != null) {
                    content = "You have " + Util.getPluralPhotos(p!!.size) + " of " + mapViewDataModel.friendList[0].fancyName
                } else {
                    content = "You have " + Util.getPluralPhotos(p!!.size) + " of your friend"
                }
            } else if (mapViewDataModel.suggestionCardType == 1) {
                var photoCount = 0
                try {
                    val json = JSONObject(notification.message)
                    // Photo and video counts come from the pc and vc fields of the message JSON.
                    // If the message does not parse, the error is reported and the text is built
                    // with a count of 0.
                    photoCount = JsonUtil.safeJsonInt(json, "pc") + JsonUtil.safeJsonInt(json, "vc")
                } catch (e: JSONException) {
                    ExceptionHandler.sendException(e)
                }

                if (mapViewDataModel.friendList != null && !mapViewDataModel.friendList.isEmpty() && mapViewDataModel.friendList[0] != null) {
                    content = "${mapViewDataModel.friendList[0].fancyName} has ${Util.getPluralPhotos(photoCount)} of you."
                } else {
                    content = "Your friend has ${Util.getPluralPhotos(photoCount)} of you."
                }
            }
        }
        return content
    }


     /**
      * A null album returns null without touching the cache; otherwise the trip is looked up by
      * albumId.
      */
     protected fun getTrip(selectedAlbum: Album?): Trip? {
         if (selectedAlbum == null) {
             return null
         }
         return GlobalCache.getInstance().getTripForAlbum(selectedAlbum.albumId)
     }
}
