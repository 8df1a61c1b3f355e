/*
 * Source-retained annotation whose companion holds the integer states of a rich media
 * notification, from unknown through failed.
 */
package com.brivora.shoto.presenter.dialog

@Retention(AnnotationRetention.SOURCE)
annotation class RichMediaNotificationState {
    companion object {
        const val RM_UNKNOWN = 0
        const val RM_NOT_STARTED = 10
        const val RM_STARTED = 11
        const val RM_FINISHED = 12
        const val RM_FAILED = 13
    }
}
