/*
 * Builds the display text for a media-created notification from the "type" field of its JSON
 * message. For gif, boomerang, collage or video it picks a finished or in-progress string
 * resource, depending on richMediaCreated. Alongside the label it returns the substrings to
 * highlight: the "you" resource and the type followed by the dot resource.
 */
package com.brivora.shoto.presenter.notifications

import com.brivora.shoto.R
import com.brivora.shoto.lib.Util
import com.brivora.shoto.lib.util.JsonUtil
import com.brivora.shoto.models.Notification
import org.json.JSONObject

class NotificationLabelProvider {
    fun getLabelForMediaCreated(
        richMediaCreated: Boolean,
        notification: Notification
    ): Pair<String, ArrayList<String>>? {
        // If the message text is not valid JSON, the JSONObject constructor throws JSONException
        // to the caller, since nothing here catches it.
        val message = JSONObject(notification.message)
        val type = JsonUtil.safeJsonString(message, "type")
        var label: String? = null
        if (type == "gif") {
            label = if (richMediaCreated) {
                Util.getString(R.string.you_created_gif)
            } else {
                Util.getString(R.string.creating_gif)
            }
        } else if (type == "boomerang") {
            label = if (richMediaCreated) {
                Util.getString(R.string.you_created_boomerang)
            } else {
                Util.getString(R.string.creating_boomerang)
            }
        } else if (type == "collage") {
            label = if (richMediaCreated) {
                Util.getString(R.string.you_created_collage)
            } else {
                Util.getString(R.string.creating_collage)
            }
        } else if (type == "video") {
            label = if (richMediaCreated) {
                Util.getString(R.string.you_created_video)
            } else {
                Util.getString(R.string.creating_video)
            }
        }
        // Any other type, including a missing one, yields null so callers can skip the label. For
        // example, type "gif" with richMediaCreated true gives the you_created_gif text with the
        // highlights you and "gif" plus the dot string.
        if (label == null) {
            return null
        } else {
            val labelHighlights = ArrayList<String>()
            labelHighlights.add(Util.getString(R.string.you))
            labelHighlights.add(type + Util.getString(R.string.dot))
            return Pair<String, ArrayList<String>>(label, labelHighlights)
        }
    }
}
