/*
 * A runtime-retained annotation whose companion holds string names for job classes, such as the
 * share controller.
 */
package com.brivora.shoto.lib.util

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Retention(AnnotationRetention.RUNTIME)
annotation class JobClassNames {

    companion object {

        const val JOB_SHARE_CONTROLLER = "JOB_SHARE_CONTROLLER"
    }

}
