/*
 * Decides whether the user has already acted on a map suggestion card, and reports such actions to
 * analytics. The card type number selects the check: types 3 and 2 apply to albums, and types 0
 * and 1 apply to notifications. Any other pairing of type and object returns false. Every object
 * that is not an album is treated as a notification. The checks query local tables for shares,
 * photo requests, album photos and face-found notifications, and they read the album's trip from
 * the global cache.
 */
package com.brivora.shoto.maps.suggestions

import android.text.TextUtils
import com.activeandroid.query.Select
import com.brivora.shoto.lib.States
import com.brivora.shoto.lib.analytics.AnalyticsLib
import com.brivora.shoto.lib.analytics.AnalyticsStrings
import com.brivora.shoto.lib.analytics.EventProperties
import com.brivora.shoto.lib.cache.GlobalCache
import com.brivora.shoto.lib.controllers.RecommendedCountController
import com.brivora.shoto.lib.util.ExceptionHandler
import com.brivora.shoto.lib.util.JsonUtil
import com.brivora.shoto.lib.util.NotificationPresenter
import com.brivora.shoto.models.Album
import com.brivora.shoto.models.Notification
import com.brivora.shoto.models.PhotosRequest
import com.brivora.shoto.models.Share
import com.brivora.shoto.models.Trip
import org.json.JSONObject

class ActionTakenOnCard {

    /**
     * A null object returns false. Each branch returns true only when it finds its evidence of an
     * action, and every other path falls through to false.
     */
    fun checkActionTakenOrNot(type: Int, `object`: Any?): Boolean {
        if (`object` == null) return false

        if (`object` is Album) {
            val album = `object`
            if (type == 3) {
                val trip = getTrip(album)
                // The count is a pair, and the card counts as acted on only when the first value
                // is above zero and the second is zero. For example, (2, 0) returns true, while
                // (2, 1) and (0, 0) return false.
                val value = RecommendedCountController().getRequestedCount(album, trip)
                if (value.first.toInt() > 0 && value.second == 0)
                    return true
            } else if (type == 2) {
                // Loads this album's face-found activity notifications that are marked valid in
                // UpdatedRecently and have normal visibility.
                val notifications = Select()
                        .from(Notification::class.java)
                        .where("UpdatedRecently = '${States.notificationState.valid.value()}' AND Kind = ? AND TargetId = ? AND Visibility = ? AND Type = 'activity'", States.notificationType.faces_found.value(), album.albumId, States.notificationVisibility.normal.value())
                        .execute<Notification>()
                // The card counts as acted on when none of these notifications passes the
                // presenter's validity check, which includes the case where the query finds none.
                return notifications.filter { NotificationPresenter(it, 1).isValid() }.isEmpty()
            }
        } else {
            // Every card object that is not an album is a notification
            `object` as Notification
            if (type == 0) {
                // Takes the most recently updated active share between the notification's album
                // and its subject.
                val share = Select().from(Share::class.java)
                        .where("Status = ? AND AlbumId = ? AND OtherId = ?", States.status.active.value(), `object`.album!!.albumId, `object`.subjectId)
                        .orderBy("UpdatedAt DESC")
                        .executeSingle<Share>()
                // The card counts as acted on only if that share was updated strictly after the
                // notification was created.
                if (share != null && share.updatedAt.compareTo(`object`.createdAt) > 0) {
                    return true
                }
            } else if (type == 1) {
                var isOtherSharedAfterRequest = false
                var isReceivedRecently = false
                try {
                    // A message that is not valid JSON throws here, before either check runs, so
                    // both flags stay false and the method returns false.
                    val jsonMessage = JSONObject(`object`.message)
                    val albumId = JsonUtil.safeJsonString(jsonMessage, "album_id")
                    // True if any photos request targets this notification's id.
                    isReceivedRecently = Select()
                            .from(PhotosRequest::class.java)
                            .where("TargetId = ?", `object`.notificationId)
                            .exists()

                    // Without an album id in the message, only the request check can mark the card
                    // as acted on.
                    if (!TextUtils.isEmpty(albumId)) {
                        val album = Select().from(Album::class.java)
                                .where("Status = ? AND AlbumId = ?", States.status.active.value(), albumId)
                                .executeSingle<Album>()
                        //isOtherSharedAfterRequest becomes true if shared
                        isOtherSharedAfterRequest = album != null && album.getPhotoCount(`object`.subjectId, false) > 0
                    }
                } catch (e: Exception) {
                    ExceptionHandler.sendException(e)
                }

                // Either a share of photos by the subject in the active album or an existing
                // photos request is enough.
                if (isOtherSharedAfterRequest || isReceivedRecently) {
                    return true
                }
            }
        }
        return false
    }

    /** Reports that the action of the card with this id and card type was taken. */
    fun handleActionTakenOnAlbum(id: Int, type: Int) {
        AnalyticsLib.track(AnalyticsStrings.mv_action_taken_on_suggestion_card, EventProperties("Id", id, "CardType", type))
    }

    /**
     * A null album gives null; otherwise the result is the trip the global cache holds for the
     * album id.
     */
    internal fun getTrip(album: Album?): Trip? {
        return if (album == null) null else GlobalCache.getInstance().getTripForAlbum(album.albumId)
    }
}
