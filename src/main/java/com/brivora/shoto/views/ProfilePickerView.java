/*
 * Lets the user pick a profile photo from the camera or the gallery, passes it through an image
 * editor and uploads the result. Taps ask the presenter for permissions, and the permission
 * handlers then launch the camera or the selector dialog. A camera result goes through
 * handleCameraImage, which scans the file and opens the editor. The editor result arrives at
 * handleProfileEditedEvent, which resolves or cleans up the file path and calls
 * refreshGalleryAndUpload; that starts startPhotoCreatorWorker, which loads the Photo row by
 * mImageFileLocation and hands it to setAvatar for upload. mImageFileLocation and photo are shared
 * across these asynchronous steps, and the static EDITOR_IS_OPENED and IS_UPLOADING flags are
 * shared by every instance and reset whenever one is constructed.
 */
package com.brivora.shoto.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.activeandroid.query.Select;
import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.ProfileEditedEvent;
import com.brivora.shoto.lib.eventbus.events.camera.CameraImageEvent;
import com.brivora.shoto.lib.eventbus.events.camera.CameraPermissionEvent;
import com.brivora.shoto.lib.eventbus.events.profile.ProfileUploadStartedEvent;
import com.brivora.shoto.lib.eventbus.events.storage.CameraAndStoragePermissionEvent;
import com.brivora.shoto.lib.eventbus.events.storage.StoragePermissionEvent;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.presenter.ProfilePickerViewPresenter;
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.threads.workers.PhotoCreatorWorker;
import com.brivora.shoto.views.dialogs.ProfilePhotoSelectorDialog;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.concurrent.atomic.AtomicBoolean;

public class ProfilePickerView extends FrameLayout implements ProfilePickerViewPresenter.ProfilePickerViewCallback {

    Context mContext;
    LinearLayout llCamera;
    LinearLayout llGallery;
    LinearLayout llPicker;
    BaseTextView tvLoader;
    View mRootView;
    Photo photo;
    ProfilePickerViewPresenter presenter;

    /**
     * Path of the image in progress, set by the presenter through updateImageLocation and by the
     * edited result, and used as the Photo NAME when loading the row.
     */
    protected String mImageFileLocation = "";
    /**
     * True while a selector dialog is up; setAvatar ignores results during that time.
     */
    boolean isGalleryDialogVisible = false;
    /**
     * Guards handleCameraImage so that an event arriving before the runnable has finished is
     * dropped.
     */
    AtomicBoolean handlingCameraImage = new AtomicBoolean(false);
    Handler cameraImageHandler = new Handler();
    CameraImageEvent cameraImageEvent;

    public static final int MY_CAMERA_PICTURE = 101;
    public static final int MY_CAMERA_SORAGE_PICTURE = 103;
    public static final int REQ_CODE_CSDK_IMAGE_EDITOR = 102;

    public static AtomicBoolean EDITOR_IS_OPENED = new AtomicBoolean(false);
    /**
     * Static, so an upload started by one picker blocks startPhotoCreatorWorker in every picker
     * until the flag is cleared.
     */
    public static AtomicBoolean IS_UPLOADING = new AtomicBoolean(false);

    public ProfilePickerView(Context context) {
        super(context);
        init(context);
    }

    public ProfilePickerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public ProfilePickerView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        init(context);
    }


    protected void init(Context context) {
        mContext = context;
        mRootView = LayoutInflater.from(context).inflate(getLayout(), this);
        llCamera = (LinearLayout) mRootView.findViewById(R.id.ll_camera);
        llGallery = (LinearLayout) mRootView.findViewById(R.id.ll_gallery);
        llPicker = (LinearLayout) mRootView.findViewById(R.id.ll_picker);
        tvLoader = (BaseTextView) mRootView.findViewById(R.id.tv_loader);

        presenter = new ProfilePickerViewPresenter(this);
        // Clears the static flags so that a flag left set by an earlier picker cannot block this
        // one.
        EDITOR_IS_OPENED.set(false);
        IS_UPLOADING.set(false);

        llCamera.setOnClickListener(view -> {
            presenter.requestCameraPermission(view.getContext());
            AnalyticsLib.track("cameratap");
        });

        llGallery.setOnClickListener(view -> {
            presenter.requestStoragePermission(view.getContext());
            AnalyticsLib.track("gallerytap");
        });
        // Starts with the picker options visible and the loader gone.
        hideLoader();
    }

    @Override
    public void launchPhotoSelector() {
        ProfilePhotoSelectorDialog photoSelectorDialog = new ProfilePhotoSelectorDialog(getContext());
        photoSelectorDialog.setOnDismissListener(dialogInterface -> {
            isGalleryDialogVisible = false;
            hideLoader();
        });
        photoSelectorDialog.slideUp();
        isGalleryDialogVisible = true;
        showLoader();
    }

    public void handleCameraPermission(CameraPermissionEvent event) {
        if (event.isPermissionGranted()) {
            presenter.launchCamera(mContext);
            AnalyticsLib.track("camera success");
        }
    }

    public void handleStoragePermission(StoragePermissionEvent event) {
        if (event.isPermissionGranted()) {
            launchPhotoSelector();
        }
    }

    public void handleCameraAndStoragePermission(CameraAndStoragePermissionEvent event) {
        if (event.isPermissionGranted()) {
            presenter.launchCamera(mContext);
        }
    }

    public void handleCameraImage(CameraImageEvent event) {
        // Only the first event is kept until the runnable clears the flag; the 10 ms delay runs
        // the work on the handler's looper after the current message.
        if(!handlingCameraImage.get()) {
            handlingCameraImage.set(true);
            this.cameraImageEvent = event;
            cameraImageHandler.postDelayed(cameraImageRunnable, 10);
        }
    }

    Runnable cameraImageRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // A cancelled capture just restores the picker, and no editor is opened.
                if (cameraImageEvent.getResultCode() == Activity.RESULT_CANCELED) {
                    hideLoader();
                    handlingCameraImage.set(false);
                    return;
                }

                // Once the media scanner has indexed the file, the editor is opened on the UI
                // thread for the same location.
                MediaScannerConnection.scanFile(mContext,
                        new String[] { mImageFileLocation }, null,
                        (path, uri) -> ThreadUtil.postToUiThread(() -> presenter.openEditor(mContext, mImageFileLocation)));
                presenter.refreshGallery(mImageFileLocation);
                // The flag is cleared as soon as the work is queued, not when the editor opens, so
                // another camera event can then be accepted.
                handlingCameraImage.set(false);
                // Requests the editor again one second later, independent of the scan callback.
                hackForSlowEditor();
            } catch (Exception e) {
                // Any failure is reported and the guard is released, so later camera events are
                // not blocked.
                ExceptionHandler.sendException(e);
                handlingCameraImage.set(false);
            }
        }
    };

    public void setAvatar(AssetInterface photo) {
        // Discard while the picker dialog is visible
        if (isGalleryDialogVisible) {
            return;
        }

        // Only Photo instances are uploaded, and only while a context is set; a null photo from
        // the lookup fails this check.
        if (photo instanceof Photo) {
            Photo mPhoto = (Photo) photo;
            if (mContext != null) {
                uploadPhoto(mPhoto);
            }
        }
        // Posted for every call that gets past the visibility check, even when nothing was
        // uploaded.
        EventBus.getDefault().post(new ProfileUploadStartedEvent());
    }

    protected void uploadPhoto(AssetInterface photo) {
        presenter.upload(photo);
    }


    public void handleProfileEditedEvent(ProfileEditedEvent event) {
        // Cleared first, for both cancelled and completed edits.
        EDITOR_IS_OPENED.set(false);
        if (event.getResultCode() == Activity.RESULT_CANCELED) {
            hideLoader();
            return;
        }
        Intent data = event.getIntent();
        Bundle extras = data.getExtras();
        if (extras != null) {
            // bitmap-changed tells whether the editor produced a new image, and extra-output-uri
            // is where the editor wrote it.
            boolean bitmapHasChanged = extras.getBoolean("bitmap-changed");
            Uri uri = data.getParcelableExtra("extra-output-uri");
            if (bitmapHasChanged) {
                new VoidTask() {
                    String filePath;

                    @Override
                    protected Void doInBackground(Void... params) {
                        // The URI is resolved off the UI thread, and the new path replaces
                        // mImageFileLocation so the later Photo lookup uses the edited file.
                        filePath = presenter.getAbsolutePath(mContext, uri);
                        mImageFileLocation = filePath;
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        refreshGalleryAndUpload(filePath);
                    }
                }.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
            } else {
                new VoidTask() {
                    String filePath;

                    @Override
                    protected Void doInBackground(Void... params) {
                        // When the image is unchanged, the presenter deletes the editor's copy and
                        // returns the path to use; mImageFileLocation stays as it was, so the
                        // lookup still uses the earlier file.
                        filePath = presenter.deleteAdobePhoto(mContext, uri);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // Runs on the UI thread after the background delete and before the gallery
                        // refresh and upload.
                        presenter.deletePhotoOnExecutor();
                        refreshGalleryAndUpload(filePath);
                    }
                }.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
            }
        }
    }

    void refreshGalleryAndUpload(String filePath) {
        // An empty path ends the flow, so no worker starts and nothing is uploaded.
        if (!filePath.isEmpty()) {
            // Cleared so this new file can start a worker; the scan callback and the delayed post
            // below both call startPhotoCreatorWorker, and the flag lets only the first of them
            // run it.
            IS_UPLOADING.set(false);
            MediaScannerConnection.scanFile(mContext, new String[]{filePath}, null,
                    (path, uri) -> ThreadUtil.postToUiThread(this::startPhotoCreatorWorker));
            presenter.refreshGallery(filePath);
            hackForSlowMediaScanner();
        }
    }

    private void hackForSlowMediaScanner() {
        ThreadUtil.postToUiThreadDelayed(this::startPhotoCreatorWorker, 1000);
    }

    protected void startPhotoCreatorWorker() {
        // Prevent photo creator worker from being called twice
        if (IS_UPLOADING.get()) {
            return;
        }
        // Set before the task starts and cleared in init and when refreshGalleryAndUpload starts a new photo.
        IS_UPLOADING.set(true);
        new VoidTask() {
            @Override
            protected Void doInBackground(Void... params) {
                PhotoCreatorWorker photoCreatorWorker = new PhotoCreatorWorker();
                photoCreatorWorker.performManualRun();
                // The result is stored in the shared photo field, which onPostExecute then reads
                // on the UI thread.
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

    private void hackForSlowEditor() {
        // The lambda reads mImageFileLocation when it runs, so a change made within that second is
        // used.
        ThreadUtil.postToUiThreadDelayed(() -> presenter.openEditor(mContext, mImageFileLocation), 1000);
    }

    protected int getLayout() {
        return R.layout.view_profile_picker;
    }

    @Override
    public void showLoader() {
        // INVISIBLE keeps the picker's space in the layout while the loader text shows.
        llPicker.setVisibility(INVISIBLE);
        tvLoader.setVisibility(VISIBLE);
    }

    @Override
    public void hideLoader() {
        tvLoader.setVisibility(GONE);
        llPicker.setVisibility(VISIBLE);
    }

    @Override
    public void updateImageLocation(String imageLocation) {
        // Presenter callback; this path is what the camera runnable scans and sends to the editor.
        mImageFileLocation = imageLocation;
    }
}
