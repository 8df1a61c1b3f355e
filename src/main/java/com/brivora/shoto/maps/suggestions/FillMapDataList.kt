/*
 * Builds map marker models for suggestion cards and appends them to a list the caller owns.
 * getLocationFromAlbumId picks a location, the card object and a friend list based on the card
 * object and its type. It gives the model the id after the list's last entry and adds it to the
 * list. It then fills the model's tooltip, badge and info window text through addExtraDataOnModel.
 * For album cards other than face-found, the friend list merges the album's unrequested, requested
 * and, when allowed, request-again friend ids, then loads the matching friends from the database.
 * The method is synchronized on the instance, so calls through one instance assign ids one at a
 * time.
 */
package com.brivora.shoto.maps.suggestions

import com.activeandroid.query.Select
import com.google.android.gms.maps.model.LatLng
import com.brivora.shoto.fragments.activities.mapview.MapViewDataModel
import com.brivora.shoto.lib.States
import com.brivora.shoto.lib.cache.GlobalCache
import com.brivora.shoto.lib.controllers.RequestDataController
import com.brivora.shoto.lib.util.ExceptionHandler
import com.brivora.shoto.lib.util.JsonUtil
import com.brivora.shoto.lib.util.ModelUtil
import com.brivora.shoto.lib.util.NotificationPresenter
import com.brivora.shoto.maps.suggestions.infoWindow.InfoWindowPresenter
import com.brivora.shoto.maps.suggestions.textProvider.TooltipTextProvider
import com.brivora.shoto.models.Album
import com.brivora.shoto.models.Face
import com.brivora.shoto.models.Friend
import com.brivora.shoto.models.Notification
import com.brivora.shoto.models.Trip
import org.json.JSONException
import org.json.JSONObject

class FillMapDataList {
    /**
     * These text helpers are shared by every model this instance fills.
     */
    val tooltipTextProvider = TooltipTextProvider()
    val infoWindowPresenter = InfoWindowPresenter()

    /**
     * Returns the model that was added to the list, or null when nothing was added. Nothing is
     * added for a request-face notification without a friend, a message that is not JSON, any
     * other notification without an album, or an object that is neither an album nor a
     * notification.
     */
    @Synchronized fun getLocationFromAlbumId(
        suggestionsCardType: Int,
        `object`: Any,
        mapViewDataModelArrayList: ArrayList<MapViewDataModel>
    ): MapViewDataModel? {

        var mapViewDataModel: MapViewDataModel? = null
        // Ids start at 101 for an empty list and otherwise follow the last element's id. For
        // example, if the last model has id 105, the new model gets 106.
        var id = 101
        if (mapViewDataModelArrayList.size != 0) {
            id = mapViewDataModelArrayList[mapViewDataModelArrayList.size - 1].id + 1
        }

        if (`object` is Album) {
            val album = `object` as Album
            // Face-found cards (type 2) get an empty friend list; instead they collect the faces
            // of each valid face-found notification for the album.
            if (suggestionsCardType == 2) {
                // Unlike the check in ActionTakenOnCard, this query does not filter on the
                // UpdatedRecently or Visibility columns.
                var notifications = Select()
                        .from(Notification::class.java)
                        .where("targetId = ? AND kind = ? AND Type = 'activity' ", album.albumId, States.notificationType.faces_found.value())
                        .execute<Notification>()
                val faceList1:java.util.ArrayList<Face> = java.util.ArrayList()
                for(notification in notifications){
                    val notificationPresenter:NotificationPresenter = NotificationPresenter(notification, 1)
                    if(notificationPresenter.isValid()){
                        // Null entries are dropped, so faceList holds only real faces.
                        faceList1.addAll(notificationPresenter.getFaces().filter{it != null})
                    }
                }
                val friendList = java.util.ArrayList<Friend>()
                mapViewDataModel = MapViewDataModel(id, album.getLocationPair(), `object`, friendList, false)
                mapViewDataModelArrayList.add(mapViewDataModel)
                addExtraDataOnModel(suggestionsCardType, mapViewDataModel)
                // faceList is assigned after addExtraDataOnModel, so the tooltip, badge and window
                // text are computed before the faces are attached.
                mapViewDataModel.faceList = faceList1;
                return mapViewDataModel
            } else {
                // Every other album card type shows the friends collected by getFriends.
                val friendList = getFriends(album)
                mapViewDataModel = MapViewDataModel(id, album.getLocationPair(), `object`, friendList, false)
                mapViewDataModelArrayList.add(mapViewDataModel)
                addExtraDataOnModel(suggestionsCardType, mapViewDataModel)
            }
        } else if (`object` is Notification) {
            if (suggestionsCardType == 1) {//request face card object has friend and message with album_lat lng
                val msg = `object` as Notification
                if (msg.friend == null) return null
                try {
                    val jsonObject = JSONObject(msg.message)
                    // If either coordinate is missing, location stays null and the model is
                    // created without a position.
                    var lat: Double? = JsonUtil.safeJsonDouble(jsonObject, "album_lat")
                    var lng: Double? = JsonUtil.safeJsonDouble(jsonObject, "album_lng")

                    var location: LatLng? = null
                    if (lat != null && lng != null)
                        location = LatLng(lat, lng)

                    val friendList = ArrayList<Friend>()
                    // The friend is not null here because of the check above.
                    friendList.add(`object`.friend)
                    mapViewDataModel = MapViewDataModel(id, location, `object`, friendList, false)
                    mapViewDataModelArrayList.add(mapViewDataModel)
                    addExtraDataOnModel(suggestionsCardType, mapViewDataModel)
                } catch (e: JSONException) {
                    // A parse failure is reported and no model is added, so null is returned.
                    ExceptionHandler.sendException(e)
                }

            } else {
                val notification = `object` as Notification
                // Other notification cards take their position from their album; with no album,
                // nothing is added and null is returned.
                val album = notification.album
                if (album != null) {
                    val friendList = ArrayList<Friend>()
                    friendList.add(notification.friend)
                    mapViewDataModel = MapViewDataModel(id, album.getLocationPair(), `object`, friendList, false)
                    mapViewDataModelArrayList.add(mapViewDataModel!!)
                    addExtraDataOnModel(suggestionsCardType, mapViewDataModel!!)
                }
            }
            return mapViewDataModel
        }
        return mapViewDataModel
    }

    /**
     * The caller must have set the model's id, location, object and friends first, because the
     * text providers receive the whole model. The card type is stored before any provider is
     * called.
     */
    private fun addExtraDataOnModel(suggestionsCardType: Int, mapViewDataModel: MapViewDataModel) {

        mapViewDataModel.suggestionCardType = suggestionsCardType
        mapViewDataModel.name = tooltipTextProvider.getThumbnailTooltipName(mapViewDataModel)
        mapViewDataModel.location = tooltipTextProvider.getThumbnailTooltipLocation(mapViewDataModel)

        mapViewDataModel.badgeCountText = tooltipTextProvider.getTotalSuggestionCardsFriendHave(mapViewDataModel)
        mapViewDataModel.tooltipWindowText = infoWindowPresenter.getWindowText(mapViewDataModel)


    }

    /**
     * Friend ids are merged into a set, so a friend who appears in several request maps is
     * searched for only once. The result holds the Friend rows whose OtherId is in that set.
     */
    protected fun getFriends(album: Album): List<Friend> {
        val trip = getTrip(album)
        // The second argument is true when the global cache has no trip for the album.
        val requestDataController = RequestDataController(album, trip == null)

        val friendHash = HashSet<String>()
        friendHash.addAll(requestDataController.unrequestedFriendsShareHash.keys)
        friendHash.addAll(requestDataController.requestedFriendsShareHash.keys)
        val requestAgain = requestDataController.requestAgain()
        // Request-again friends are included only when requestAgain() returns true.
        if (requestAgain!!) {
            friendHash.addAll(requestDataController.requestAgainFriendsShareHash.keys)
        }
        return ModelUtil.searchIn(Friend::class.java, "OtherId", ModelUtil.ParamsList(friendHash))
    }

    /**
     * Same lookup as ActionTakenOnCard.getTrip: null for a null album, otherwise the cached trip
     * for its id.
     */
    protected fun getTrip(album: Album?): Trip? {
        return if (album == null) null else GlobalCache.getInstance().getTripForAlbum(album.albumId)
    }

}
