/*
 * Forwards only the ON_DESTROY lifecycle event to the wrapped ShareViewGroup by calling its
 * onLifeDestroy.
 */
package com.brivora.shoto.views.share;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class ShareViewGroup_LifecycleAdapter implements GeneratedAdapter {
    final ShareViewGroup receiver;

    ShareViewGroup_LifecycleAdapter(ShareViewGroup receiver) {
        this.receiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger
            logger) {
        boolean hasLogger = logger != null;
        // Calls for the any-event pass do nothing; only the event-specific pass can reach
        // onLifeDestroy.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_DESTROY) {
            // With no logger the call always happens; with one, it runs only if the logger
            // approves it.
            if (!hasLogger || logger.approveCall("onLifeDestroy", 1)) {
                receiver.onLifeDestroy();
            }
            return;
        }
    }
}
