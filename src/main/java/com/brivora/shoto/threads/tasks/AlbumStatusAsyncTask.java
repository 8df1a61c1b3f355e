/*
 * Sends an album's hidden or visible status to the server after the caller has already applied
 * that status to the local assets, and undoes the local change if the request fails.
 * AlbumStatusImmediateTask starts it with the list it just changed. When it finishes, it posts
 * AlbumPhotosChangedEvent for the album whether or not the request succeeded.
 */
package com.brivora.shoto.threads.tasks;

import android.content.Context;

import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumPhotosChangedEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.models.Album;

import java.lang.ref.WeakReference;
import java.util.List;

public class AlbumStatusAsyncTask extends VoidTask {
    WeakReference<Context>  context;
    Album                   album;
    List<AssetInterface>    assets;
    States.status           status;

    public AlbumStatusAsyncTask(  WeakReference<Context> context,
                                    Album                 album,
                                    List<AssetInterface>  assets,
                                    States.status         status) {
        this.context = context;
        this.status = status;
        this.album = album;
        this.assets = assets;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Send the album status update; revert the local state on failure
        RequestParams p = new RequestParams();
        p.put("status", status.value());
        // Only the album id and status go to the server; the asset list is used only for the
        // revert below.
        p.put("id", this.album.albumId);

        SyncAPI instance = SyncAPI.getInstance();
        instance.put(new Request(SyncAPI.getUserUrlV2("/bulk_updates/album"), ""), p, context);
        // The revert applies the opposite of the requested status: a failed hide unhides every
        // asset, and a failed request for any other status hides them again.
        if(! instance.getSuccess()) {
            for (AssetInterface ai : assets) {
                if ( status == States.status.hidden ) {
                    ai.unHide();
                } else {
                    ai.hide();
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        EventBus.getDefault().post(new AlbumPhotosChangedEvent(album.albumId));
    }
}
