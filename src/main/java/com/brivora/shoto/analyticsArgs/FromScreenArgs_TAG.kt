/*
 * Holds the string tags that callers pass to getSourceNameFromScreenArgs to say which screen they
 * came from; the annotation is kept only in source.
 */
package com.brivora.shoto.analyticsArgs

import kotlin.annotation.AnnotationRetention

@Retention(AnnotationRetention.SOURCE)
annotation class FromScreenArgs_TAG {
    companion object {

        const val PEOPLE_ARGS = "PEOPLE_ARGS"
        const val FACE_GROUP_ARGS = "FACE_GROUP"
        const val TAG_SUGGESTION_ARGS = "TAG_SUGGESTION"
        const val TAG_FACE_ELEMENT_ARGS = "TAG_FACE_ELEMENT"
        const val FULL_PHOTO_ARGS = "FULL_PHOTO"
    }
}
