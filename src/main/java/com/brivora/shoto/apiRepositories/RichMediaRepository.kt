/*
 * Posts a media-compose request for the given item ids and returns the created notification's id
 * and target id. The target is taken from the album, trip group or friend, checked in that order.
 * On success, the response's "notification" object is saved through Notification.updateOrCreate
 * and then passed to NotificationUtil.validateNotification. Failed calls and early exceptions
 * yield an empty pair.
 */
package com.brivora.shoto.apiRepositories

import android.content.Context
import android.text.TextUtils
import com.brivora.shoto.interfaces.AlbumInterface
import com.brivora.shoto.lib.network.Request
import com.brivora.shoto.lib.network.RequestParams
import com.brivora.shoto.lib.network.SyncAPI
import com.brivora.shoto.lib.util.ExceptionHandler
import com.brivora.shoto.lib.util.JsonUtil
import com.brivora.shoto.lib.util.NotificationUtil
import com.brivora.shoto.models.Album
import com.brivora.shoto.models.Friend
import com.brivora.shoto.models.Notification
import com.brivora.shoto.models.TripGroupDecorator
import java.lang.ref.WeakReference
import java.util.UUID
import org.json.JSONArray

class RichMediaRepository {

    fun mediaComposeApi(
        jsonArray: JSONArray,
        albumInterface: AlbumInterface?,
        friend: Friend?,
        richMediaTypeText: String,
        weakContext: WeakReference<Context>
    ): Pair<String, String> {
        try {
            val params = RequestParams()

            // These stay empty when no target matches, and then target_type and target_id are left
            // out of the request.
            var targetType = ""
            var targetId = ""

            // Album wins over TripGroupDecorator, and friend is used only when albumInterface is
            // neither. For example, a null albumInterface with a friend gives "User" and the
            // friend's otherId.
            if (albumInterface is Album) {
                targetType = "Album"
                targetId = albumInterface.albumId
            } else if (albumInterface is TripGroupDecorator) {
                targetType = "Trip"
                targetId = albumInterface.tripId
            } else if (friend != null) {
                targetType = "User"
                targetId = friend.otherId
            }

            if (!TextUtils.isEmpty(targetType)) {
                params.put("target_type", targetType)
                params.put("target_id", targetId)
            }
            params.put("create_type", "manual")
            params.put("kind", richMediaTypeText)
            // Each call sends a new random key.
            params.put("notification_key", UUID.randomUUID())
            params.put("item_ids", jsonArray)

            val syncAPI = SyncAPI.getInstance()
            val apiResponse = syncAPI.post(
                Request(SyncAPI.getUserUrlV2("/media_composes")),
                params, weakContext
            )

            // Success is read from the SyncAPI instance after post returns, not from the response
            // body.
            if (syncAPI.success) {
                val data = JsonUtil.safeJsonObject(apiResponse)
                val richNotification =
                    JsonUtil.safeJsonObject(data, "notification")

                val notification =
                    Notification.updateOrCreate(JsonUtil.convertJson(richNotification))

                // This is the notification's target_id, so it can be an album, trip or user id,
                // not only an album id.
                val albumId: String =
                    JsonUtil.safeJsonString(
                        richNotification,
                        "target_id"
                    )
                // Declared outside the inner try so the catch can still return an id that was read
                // before validation threw.
                var notifId = ""
                try {
                    notifId = JsonUtil.safeJsonString(richNotification, "id")
                    NotificationUtil.validateNotification(notification)
                    return Pair(
                        notifId, albumId
                    )
                } catch (e: Exception) {
                    ExceptionHandler.sendException(e)
                    return Pair(notifId, albumId)
                }
            } else {
                // An unsuccessful call returns the same empty pair as an exception does, so
                // callers cannot tell the two apart.
                return Pair("", "")
            }
        } catch (e: Exception) {
            ExceptionHandler.sendException(e)
            return Pair("", "")
        }
    }
}
