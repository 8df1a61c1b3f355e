/*
 * Trip-wide version of the public share picker. getData collects the trip's own or downloadable
 * photos and videos and groups them by album id in assetsHash, with each group newest first. It
 * also loads the matching Album records for the group headers. The flat assets list still backs
 * the parent's select-all button, while the grouped adapter shows albums, groups and the shared
 * selection. nextScreen shares the trip, the groups and the selection.
 */
package com.brivora.shoto.views.dialogs.sharing;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.albums.AlbumSharePhotosGroupGridAdapter;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.controllers.ShareController;
import com.brivora.shoto.lib.eventbus.events.AlbumPublicEvent;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.queues.executors.ListAdapterExecutor;
import com.brivora.shoto.threads.tasks.PublicAlbumTask;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.layoutManagers.BaseGridlayoutManager;
import com.brivora.shoto.views.listElements.GridItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class PublicShareTripDialog extends PublicShareDialog {
    /**
     * Maps each album id to that album's eligible assets; rebuilt by getData and read by the
     * adapter and nextScreen.
     */
    protected HashArrayList<String, AssetInterface> assetsHash;
    /**
     * Album records for the keys of assetsHash, in Album.sortedAlbums order, used as group
     * headers.
     */
    List<Album> albums;

    public PublicShareTripDialog(ShareController controller, Context context) {
        super(controller, context);
        if (controller != null) this.controller.addDialog(this);
    }

    /**
     * Called from the parent's setupDialog. It replaces the parent's layout manager with one whose
     * span lookup lets header rows fill a whole row while assets take one column each.
     */
    protected void setupAdapter() {
        BaseGridlayoutManager layoutManager = new BaseGridlayoutManager(getContext(), Util.getNumberOfGridColumns());
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Group headers span the full row
                if (adapter.getItemViewType(position) == 0) return Util.getNumberOfGridColumns();
                else return 1;
            }
        });
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new GridItemDecoration(Util.getCellPadding(), true));

        adapter = new AlbumSharePhotosGroupGridAdapter();
        getAdapter().setDimentions(ITEM_WIDTH, ITEM_HEIGHT);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected AlbumSharePhotosGroupGridAdapter getAdapter() {
        return (AlbumSharePhotosGroupGridAdapter) adapter;
    }

    /**
     * Unlike the parent, the task receives the whole trip, every group, and the selectedAssets set
     * itself rather than a copy.
     */
    protected void nextScreen() {
        spinnerButton.disable();
        spinnerButton.startLoading();
        AnalyticsLib.track("Shared Trip", new EventProperties(
                "tripId", controller.getActualTrip().tripId,
                "downloadable", true,
                "requested", false,
                "friends", "[]",
                "contacts", "[]"));
        new PublicAlbumTask(getContext(), controller.getTrip(), assetsHash, selectedAssets).executeOnExecutor(AsyncTaskExecutor.getExecutor());
        if (callback != null) callback.onShareTap();
    }

    /**
     * Sorts each group in place, newest start time first, the reverse of the parent's order; the
     * order of the groups themselves comes from albums.
     */
    protected void sortPhotos(HashArrayList<String, AssetInterface> hash) {
        for (Map.Entry<String, List<AssetInterface>> entry : hash.entrySet()) {
            Collections.sort(entry.getValue(), new Comparator<AssetInterface>() {
                @Override
                public int compare(AssetInterface asset1, AssetInterface asset2) {
                    return asset2.getStartedAt().compareTo(asset1.getStartedAt());
                }
            });
        }
    }

    /**
     * Same rule as the parent: the button is active only with a non-empty selection, and any
     * selection counts as all selected for the label.
     */
    @Override
    public void dataChanged() {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                if (!selectedAssets.isEmpty()) {
                    spinnerButton.activate();
                } else {
                    spinnerButton.deactivate();
                }
                allPhotosSelected = selectedAssets.size() == 0 ? false : true;
                toggleSelectButtonText();
                adapter.notifyDataSetChanged();
            }
        });
    }

    protected void getData() {
        new VoidTask() {

            @Override
            protected Void doInBackground(Void... params) {
                assets = new ArrayList<>();
                assetsHash = new HashArrayList<>();
                selectedAssets.clear();
                for (Photo photo : controller.getTrip().photos()) {
                    // Skips assets that are neither the user's own nor downloadable; a group list
                    // is created the first time its album id appears.
                    if (!photo.isUsers() && !photo.isDownloadable()) continue;
                    if (assetsHash.get(photo.albumId) == null) {
                        assetsHash.put(photo.albumId, new ArrayList<>());
                    }
                    assetsHash.get(photo.albumId).add(photo);
                    // Each kept asset also goes into the flat list, which the parent's select-all
                    // handler reselects from.
                    assets.add(photo);
                }
                for (Video video : controller.getTrip().videos()) {
                    if (!video.isUsers() && !video.isDownloadable()) continue;
                    if (assetsHash.get(video.albumId) == null) {
                        assetsHash.put(video.albumId, new ArrayList<>());
                    }
                    assetsHash.get(video.albumId).add(video);
                    assets.add(video);
                }
                sortPhotos(assetsHash);
                selectedAssets.addAll(assets);
                // Looks up Album rows whose AlbumId is one of the group keys, so a trip with
                // assets from two albums yields two headers.
                albums = Album.sortedAlbums(ModelUtil.searchIn(Album.class, "AlbumId", new ModelUtil.ParamsList(assetsHash.keySet())));
                allPhotosSelected = true;
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                centeredLoadingScreen.stopLoading();
                getAdapter().setData(albums, assetsHash, selectedAssets);
                selectedAssets.setCallback(PublicShareTripDialog.this);
                // assetsHash is empty exactly when no asset was kept, since each kept asset adds
                // its album id.
                if (assetsHash.isEmpty()) showNoPhotoDialog();
                toggleSelectButtonText();
            }
        }.executeOnExecutor(ListAdapterExecutor.getExecutor());
    }

    /**
     * Unlike the parent, this does not post to the UI thread or reset the button. It shows the
     * toast only on success but closes the controller after any result, with no null check, so
     * this dialog needs a controller.
     */
    public void onEvent(final AlbumPublicEvent event) {
        if (event.getSuccess()) {
            AnalyticsLib.track("Shared Publicly Complete");
            ToastUtil.makeLongToast(Util.getString(R.string.request_photos_public_success_msg));
        }
        controller.close();
    }
}
