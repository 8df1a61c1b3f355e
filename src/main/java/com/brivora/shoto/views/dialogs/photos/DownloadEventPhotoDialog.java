/*
 * Lists an envelope's photos and videos for selection and starts an envelope download of the
 * chosen ones. An EnvelopeSubmitController holds the envelope and has the dialog registered with
 * it. getData fills assets and selectedAssets in the background, with everything preselected.
 * onPostExecute then hands both to the adapter and sets this dialog as selectedAssets' callback,
 * so dataChanged updates the button after each later change. nextScreen asks for confirmation when
 * 20 or more items are selected before queuing a DownloadEnvelopeTask.
 */
package com.brivora.shoto.views.dialogs.photos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.ListDataChangedInterface;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.controllers.EnvelopeSubmitController;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.queues.executors.ListAdapterExecutor;
import com.brivora.shoto.threads.tasks.DownloadEnvelopeTask;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.dialogs.sharing.PublicShareDialog;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DownloadEventPhotoDialog extends PublicShareDialog implements ListDataChangedInterface {
    /**
     * Supplies the envelope for the title, the asset lists and the download, and handles close.
     */
    EnvelopeSubmitController controller;

    public DownloadEventPhotoDialog(Envelope envelope, Context context) {
        super(context);
        controller = new EnvelopeSubmitController(envelope);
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
        // The title text is a DynamicLabel body built from label_download_event_description, with
        // the envelope's title passed as its "title" context value.
        title.setText(new DynamicLabel("label:download:photos:event:title", Util.getString(R.string.label_download_event_description), new DynamicLabel.Context("title", getController().getEnvelope().title)).getBody());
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
                // Set from whether anything is selected, e.g. 1 of 8 selected gives true, before
                // toggleSelectButtonText reads it.
                allPhotosSelected = selectedAssets.size() != 0;
                toggleSelectButtonText();
                adapter.notifyDataSetChanged();

            }
        });
    }

    protected void getData() {
        // Runs on the ListAdapterExecutor: doInBackground builds the shared lists off the UI
        // thread, and onPostExecute publishes them.
        dataTask = new VoidTask() {
            @Override
            protected Void doInBackground(Void... params) {
                // Cancellation is checked before and after each model read, so a cancelled task
                // leaves the shared lists as they are.
                if (isCancelled()) {
                    return null;
                }
                // assets gets a new list while selectedAssets is emptied in place, so a rerun
                // starts from nothing in both.
                assets = new ArrayList<AssetInterface>();
                selectedAssets.clear();
                List<Photo> photos = getController().getEnvelope().getPhotos();
                if (isCancelled()) {
                    return null;
                }
                for (Photo photo : photos) {
                    // An item is kept if it is a social user's or is not the user's own; there is
                    // no status or downloadable check here. Example: an own item with
                    // isSocialUsers true is kept, and an own item with it false is skipped.
                    if (photo.isSocialUsers() || !photo.isUsers()) {
                        assets.add(photo);
                    }
                }
                List<Video> videos = getController().getEnvelope().getVideos();
                if (isCancelled()) {
                    return null;
                }
                for (Video video : videos) {
                    if (video.isSocialUsers() || !video.isUsers()) {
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
                // A cancelled task returns before touching the adapter or the loading screen.
                if (isCancelled()) {
                    return;
                }
                super.onPostExecute(aVoid);
                getAdapter().setData(assets, selectedAssets, true);
                // Registered after setData, which routes later selection changes to dataChanged.
                selectedAssets.setCallback(DownloadEventPhotoDialog.this);
                // An empty list shows the no-photo dialog, but the remaining steps still run and
                // the button reads a count of 0.
                if (assets.isEmpty()) {
                    showNoPhotoDialog();
                }
                // Here the count label is set before toggleSelectButtonText runs; for 3 items it
                // shows download_photos_count filled with "3".
                spinnerButton.setText(Util.getString(R.string.download_photos_count, "" + selectedAssets.size()).toUpperCase());
                toggleSelectButtonText();
                centeredLoadingScreen.stopLoading();
            }
        };
        dataTask.executeOnExecutor(ListAdapterExecutor.getExecutor());
    }


    protected void close() {
        getController().close();
    }

    private EnvelopeSubmitController getController() {
        return controller;
    }

    @Override
    protected void nextScreen() {
        // The threshold includes 20: 19 selected items download at once, while 20 or more ask
        // first.
        if (getSelectedAssets().size() >= 20) {
            new AlertDialog.Builder(getContext())
                    .setMessage(new DynamicLabel("label:download:event:options_menu:selected:alert:text", Util.getString(R.string.envelope_download_alert_text)).getBody())
                    .setPositiveButton(Util.getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes reads the selection when clicked and queues the envelope
                            // download on the AsyncTaskExecutor.
                            new DownloadEnvelopeTask(getController().getEnvelope(), getSelectedAssets()).executeOnExecutor(AsyncTaskExecutor.getExecutor());
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(Util.getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // No only dismisses the alert, and nothing is downloaded.
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        } else {
            new DownloadEnvelopeTask(getController().getEnvelope(), getSelectedAssets()).executeOnExecutor(AsyncTaskExecutor.getExecutor());
        }
        // Runs in both branches right after the alert is shown, without waiting for the user's
        // answer.
        close();
    }
}
