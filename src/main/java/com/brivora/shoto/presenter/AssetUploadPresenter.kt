/*
 * Runs the per-asset side work of an upload driven by an UploadController. It prepares an asset,
 * reports progress and results as sharing snackbar events, marks assets external on the server,
 * flags albums as shared and drops delegate entries. setExternalTrue and updateAlbumShared hand
 * their work to the executor given to the constructor as VoidTaskKotlin tasks. verifyAssetData
 * runs its workers on the calling thread.
 */
package com.brivora.shoto.presenter

import com.brivora.shoto.feature.upload.VoidTaskKotlin
import com.brivora.shoto.feature.upload.controllers.UploadController
import com.brivora.shoto.interfaces.AssetInterface
import com.brivora.shoto.lib.States
import com.brivora.shoto.lib.gotevUploading.UploadStatusDelegate
import com.brivora.shoto.lib.network.Request
import com.brivora.shoto.lib.network.RequestParams
import com.brivora.shoto.lib.network.SyncAPI
import com.brivora.shoto.lib.util.ShotoSnackBarUtil
import com.brivora.shoto.models.Album
import com.brivora.shoto.models.Photo
import com.brivora.shoto.models.Video
import com.brivora.shoto.threads.workers.ImageResizeWorker
import com.brivora.shoto.threads.workers.PhotoUploadDataWorker
import java.io.File
import java.util.concurrent.ThreadPoolExecutor

class AssetUploadPresenter(val executor: ThreadPoolExecutor) {

    companion object {
        /**
         * Suffixes joined as "<assetId>_<key>" to form the keys of the controller's delegate map,
         * one per resized variant.
         */
        val arrayOfKeys = arrayListOf(
            "thumbnail_key",
            "medium_key",
            "large_key"
        )
    }

    /**
     * Deletes only when the upload succeeded and the path is an existing regular file, so a null
     * file or the default flag leaves the disk untouched.
     */
    fun deleteFileAfterUpload(file: File?, uploadSuccess: Boolean = false) {
        file?.let {
            if (uploadSuccess && it.exists() && it.isFile) {
                it.delete()
            }
        }
    }

    fun sendEventForPhotoUploadProgress(cont: UploadController) {
        // One-based position of the asset being sent: with 10 selected and 7 remaining, 10 - 7 + 1
        // = 4.
        val currentIndex =
            (cont.selectedAssets.size - cont.remainingAssets.size) + 1

        // Rounded to the nearest whole percent: 4 of 10 gives 40, and 1 of 3 gives 33.
        val progress =
            Math.round(currentIndex.toFloat() / cont.selectedAssets.size.toFloat() * 100)

        ShotoSnackBarUtil.enqueueSharingPercentage(
            cont.shareTargetId,
            progress,
            currentIndex,
            cont.selectedAssets.size
        )
    }

    fun sendEventForAllPhotosUploaded(cont: UploadController, success: Boolean) {
        ShotoSnackBarUtil.enqueueSharingSuccess(cont.shareTargetId, success)
    }

    fun sendErrorEvent(cont: UploadController) {
        ShotoSnackBarUtil.enqueueSharingFailed(cont.shareTargetId)
    }

    /**
     * Users' assets whose external flag is not already 1 get a PUT request, while any other asset
     * reports true at once.
     */
    fun setExternalTrue(asset: AssetInterface, callback: SettingExternalCallback?) {
        if (asset.isUsers && (asset.external == null || asset.external != 1)) {

            object : VoidTaskKotlin() {
                var success = false
                override fun doInBackground(vararg p0: Any?): Any? {

                    val sync = SyncAPI.getInstance()

                    // Videos use the /videos/ path and every other asset uses /photos/, followed
                    // by the asset id.
                    val url = SyncAPI.getUserUrlV2((if (asset is Video) "/videos/" else "/photos/") + asset.assetId)
                    val params = RequestParams()
                    params.put("external", true)

                    // The in-memory flag is set before the request and is put back if the request
                    // fails; it is saved only on success.
                    val previousExternal = asset.external
                    if (asset is Photo) {
                        asset.external = 1
                    } else if (asset is Video) {
                        asset.external = 1
                    }

                    if (asset.uploadedLarge()) {
                        params.put(States.AssetKeys.uploadedLarge.value(), true)
                    }

                    sync.put(Request(url, "users/photos"), params)
                    // Kept in a field so that onPostExecute, which runs after this method, can
                    // pass it to the callback.
                    success = sync.success
                    if (success) {
                        if (asset is Photo) {
                            asset.save()
                        } else if (asset is Video) {
                            asset.save()
                        }
                    } else {
                        if (asset is Photo) {
                            asset.external = previousExternal
                        } else if (asset is Video) {
                            asset.external = previousExternal
                        }
                    }
                    return null
                }

                override fun onPostExecute(result: Any?) {
                    super.onPostExecute(result)
                    if (callback != null) {
                        callback.onCompleted(success)
                    }
                }
            }.executeOnExecutor(executor)
        } else {
            callback?.onCompleted(true)
        }
    }

    /**
     * Returns the asset to upload, which may be a freshly looked-up copy rather than the argument.
     */
    fun verifyAssetData(asset: AssetInterface): AssetInterface {
        val data = { asset: AssetInterface ->
            var result = asset
            if (asset.missingUploadData()) {
                // After the worker fills in the data, Photos and Videos are fetched again by id,
                // and other types come back unchanged.
                PhotoUploadDataWorker(asset).run()

                if (asset is Photo) {
                    result = Photo.searchById(asset.assetId)
                } else if (asset is Video) {
                    result = Video.searchById(asset.assetId)
                }
            }

            result
        }

        val thumbnails = { asset: AssetInterface ->
            val thumFile = File(asset.thumbnailPath)
            val mediumFile = File(asset.mediumPath)
            val largeFile = File(asset.largePath)

            if (!(thumFile.exists() && mediumFile.exists() && largeFile.exists())) {
                // Runs the resize worker if any of the three files is missing.
                ImageResizeWorker(asset, null).run()
            }
        }

        var photoToUpload = asset

        // Only the user's own assets get their upload data and resized files checked
        if (asset.isUsers) {

            photoToUpload = data(photoToUpload)
            // The resize check reads its paths from the asset returned by the data step.
            thumbnails(photoToUpload)
        }

        return photoToUpload
    }

    /**
     * Marks the album shared only if it exists, is not yet shared and the asset reports itself
     * uploaded. Nothing is reported back.
     */
    fun updateAlbumShared(asset: AssetInterface) {
        object : VoidTaskKotlin() {
            override fun doInBackground(vararg p0: Any?): Any? {
                var threeTierAlbum = Album.searchByAlbumId(asset.albumId)
                if (threeTierAlbum != null &&
                    !threeTierAlbum.shared &&
                    asset.uploaded()
                ) {
                    threeTierAlbum.shared(true)
                }
                return null
            }
        }.executeOnExecutor(executor)
    }

    fun releaseResources(asset: AssetInterface, controller: UploadController) {
        for (key in arrayOfKeys) {
            val assetId = "${asset.assetId}_$key"
            val uploadDelegate = controller.assetIdUploadDelegateMap.get(assetId) as UploadStatusDelegate?
            controller.assetIdUploadDelegateMap.remove(assetId)
        }
    }

    /**
     * Receives the request's success flag, or true when no request was needed.
     */
    interface SettingExternalCallback {
        fun onCompleted(success: Boolean)
    }
}
