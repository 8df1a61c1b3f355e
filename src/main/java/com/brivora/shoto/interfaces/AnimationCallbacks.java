package com.brivora.shoto.interfaces;

import android.animation.AnimatorListenerAdapter;

/**
 * Animator listener whose callbacks do nothing, so subclasses override only the ones they need.
 */
public class AnimationCallbacks extends AnimatorListenerAdapter {
}
