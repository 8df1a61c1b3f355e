/*
 * Source-retained annotation whose companion holds integer codes, zero to three, for the rich
 * media kinds.
 */
package com.brivora.shoto.presenter.dialog

@Retention(AnnotationRetention.SOURCE)
annotation class RichMediaType {
    companion object {
        const val RM_COLLAGE = 0
        const val RM_VIDEO = 1
        const val RM_ANIMATION = 2
        const val RM_BOOMERANG = 3
    }
}
