/*
 * Defines the int codes for sharing states; the source-retained @IntDef lets lint flag other ints
 * where the annotation is applied. The codes skip 2.
 */
package com.brivora.shoto.interfaces

import androidx.annotation.IntDef

@Retention(AnnotationRetention.SOURCE)
@IntDef(
    SharingState.SHARING_STARTED,
    SharingState.SHARING_PROGRESS,
    SharingState.SHARING_FINISHED,
    SharingState.SHARING_CANCELLED,
    SharingState.SHARING_NOT_STARED,
    SharingState.SHARING_ERROR
)
annotation class SharingState {
    companion object {
        const val SHARING_STARTED: Int = 0
        const val SHARING_PROGRESS: Int = 1
        const val SHARING_FINISHED: Int = 3
        const val SHARING_CANCELLED: Int = 4
        const val SHARING_ERROR: Int = 6
        const val SHARING_NOT_STARED: Int = 5
    }
}
