/*
 * Records the target of each local notification and builds a local media-created notification
 * whose JSON message describes a rich media item. The notification map goes to
 * Notification.createNotification, and the caller's id is returned.
 */
package com.brivora.shoto.lib

import com.brivora.shoto.models.Notification

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object RichMediaManager {
    /**
     * Volatile makes a reassigned map visible across threads; puts into the HashMap itself are not
     * synchronized.
     */
    @Volatile
    var notificationTargetIdMap: HashMap<String, Pair<String, States.targetType>> = HashMap()


    fun addNotification(localNotificationId: String, targetId: String, type: States.targetType) {
        notificationTargetIdMap[localNotificationId] = targetId to type
    }

    @Throws(JSONException::class)
    fun createLocalNotification(targetId: String, targetType: String, photoIds: JSONArray, displayMessage: String, richMediaType: Int, id: String, type : String = "activity"): String {
        val map = HashMap<String, Any>()
        map["kind"] = States.notificationType.mediaCreated.value()
        // The ids are stored as the array's JSON string, not as an array.
        map["items_ids"] = photoIds.toString()
        map["target_id"] = targetId
        map["id"] = id
        map["subject_type"] = States.targetType.user.value()
        map["subject_id"] = Constants.user_id()
        map["target_type"] = targetType
        map["type"] = type

        val messageObject = JSONObject()
        messageObject.put("text", displayMessage)
        messageObject.put("state", 10)
        messageObject.put(
            "type",
            when (richMediaType) {
                0 -> "collage"
                1 -> "video"
                2 -> "gif"
                else -> "boomerang"
            }
        )
        val message = messageObject.toString()
        map["message"] = message
        Notification.createNotification(map, false)

        // Returns the id that was passed in, unchanged.
        return (id)

    }
}
