/*
 * Reconciles a rich-media notification (collage, gif, video or boomerang) that arrives from the
 * server with the copy created locally, matched through the message's notification_key.
 * handleMediaCreated first merges in cached message data. It then copies target and state from the
 * local copy through swapFromLocalNotification, which deletes the local copy and saves the server
 * one. Next it branches on state: 10 starts creation through RichMediaDialogPresenter and persists
 * state 11, 12 goes to the success handler, and any other state is marked failed unless the id is
 * still registered as active. Failures are recorded only once per notification, through a
 * sendEvent flag kept in the message.
 */
package com.brivora.shoto.presenter.notifications

import android.text.TextUtils
import android.util.Pair
import com.brivora.shoto.interfaces.AlbumInterface
import com.brivora.shoto.lib.Constants
import com.brivora.shoto.lib.States
import com.brivora.shoto.lib.analytics.AnalyticsLib
import com.brivora.shoto.lib.analytics.EventProperties
import com.brivora.shoto.lib.eventbus.EventBus
import com.brivora.shoto.lib.eventbus.events.activities.RichMediaFailedEvent
import com.brivora.shoto.lib.util.ExceptionHandler
import com.brivora.shoto.lib.util.JsonUtil
import com.brivora.shoto.models.Album
import com.brivora.shoto.models.Friend
import com.brivora.shoto.models.Notification
import com.brivora.shoto.models.Trip
import com.brivora.shoto.models.TripGroupDecorator
import com.brivora.shoto.presenter.dialog.RichMediaDialogPresenter
import org.json.JSONException
import org.json.JSONObject
import java.util.HashSet

class NotificationRichMediaHelper {
    /**
     * @param oldNotificationHash - cached data of this notification; when not empty, its "message" entry
     * replaces notificationFromServer.message.
     */
    fun handleMediaCreated(
        oldNotificationHash: Map<String, Any>,
        notificationFromServer: Notification
    ) {
        try {
            var message = JsonUtil.safeJsonObject(notificationFromServer.message)
            val local_notification_key = JsonUtil.safeJsonString(
                message, "notification_key"
            )
            val target_id = notificationFromServer.targetId
            if (TextUtils.isEmpty(local_notification_key)) { // we did not create this notification locally
                // Such notifications are persisted unchanged and skip all of the merge and state
                // handling below.
                notificationFromServer.save()
                return
            }

            // check with oldNotificationHash to complete message
            if (!oldNotificationHash.isEmpty()) {
                // The cached message may be held either as raw JSON text or as a parsed
                // JSONObject. Any other type keeps the server message, though notification.message
                // is still rewritten from it.
                val oldNotificationObj = oldNotificationHash["message"]
                if (oldNotificationObj is String) {
                    message = JsonUtil.safeJsonObject(oldNotificationObj)
                } else if (oldNotificationObj is JSONObject) {
                    message = oldNotificationObj
                }
                notificationFromServer.message = message.toString()
            }

            // check if we've get an error
            val error_msg = JsonUtil.safeJsonString(message, "error_msg")
            // A non-empty error_msg short-circuits: the notification is recorded as failed with
            // state 13, and no creation is attempted.
            if (error_msg.length > 0) {
                handleRichMediaFailedState(notificationFromServer, error_msg)
                return
            }
            // This must run before the branch below, because it fills targetId and targetType_2,
            // which the album, trip and user lookups read. It also deletes the local copy.
            val result = swapFromLocalNotification(notificationFromServer)
            var newState = result.first
            val localTargetId = result.second
            // Empty items with some objects is the case where output does not exist yet and
            // objects holds the source media ids. Non-empty items is handled as success at the
            // end.
            if (notificationFromServer.items.length() == 0 && notificationFromServer.objects.length() > 0) {
                var targetId = localTargetId
                var state = newState
                val ids = HashSet<String>()
                for (i in 0 until notificationFromServer.objects.length()) {
                    ids.add(notificationFromServer.objects.getString(i))
                }
                // Creation starts only for state 10 with a non-empty target id. State 12 counts as
                // success. Every other state, 11 included, counts as failed unless the
                // notification id is still in RichMediaDialogPresenter's active set.
                if (!TextUtils.isEmpty(targetId) && state != null && state == 10) {
                    val type = JsonUtil.safeJsonString(message, "type")
                    var albumId = ""
                    if (!TextUtils.isEmpty(type)) {
                        var album: AlbumInterface? = null
                        var other: Friend? = null
                        // The target kind decides the lookup: an album or trip gives an
                        // AlbumInterface (a trip is wrapped in TripGroupDecorator), and a user
                        // gives a Friend whose otherId becomes the album id.
                        if (notificationFromServer.targetType_2 == States.targetType.album.value()) {
                            album = Album.searchByAlbumId(notificationFromServer.targetId)
                        } else if (notificationFromServer.targetType_2 == States.targetType.trip.value()) {
                            val trip = Trip.searchById(notificationFromServer.targetId)
                            album = TripGroupDecorator(trip)
                        } else if (notificationFromServer.targetType_2 == States.targetType.user.value()) {
                            other = Friend.searchByOtherId(notificationFromServer.targetId)
                        }
                        val notificationId: String = notificationFromServer.notificationId
                        // The id is registered as active before any creation call. While it stays
                        // listed, a later update in a state other than 10 or 12 is not treated as
                        // a failure.
                        RichMediaDialogPresenter.addActiveNotificationIds(notificationId)
                        var tripId = ""
                        if (album != null) {
                            albumId = album.firstAlbumId
                            if (album is TripGroupDecorator) {
                                tripId = album.tripId
                            }
                        } else if (other != null) {
                            albumId = other.otherId
                        }
                        // Collage, gif and video follow one pattern: start creation with every
                        // object id, then persist state 11 into the message. If no album id was
                        // resolved, nothing is started and the swapped-in state stays.
                        if (type == "collage") {
                            if (!TextUtils.isEmpty(albumId)) {
                                RichMediaDialogPresenter(null).createCollage(
                                    tripId,
                                    albumId,
                                    notificationFromServer.notificationId,
                                    ids,
                                    target_id
                                )
                                toggleRichMediaNotificationState(
                                    notificationFromServer,
                                    11
                                )
                            }
                        } else if (type == "gif") {
                            if (!TextUtils.isEmpty(albumId)) {
                                RichMediaDialogPresenter(null).createAnimation(
                                    tripId,
                                    albumId,
                                    notificationFromServer.notificationId,
                                    ids,
                                    target_id
                                )
                                toggleRichMediaNotificationState(
                                    notificationFromServer,
                                    11
                                )
                            }
                        } else if (type == "video") {
                            if (!TextUtils.isEmpty(albumId)) {
                                RichMediaDialogPresenter(null).createVideo(
                                    tripId,
                                    albumId,
                                    notificationFromServer.notificationId,
                                    ids,
                                    target_id
                                )
                                toggleRichMediaNotificationState(
                                    notificationFromServer,
                                    11
                                )
                            }
                        } else if (type == "boomerang") {
                            // Boomerang uses the album's targetId instead of firstAlbumId and
                            // passes a single source id. That id is the first one the HashSet
                            // iterator yields, which has no defined order; the set is non-empty
                            // because objects had at least one entry.
                            if (album != null) {
                                albumId = album.targetId
                            }
                            if (!TextUtils.isEmpty(albumId)) {
                                RichMediaDialogPresenter(null).createBoomerang(
                                    tripId,
                                    albumId,
                                    notificationFromServer.notificationId,
                                    ids.iterator().next(),
                                    target_id
                                )
                                toggleRichMediaNotificationState(
                                    notificationFromServer,
                                    11
                                )
                            }
                        }
                    }
                } else if (state != null && state == 12) {
                    // success
                    handleRichMediaSuccessfullyCreated(notificationFromServer)
                } else {
                    // failed, check if notification is still active or not
                    if (!RichMediaDialogPresenter.getActiveNotificationIds()
                            .contains(notificationFromServer.notificationId)
                    ) {
                        // With no error text, handleRichMediaFailedState still records state 13
                        // and sendEvent, but posts no RichMediaFailedEvent and no analytics.
                        val error: String = ""
                        handleRichMediaFailedState(
                            notificationFromServer, error
                        )
                    }
                }
            } else if (notificationFromServer.items.length() > 0) {
                handleRichMediaSuccessfullyCreated(notificationFromServer)
            }
        } catch (e: JSONException) {
            ExceptionHandler.sendException(e)
        }
    }

    private fun handleRichMediaSuccessfullyCreated(notification: Notification) {
    }

    /**
     * Marks the notification failed through swapFromLocalNotification, which writes state 13.
     * Then, only if sendEvent is not yet set, it sets the flag, saves, and for a non-empty
     * errorMessage posts RichMediaFailedEvent and tracks RM_ErrorMessageDisplayed. A repeat call
     * finds sendEvent true and does nothing beyond the swap.
     */
    fun handleRichMediaFailedState(
        notification: Notification,
        errorMessage: String
    ) {
        swapFromLocalNotification(notification, true)
        // The message is re-read after the swap because swapFromLocalNotification rewrote
        // notification.message with the failed state.
        val message = JsonUtil.safeJsonObject(notification.message)
        val sendEvent = JsonUtil.safeJsonBool(
            message, "sendEvent", false
        )
        if (!sendEvent) {
            message.put("sendEvent", true)
            notification.message = message.toString()
            notification.save()
            if (errorMessage.length > 0) { // failed due to an error
                EventBus.getDefault().post(RichMediaFailedEvent(notification, errorMessage))
                AnalyticsLib.track(
                    "RM_ErrorMessageDisplayed", EventProperties(
                        "Message", errorMessage
                    )
                )
            }
        }
    }

    /**
     * 0 - not set
     * 10 - started
     * 11 - processing
     * 12 - ended
     * 13 - failed
     */
    private fun toggleRichMediaNotificationState(
        notificationFromServer: Notification, richMediaState: Int
    ) {
        // Only the state key changes; other message fields are kept, and the record is saved at
        // once.
        val message: JSONObject = JsonUtil.safeJsonObject(notificationFromServer.message)
        message.put("state", richMediaState)
        notificationFromServer.message = message.toString()
        notificationFromServer.save()
    }

    /**
     * Returns the state to act on and the target id. If a local notification matches the message's
     * notification_key, the target fields and state come from it and it is deleted; otherwise they
     * come from the server message. In both paths the subject becomes the current user and the
     * server notification is saved.
     */
    private fun swapFromLocalNotification(
        notificationFromServer: Notification, richMediaFailed: Boolean = false
    ): Pair<Int, String> {
        var newState: Int
        val message: JSONObject = JsonUtil.safeJsonObject(notificationFromServer.message)
        // check if we were the ones to create this notification
        val local_notification_key = JsonUtil.safeJsonString(
            message, "notification_key"
        )
        val localNotification: Notification? = Notification.searchById(local_notification_key)
        val localTargetId: String
        if (localNotification == null) {
            // Without a local copy, state is written back only on failure. Otherwise the message
            // keeps its own state value, which is what gets returned.
            newState = if (richMediaFailed) {
                13
            } else {
                0
            }
            localTargetId = JsonUtil.safeJsonString(
                message, "target_id"
            )
            notificationFromServer.targetId = localTargetId
            val targetType: String = JsonUtil.safeJsonString(
                message, "target_type"
            )
            notificationFromServer.targetType_2 = targetType
            notificationFromServer.subjectId = Constants.user_id()
            notificationFromServer.subjectType = States.targetType.user.value()
            if (!richMediaFailed) {
                newState = JsonUtil.safeJsonInt(
                    message, "state", false
                )
            } else {
                message.put("state", newState)
            }
        } else {
            localTargetId = localNotification.targetId
            val localTargetType: String = localNotification.targetType_2
            notificationFromServer.targetId = localTargetId
            notificationFromServer.targetType_2 = localTargetType
            notificationFromServer.subjectId = Constants.user_id()
            notificationFromServer.subjectType = States.targetType.user.value()
            val localNotificationMsg: JSONObject =
                JsonUtil.safeJsonObject(localNotification.message)
            // With a local copy, state is always written: the local message's state unless failed.
            // For example, a local state of 10 with richMediaFailed false writes and returns 10.
            newState = if (richMediaFailed) 13 else 0
            if (!richMediaFailed) {
                newState = JsonUtil.safeJsonInt(
                    localNotificationMsg, "state", false
                )
            }
            message.put("state", newState)
            // Deleting the local copy means a later call for the same notification_key takes the
            // no-local path and reads state and target from the server message.
            localNotification.delete()
        }
        notificationFromServer.message = message.toString()
        notificationFromServer.save()
        return Pair(newState, localTargetId)
    }
}
