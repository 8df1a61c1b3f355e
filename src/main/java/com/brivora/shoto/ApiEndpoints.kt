/*
 * Holds the backend's relative API paths as compile-time string constants, shared by callers that
 * build requests.
 */
package com.brivora.shoto

object ApiEndpoints {
    const val SHARE = "/shares"

    /**
     * Same path as SHARE; callers tell create and update apart only by which name they use.
     */
    const val UPDATE_SHARE = "/shares"

    const val DATA_SHARE = "/data/share"

    const val DATA_ALL = "/data/all"

    const val DATA_SHARE_JOURNAL = "/data/share_journal"

    const val DATA_CONTACTS = "/data/contacts"

    const val DATA_SHARE_TRIP = "/data/share_trip"

    const val FACE = "/faces"

    const val ENVELOPE_SUBMISSION = "/envelope_submissions"

    const val PHOTO = "/photos"

    const val VIDEO = "/videos"

    const val ENVELOPE_JOIN = "/envelopes/join"

    const val ALBUM = "/albums"

    const val SEND_SHARE_NOTIFICATIONS = "/shares/send_share_notifications"

    const val DATA_ASSETS = "/data/assets"

    const val FEED_POST = "/photos/post_to_feed"

    const val BULK_UPDATES_ALBUM = "/bulk_updates/album"
}
