/*
 * Callbacks for a view that must act when its lifecycle resumes or stops.
 */
package com.brivora.shoto.lifecycleObserver

interface ViewActionHandler {
     fun onLifecycleResume()
    fun onLifecycleStop()
}
