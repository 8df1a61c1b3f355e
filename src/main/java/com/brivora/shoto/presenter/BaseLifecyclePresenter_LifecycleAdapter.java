/*
 * Forwards lifecycle events from a LifecycleOwner to a BaseLifecyclePresenter, calling its
 * onLifeDestroy for ON_DESTROY and ignoring every other event.
 */
package com.brivora.shoto.presenter;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

@SuppressWarnings("TryWithIdenticalCatches unused")
public class BaseLifecyclePresenter_LifecycleAdapter implements GeneratedAdapter {
    final BaseLifecyclePresenter mReceiver;

    BaseLifecyclePresenter_LifecycleAdapter(BaseLifecyclePresenter receiver) {
        this.mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
            MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // Only specific events are handled here, so the catch-all ON_ANY pass does nothing.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_DESTROY) {
            // When a logger is passed, onLifeDestroy runs only if the logger approves the call;
            // without a logger it runs every time.
            if (!hasLogger || logger.approveCall("onLifeDestroy", 1)) {
                mReceiver.onLifeDestroy();
            }
            return;
        }
    }
}
