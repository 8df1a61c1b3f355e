package com.brivora.shoto;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.ProfileEditedEvent;
import com.brivora.shoto.lib.eventbus.events.camera.CameraImageEvent;
import com.brivora.shoto.lib.eventbus.events.storage.CameraAndStoragePermissionEvent;
import com.brivora.shoto.lib.eventbus.events.storage.ContactsAndStoragePermissionEvent;
import com.brivora.shoto.lib.eventbus.events.storage.StoragePermissionEvent;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.toolTips.TooltipDoubleView;
import com.fenchtose.tooltip.Tooltip;
import com.fenchtose.tooltip.TooltipAnimation;

import java.util.Collections;
import java.util.List;

/**
 * Base of the app's AppCompat screens. Results of the camera, the image editor and the permission
 * requests that views and dialogs start on behalf of this activity come back here and go out on
 * the EventBus to the view that asked; the subclasses handle their own request codes first and
 * pass the rest on.
 */
public abstract class AbstractAppCompatActivity extends AppCompatActivity {
    /** Request codes used by the avatar pickers (ProfilePickerViewPresenter, ProfilePhotoSelectorDialog). */
    private static final int REQUEST_CAMERA = 101;
    private static final int REQUEST_EDITOR = 102;
    private static final int REQUEST_EDITOR_SELECTOR = 103;
    /** Permission request codes: storage, camera with storage, contacts with storage (AlbumMatchInfoView). */
    private static final int PERMISSIONS_STORAGE = 8;
    private static final int PERMISSIONS_CAMERA_STORAGE = 103;
    private static final int PERMISSIONS_CONTACTS_STORAGE = 104;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAMERA) {
            EventBus.getDefault().post(new CameraImageEvent(resultCode));
        } else if (requestCode == REQUEST_EDITOR || requestCode == REQUEST_EDITOR_SELECTOR) {
            EventBus.getDefault().post(new ProfileEditedEvent(requestCode, resultCode, data));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (requestCode == PERMISSIONS_STORAGE) {
            EventBus.getDefault().post(new StoragePermissionEvent(granted));
        } else if (requestCode == PERMISSIONS_CAMERA_STORAGE) {
            EventBus.getDefault().post(new CameraAndStoragePermissionEvent(granted));
        } else if (requestCode == PERMISSIONS_CONTACTS_STORAGE) {
            EventBus.getDefault().post(new ContactsAndStoragePermissionEvent(granted));
        }
    }

    /**
     * Cancels the screen's background tasks that are still running and forgets them.
     */
    protected void clearAllBgTasks(List<VoidTask> tasks) {
        for (VoidTask task : tasks) {
            if (task != null) {
                task.cancel(true);
            }
        }
        tasks.clear();
    }

    /**
     * Fetches the avatar photo from the server (and stores it). Blocks: call it off the UI thread.
     * Null when it cannot be had.
     */
    protected AssetInterface getAvatarFromApi(String avatarId) {
        return ModelUtil.fetchIndexInMemory(Collections.singleton(avatarId), Photo.class).get(avatarId);
    }

    /**
     * Shows a title-and-description tooltip at anchor, drawn into root. It closes on a tap or
     * after three seconds, and then onTooltipShown runs, so a screen can chain its next tip.
     */
    protected void showTooltip(View anchor, ViewGroup root, String title, String description, int position) {
        TooltipDoubleView content = new TooltipDoubleView(this);
        content.setTitle(title);
        content.setDescription(description);
        new Tooltip.Builder(this)
                .anchor(anchor, position)
                .content(content)
                .into(root)
                .withTip(new Tooltip.Tip(Util.dpToPx(10), Util.dpToPx(4), Util.getColor(R.color.tool_tip)))
                .checkForPreDraw(true)
                .autoAdjust(true)
                .animate(new TooltipAnimation(1, 500))
                .autoCancel(3000)
                .cancelable(true)
                .withListener(this::onTooltipShown)
                .show();
    }

    protected void onTooltipShown() {
    }
}
