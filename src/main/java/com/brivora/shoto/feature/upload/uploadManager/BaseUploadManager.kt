/*
 * Uploads every asset queued under one share target, one file part at a time.
 * prepareAssetsForUploading takes the first remaining asset of the controller for
 * currentShareTargetId and refreshes it on the upload executor. It then hands the asset to
 * uploadAsset, which picks the next missing part (thumbnail, medium, then large) and starts it
 * through uploadMultipart. That request's delegate reports back: success flags the part and
 * re-enters uploadAsset, while an error, a cancel or a startup exception marks the controller
 * cancelled and drops its map entry and job. Once no part is left the asset is finished and the
 * next one is taken, until the controller's list is empty.
 */
package com.brivora.shoto.feature.upload.uploadManager

import android.content.Context
import android.text.TextUtils
import com.brivora.shoto.feature.upload.AssetUploadDataProvider
import com.brivora.shoto.feature.upload.VoidTaskKotlin
import com.brivora.shoto.feature.upload.controllers.UploadController
import com.brivora.shoto.feature.upload.dataHolders.ShareDataHolder
import com.brivora.shoto.interfaces.AssetInterface
import com.brivora.shoto.lib.CustomApplication
import com.brivora.shoto.lib.States
import com.brivora.shoto.lib.Util
import com.brivora.shoto.lib.gotevUploading.ServerResponse
import com.brivora.shoto.lib.gotevUploading.UploadInfo
import com.brivora.shoto.lib.gotevUploading.UploadStatusDelegate
import com.brivora.shoto.lib.util.ExceptionHandler
import com.brivora.shoto.lib.util.JobUtil
import com.brivora.shoto.lib.util.ShotoSnackBarUtil
import com.brivora.shoto.presenter.AssetUploadPresenter
import com.brivora.shoto.threads.queues.executors.UploadExecutor
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.ConcurrentHashMap

open class BaseUploadManager {

    /**
     * Key of the controller being served. The error paths and prepareAssetsForUploading look it up
     * with !!, so it must name an entry in the map while uploads run; the base
     * uploadNextShareAsset resets it to empty.
     */
    var currentShareTargetId: String = ""
    /**
     * Same map object as ShareDataHolder.map, assigned in prepareInitVars; removals go through
     * removeShareTargetIdFromMap so they happen under the holder's semaphore.
     */
    @Volatile
    lateinit var shareTargetIdMap: ConcurrentHashMap<String, UploadController>
    var source = 1
    lateinit var assetUploadPresenter: AssetUploadPresenter

    init {
        // prepareInitVars is open and runs during base construction, so an override executes
        // before the subclass's own property initializers.
        prepareInitVars()
    }

    protected fun uploadMultipart(
        key: String,
        file: File,
        asset: AssetInterface,
        controller: UploadController
    ): String {
        // Returns the id from startUpload, or "" when starting failed; uploadAsset records only
        // non-empty ids.
        return try {
            // Only an existing, empty file is rejected here; the throw is caught below and takes
            // the same failure path as any other startup exception.
            if (file.exists() && file.isFile && file.length() <= 0) {
                throw FileNotFoundException("File not exists " + key + ", assetId = " + asset.assetId)
            }

            val delegate = provideUploadStatusDelegate(key, file, asset, controller)
            // Same form doAfterOnComplete rebuilds to find this delegate, e.g. asset "42" with
            // "medium_key" gives "42_medium_key".
            val uploadId = asset.assetId + "_" + key

            // Replaces any earlier delegate for the same part; doAfterOnComplete compares this
            // entry to tell whether a part was sent again.
            controller.assetIdUploadDelegateMap[uploadId] = delegate
            val multipartRequest = AssetUploadDataProvider.provideUploadRequest(
                asset.getUploadKey(key),
                asset.uploadParams,
                file
            )

            multipartRequest.setDelegate(delegate).startUpload(CustomApplication.getContext())
        } catch (e: Exception) {
            // Mirrors the delegate's onError: the cancel flag stops uploadAsset and later progress
            // events, the file is deleted, listeners hear failure for this key, and the
            // controller's map entry and job are removed before the exception is reported and ""
            // returned.
            controller.isCancelled.set(true)
            assetUploadPresenter.deleteFileAfterUpload(file)
            val cont = shareTargetIdMap[currentShareTargetId]!!
            assetUploadPresenter.sendErrorEvent(cont)
            controller.uploadCallback?.onUploadStatus(
                key,
                controller.shareTargetId,
                false,
                asset
            )

            removeShareTargetIdFromMap(controller.shareTargetId)
            doAfterException(controller.shareTargetId)

            ExceptionHandler.sendException("MULTIPART", e)

            ""
        }
    }

    /**
     * When both uploadId and key are given, that part is marked uploaded before verification; the
     * default nulls skip this. Only remainingAssets[0] is read, so the controller needs at least
     * one remaining asset.
     */
    open fun prepareAssetsForUploading(uploadId: String? = null, key: String? = null) {
        val cont = shareTargetIdMap[currentShareTargetId]!!
        var asset = cont.remainingAssets[0]
        // Flag setting and verifyAssetData run on the upload executor; uploadAsset then runs in
        // onPostExecute with the asset verifyAssetData returned.
        object : VoidTaskKotlin() {
            override fun doInBackground(vararg params: Any): Any? {
                setUploadedInfo(asset, uploadId, key)
                asset = assetUploadPresenter.verifyAssetData(asset)
                return null
            }

            override fun onPostExecute(result: Any?) {
                super.onPostExecute(result)
                uploadAsset(asset, cont)
            }
        }.executeOnExecutor(UploadExecutor.getExecutor())
    }

    private fun setUploadedInfo(
        asset: AssetInterface,
        uploadId: String? = null, key: String? = null
    ) {
        // Acts only when both values are non-empty; the uploadId itself is not stored, and an
        // unknown key sets nothing.
        if (!TextUtils.isEmpty(uploadId) && !TextUtils.isEmpty(key)) {
            when (key) {
                "medium_key" -> {
                    asset.setUploadInfo(
                        States.AssetKeys.uploadedMedium,
                        true
                    )
                }
                "large_key" -> {
                    asset.setUploadInfo(
                        States.AssetKeys.uploadedLarge,
                        true
                    )
                }
                "thumbnail_key" -> {
                    asset.setUploadInfo(
                        States.AssetKeys.uploadedThumbnail,
                        true
                    )
                }
            }
        }
    }

    /**
     * Starts at most one part per call; the delegate's completion calls back here, so parts go one
     * after another until nothing is left and the asset is finished. Returns at once on a
     * cancelled controller.
     */
    open fun uploadAsset(asset: AssetInterface, cont: UploadController) {
        if (cont.isCancelled.get()) return

        val isAssetUploaded = asset.uploaded()
        // uploaded() stands in for thumbnail and medium but not large, so an asset with that flag
        // can still send its large part.
        val isThumbnailUploaded = isAssetUploaded || asset.uploadedThumbnail()
        val isMediumUploaded = isAssetUploaded || asset.uploadedMedium()
        val isLargeUploaded = asset.uploadedLarge()
        val largeKey = asset.getUploadKey("large_key")
        // The large part counts only for a key longer than five characters: "abc" is skipped,
        // "abcdef" qualifies.
        val isAssetForBigKey = !TextUtils.isEmpty(largeKey) && largeKey.length > 5

        // A controller already removed from the map, after an error or after finishing, gets
        // nothing started.
        if (shareTargetIdMap.containsKey(cont.shareTargetId)) {
            // Thumbnail and medium are sent only for assets with isUsers. E.g. thumbnail done and
            // medium missing sends medium; large waits for the call made after medium completes.
            val uploadMultipartId = when {
                !isThumbnailUploaded && asset.isUsers -> {
                    val key = "thumbnail_key"
                    uploadMultipart(
                        key,
                        AssetUploadDataProvider.provideUploadFile(asset, key),
                        asset,
                        cont
                    )
                }
                !isMediumUploaded && asset.isUsers -> {
                    val key = "medium_key"
                    uploadMultipart(
                        key,
                        AssetUploadDataProvider.provideUploadFile(asset, key),
                        asset,
                        cont
                    )
                }
                // Also needs excludeLarge false. Assets without isUsers send no large file and are
                // finished directly.
                isAssetForBigKey && !isLargeUploaded && !cont.excludeLarge -> {
                    if (asset.isUsers) {
                        val uploadFile =
                            AssetUploadDataProvider.provideUploadFile(
                                asset,
                                "large_key"
                            )
                        // An external asset without a local large file is treated as fully uploaded
                        if (!uploadFile.exists() && asset.external == 1) {
                            doAfterAllTypeOfAssetsAreUploaded(asset, cont)
                            ""
                        } else {
                            val key = "large_key"
                            uploadMultipart(key, uploadFile, asset, cont)
                        }
                    } else {
                        doAfterAllTypeOfAssetsAreUploaded(asset, cont)
                        ""
                    }
                }
                else -> {
                    // Nothing left to send for this asset, so it is finished.
                    doAfterAllTypeOfAssetsAreUploaded(asset, cont)
                    ""
                }
            }

            if (uploadMultipartId.isNotEmpty()) {
                // Keeps the latest request id per asset, overwriting the previous part's id.
                cont.assetIdUploadIdMap[asset.assetId] = uploadMultipartId
            }
        }
    }

    /**
     * Finishes one asset: frees its resources, updates album sharing, emits progress unless
     * cancelled, then marks it external. Only a successful mark on a controller still not
     * cancelled moves on to the next asset.
     */
    open fun doAfterAllTypeOfAssetsAreUploaded(
        asset: AssetInterface,
        cont: UploadController,
        shouldUpload: Boolean = false
    ) {
        assetUploadPresenter.releaseResources(asset, cont)
        assetUploadPresenter.updateAlbumShared(asset)
        if (!cont.isCancelled.get()) {
            assetUploadPresenter.sendEventForPhotoUploadProgress(cont)
        }
        assetUploadPresenter.setExternalTrue(asset, object :
            AssetUploadPresenter.SettingExternalCallback {
            override fun onCompleted(success: Boolean) {
                if (success && !cont.isCancelled.get()) {
                    prepareDataForNextUpload(cont, asset)
                }
            }
        })
    }

    protected fun prepareDataForNextUpload(uploadController: UploadController, asset: AssetInterface) {
        // Removing the finished asset makes the next one remainingAssets[0] for
        // prepareAssetsForUploading.
        uploadController.remainingAssets.remove(asset)
        if (uploadController.remainingAssets.isEmpty()) {
            assetUploadPresenter.sendEventForAllPhotosUploaded(uploadController, true)
            removeShareTargetIdFromMap(uploadController.shareTargetId)
            // Profile uploads get one extra success status, under "medium_key", once the whole
            // controller is done, on top of the per-part statuses.
            if (uploadController.shareTargetId.contains(ShotoSnackBarUtil.PROFILE_UPLOAD)) {
                uploadController.uploadCallback?.onUploadStatus(
                    "medium_key",
                    uploadController.shareTargetId,
                    true,
                    asset
                )
            }
            // Runs after the entry is removed; the base version then leaves currentShareTargetId
            // empty.
            uploadNextShareAsset()
        } else {
            prepareAssetsForUploading()
        }
    }

    open fun uploadNextShareAsset() {
        currentShareTargetId = ""
    }

    open fun prepareInitVars() {
        // Assigns the holder's map itself, not a copy, so entries added or removed elsewhere are
        // seen here.
        shareTargetIdMap = ShareDataHolder.map
        val executor = UploadExecutor.getExecutor()
        // doAfterOnComplete runs its task on this presenter's executor, the same UploadExecutor.
        assetUploadPresenter = AssetUploadPresenter(executor)
    }

    private fun provideUploadStatusDelegate(
        key: String,
        file: File,
        asset: AssetInterface,
        controller: UploadController
    ): UploadStatusDelegate {
        return object : UploadStatusDelegate {

            override fun onProgress(context: Context, uploadInfo: UploadInfo) {
                // Forwards the percentage unchanged to the controller's callback, if one is set.
                controller.uploadCallback?.onUploadProgressChanged(uploadInfo.progressPercent)
            }

            override fun onError(
                context: Context,
                uploadInfo: UploadInfo,
                serverResponse: ServerResponse?,
                exception: Exception
            ) {
                // Same cleanup as the startup failure in uploadMultipart, without the exception
                // report.
                controller.isCancelled.set(true)
                assetUploadPresenter.deleteFileAfterUpload(file)
                val cont = shareTargetIdMap[currentShareTargetId]!!
                assetUploadPresenter.sendErrorEvent(cont)
                controller.uploadCallback?.onUploadStatus(
                    key,
                    controller.shareTargetId,
                    false,
                    asset
                )

                removeShareTargetIdFromMap(controller.shareTargetId)
                doAfterException(controller.shareTargetId)
            }

            override fun onCompleted(
                context: Context,
                uploadInfo: UploadInfo,
                serverResponse: ServerResponse?
            ) {
                // All bookkeeping, including starting the next part, happens in doAfterOnComplete.
                doAfterOnComplete(key, file, asset, controller, uploadInfo)
            }

            override fun onCancelled(context: Context, uploadInfo: UploadInfo) {
                // A cancel only cleans up: no error event and no failure status are sent.
                assetUploadPresenter.deleteFileAfterUpload(file)
                controller.isCancelled.set(true)
                removeShareTargetIdFromMap(controller.shareTargetId)
                doAfterException(controller.shareTargetId)
            }
        }
    }

    fun doAfterOnComplete(key: String, file: File, asset: AssetInterface, controller: UploadController, uploadInfo: UploadInfo) {

        object : VoidTaskKotlin() {
            override fun doInBackground(vararg params: Any): Any? {
                setUploadedInfo(asset, uploadInfo.uploadId, key)
                return null
            }

            override fun onPostExecute(result: Any?) {
                super.onPostExecute(result)
                // The next part is started before this file is deleted and the success status is
                // reported. A screen that reloads this asset meanwhile refreshes the shared model
                // from its row, which can still lack the flag just set; uploadAsset then sends
                // this part again under a new delegate, and the file stays for that upload.
                val uploadId = asset.assetId + "_" + key
                // Snapshot taken before uploadAsset may register a new delegate under the same
                // uploadId.
                val delegate = controller.assetIdUploadDelegateMap[uploadId]
                uploadAsset(asset, controller)
                // If uploadAsset sent this part again, the entry now holds a different delegate
                // and the file is kept for that upload. Otherwise it is deleted: e.g. after
                // medium, uploadAsset starts large under "42_large_key" and "42_medium_key" still
                // holds this delegate.
                if (controller.assetIdUploadDelegateMap[uploadId].let { it == null || it === delegate }) {
                    assetUploadPresenter.deleteFileAfterUpload(file, true)
                }
                // Success for this part is reported only after the next part has been started.
                controller.uploadCallback?.onUploadStatus(
                    key,
                    controller.shareTargetId,
                    true,
                    asset
                )
            }
        }.executeOnExecutor(assetUploadPresenter.executor)
    }

    fun removeShareTargetIdFromMap(shareTargetId: String) {
        // The semaphore from ShareDataHolder serializes this removal with other holders of it;
        // acquireUninterruptibly keeps waiting even if the thread is interrupted.
        ShareDataHolder.semaphore.acquireUninterruptibly()
        shareTargetIdMap.remove(shareTargetId)
        ShareDataHolder.semaphore.release()
    }

    fun doAfterException(shareTargetId: String) {
        // Removes the job that JobUtil keeps under this share target id, using whatever context
        // Util supplies.
        JobUtil.removeJob(Util.getAnyContext(), shareTargetId)
    }
}
