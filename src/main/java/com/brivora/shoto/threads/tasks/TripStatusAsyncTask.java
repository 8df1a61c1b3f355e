/*
 * Pushes a trip's visibility status to the server one album at a time, after the caller has
 * already hidden or unhidden the assets locally. For each album id of the decorator it sends a PUT
 * to the bulk album update endpoint. When that call fails, it reverses the local change for the
 * given assets belonging to that album. After the loop it posts an AlbumDeletedEvent with a null
 * argument.
 */
package com.brivora.shoto.threads.tasks;

import android.content.Context;

import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumDeletedEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.models.TripGroupDecorator;

import java.lang.ref.WeakReference;
import java.util.List;

public class TripStatusAsyncTask extends VoidTask {
    WeakReference<Context> context;
    States.status status;
    TripGroupDecorator decorator;
    List<AssetInterface> photos;

    public TripStatusAsyncTask(WeakReference<Context> context, TripGroupDecorator decorator, List<AssetInterface> photos, States.status status) {
        this.context = context;
        this.status = status;
        this.decorator = decorator;
        this.photos = photos;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        for(String albumId : decorator.getAlbumIds()) {
            RequestParams params = new RequestParams();
            params.put("status", status.value());
            params.put("id", albumId);

            // getSuccess reflects the most recent call, so it has to be read right after this
            // album's PUT and before the next iteration overwrites it.
            SyncAPI api = SyncAPI.getInstance();
            Request request = new Request(SyncAPI.getUserUrlV2("/bulk_updates/album"), "");
            api.put(request, params, context);

            // Revert the local change for this album's assets when the update failed
            if (!api.getSuccess()) {
                for (AssetInterface photo : photos) {
                    if (photo.getAlbumId().equals(albumId)) {
                        // A failed hidden update is undone by unhiding. Any other status is undone
                        // by hiding: for example, a failed unhide leaves that album's assets
                        // hidden again.
                        if (status == States.status.hidden)
                            photo.unHide();
                        else
                            photo.hide();
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        EventBus.getDefault().post(new AlbumDeletedEvent(null));
    }
}
