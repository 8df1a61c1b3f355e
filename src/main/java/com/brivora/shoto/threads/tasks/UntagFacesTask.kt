/*
 * Removes face tags on the server, then mirrors the change in the local Face table, with a
 * separate step that shows a toast and posts a FaceGroupChangedEvent. performUntagSync is the
 * entry point. The local update runs only when the POST reports success, so a failed request
 * leaves local rows as they were.
 */
package com.brivora.shoto.threads.tasks

import com.activeandroid.query.Update
import com.brivora.shoto.R
import com.brivora.shoto.lib.Util
import com.brivora.shoto.lib.eventbus.EventBus
import com.brivora.shoto.lib.eventbus.events.FaceGroupChangedEvent
import com.brivora.shoto.lib.network.Request
import com.brivora.shoto.lib.network.RequestParams
import com.brivora.shoto.lib.network.SyncAPI
import com.brivora.shoto.lib.split.DynamicLabel
import com.brivora.shoto.lib.util.JsonUtil
import com.brivora.shoto.lib.util.ModelUtil
import com.brivora.shoto.lib.util.ToastUtil
import com.brivora.shoto.models.Face

class UntagFacesTask {

    private fun untagFaces(faceIds: ArrayList<String>): Boolean {
        val api = SyncAPI.getInstance()

        val params = RequestParams()
        params.put("face_ids", JsonUtil.toArray(faceIds))

        val request = Request(SyncAPI.getUserUrlV2("/faces/untag_faces"))
        api.post(request, params)
        return api.success
    }

    /**
     * Clears ContactId and OtherId for every listed face and sets GroupId to the given id. It
     * always returns true, so the sync result depends only on the network step.
     */
    private fun doAfterUntagging(faceIds: ArrayList<String>, id: String): Boolean {
        val array = faceIds.map { it.toString() }.toTypedArray()
        val query = ModelUtil.makeQuery(array)

        Update(Face::class.java)
            .set("ContactId = ?, OtherId = ?, GroupId = ?", "", "", id)
            .where("FaceId IN (" + query + ")")
            .execute()

        return true
    }

    fun updateUiAfterUntag(faceIds: ArrayList<String>, groupIdSet: Set<String>, newGroupId: String) {
        ToastUtil.makeShortToast(DynamicLabel("", Util.getString(R.string.face_tag_removed_message)).body)

        // Copies the set into a list for the event constructor.
        val groupIdList = arrayListOf<String>()
        groupIdSet.forEach {
            groupIdList.add(it)
        }

        EventBus.getDefault().post(FaceGroupChangedEvent(faceIds, "", groupIdList, newGroupId, true))
    }

    fun performUntagSync(faceIds: ArrayList<String>): Boolean {
        val groupId = ""
        return if (untagFaces(faceIds)) {
            doAfterUntagging(faceIds, groupId)
        } else {
            false
        }
    }

}
