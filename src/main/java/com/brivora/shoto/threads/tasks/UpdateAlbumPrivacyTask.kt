/*
 * Sends a PATCH to the album's endpoint to set its privacy. A public album maps to the friendsOf
 * value and a non-public one to friends. The task returns whatever patch yields.
 */
package com.brivora.shoto.threads.tasks

import com.brivora.shoto.feature.upload.VoidTaskKotlin
import com.brivora.shoto.lib.States
import com.brivora.shoto.lib.network.Request
import com.brivora.shoto.lib.network.RequestParams
import com.brivora.shoto.lib.network.SyncAPI

class UpdateAlbumPrivacyTask(val albumId: String, private val albumIsPublic: Boolean) : VoidTaskKotlin() {
    override fun doInBackground(vararg args: Any?): Any? {
        val params = RequestParams()
        params.put("privacy", if (albumIsPublic) States.privacy.friendsOf.value() else States.privacy.friends.value())
        val request = Request(SyncAPI.getUserUrlV2("/albums/" + albumId))
        return SyncAPI.getInstance().patch(request, params)
    }

}
