/*
 * Runs the same one-target-at-a-time flow as the delta manager, but reads its targets from
 * EnvelopeDataHolder.map and uses the base class uploadAsset. uploadNextShareAsset clears the
 * current id so that execute can start the next target.
 */
package com.brivora.shoto.feature.upload.uploadManager

import com.brivora.shoto.feature.upload.dataHolders.EnvelopeDataHolder
import com.brivora.shoto.presenter.AssetUploadPresenter
import com.brivora.shoto.threads.queues.executors.EnvelopeUploadExecutor

object EnvelopeUploadManager: BaseUploadManager() {

    override fun uploadNextShareAsset() {
        currentShareTargetId = ""
        execute()
    }

    fun execute(){
        if (shareTargetIdMap.isNotEmpty() && currentShareTargetId.isEmpty()) {
            currentShareTargetId = shareTargetIdMap.iterator().next().key
            prepareAssetsForUploading()
        }
    }

    override fun prepareInitVars() {
        shareTargetIdMap = EnvelopeDataHolder.map
        assetUploadPresenter = AssetUploadPresenter(EnvelopeUploadExecutor.getExecutor())
    }

}
