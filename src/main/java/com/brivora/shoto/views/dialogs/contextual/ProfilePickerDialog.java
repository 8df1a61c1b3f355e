/*
 * Hosts a ProfilePickerView inside the universal dialog layout and relays bus events to it while
 * shown. Registration happens in onStart and unregistration only when the window detaches, so
 * events still arrive between onStop and detachment. Camera, storage and edit results go to the
 * view; an upload start, a completed avatar change or a dismiss event closes the dialog.
 */
package com.brivora.shoto.views.dialogs.contextual;

import android.content.Context;
import android.view.View;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumCoverChangedEvent;
import com.brivora.shoto.lib.eventbus.events.ProfileEditedEvent;
import com.brivora.shoto.lib.eventbus.events.UserAvatarChangedEvent;
import com.brivora.shoto.lib.eventbus.events.camera.CameraImageEvent;
import com.brivora.shoto.lib.eventbus.events.camera.CameraPermissionEvent;
import com.brivora.shoto.lib.eventbus.events.profile.AdobeEditorFinishEvent;
import com.brivora.shoto.lib.eventbus.events.profile.DismissDialogEvent;
import com.brivora.shoto.lib.eventbus.events.profile.ProfileUploadStartedEvent;
import com.brivora.shoto.lib.eventbus.events.storage.CameraAndStoragePermissionEvent;
import com.brivora.shoto.lib.eventbus.events.storage.StoragePermissionEvent;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.views.ProfilePickerView;

public class ProfilePickerDialog extends ContextMenuDialog {

    Context mContext;
    ProfilePickerView profilePickerView;

    public ProfilePickerDialog(Context context) {
        super(context, null);
        mContext = context;

    }

    /**
     * Fills the inherited title and wrapper views; the handlers below null-check profilePickerView
     * because it exists only once this has run.
     */
    @Override
    protected void setupOptions() {
        title.setVisibility(View.VISIBLE);
        title.setText(Util.getString(R.string.profile_picker_title).toUpperCase());

        profilePickerView = new ProfilePickerView(mContext);
        wrapper.addView(profilePickerView);

    }

    @Override
    protected int getLayout() {
        return R.layout.dialog_universal;
    }


    @Override protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * EVENT BUS
     */

    public void onEvent(CameraPermissionEvent event){
        if(profilePickerView != null) profilePickerView.handleCameraPermission(event);

    }

    public void onEvent(CameraImageEvent event) {
        if(profilePickerView != null) profilePickerView.handleCameraImage(event);
    }

    public void onEvent(StoragePermissionEvent event){
        if(profilePickerView != null) profilePickerView.handleStoragePermission(event);

    }

    public void onEvent(CameraAndStoragePermissionEvent event){
        if(profilePickerView != null) profilePickerView.handleCameraAndStoragePermission(event);


    }

    public void onEvent(ProfileEditedEvent event) {
        // Only edit results carrying the picker's image-editor request code are passed on; any
        // other request code is ignored.
        if (profilePickerView == null || event.getRequestCode() != ProfilePickerView.REQ_CODE_CSDK_IMAGE_EDITOR) return;

        profilePickerView.handleProfileEditedEvent(event);
    }

    public void onEvent(AlbumCoverChangedEvent event) {
        // View work is posted to the UI thread instead of running on the thread that delivered the
        // event.
        ThreadUtil.postToUiThread(() -> {
            if (profilePickerView != null) profilePickerView.setAvatar(event.getCoverPhoto());
        });
    }

    public void onEvent(ProfileUploadStartedEvent event) {
        ThreadUtil.postToUiThread(() -> {
            // Dismisses only once the picker view exists; the event's contents are not read.
            if (profilePickerView != null) dismiss();
        });
    }

    public void onEvent(AdobeEditorFinishEvent event) {
        ThreadUtil.postToUiThread(() -> {
        });
    }

    public void onEvent(UserAvatarChangedEvent event) {
        ThreadUtil.postToUiThread(() -> {
            // A failure that reports the same photo counts as success, with the same toast and
            // dismissal; any other failure shows the failure toast and leaves the dialog open.
            if(event.isSuccess()){
                ToastUtil.makeShortToast(Util.getString(R.string.profile_update_success));
                dismiss();
            }else if(!event.isSuccess() && event.isSamePhoto()){
                ToastUtil.makeShortToast(Util.getString(R.string.profile_update_success));
                dismiss();
            }else ToastUtil.makeShortToast(Util.getString(R.string.profile_update_failed));
        });
    }

    /**
     * Unlike the handlers above, this dismisses directly on the delivering thread.
     */
    public void onEvent(DismissDialogEvent event){
        dismiss();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }
}
