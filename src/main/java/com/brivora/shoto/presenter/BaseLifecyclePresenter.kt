/*
 * Collects Rx disposables and disposes every one of them when the observed lifecycle reaches
 * ON_DESTROY.
 */
package com.brivora.shoto.presenter

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import io.reactivex.disposables.Disposable
import java.util.ArrayList

open class BaseLifecyclePresenter : LifecycleObserver {

    val disposableList: ArrayList<Disposable> = ArrayList()

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onLifeDestroy() {
        for(disposable in disposableList) {
            disposable.dispose()
        }
    }
}
