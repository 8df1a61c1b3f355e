/*
 * Source-retained annotation whose four int constants name the scopes ShareViewFilter can check
 * shares against.
 */
package com.brivora.shoto.views.share

@Retention(AnnotationRetention.SOURCE)
annotation class ShareViewFilterType {
    companion object {
        const val APP_LEVEL = 1
        const val GALLERY_LEVEL = 2
        const val PROFILE_LEVEL = 3
        const val ALBUM_LEVEL = 4
    }
}
