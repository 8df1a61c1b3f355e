/*
 * Add-members picker used from photo selection, which reports the chosen people back to its caller
 * through a callback.
 */
package com.brivora.shoto.views.dialogs;

import android.content.Context;

import com.activeandroid.Model;

import java.util.List;

public class AddMembersFromPhotoSelectionDialog extends AddMembersFriendChooserDialogNew {

    AddMembersFromPhotoSelectionDialogCallback callback;

    public AddMembersFromPhotoSelectionDialog(Context context, int style, int[] headerTypes) {
        super(context, style, headerTypes);
    }

    /**
     * Forwards the chosen people only when comingFrom equals PHOTO_SELECTION_DIALOG and a callback
     * is set; the dialog is dismissed in every case.
     */
    @Override
    protected void handleOnActionStarted(List<Model> friends) {
        // 0 means opened from photo selection
        if(comingFrom == PHOTO_SELECTION_DIALOG){
            if (callback != null) {
                callback.onActionCompleted(friends);
            }
        }

        this.dismiss();
    }

    public void setCallback(AddMembersFromPhotoSelectionDialogCallback callback) {
        this.callback = callback;
    }

    public interface AddMembersFromPhotoSelectionDialogCallback {
        void onActionCompleted(List<Model> friends);
    }

}
