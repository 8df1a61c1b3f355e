/*
 * Reports the ids of photos and videos whose files still exist and are not empty to the server's
 * onboarding inactivate endpoint, and does this only until the report has succeeded once. run
 * raises the photo creator's global stop flag for the whole pass and lowers it in finally, so the
 * flag is cleared even if seed throws.
 */
package com.brivora.shoto.threads.workers

import com.brivora.shoto.lib.Util
import com.brivora.shoto.lib.network.Request
import com.brivora.shoto.lib.network.RequestParams
import com.brivora.shoto.lib.network.SyncAPI
import com.brivora.shoto.lib.util.JsonUtil
import com.brivora.shoto.lib.util.PermissionUtil
import com.brivora.shoto.lib.util.PreferencesUtil
import com.brivora.shoto.models.Photo
import com.brivora.shoto.models.Video
import java.io.File

class ActiveMediaWorker : BatchWorker() {

    override fun run() {
        try {
            PhotoCreatorWorker.STOP_PHOTO_CREATOR_GLOBALLY.set(true)

            seed()
        } finally {
            PhotoCreatorWorker.STOP_PHOTO_CREATOR_GLOBALLY.set(false)
        }
    }

    override fun seed() {
        // Nothing is done once the ids were sent or while storage permissions are not granted. The
        // check repeats on every run, so a run after permission is granted still sends.
        if (!PreferencesUtil.isActiveMediaSent() &&
            PermissionUtil.isPermissionsGranted(Util.getAnyContext(),
                    PermissionUtil.getPermissionsStorage())
        ) {
            val photos = Photo.getAll()
            val videos = Video.getAll()

            // A file counts as present only when name is non-null, the path exists and its length
            // is above zero, so a zero-byte file is treated as missing.
            val activeMediaIds = photos
                .filter {
                    val file = it.name?.let { File(it) }
                    return@filter file != null && file.exists() && file.length() > 0
                }
                .mapTo(HashSet<Any>()) { it.photoId }
            videos
                .filter {
                    val file = it.name?.let { File(it) }
                    return@filter file != null && file.exists() && file.length() > 0
                }
                .mapTo(activeMediaIds) { it.videoId }

            if (activeMediaIds.isNotEmpty()) {
                val api = SyncAPI.getInstance()
                val params = RequestParams()
                params.put("device_active_media_ids", JsonUtil.toArray(activeMediaIds))
                api.post(Request(SyncAPI.getUserUrlV2("/onboarding/inactivate")), params)
                // The sent flag is set only on success, so a failed post is retried on the next
                // run.
                if (api.success) {
                    PreferencesUtil.setActiveMediaSent(true)
                }
            } else {
                // With no present files there is nothing to report, so the flag is set without a
                // request.
                PreferencesUtil.setActiveMediaSent(true)
            }
        }
    }
}
