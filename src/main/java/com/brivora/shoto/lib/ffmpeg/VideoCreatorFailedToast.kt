/*
 * Shows a long toast reporting that rich media creation failed.
 */
package com.brivora.shoto.lib.ffmpeg

import com.brivora.shoto.lib.util.ToastUtil

internal object VideoCreatorFailedToast : Runnable {
    override fun run() {
        ToastUtil.makeLongToast("Unable to create rich media")
    }
}
