/*
 * Starts share uploads at most once per share target id. Each startUploading overload takes a
 * single-permit semaphore and does nothing if the id is already in the concurrent map. Otherwise
 * it stores a new UploadController and calls AssetUploaderManager.execute. The ShareController
 * overloads can also save a job through JobUtil, and cancelUpload cancels the upload and removes
 * that job.
 */
package com.brivora.shoto.feature.upload.dataHolders

import android.content.Context
import android.text.TextUtils
import com.brivora.shoto.feature.upload.controllers.UploadCallback
import com.brivora.shoto.feature.upload.controllers.UploadController
import com.brivora.shoto.feature.upload.uploadManager.AssetUploaderManager
import com.brivora.shoto.interfaces.AssetInterface
import com.brivora.shoto.lib.Util
import com.brivora.shoto.lib.controllers.ShareController
import com.brivora.shoto.lib.util.JobUtil
import com.brivora.shoto.lib.util.ShotoSnackBarUtil
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore

object ShareDataHolder {

    val map = ConcurrentHashMap<String, UploadController>()
    /**
     * One permit makes the check-then-insert on map atomic across all three startUploading
     * overloads. cancelUpload does not take it.
     */
    val semaphore = Semaphore(1)

    fun startUploading(shareTargetId: String, shareController: ShareController) {
        // Waits for the permit even if the thread is interrupted.
        semaphore.acquireUninterruptibly()
        // A repeat call for an id still in the map does nothing, so neither the upload start nor
        // the job is duplicated.
        if (!map.containsKey(shareTargetId)) {
            val uploadController = prepareController(shareTargetId, shareController)
            map[shareTargetId] = uploadController
            AssetUploaderManager.execute()
            saveJob(Util.getAnyContext(), shareTargetId, shareController)
        }
        semaphore.release()
    }

    /**
     * Copies the selection twice so the two lists are separate objects. Both callers pass only the
     * id and controller, so uploadCallback stays null and excludeLarge stays true.
     */
    private fun prepareController(shareTargetId: String, shareController: ShareController,
                                  uploadCallback: UploadCallback? = null, excludeLarge: Boolean = true): UploadController {
        return UploadController(ArrayList(shareController.selectedAssets),
                ArrayList(shareController.selectedAssets),
                shareTargetId,
                uploadCallback = uploadCallback,
                excludeLarge = excludeLarge)

    }

    fun startUploading(shareTargetId: String, shareController: ShareController, skipJob: Boolean) {
        semaphore.acquireUninterruptibly()
        if (!map.containsKey(shareTargetId)) {
            val uploadController =
                    prepareController(shareTargetId, shareController)
            map[shareTargetId] = uploadController
            // Queues a progress entry sized by the selection, for example 5 for five selected
            // assets.
            ShotoSnackBarUtil.enqueueShareProgress(shareTargetId,
                    shareController.selectedAssets.size)
            AssetUploaderManager.execute()
            // With skipJob true, only the map entry, progress entry and upload start happen.
            if (!skipJob) {
                saveJob(Util.getAnyContext(), shareTargetId, shareController)
            }
        }
        semaphore.release()
    }

    fun startUploading(shareTargetId: String, assets: ArrayList<AssetInterface>,
                       uploadCallback: UploadCallback? = null,
                       excludeLarge: Boolean = true) {
        semaphore.acquireUninterruptibly()
        if (!map.containsKey(shareTargetId)) {
            val uploadController =
                    UploadController(assets, assets, shareTargetId,
                            uploadCallback = uploadCallback,
                            excludeLarge = excludeLarge)
            map[shareTargetId] = uploadController
            // Progress is queued only for ids containing FEED_POST. This path never saves a job.
            if (shareTargetId.contains(ShotoSnackBarUtil.FEED_POST)) {
                ShotoSnackBarUtil.enqueueShareProgress(shareTargetId, assets.size)
            }
            AssetUploaderManager.execute()
        }
        semaphore.release()
    }

    fun cancelUpload(shareTargetId: String) {
        // Empty ids are ignored. Otherwise the upload is cancelled and its saved job removed.
        if (!TextUtils.isEmpty(shareTargetId)) {
            AssetUploaderManager.cancelUpload(shareTargetId)
            JobUtil.removeJob(Util.getAnyContext(), shareTargetId)
        }
    }

    private fun saveJob(context: Context, shareTargetId: String, shareController: ShareController) {
        // Persists the share target and its selection through JobUtil.
        JobUtil.saveJob(context, shareTargetId, shareController)
    }
}
