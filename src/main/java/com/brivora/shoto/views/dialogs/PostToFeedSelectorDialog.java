/*
 * Reuses the avatar picker to choose one of the avatar photos and post it to the feed. Photos load
 * in the background on the dialog loader executor and fill the adapter, and the dialog shows the
 * no-photo message when the list is empty. No existing avatar is preselected. Adapter taps still
 * go through the inherited editor flow, and that flow's result handling ends in this class's
 * selectPhoto. selectPhoto uploads through PostFeedToPresenter, dismisses the dialog and posts a
 * DismissDialogEvent.
 */
package com.brivora.shoto.views.dialogs;

import android.content.Context;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.profile.DismissDialogEvent;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.presenter.PostFeedToPresenter;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;

public class PostToFeedSelectorDialog extends ProfilePhotoSelectorDialog {

    /**
     * This field hides the parent's presenter of the same name. Inherited code keeps using the
     * parent's field, which super.initVars sets.
     */
    PostFeedToPresenter presenter;

    public PostToFeedSelectorDialog(Context context) {
        super(context);
    }

    @Override
    protected void initVars() {
        super.initVars();
        presenter = new PostFeedToPresenter();
    }

    @Override
    protected void setupScreen() {
        title.setText(Util.getString(R.string.title_post_feed));
    }

    @Override
    protected void getData() {
        dataTask = new VoidTask() {

            @Override
            protected Void doInBackground(Void... params) {
                // A task cancelled before it starts skips the database read.
                if (isCancelled()) return null;
                photos = Photo.getAvatarPhotos();
                if (isCancelled()) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Returning early on cancel keeps a closed dialog's views from being touched.
                if (isCancelled()) {
                    return;
                }
                super.onPostExecute(aVoid);
                // selectedPhotos is passed as it stands, so unlike the parent this override
                // selects no existing avatar.
                adapter.setData(photos, selectedPhotos);

                if (photos.isEmpty()) {
                    showNoPhotoDialog();
                }
                centeredLoadingScreen.stopLoading();
            }
        };
        dataTask.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    @Override
    protected void selectPhoto(AssetInterface photo) {
        // Non-Photo assets are ignored, and the dialog stays open.
        if (photo instanceof Photo) {
            profilePhoto = photo;
            presenter.uploadAsset(photo);
            dismiss();
            EventBus.getDefault().post(new DismissDialogEvent());
        }
    }
}
