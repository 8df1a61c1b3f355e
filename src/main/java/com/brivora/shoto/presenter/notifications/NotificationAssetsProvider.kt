/*
 * Resolves the media ids listed in a media-created notification into the current user's active
 * Photo and Video records stored locally. When none of the ids are stored yet, it asks
 * DownloadUtil to fetch them as both types and returns null, so callers get nothing to show for
 * now. Otherwise callers get the combined list and a flag that is true only when both lookups
 * finished.
 */
package com.brivora.shoto.presenter.notifications

import com.brivora.shoto.interfaces.AssetInterface
import com.brivora.shoto.lib.Constants
import com.brivora.shoto.lib.util.DownloadUtil
import com.brivora.shoto.lib.util.ExceptionHandler
import com.brivora.shoto.lib.util.JsonUtil
import com.brivora.shoto.lib.util.ModelUtil
import com.brivora.shoto.models.Notification
import com.brivora.shoto.models.Photo
import com.brivora.shoto.models.Video

class NotificationAssetsProvider {
    /**
     * @return Pair of the locally stored assets matching the notification items and whether any were found.
     * Returns null when none of the items are stored locally; their download is started instead.
     */
    fun getAssetsForMediaCreated(notification: Notification): Pair<ArrayList<AssetInterface>, Boolean>? {
        // Parsing into a set collapses duplicate ids. A null set skips the lookup, so the result
        // is an empty list with false.
        val mediaIds: Set<String?>? = JsonUtil.toSet(notification.items)
        val results = ArrayList<AssetInterface>()
        var hasFullImageUrl = false
        mediaIds?.let {
            try {
                if (it.isNotEmpty()) {
                    val user_id = Constants.user_id()
                    results.addAll(
                        ModelUtil.searchIn(
                            Photo::class.java,
                            "PhotoId",
                            "Status = 'active' AND UserId = '$user_id'",
                            ModelUtil.ParamsList(mediaIds)
                        )
                    )
                    // Photos and videos are both looked up with the same id set, so the list holds
                    // photo matches first and then video matches.
                    results.addAll(
                        ModelUtil.searchIn(
                            Video::class.java,
                            "VideoId",
                            "Status = 'active' AND UserId = '$user_id'",
                            ModelUtil.ParamsList(mediaIds)
                        )
                    )
                    // The type of each id is not known here, so downloads are requested for the
                    // full id list as both Photo and Video.
                    if (results.size == 0) {
                        DownloadUtil.getInstance().downloadAssets(ArrayList(mediaIds), Photo::class.java)
                        DownloadUtil.getInstance().downloadAssets(ArrayList(mediaIds), Video::class.java)
                        return null
                    }
                    hasFullImageUrl = true
                }
            } catch (e: java.lang.Exception) {
                // A failure in either lookup is only reported, and the method still returns what
                // was collected so far with the flag left false.
                ExceptionHandler.sendException(e)
            }
        }
        return Pair(results, hasFullImageUrl)
    }
}
