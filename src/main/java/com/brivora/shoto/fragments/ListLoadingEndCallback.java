/*
 * Once the list-loading progress animation ends, waits 200 ms on the UI thread, then hides the
 * given PeopleFragment's loader and asks it to reload faces.
 */
package com.brivora.shoto.fragments;

import android.animation.Animator;

import com.brivora.shoto.interfaces.AnimationCallbacks;
import com.brivora.shoto.lib.util.ThreadUtil;

class ListLoadingEndCallback extends AnimationCallbacks {
    final PeopleFragment fragment;
    ListLoadingEndCallback(PeopleFragment fragment) {
        this.fragment=fragment;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        ThreadUtil.postToUiThreadDelayed(()->{
            fragment.stopListLoader();
            fragment.loadFaces();
        },200);
    }
}
