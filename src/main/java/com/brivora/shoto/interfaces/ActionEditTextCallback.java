/*
 * Single callback with no arguments and no result, named onNextAction.
 */
package com.brivora.shoto.interfaces;

public interface ActionEditTextCallback {
    void onNextAction();
}
