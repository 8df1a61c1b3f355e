/*
 * Callback that is run when a merge dialog is cancelled.
 */
package com.brivora.shoto.callback;

public interface OnCancelMargeDialog {

    void onMergeDialogCancel();
}
