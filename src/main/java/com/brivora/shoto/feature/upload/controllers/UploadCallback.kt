/*
 * Contract through which an upload run reports each asset's result and a progress count.
 */
package com.brivora.shoto.feature.upload.controllers

import com.brivora.shoto.interfaces.AssetInterface

interface UploadCallback {

    fun onUploadStatus(key: String, shareTargetId: String, success: Boolean, assetInterface: AssetInterface)

    fun onUploadProgressChanged(count: Int)
}
