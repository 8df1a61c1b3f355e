/*
 * Uploads the missing file versions of assets for share targets taken from DeltaDataHolder, one
 * target at a time. execute picks a target only when none is current, then
 * prepareAssetsForUploading from the base class leads to uploadAsset for each asset. Each
 * uploadAsset call starts at most one upload. When nothing is left to upload,
 * doAfterAllTypeOfAssetsAreUploaded finishes the asset and passes control on through
 * prepareDataForNextUpload.
 */
package com.brivora.shoto.feature.upload.uploadManager

import android.text.TextUtils

import com.brivora.shoto.feature.upload.AssetUploadDataProvider
import com.brivora.shoto.feature.upload.controllers.UploadController
import com.brivora.shoto.feature.upload.dataHolders.DeltaDataHolder
import com.brivora.shoto.interfaces.AssetInterface
import com.brivora.shoto.presenter.AssetUploadPresenter
import com.brivora.shoto.threads.queues.executors.EnvelopeUploadExecutor

import java.io.File

object DeltaUploadManager : BaseUploadManager(){


    override fun uploadNextShareAsset() {
        // Clearing the current id lets execute choose a new target; otherwise execute would do
        // nothing.
        currentShareTargetId = ""
        execute()
    }

    fun execute(){
        // The empty-id check stops a second call from starting another target while one is
        // running, and an empty map ends the run.
        if (shareTargetIdMap.isNotEmpty() && currentShareTargetId.isEmpty()) {
            // Takes the first key the map's iterator yields, so which target runs next depends on
            // the iteration order of the held map.
            currentShareTargetId = shareTargetIdMap.iterator().next().key
            prepareAssetsForUploading()
        }
    }

    override fun prepareInitVars() {
        shareTargetIdMap = DeltaDataHolder.map
        assetUploadPresenter = AssetUploadPresenter(EnvelopeUploadExecutor.getExecutor())
        source = 0
    }


    override fun uploadAsset(asset: AssetInterface, cont: UploadController) {
        //delta case
        //check which files are already uploaded
        val skipThumbnail = asset.uploaded() || asset.uploadedThumbnail()
        val skipMedium = asset.uploaded() || asset.uploadedMedium()
        val skipLarge = asset.uploadedLarge()
        val largeKey = asset.getUploadKey("large_key")
        // A large version counts only when its key has more than 5 characters. An empty or shorter
        // key sends the asset to the final else once the thumbnail and medium are done.
        val isLargeFileExists = !TextUtils.isEmpty(largeKey) && largeKey.length > 5
        // With no share every version may upload. An inactive share skips every upload branch, so
        // the asset is only finished.
        val shouldUpload = if (cont.share != null) cont.share!!.active() else true

        // Branches are tried in order: thumbnail, then medium, then large. For example, an asset
        // with uploadedThumbnail true and uploadedMedium false uploads the medium version now and
        // leaves the large one for another call.
        val uploadId = when {

            //thumbnail upload
            !skipThumbnail && shouldUpload -> {
                uploadMultipart("thumbnail_key", AssetUploadDataProvider.provideUploadFile(asset, "thumbnail_key"), asset,cont)
            }

            //medium upload
            !skipMedium && shouldUpload -> {
                uploadMultipart("medium_key", AssetUploadDataProvider.provideUploadFile(asset, "medium_key"), asset,cont)
            }

            //large file  upload
            isLargeFileExists && !skipLarge && !cont.excludeLarge && shouldUpload -> {
                //uploading large if key length > 5
                val file: File = AssetUploadDataProvider.provideUploadFile(asset, "large_key")
                // A missing local file is still uploaded for non-external assets. Only external
                // assets without a file are finished with no large upload.
                if (!file.exists()) {

                    //external assets without a local file are not uploaded
                    if (asset.external == 1) {
                        doAfterAllTypeOfAssetsAreUploaded(asset, cont, shouldUpload)
                        ""
                    } else
                        uploadMultipart("large_key", file, asset,cont)
                } else {
                    uploadMultipart("large_key", file, asset,cont)
                }
            }

            //we don't have any files to upload
            else -> {
                doAfterAllTypeOfAssetsAreUploaded(asset, cont, shouldUpload)
                ""
            }
        }

        // An empty id means this call started no upload, so nothing is recorded.
        if (uploadId.isNotEmpty())
            cont.assetIdUploadIdMap[asset.assetId] = uploadId
    }

    /**
     * Updates the album share, then moves to the next upload. When uploading is allowed, the move
     * waits for setExternalTrue to report success, and prepareDataForNextUpload is not called if
     * it fails.
     */
    override fun doAfterAllTypeOfAssetsAreUploaded(asset: AssetInterface, cont: UploadController, shouldUpload: Boolean) {
        assetUploadPresenter.updateAlbumShared(asset)
        if (shouldUpload)
            assetUploadPresenter.setExternalTrue(asset, object : AssetUploadPresenter.SettingExternalCallback {
                override fun onCompleted(success: Boolean) {
                    if (success)
                        prepareDataForNextUpload(cont, asset)
                }

            })
        else {
            prepareDataForNextUpload(cont, asset)
        }
    }


}
