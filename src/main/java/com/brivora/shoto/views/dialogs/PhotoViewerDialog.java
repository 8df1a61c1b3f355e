/*
 * Shows an album's photos in a read-only version of the photo selection dialog. It swaps in a
 * view-only adapter, hides the select-all and done buttons, and titles the dialog with the photo
 * count. Tapping a photo opens it in the full photo screen instead of toggling a selection, and
 * long presses are passed on unhandled. The share label above the member names depends on who owns
 * the first photo and on the notification that opened the dialog, and tapping the names lists the
 * shared members.
 */
package com.brivora.shoto.views.dialogs;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.SelectPhotosAdapter;
import com.brivora.shoto.adapters.lists.ViewOnlyPhotosAdapter;
import com.brivora.shoto.feature.drag.RvItemClickListener;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.views.dialogs.photoSelection.PhotoSelectionDialog;

public class PhotoViewerDialog extends PhotoSelectionDialog {

    @Override
    protected SelectPhotosAdapter getAdapter() {
        // The adapter is created on the first call and then reused. setOnClickRecyclerView reads
        // the photoAdapter field directly, so this must have run before it does.
        if (photoAdapter == null) {
            photoAdapter = new ViewOnlyPhotosAdapter();
        }
        return photoAdapter;
    }

    public PhotoViewerDialog(Context context, AlbumInterface albumInterface, boolean renameNeeded) {
        super(context, albumInterface, renameNeeded);
        photoSelectionViewMode = 0;
    }

    @Override
    protected void setupDialogForViewMode(int code) {
        // The code argument is ignored, so every view mode gets the same layout.
        selectAll.setVisibility(View.GONE);
        doneButton.setVisibility(View.GONE);
        tvNameCount.setVisibility(View.VISIBLE);
    }

    @Override
    protected void updateTitleText() {
        // For example, 12 assets give "12 " followed by the localized photos string.
        String name = assetInterfaces.size() + " " + Util.getString(R.string.photos_c);
        giveTitle.setText(name);
    }

    @Override
    protected void handleDrag() {

    }

    protected void setFriendName() {
        super.setFriendName();
        // With an empty list the label is blank. If the first asset belongs to the current user,
        // it reads "shared with"; otherwise it reads "shared by".
        String shareText = assetInterfaces.size() > 0 ? assetInterfaces.get(0).getUserId()
                .equals(Constants.user_id()) ? Util.getString(R.string.shared_with) : Util.getString(R.string.shared_by)
                : "";
        // This overrides the label above when the notification is an envelope-photos-added one
        // addressed to the current user.
        if (notification != null && notification.kind(States.notificationType.envelopePhotosAdded)
                && notification.subjectId.equals(Constants.user_id())) {
            shareText = Util.getString(R.string.submitted_by);
        }
        tvSharePhotos.setText(shareText);
    }

    @Override
    protected void handleTvNameOnClick() {
        // With no selected friends, the tap does nothing and nothing is tracked.
        if (selectedFriends.size() > 0) {
            SharedMembersDialog dialog = new SharedMembersDialog(getContext(), selectedFriends);
            dialog.slideUp();
            AnalyticsLib.track("Albumsharedpeopleviewnew", new EventProperties(Util.getString(R.string.source), "photoviewwindow"));
        }
    }

    @Override
    protected void setOnClickRecyclerView() {
        // Both tap callbacks do the same thing: open the full photo screen at position i, then
        // post emptyViewForDialogEvent on the event bus.
        photoAdapter.setClickListener(new RvItemClickListener() {
            @Override
            public void onItemClickOnNoSelectedAssets(View view, int i) {
                openFullPhotoScreen(i);
                EventBus.getDefault().post(emptyViewForDialogEvent);
            }

            @Override
            public void onItemClick(View view, int i) {
                openFullPhotoScreen(i);
                EventBus.getDefault().post(emptyViewForDialogEvent);
            }

            @Override
            public boolean onItemLongClick(View view, int i, RecyclerView.ViewHolder viewHolder) {
                // Returning false leaves the long press unconsumed, so no drag or selection
                // starts.
                return false;
            }
        });
    }
}
