/*
 * Removes and cancels single shares for a ShareViewGroup, finding each share by id either in the
 * group's map or in UnShareHelper's modal registry.
 */
package com.brivora.shoto.views.share

import com.brivora.shoto.feature.share.SendNotificationHelper
import com.brivora.shoto.feature.share.UnShareAsyncTask
import com.brivora.shoto.feature.share.UnShareHelper
import com.brivora.shoto.lib.States
import com.brivora.shoto.lib.Util
import com.brivora.shoto.pojo.DummyShareData
import com.brivora.shoto.threads.queues.executors.ShareAndRequestTaskExecutor
import com.brivora.shoto.threads.tasks.UnshareTask

class ShareErrorController constructor(
    val shareViewGroup: ShareViewGroup
) {

    fun removeItemFromShareView(
        shareTargetId: String,
        function: (DummyShareData) -> Any
    ) {
        // An unknown shareTargetId leaves the callback uncalled, so nothing is removed.
        val shareData = shareViewGroup.shareIdShareDataMap[shareTargetId]
        shareData?.let {
            function.invoke(it)
        }
    }

    fun cancelShareApi(elementId: String) {
        val modal = UnShareHelper.getInstance().getUnShareModal(elementId)
        // With no modal for the id, no notification is removed and nothing is cancelled.
        modal?.let {

            SendNotificationHelper.getInstance().removeSendNotification(elementId, true)

            // With a share controller, one UnshareTask does the work. Otherwise the modal is
            // flagged, its id is registered as cancellable, and one UnShareAsyncTask per share id
            // runs on the shared executor.
            it.shareController?.let { shareController ->
                UnshareTask(Util.getAnyContext(), shareController)
                    .execute()
            } ?: kotlin.run {
                modal.setShouldCancel(true)
                UnShareHelper.getInstance().addCancelAbleShareTargetIdSet(elementId)
                for (shareId in it.shareIds) {
                    UnShareAsyncTask(
                        shareId,
                        States.status.active,
                        true,
                        modal
                    ).executeOnExecutor(ShareAndRequestTaskExecutor.getExecutor())
                }
            }
        }
    }
}
