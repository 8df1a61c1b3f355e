/*
 * Two dialog notices: add member clicked, and done.
 */
package com.brivora.shoto.interfaces;

public interface PhotoSelectionDialogCallback {
    void onAddMemberClicked();

    void onDone();
}
