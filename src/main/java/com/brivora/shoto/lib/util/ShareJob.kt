/*
 * Bundles the data for one share job: the target id, an optional share controller, the
 * notification model and the items to share.
 */
package com.brivora.shoto.lib.util

import com.brivora.shoto.feature.share.SendNotificationModel
import com.brivora.shoto.feature.share.SharePojo
import com.brivora.shoto.lib.controllers.ShareController

data class ShareJob(
    val shareTargetId: String,
    val shareController: ShareController?,
    val sendNotificationModel: SendNotificationModel,
    val sharePojoList: List<SharePojo>
)
