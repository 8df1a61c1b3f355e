/*
 * Turns a screen tag from FromScreenArgs_TAG into the source name reported for analytics.
 */
package com.brivora.shoto.analyticsArgs

object FromScreenArgs {
    fun getSourceNameFromScreenArgs(fromScreenArgs: String): String {
        // Any string not matched below falls back to FEED. For example, "FULL_PHOTO" gives
        // "FULL_PHOTO_VIEW", while "TAG_FACE_ELEMENT" also yields FEED.
        var fromScreenSourceName = FromScreenSourceName.FEED
        when (fromScreenArgs) {
            FromScreenArgs_TAG.FACE_GROUP_ARGS -> fromScreenSourceName = FromScreenSourceName.FACE_GROUP_DETAIL_SCREEN


            FromScreenArgs_TAG.PEOPLE_ARGS -> fromScreenSourceName = FromScreenSourceName.PEOPLE_TAB


            FromScreenArgs_TAG.TAG_FACE_ELEMENT_ARGS -> fromScreenSourceName = FromScreenSourceName.FEED


            FromScreenArgs_TAG.FULL_PHOTO_ARGS -> fromScreenSourceName = FromScreenSourceName.FULL_PHOTO_VIEW


            FromScreenArgs_TAG.TAG_SUGGESTION_ARGS -> fromScreenSourceName = FromScreenSourceName.TAG_SUGGESTION_CARD

        }

        return fromScreenSourceName
    }
}
