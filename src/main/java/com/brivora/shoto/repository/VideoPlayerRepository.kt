/*
 * Turns a video into a playable Uri. The user's own videos resolve to a local file path unless
 * they are uploaded and have an empty name. Everything else, including that case, uses the server
 * URL for the requested size.
 */
package com.brivora.shoto.repository

import android.net.Uri
import android.text.TextUtils

import com.brivora.shoto.lib.Constants
import com.brivora.shoto.lib.cache.GlobalCache
import com.brivora.shoto.lib.network.RequestParams
import com.brivora.shoto.models.Video
import com.brivora.shoto.views.images.BaseImageView

class VideoPlayerRepository {

    fun getVideoUri(video: Video, size: BaseImageView.size): Uri {
        var uriStr = if (video.isUsers()!!){
            if (video.uploaded()!! && TextUtils.isEmpty(video.name)){
                video.getUrl(size)
            } else {
                "file://" + video.name
            }
        } else {
            video.getUrl(size)
        }

        val envelopeId = GlobalCache.getInstance().envelopePhotoIds[video.videoId]
        if (envelopeId != null && uriStr.contains(Constants.getAPIUrl())) {
            val params = RequestParams()
            params.put("envelope_id", envelopeId)
            uriStr += "?" + params.paramString
        }
        return Uri.parse(uriStr)
    }

    fun getVideoUriPath(videoName: String): Uri {
        return Uri.parse("file://" + videoName)
    }

}
