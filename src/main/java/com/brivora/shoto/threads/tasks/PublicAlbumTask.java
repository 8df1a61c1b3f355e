/*
 * Makes an album, or every album of a trip, publicly visible. It gathers the chosen assets and
 * sends their photo and video ids to the server in one PUT. On success it queues upload-share work
 * for each album and marks each asset world-visible. The selected-asset map is keyed by album id;
 * for a trip it is rebuilt from the flat asset set so that later steps can look up assets per
 * album. After the background step, an AlbumPublicEvent reports the outcome and, on success, a
 * public share intent is started.
 */
package com.brivora.shoto.threads.tasks;

import android.content.Context;

import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumPublicEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.SupportUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.threads.queues.UploadQueue;
import com.brivora.shoto.threads.workers.UploadShareWorker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public class PublicAlbumTask extends VoidTask {
    Context context;
    /**
     * Stays false unless the server call succeeds; it later decides the event outcome and whether
     * the share intent opens.
     */
    Boolean success = false;
    /**
     * Only the trip path reads this set, so it must be supplied through the four-argument
     * constructor when the album is a TripGroupDecorator.
     */
    Set<AssetInterface> selectedAssets;
    AlbumInterface album;
    /**
     * Maps an album id to the assets chosen in that album; the trip path clears and refills the
     * caller's map.
     */
    HashArrayList<String, AssetInterface> selectedAssetsHash;

    public PublicAlbumTask(Context context, AlbumInterface album, HashArrayList<String, AssetInterface> selectedAssetsHash) {
        this.context = context;
        this.album = album;
        this.selectedAssetsHash = selectedAssetsHash;
    }

    public PublicAlbumTask(Context context, AlbumInterface album, HashArrayList<String, AssetInterface> selectedAssetsHash, Set<AssetInterface> selectedAssets) {
        this.context = context;
        this.album = album;
        this.selectedAssetsHash = selectedAssetsHash;
        this.selectedAssets = selectedAssets;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        List<AssetInterface> assets = new ArrayList<>();
        JSONArray photoIds = new JSONArray();
        JSONArray videoIds = new JSONArray();

        // Any asset that is not a Photo is filed as a video, so photoIds and videoIds together
        // hold every selected asset. Example: two photos and a clip in one album give two photo
        // ids and one video id.
        if (album instanceof Album) {
            for (String id : selectedAssetsHash.keySet()) {
                for (AssetInterface asset : selectedAssetsHash.get(id)) {
                    if (asset instanceof Photo) {
                        photoIds.put(asset.getAssetId());
                    } else {
                        videoIds.put(asset.getAssetId());
                    }
                    assets.add(asset);
                }
            }
            // The notification is created before the server request, so it exists even when the
            // request fails.
            Notification.createPubliclySharedNotification(States.targetType.album.value(), ((Album) album).albumId);
        } else if (album instanceof TripGroupDecorator) {
            assets = new ArrayList<>(selectedAssets);
            // Clearing first keeps stale entries from an earlier selection out of the map. Each
            // asset is then grouped under its own album id, and the list is created the first time
            // that id is seen.
            selectedAssetsHash.clear();
            for (AssetInterface asset : selectedAssets) {
                if (asset instanceof Photo) {
                    photoIds.put(asset.getAssetId());
                } else {
                    videoIds.put(asset.getAssetId());
                }
                if (!selectedAssetsHash.containsKey(asset.getAlbumId())) {
                    selectedAssetsHash.put(asset.getAlbumId(), new ArrayList<>());
                }
                selectedAssetsHash.get(asset.getAlbumId()).add(asset);
            }
            Notification.createPubliclySharedNotification(States.targetType.trip.value(), ((TripGroupDecorator) album).getTrip().tripId);
        }

        SyncAPI api = SyncAPI.getInstance();
        RequestParams params = new RequestParams();
        // One timestamp marks when the content became public; both id arrays are sent even when
        // empty.
        params.put("public_at", TimeUtil.getISODate());
        params.put("public_photo_ids", photoIds);
        params.put("public_video_ids", videoIds);
        if (album instanceof Album) {
            AnalyticsLib.sharePublicAlbum(((Album)album).albumId);
            api.put(new Request(SyncAPI.getUserUrlV2("/albums/" + ((Album) album).albumId)), params, new WeakReference<>(context));
        } else if (album instanceof TripGroupDecorator) {
            AnalyticsLib.sharePublicTrip(((TripGroupDecorator) album).getTripId());
            api.put(new Request(SyncAPI.getUserUrlV2("/trips/" + ((TripGroupDecorator) album).getTrip().tripId)), params, new WeakReference<>(context));
        }


        // Uploads are queued and local privacy is changed only after the server accepts the
        // change, so a failed call leaves the assets as they were.
        if (api.getSuccess()) {
            success = true;
            if (album instanceof Album) {
                List<AssetInterface> selectedAssets = selectedAssetsHash.get(((Album) album).albumId);
                UploadShareWorker uploadShareWorker = new UploadShareWorker((Album) album, selectedAssets, true, true, 1);
                UploadQueue.getInstance().enqueueTask(uploadShareWorker);
            } else if (album instanceof TripGroupDecorator) {
                for (Album tripAlbum : ((TripGroupDecorator) album).getAlbums()) {
                    // Trip albums with no selected assets are skipped, so each queued worker gets
                    // a non-null list.
                    if (selectedAssetsHash.get(tripAlbum.albumId) != null) {
                        UploadShareWorker uploadShareWorker = new UploadShareWorker(tripAlbum, selectedAssetsHash.get(tripAlbum.albumId), true, true, 1);
                        UploadQueue.getInstance().enqueueTask(uploadShareWorker);
                    }
                }
            }
            // Every gathered asset, from either path, is switched to world privacy.
            for (AssetInterface asset : assets) {
                asset.setPrivacy(States.privacy.world);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (album instanceof Album) {
            EventBus.getDefault().post(new AlbumPublicEvent(((Album) album).albumId, success));
        } else if (album instanceof TripGroupDecorator) {
            // For a trip, the event carries the trip id instead of an album id.
            EventBus.getDefault().post(new AlbumPublicEvent(((TripGroupDecorator)album).getTrip().tripId, success));
        }
        if (success) {
            SupportUtil.publicShareIntent(context, album);
        }
    }
}
