/*
 * Lists a trip group's downloadable photos and videos, keyed by album, for selection and download.
 * The decorator supplies the assets. getData keeps the active, downloadable items that are not the
 * user's own and indexes them by albumId in assetsHash. It then loads and sorts the matching Album
 * records and gives the albums, the index and the preselected set to the adapter. dataChanged
 * keeps the button in step with the selection, and nextScreen queues a DownloadTask for the trip
 * group and dismisses.
 */
package com.brivora.shoto.views.dialogs.photos;

import android.content.Context;
import android.view.View;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.ListDataChangedInterface;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.queues.executors.ListAdapterExecutor;
import com.brivora.shoto.threads.tasks.DownloadTask;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.dialogs.sharing.PublicShareTripDialog;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.List;

public class DownloadTripPhotoDialog extends PublicShareTripDialog implements ListDataChangedInterface {

    /**
     * Source of the assets in getData and the target handed to DownloadTask.
     */
    private TripGroupDecorator tripGroupDecorator;

    public DownloadTripPhotoDialog(TripGroupDecorator tripGroupDecorator, Context context) {
        // The parent receives null as its first argument; the trip group is kept in this class's
        // own field.
        super(null, context);
        this.tripGroupDecorator = tripGroupDecorator;
    }

    @Override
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
        title.setText(new DynamicLabel("label:download:photos:trip:title", Util.getString(R.string.download_photos).toUpperCase()).getBody());
    }

    @Override
    protected void getData() {
        dataTask = new VoidTask() {
            // Held on the task so doInBackground can compute it and onPostExecute can read it.
            List<Album> albums;

            @Override
            protected Void doInBackground(Void... params) {
                if (isCancelled()) {
                    return null;
                }
                // Both collections are rebuilt on every run and selectedAssets is emptied in
                // place, so nothing carries over from an earlier load.
                assetsHash = new HashArrayList<>();
                assets = new ArrayList<>();
                selectedAssets.clear();
                List<Photo> photos = tripGroupDecorator.photos();
                if (isCancelled()) {
                    return null;
                }
                for (Photo photo : photos) {
                    if (photo.status(States.status.active) && !photo.isUsers() && photo.isDownloadable()) {
                        // Each kept item goes both into assetsHash under its albumId and into the
                        // flat list; the flat list fills selectedAssets, and assetsHash drives the
                        // album lookup and the adapter.
                        assetsHash.put(photo.albumId, photo);
                        assets.add(photo);
                    }
                }
                List<Video> videos = tripGroupDecorator.videos();
                if (isCancelled()) {
                    return null;
                }
                for (Video video : videos) {
                    if (video.status(States.status.active) && !video.isUsers() && video.isDownloadable()) {
                        assetsHash.put(video.albumId, video);
                        assets.add(video);
                    }
                }
                // Only assetsHash is sorted; the flat list, and so selectedAssets, stays in
                // photos-then-videos order.
                sortPhotos(assetsHash);
                selectedAssets.addAll(assets);
                if (isCancelled()) {
                    return null;
                }
                // Albums are searched by the albumId keys collected above, so only albums with a
                // listed asset are loaded before Album.sortedAlbums orders them.
                albums = Album.sortedAlbums(ModelUtil.searchIn(Album.class, "AlbumId", new ModelUtil.ParamsList(assetsHash.keySet())));
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (isCancelled()) {
                    return;
                }
                super.onPostExecute(aVoid);
                // Uses the adapter's grouped form: the sorted albums, the per-album index and the
                // shared selection.
                getAdapter().setData(albums, assetsHash, selectedAssets);
                selectedAssets.setCallback(DownloadTripPhotoDialog.this);
                // Emptiness is judged on assetsHash, which holds an entry for every listed item.
                if (assetsHash.isEmpty()) {
                    showNoPhotoDialog();
                }
                toggleSelectButtonText();
                spinnerButton.setText(Util.getString(R.string.download_photos_count, "" + selectedAssets.size()).toUpperCase());
                centeredLoadingScreen.stopLoading();
            }
        };
        dataTask.executeOnExecutor(ListAdapterExecutor.getExecutor());
    }

    @Override
    public void dataChanged() {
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
                // Set from whether anything is selected, e.g. 2 of 6 selected gives true, before
                // toggleSelectButtonText reads it.
                allPhotosSelected = selectedAssets.size() != 0;
                toggleSelectButtonText();
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void nextScreen() {
        // Queues the download for the trip group with the selection at click time on the
        // AsyncTaskExecutor.
        new DownloadTask(tripGroupDecorator, getSelectedAssets()).executeOnExecutor(AsyncTaskExecutor.getExecutor());
        // This dialog is dismissed directly, since it has no controller to close through.
        dismiss();
    }
}
