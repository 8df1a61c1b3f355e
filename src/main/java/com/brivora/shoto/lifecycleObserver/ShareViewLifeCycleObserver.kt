/*
 * An empty lifecycle observer that declares no callbacks, so it reacts to no lifecycle event.
 */
package com.brivora.shoto.lifecycleObserver

import androidx.lifecycle.LifecycleObserver

class ShareViewLifeCycleObserver : LifecycleObserver {

}
