/*
 * Shows a removed album as one row, with its hidden assets in a grid and a header button that
 * restores it. setAsyncDetails runs a DetailsTask on the list executor. The task loads the album,
 * its trip unless ignoreTrip is set, and its hidden assets, then on the main thread wires the
 * header and hands the assets to the grid adapter. The header button calls unhideAlbum, which sets
 * the album or its trip, with those assets, to active on an immediate executor and reloads the
 * removed timeline data once that task ends. An AlbumStatusEvent triggers a fresh load for the
 * event's album.
 */
package com.brivora.shoto.views.listElements.albums;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;

import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.albums.AlbumLibraryAlbumPhotosAdapter;
import com.brivora.shoto.adapters.lists.data.RemovedTimelineData;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.eventbus.events.AlbumStatusEvent;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.threads.queues.executors.AsyncTaskImmediateExecutor;
import com.brivora.shoto.threads.queues.executors.ListElementExecutor;
import com.brivora.shoto.threads.tasks.AlbumStatusImmediateTask;
import com.brivora.shoto.threads.tasks.TripStatusImmediateTask;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.RemovedAlbumLibraryHeaderView;
import com.brivora.shoto.views.listElements.SpacesItemDecoration;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class AlbumRemovedOneRowElement extends AlbumLibraryOneRowElement {
    /**
     * Hidden assets of the last loaded album, written by DetailsTask and passed to the restore
     * task; null until the first load finishes.
     */
    List<AssetInterface> assets;

    public AlbumRemovedOneRowElement(Context context) {
            super(context);
        }

    @Override
    protected void setupElements(View v) {
        headerView = (RemovedAlbumLibraryHeaderView) v.findViewById(R.id.headerView);
        recyclerView = (BaseRecyclerView) v.findViewById(R.id.gridView);

        recyclerView.setHasFixedSize(false);
        // Grid with DEFAULT_GRID_ITEM_COUNT columns and PADDING spacing between items.
        recyclerView.setLayoutManager(new GridLayoutManager(v.getContext(), DEFAULT_GRID_ITEM_COUNT));
        recyclerView.addItemDecoration(new SpacesItemDecoration(PADDING));
        recyclerView.setItemAnimator(null);
        adapter = new AlbumLibraryAlbumPhotosAdapter();
        adapter.setClickListener(null);
        recyclerView.setAdapter(adapter);

        // setupAdapter runs only after the adapter is attached to the grid.
        setupAdapter();
    }

    @Override
    public void setAlbum(Album album, Boolean isRecentDate, boolean scrollToBottom) {
        super.setAlbum(album, isRecentDate, scrollToBottom);
        // The header button is enabled after the base class has bound the album.
        headerView.enableShareButton();
    }

    @Override
    protected void setAsyncDetails(String albumId) {
        // Each call loads the album for the given id in the background and binds it when done.
        final DetailsTask detailsTask = new DetailsTask(albumId);
        detailsTask.executeOnExecutor(ListElementExecutor.getExecutor());
    }

    protected void setHeadersFooters() {
        setHeaderText();
        // The header's share button is reused as the restore button.
        headerView.setShareButtonListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                unhideAlbum();
            }
        });
    }

    protected void unhideAlbum() {

        // When the album belongs to a trip, the whole trip is set to active; otherwise only the
        // album is.
        Trip trip = getTrip();
        final AsyncTask<?, ?, ?> statusTask;
        if (trip == null) {
            statusTask = new AlbumStatusImmediateTask(new WeakReference<Context>(getContext()), album,
                    assets, States.status.active).executeOnExecutor(AsyncTaskImmediateExecutor.getExecutor());
        } else {
            statusTask = new TripStatusImmediateTask(new WeakReference<Context>(getContext()), trip,
                    assets, States.status.active).executeOnExecutor(AsyncTaskImmediateExecutor.getExecutor());
        }

        // The status task runs on another executor. The reload waits until it has finished.
        new VoidTask() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Blocks this background thread until the status task ends, so the reload
                    // below sees its result.
                    statusTask.get();
                } catch (InterruptedException | ExecutionException | CancellationException e) {
                    // Reload with whatever state is stored.
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Runs on the main thread after the wait and asks the removed-timeline data
                // singleton for its data again.
                RemovedTimelineData.getInstance().getData();
            }
        }.executeOnExecutor(ListElementExecutor.getExecutor());
    }

    /**
     * Event-bus handler that reloads details for the album id carried by the event.
     */
    public void onEvent(AlbumStatusEvent event) {
        setAsyncDetails(event.getAlbumId());
    }

    @Override
    protected int getLayout() {
        return R.layout.list_item_removed_album;
    }


    protected class DetailsTask extends VoidTask {
        String albumId;
        boolean isInvited = false;
        TripGroupDecorator decorator;

        public DetailsTask(String albumId) {
            this.albumId = albumId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            album = Album.searchByAlbumId(albumId);
            // A missing album cancels the task, so AsyncTask calls onCancelled instead of
            // onPostExecute and the header and grid stay as they were.
            if (album == null) {
                cancel(true);
                return null;
            }

            isInvited = album.invited();

            // With ignoreTrip set, trip keeps its earlier value.
            if (!ignoreTrip) {
                trip = getTrip();
            }

            // Overwrites the shared assets field, so a later restore sends the hidden assets of
            // this album.
            assets = album.hiddenAssets();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread, so the header and adapter can be changed here.
            setHeadersFooters();

            AlbumInterface albumInterface = decorator == null ? album : decorator;
            // The grid receives every hidden asset, with the list size as the count.
            adapter.setData(assets, assets.size(), albumInterface);
        }
    }
}
