/*
 * Forwards lifecycle events from a LifecycleOwner to a SmartAlbumFragmentPresenter: ON_PAUSE calls
 * onLifePause and ON_RESUME calls onLifeResume, while every other event and the any-event pass do
 * nothing. When a MethodCallsLogger is supplied, each call runs only if the logger approves it.
 */
package com.brivora.shoto.presenter.fragments;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class SmartAlbumFragmentPresenter_LifecycleAdapter implements GeneratedAdapter {
    final SmartAlbumFragmentPresenter mReceiver;

    SmartAlbumFragmentPresenter_LifecycleAdapter(SmartAlbumFragmentPresenter receiver) {
        mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        final boolean hasLogger = logger != null;
        // The receiver has no any-event handler, so the pass with onAny set returns at once and
        // only the event-specific pass acts.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_PAUSE) {
            // Without a logger the call always goes ahead; with one, approveCall decides whether
            // it runs.
            if (!hasLogger || logger.approveCall("onLifePause", 1)) {
                mReceiver.onLifePause();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_RESUME) {
            if (!hasLogger || logger.approveCall("onLifeResume", 1)) {
                mReceiver.onLifeResume();
            }
            return;
        }
    }
}
