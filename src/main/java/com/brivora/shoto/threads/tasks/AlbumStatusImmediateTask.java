/*
 * Applies an album's hide or unhide status to its assets on the device at once, then hands the
 * server update to AlbumStatusAsyncTask. The four constructors take either an Album or its id,
 * with or without an explicit asset list. doInBackground resolves the album, fills in the assets,
 * changes each one and starts the network task without waiting for it. onPostExecute then posts
 * AlbumStatusEvent with the changed assets before the server has necessarily answered.
 */
package com.brivora.shoto.threads.tasks;

import android.content.Context;

import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumStatusEvent;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AlbumStatusImmediateTask extends VoidTask {
    WeakReference<Context>  context;
    States.status           status;
    Album                   album;
    List<AssetInterface>    assets;
    String                  albumId;

    public AlbumStatusImmediateTask(WeakReference<Context>  context, Album album, States.status status) {
        this.context = context;
        this.status = status;
        this.album = album;
    }

    public AlbumStatusImmediateTask(WeakReference<Context>  context, String albumId, States.status status) {
        this.context = context;
        this.status = status;
        this.albumId = albumId;
    }

    public AlbumStatusImmediateTask(WeakReference<Context>  context, Album album, List<AssetInterface> assets, States.status status) {
        this.context = context;
        this.status = status;
        this.album = album;
        this.assets = assets;
    }

    public AlbumStatusImmediateTask(WeakReference<Context>  context, String albumId, List<AssetInterface> assets, States.status status) {
        this.context = context;
        this.status = status;
        this.albumId = albumId;
        this.assets = assets;
    }


    @Override
    protected Void doInBackground(Void... params) {
        // An Album passed in wins over an id; the database lookup runs only when no Album was
        // given.
        if(album == null && albumId != null) {
            album = Album.searchByAlbumId(albumId);
        }
        // An unknown id ends the task with nothing changed, and onPostExecute then posts no event.
        if(album == null) {
            return null;
        }

        // A null or empty list stands for the whole album: all of its photos and all of its
        // videos.
        if( assets == null || (assets.isEmpty() && album != null ) ) {
            assets = new ArrayList<>();
            if( album != null ) {
                assets.addAll(album.allPhotos());
                assets.addAll(album.allVideos());
            }
        }

        // Run database manipulations
        for (AssetInterface asset : assets) {
            // Only the hidden status hides; every other status value unhides.
            if( status == States.status.hidden ) {
                asset.hide();
            } else {
                asset.unHide();
            }
        }

        // Receives the same list that was just changed, so a failed server call reverts exactly
        // these assets.
        new AlbumStatusAsyncTask(context, album, assets, status).executeOnExecutor(AsyncTaskExecutor.getExecutor());

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if(album != null) {
            EventBus.getDefault().post(new AlbumStatusEvent(album.albumId, status, assets));
        }
    }
}
