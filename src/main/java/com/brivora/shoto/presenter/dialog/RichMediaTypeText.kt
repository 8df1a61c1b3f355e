/*
 * Source-retained annotation whose companion holds the string key for each rich media kind; the
 * animation kind uses gif.
 */
package com.brivora.shoto.presenter.dialog

@Retention(AnnotationRetention.SOURCE)
annotation class RichMediaTypeText {
    companion object {
        const val RM_COLLAGE_TYPE = "collage"
        const val RM_VIDEO_TYPE = "video"
        const val RM_ANIMATION_TYPE = "gif"
        const val RM_BOOMERANG_TYPE = "boomerang"
    }
}
