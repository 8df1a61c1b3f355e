/*
 * Defines the int codes for activity lifecycle states, checked by lint through the source-retained
 * @IntDef. The codes run from 0 to 6 in declaration order, with UNKNOWN at 5.
 */
package com.brivora.shoto.lib

import androidx.annotation.IntDef

@Retention(AnnotationRetention.SOURCE)
@IntDef(
    ActivityLifecycleStates.ON_CREATE,
    ActivityLifecycleStates.ON_START,
    ActivityLifecycleStates.ON_RESUME,
    ActivityLifecycleStates.ON_STOP,
    ActivityLifecycleStates.ON_DESTROY,
    ActivityLifecycleStates.UNKNOWN,
    ActivityLifecycleStates.ON_RESTART
)
annotation class ActivityLifecycleStates {
    companion object {
        const val ON_CREATE: Int = 0
        const val ON_START: Int = 1
        const val ON_RESUME: Int = 2
        const val ON_STOP: Int = 3
        const val ON_DESTROY: Int = 4
        const val UNKNOWN: Int = 5
        const val ON_RESTART: Int = 6
    }
}
