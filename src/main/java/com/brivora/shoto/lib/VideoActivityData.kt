/*
 * Holds the video fields read by BundleUnwrapper; only videoId may be null.
 */
package com.brivora.shoto.lib

data class VideoActivityData(
    val videoId: String?,
    val videoName: String,
    val isEncrypted: Boolean
)
