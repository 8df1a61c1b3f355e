/*
 * Lists an album's downloadable photos and videos for selection, with every one preselected, and
 * downloads whatever is still selected. The constructor registers the dialog with a
 * RequestController built around the album. getData builds the asset list on a background task and
 * gives it to the adapter on the UI thread. It also sets this dialog as selectedAssets' callback,
 * so dataChanged keeps the button label and select-all state in step with the selection. The
 * button runs nextScreen, which queues a DownloadTask and closes through the controller.
 */
package com.brivora.shoto.views.dialogs.photos;

import android.content.Context;
import android.view.View;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.ListDataChangedInterface;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.controllers.RequestController;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.queues.executors.ListAdapterExecutor;
import com.brivora.shoto.threads.tasks.DownloadTask;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.dialogs.sharing.PublicShareDialog;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DownloadAlbumPhotoDialog extends PublicShareDialog implements ListDataChangedInterface {
    /**
     * Created once in the constructor and used by getData as the album source, by nextScreen as
     * the download target, and by close.
     */
    RequestController controller;

    public DownloadAlbumPhotoDialog(AlbumInterface album, Context context) {
        super(context);
        // The argument is cast to Album, so any other AlbumInterface implementation throws
        // ClassCastException here.
        controller = new RequestController((Album) album);
        controller.addDialog(this);
    }

    protected void setupDialog() {
        super.setupDialog();
        BaseTextView title = (BaseTextView) findViewById(R.id.shareTitle);
        title.setText(R.string.select_photos_download_caps);
        // Sets this listener on the inherited spinnerButton, so a click goes straight to
        // nextScreen.
        spinnerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextScreen();
            }
        });
    }

    protected void setText() {
        spinnerButton.setText(Util.getString(R.string.download_photos).toUpperCase());
        spinnerButton.setTextColor(Util.getColor(R.color.white));
        spinnerButton.setTextSize(15);
        // This is the inherited title field, not the local in setupDialog; its text is the body of
        // a DynamicLabel built from the key and the upper-cased download text.
        title.setText(new DynamicLabel("label:download:photos:album:title", Util.getString(R.string.download_photos).toUpperCase()).getBody());
    }

    protected void getData() {
        // Runs on the ListAdapterExecutor: doInBackground fills the shared assets and
        // selectedAssets off the UI thread, and onPostExecute publishes them to the views.
        dataTask = new VoidTask() {
            @Override
            protected Void doInBackground(Void... params) {
                // Cancellation is checked before and after each model read, so a cancelled task
                // stops without touching the shared lists any further.
                if (isCancelled()) {
                    return null;
                }
                // assets gets a new list while selectedAssets is emptied in place, so a rerun
                // starts from nothing in both.
                assets = new ArrayList<AssetInterface>();
                selectedAssets.clear();
                List<Photo> photos = getController().getAlbum().photos();
                if (isCancelled()) {
                    return null;
                }
                for (Photo photo : photos) {
                    // Only active items that are not the user's own and are downloadable are
                    // listed; videos pass the same filter below.
                    if (photo.status(States.status.active) && !photo.isUsers() && photo.isDownloadable()) {
                        assets.add(photo);
                    }
                }
                List<Video> videos = getController().getAlbum().videos();
                if (isCancelled()) {
                    return null;
                }
                for (Video video : videos) {
                    if (video.status(States.status.active) && !video.isUsers() && video.isDownloadable()) {
                        assets.add(video);
                    }
                }
                // Photos and videos are merged into one list ordered by getStartedAt, earliest
                // first.
                Collections.sort(assets, new Comparator<AssetInterface>() {
                    @Override
                    public int compare(AssetInterface lhs, AssetInterface rhs) {
                        return lhs.getStartedAt().compareTo(rhs.getStartedAt());
                    }
                });
                // Every listed item starts selected, so the first button count equals
                // assets.size().
                selectedAssets.addAll(assets);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (isCancelled()) {
                    return;
                }
                // Reached only when not cancelled, so a cancelled task leaves the adapter and the
                // loading screen untouched.
                super.onPostExecute(aVoid);
                getAdapter().setData(assets, selectedAssets, true);
                // Registered after setData, which routes later selection changes to dataChanged.
                selectedAssets.setCallback(DownloadAlbumPhotoDialog.this);
                // An empty list shows the no-photo dialog, but the remaining steps still run and
                // the button reads a count of 0.
                if (assets.isEmpty()) {
                    showNoPhotoDialog();
                }
                toggleSelectButtonText();
                // Example: 5 listed assets give the download_photos_count string filled with "5",
                // upper-cased.
                spinnerButton.setText(Util.getString(R.string.download_photos_count, "" + selectedAssets.size()).toUpperCase());
                centeredLoadingScreen.stopLoading();
            }
        };
        dataTask.executeOnExecutor(ListAdapterExecutor.getExecutor());
    }

    private RequestController getController() {
        return controller;
    }

    @Override
    public void dataChanged() {
        // View updates are posted to the UI thread, so this can be called from any thread.
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                // A non-empty selection enables the button and shows the count; an empty one
                // disables it and restores the plain label.
                if (!selectedAssets.isEmpty()) {
                    spinnerButton.activate();
                    spinnerButton.setText(Util.getString(R.string.download_photos_count, "" + selectedAssets.size()).toUpperCase());
                } else {
                    spinnerButton.deactivate();
                    spinnerButton.setText(Util.getString(R.string.download_photos).toUpperCase());
                }
                // Set from whether anything is selected, e.g. 1 of 5 selected gives true, before
                // toggleSelectButtonText reads it.
                allPhotosSelected = selectedAssets.size() != 0;
                toggleSelectButtonText();
                adapter.notifyDataSetChanged();
            }
        });
    }

    protected void close() {
        // Closes through the controller the dialog was registered with in the constructor.
        getController().close();
    }

    @Override
    protected void nextScreen() {
        // Runs on the AsyncTaskExecutor with the album and the selection at click time; the dialog
        // closes at once without waiting for the download.
        new DownloadTask(getController().getAlbum(), getSelectedAssets()).executeOnExecutor(AsyncTaskExecutor.getExecutor());
        close();
    }

}
