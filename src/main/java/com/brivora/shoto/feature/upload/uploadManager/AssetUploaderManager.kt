/*
 * Runs the uploads for one share target at a time. execute picks a target from shareTargetIdMap
 * only when none is current, then calls prepareAssetsForUploading. uploadNextShareAsset clears the
 * current target and calls execute again, so the entries are worked through one after another.
 */
package com.brivora.shoto.feature.upload.uploadManager

import com.brivora.shoto.feature.upload.dataHolders.ShareDataHolder
import com.brivora.shoto.lib.gotevUploading.UploadService
import com.brivora.shoto.lib.util.ShotoSnackBarUtil

object AssetUploaderManager : BaseUploadManager() {

    fun execute() {
        if (shareTargetIdMap.isNotEmpty()) {

            // A current id that is no longer in the map, for example after cancelUpload removed
            // it, is reset so that a remaining entry gets picked.
            if (currentShareTargetId.isNotEmpty() && !shareTargetIdMap.keys.contains(currentShareTargetId)) {
                currentShareTargetId = ""
            }

            if (currentShareTargetId.isEmpty()) {

                // Takes the first key in the map's iteration order.
                currentShareTargetId = shareTargetIdMap.iterator().next().key

                prepareAssetsForUploading()
            }
        }
    }

    fun cancelUpload(shareTargetId: String) {

        val uploadController = shareTargetIdMap[shareTargetId]
        uploadController?.isCancelled?.set(true)

        uploadController?.uploadIds?.forEach { uploadId ->
            UploadService.stopUpload(uploadId)
        }

        // The removal is guarded by the shared semaphore, and acquireUninterruptibly keeps waiting
        // even if the thread is interrupted.
        ShareDataHolder.semaphore.acquireUninterruptibly()
        shareTargetIdMap.remove(shareTargetId)
        ShareDataHolder.semaphore.release()
    }

    override fun uploadNextShareAsset() {
        // This must run before the id is cleared, because it reads currentShareTargetId.
        makeSendNotificationsApiCall()

        currentShareTargetId = ""

        execute()
    }

    private fun makeSendNotificationsApiCall() {
        ShotoSnackBarUtil.sendNotificationToOtherUser(currentShareTargetId)
    }

}
