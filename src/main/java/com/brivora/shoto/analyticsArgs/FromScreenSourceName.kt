/*
 * Lists the source names that getSourceNameFromScreenArgs can return, with FEED as its default;
 * source-only retention keeps the annotation out of compiled classes.
 */
package com.brivora.shoto.analyticsArgs

import kotlin.annotation.AnnotationRetention

@Retention(AnnotationRetention.SOURCE)
annotation class FromScreenSourceName {
    companion object {

        const val FEED = "FEED"
        const val FACE_GROUP_DETAIL_SCREEN = "FACE_GROUP_DETAIL_SCREEN"
        const val PEOPLE_TAB = "PEOPLE_TAB"
        const val FULL_PHOTO_VIEW = "FULL_PHOTO_VIEW"
        const val TAG_SUGGESTION_CARD = "TAG_SUGGESTION_CARD"
    }
}
