/*
 * Holds the state of one upload run for a share target. The data holders build it and store it in
 * their maps under that target's id.
 */
package com.brivora.shoto.feature.upload.controllers

import com.brivora.shoto.interfaces.AssetInterface
import com.brivora.shoto.lib.gotevUploading.UploadStatusDelegate
import com.brivora.shoto.models.Album
import com.brivora.shoto.models.Share
import java.util.concurrent.atomic.AtomicBoolean

/**
 * When a caller passes the same list for remainingAssets and selectedAssets, both fields point to
 * one object, so a change through either shows in both. isCancelled is an AtomicBoolean so the
 * flag can be read and set across threads.
 */
open class UploadController(
        val remainingAssets: ArrayList<AssetInterface>,
        val selectedAssets: ArrayList<AssetInterface>,
        val shareTargetId: String,
        val uploadIds: ArrayList<String>? = null,
        val assetIdUploadIdMap: HashMap<String, String> = HashMap(),
        val assetIdUploadDelegateMap: HashMap<String, UploadStatusDelegate> = HashMap(),
        val uploadCallback: UploadCallback? = null,
        val excludeLarge: Boolean = false,
        var share: Share? = null,
        var album: Album? = null,
        var isCancelled: AtomicBoolean = AtomicBoolean(false)
)
