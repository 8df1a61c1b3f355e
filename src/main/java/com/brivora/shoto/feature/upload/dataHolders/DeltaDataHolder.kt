/*
 * Registry for delta uploads. startUploading builds an UploadController for a share target and
 * stores it in a concurrent map keyed by that target's id. It then calls
 * DeltaUploadManager.execute.
 */
package com.brivora.shoto.feature.upload.dataHolders

import com.brivora.shoto.feature.upload.controllers.UploadCallback
import com.brivora.shoto.feature.upload.controllers.UploadController
import com.brivora.shoto.feature.upload.uploadManager.DeltaUploadManager
import com.brivora.shoto.interfaces.AssetInterface
import com.brivora.shoto.models.Album
import com.brivora.shoto.models.Share
import java.util.concurrent.ConcurrentHashMap

object DeltaDataHolder {

    val map = ConcurrentHashMap<String, UploadController>()

    fun startUploading(shareTargetId: String, album: Album?,
                       assets: ArrayList<AssetInterface>, uploadCallback: UploadCallback? = null,
                       excludeLarge: Boolean = true, share: Share? = null) {
        // The same assets list is passed as both remaining and selected assets, so both fields
        // share one list object.
        val uploadController =
                UploadController(assets, assets, shareTargetId, excludeLarge = excludeLarge,
                        share = share, album = album, uploadCallback = uploadCallback)
        // There is no lock and no existence check, so a controller already stored under this id is
        // replaced.
        map[shareTargetId] = uploadController
        // The controller is already in the map when execute is called.
        DeltaUploadManager.execute()
    }


}
