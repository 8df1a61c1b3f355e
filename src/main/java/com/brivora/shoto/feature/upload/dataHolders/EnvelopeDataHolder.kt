/*
 * Registry for envelope uploads. Each startUploading overload builds an UploadController, puts it
 * in the concurrent map under the share target id, and then calls EnvelopeUploadManager.execute.
 */
package com.brivora.shoto.feature.upload.dataHolders

import com.brivora.shoto.feature.upload.controllers.UploadCallback
import com.brivora.shoto.feature.upload.controllers.UploadController
import com.brivora.shoto.feature.upload.uploadManager.EnvelopeUploadManager
import com.brivora.shoto.interfaces.AssetInterface
import com.brivora.shoto.lib.controllers.ShareController
import java.util.concurrent.ConcurrentHashMap

object EnvelopeDataHolder {

    val map = ConcurrentHashMap<String, UploadController>()

    fun startUploading(shareTargetId: String, shareController: ShareController) {
        // Copies selectedAssets into two separate lists, so the remaining and selected lists can
        // change independently. No callback is set, and excludeLarge keeps its false default.
        val uploadController = UploadController(ArrayList(shareController.selectedAssets),
                ArrayList(shareController.selectedAssets),
                shareTargetId)
        map[shareTargetId] = uploadController
        EnvelopeUploadManager.execute()
    }

    fun startUploading(shareTargetId: String, assets: ArrayList<AssetInterface>,
                       uploadCallback: UploadCallback? = null, excludeLarge: Boolean = true) {
        // Unlike the ShareController overload, one caller-supplied list backs both fields, and
        // excludeLarge defaults to true.
        val uploadController = UploadController(assets, assets, shareTargetId,
                uploadCallback = uploadCallback, excludeLarge = excludeLarge)
        // Any controller already stored for this id is overwritten.
        map[shareTargetId] = uploadController
        EnvelopeUploadManager.execute()
    }


}
