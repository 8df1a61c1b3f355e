/*
 * Lets the user pick an avatar photo, edit it in the Adobe image editor and upload the result.
 * Avatar photos load in the background, and the stored avatar, if any, is shown as selected. A tap
 * stores the photo in profilePhoto and starts the editor from the hosting activity. The editor's
 * result comes back through the EventBus as a ProfileEditedEvent. An edited image is turned into a
 * new photo by ImageFilterWorker before upload. An unchanged one has the editor's output deleted
 * and the old path rescanned, and is uploaded once, by whichever of the scan callback or a delayed
 * timer comes first. forceStopCode and scannedPhotoSelected guard against duplicate handling.
 */
package com.brivora.shoto.views.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;

import com.adobe.creativesdk.aviary.AdobeImageIntent;
import com.brivora.shoto.AbstractAppCompatActivity;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.PhotoSelectorAdapter;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumCoverChangedEvent;
import com.brivora.shoto.lib.eventbus.events.ProfileEditedEvent;
import com.brivora.shoto.lib.eventbus.events.UserAvatarChangedEvent;
import com.brivora.shoto.lib.eventbus.events.profile.DismissDialogEvent;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.presenter.ProfilePhotoDialogPresenter;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.threads.workers.ImageFilterWorker;

import java.lang.ref.WeakReference;

public class ProfilePhotoSelectorDialog extends SinglePhotoSelectorDialog {
    /**
     * onEvent(ProfileEditedEvent) only handles events carrying this request code.
     */
    public static final int REQ_CODE_CSDK_IMAGE_EDITOR = 103;
    ProfilePhotoDialogPresenter presenter;
    AssetInterface profilePhoto;
    /**
     * Set once a non-cancelled editor result starts being handled, so repeated events are dropped.
     * Only a cancelled result clears it.
     */
    boolean forceStopCode = false;
    boolean scannedPhotoSelected = false;
    /**
     * Used to start the editor. The context must be an AbstractAppCompatActivity for the cast in
     * openEditor to succeed.
     */
    WeakReference<Context> weakContext;

    public ProfilePhotoSelectorDialog(Context context) {
        super(context, (Album) null);
        weakContext = new WeakReference<>(context);
    }

    @Override
    protected void initVars() {
        super.initVars();
        presenter = new ProfilePhotoDialogPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this registration, none of the onEvent methods below would receive events.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void setupAdapter() {
        adapter = new PhotoSelectorAdapter(ITEM_WIDTH, ITEM_HEIGHT);
        // profilePhoto must be set before the editor opens, because handleProfileEditedEvent later
        // reads it. The cast assumes the adapter only delivers Photo items.
        adapter.setListener(photo -> {
            Photo photo1 = (Photo) photo;
            profilePhoto = photo;
            openEditor(photo1);
        });
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void setupScreen() {
        title.setText(Util.getString(R.string.title_avatar_selector));
    }

    @Override
    protected void getData() {
        dataTask = new VoidTask() {
            Photo existingAvatar;

            @Override
            protected Void doInBackground(Void... params) {
                if (isCancelled()) return null;
                photos = Photo.getAvatarPhotos();
                if (isCancelled()) return null;
                String avatarId = PreferencesUtil.getAvatarId();
                // An empty stored id means there is no avatar, so the lookup is skipped.
                if (!avatarId.isEmpty()) {
                    existingAvatar = Photo.searchById(avatarId);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (isCancelled()) {
                    return;
                }
                super.onPostExecute(aVoid);
                if (existingAvatar != null) {
                    // The stored avatar replaces any earlier selection, so at most it alone is
                    // preselected.
                    selectedPhotos.clear();
                    selectedPhotos.add(existingAvatar);
                }
                adapter.setData(photos, selectedPhotos);

                if (photos.isEmpty()) showNoPhotoDialog();
                centeredLoadingScreen.stopLoading();
            }
        };
        dataTask.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }


    private void openEditor(Photo photo) {
        Uri uri = Uri.parse("file://" + photo.name);

        // If the context has been collected, no editor opens and no analytics event is sent.
        if (weakContext != null && weakContext.get() != null) {

            AdobeImageIntent.Builder builder = new AdobeImageIntent.Builder(weakContext.get())
                    .setData(uri);

            Intent imageChoose = builder.build();
            ((AbstractAppCompatActivity) weakContext.get()).startActivityForResult(imageChoose, REQ_CODE_CSDK_IMAGE_EDITOR);
            AnalyticsLib.aviaryStarted(photo.photoId);
        }


    }

    protected void selectPhoto(AssetInterface ai) {
        // This runs after the upload request, and the DismissDialogEvent is posted after this
        // dialog is dismissed.
        presenter.upload(ai);
        dismiss();
        EventBus.getDefault().post(new DismissDialogEvent());
    }


    private void handleProfileEditedEvent(ProfileEditedEvent event) {
        // A cancelled edit resets the guard so a later edit can still be processed.
        if (event.getResultCode() == Activity.RESULT_CANCELED) {
            forceStopCode = false;
            return;
        }

        if (forceStopCode) {
            return;
        }

        forceStopCode = true;

        Uri editedImageUri;
        Intent intent = event.getIntent();
        final Bundle extra = intent.getExtras();

        if (extra != null) {
            // A false "bitmap-changed" flag sends the result down the unchanged-image branch
            // below.
            boolean changed = extra.getBoolean("bitmap-changed");
            editedImageUri = intent.getParcelableExtra("extra-output-uri");

            if (changed) {
                AnalyticsLib.changedPhoto(profilePhoto.getAssetId());
                // The filter runs on the full-view loader executor. profilePhoto is replaced by
                // the worker's new photo before onPostExecute uploads it.
                new VoidTask() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        ImageFilterWorker imageFilterWorker = new ImageFilterWorker((Photo) profilePhoto, editedImageUri);
                        imageFilterWorker.run();
                        Photo photo = imageFilterWorker.getNewPhoto();
                        profilePhoto = photo;
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        selectPhoto(profilePhoto);
                    }
                }.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
            } else {

                // An empty returned path skips the rescan, so nothing is uploaded on this branch.
                String oldPath = presenter.deleteAdobePhoto(getContext(), editedImageUri);

                if (!oldPath.isEmpty()) {
                    // The flag is cleared so that the first of the scan callback and the delayed
                    // timer uploads the photo.
                    scannedPhotoSelected = false;
                    MediaScannerConnection.scanFile(getContext(),
                            new String[]{oldPath}, null,
                            (path, uri1) -> {
                                // The scan callback can arrive off the main thread, so the upload
                                // is posted to the UI thread.
                                ThreadUtil.postToUiThread(() -> selectScannedPhoto());
                            });

                    presenter.refreshGallery(oldPath);
                    // Uploads after 1000 ms unless the scan callback has already done so. Only
                    // the first of the two paths calls selectPhoto.
                    hackForSlowMediaScanner();
                }
            }
        }

    }

    private void hackForSlowMediaScanner() {
        // The delay is 1000 ms and the call is posted to the UI thread, matching the scan callback
        // path.
        ThreadUtil.postToUiThreadDelayed(() -> selectScannedPhoto(), 1000);
    }

    private void selectScannedPhoto() {
        // The first caller sets the flag and the second returns here, so selectPhoto runs once.
        if (scannedPhotoSelected) return;
        scannedPhotoSelected = true;
        selectPhoto(profilePhoto);
    }

    public void onEvent(AlbumCoverChangedEvent event) {
        // Posted to the UI thread because selectPhoto dismisses the dialog.
        ThreadUtil.postToUiThread(() -> {
            AssetInterface coverPhoto = event.getCoverPhoto();
            selectPhoto(coverPhoto);
        });
    }

    public void onEvent(UserAvatarChangedEvent event) {
        ThreadUtil.postToUiThread(() -> {

        });
    }

    public void onEvent(ProfileEditedEvent event) {
        if (event.getRequestCode() == REQ_CODE_CSDK_IMAGE_EDITOR) {
            handleProfileEditedEvent(event);
        }
    }

}
