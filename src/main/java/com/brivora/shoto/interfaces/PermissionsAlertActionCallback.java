/*
 * Reports either the positive or the negative action from a permissions alert.
 */
package com.brivora.shoto.interfaces;

public interface PermissionsAlertActionCallback {
    void onPositiveAction();

    void onNegativeAction();
}
