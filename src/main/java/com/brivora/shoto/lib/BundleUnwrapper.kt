/*
 * Reads the video id, name and encrypted flag from a Bundle into VideoActivityData, and returns
 * null for a null bundle.
 */
package com.brivora.shoto.lib

import android.os.Bundle

object BundleUnwrapper {

    fun getDataForExoplayer(bundle: Bundle?): VideoActivityData? {
        bundle?.let{
            // Missing keys fall back to empty strings and false.
            val videoId = it.getString(States.extras.videoIds.value(),"")
            val videoName = it.getString(States.extras.video_name.value(),"")
            val isEncrypted = it.getBoolean(States.extras.encrypted.value(),false)

            return VideoActivityData(videoId,videoName,isEncrypted)
        }
        return null
    }
}
