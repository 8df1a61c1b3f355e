/*
 * Receives one share's progress, completion and cancellation; ShareListItemView keeps an optional
 * reference to it.
 */
package com.brivora.shoto.views.share

import com.brivora.shoto.pojo.DummyShareData

/**
 * Per-item share events. manualClick defaults to false.
 */
interface ShareViewGroupCallback {
    fun onShareItemUpdated(shareData: DummyShareData, assetsUploaded: Int)

    fun onShareItemCompleted(shareData: DummyShareData)

    fun onShareCancelled(shareData: DummyShareData, manualClick: Boolean = false)
}
