/*
 * Adapts the profile picker for posting an image to the feed. Permission handling and the camera,
 * editor and gallery flow all come from ProfilePickerView, while this subclass sends the finished
 * photo to a PostFeedToPresenter and opens a PostToFeedSelectorDialog instead of the profile
 * selector. Its startPhotoCreatorWorker repeats the parent's steps, so the static IS_UPLOADING
 * flag, which every picker shares, still decides whether a run starts.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;

import com.activeandroid.query.Select;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.presenter.PostFeedToPresenter;
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.threads.workers.PhotoCreatorWorker;
import com.brivora.shoto.views.dialogs.PostToFeedSelectorDialog;
import com.brivora.shoto.views.dialogs.ProfilePhotoSelectorDialog;

public class PostImagePickerView extends ProfilePickerView {

    /**
     * Declared in addition to the parent's presenter, which still serves the permission, camera
     * and editor calls; only uploads go through this one.
     */
    PostFeedToPresenter presenter;

    public PostImagePickerView(Context context) {
        super(context);
    }

    public PostImagePickerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public PostImagePickerView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        // The superclass constructor runs init, and because this field has no initializer, the
        // assignment made there survives the rest of subclass construction.
        this.presenter = new PostFeedToPresenter();
    }

    @Override
    protected void uploadPhoto(AssetInterface photo) {
        // Replaces the parent's upload, so setAvatar sends the chosen Photo to the feed presenter.
        presenter.uploadAsset(photo);
    }

    @Override
    protected void startPhotoCreatorWorker() {
        // Prevent photo creator worker from being called twice
        if (IS_UPLOADING.get()) {
            return;
        }
        IS_UPLOADING.set(true);
        new VoidTask() {
            @Override
            protected Void doInBackground(Void... params) {
                PhotoCreatorWorker photoCreatorWorker = new PhotoCreatorWorker();
                photoCreatorWorker.performManualRun();
                // Looks up the Photo row whose NAME equals the current file location once the
                // worker has run; executeSingle yields null when none matches, and setAvatar then
                // skips the upload.
                photo = new Select()
                        .from(Photo.class)
                        .where("NAME = ?", mImageFileLocation)
                        .executeSingle();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                setAvatar(photo);
            }
        }.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
    }

    @Override
    public void launchPhotoSelector() {
        // Same dismiss handling as the parent: the visible flag makes setAvatar discard results
        // until the dialog closes.
        ProfilePhotoSelectorDialog photoSelectorDialog = new PostToFeedSelectorDialog(getContext());
        photoSelectorDialog.setOnDismissListener(dialogInterface -> {
            isGalleryDialogVisible = false;
            hideLoader();
        });
        photoSelectorDialog.slideUp();
        isGalleryDialogVisible = true;
        showLoader();
    }
}
