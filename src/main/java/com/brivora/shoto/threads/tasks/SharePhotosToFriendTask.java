/*
 * Shares the controller's selected photos and videos with one friend, grouping them by album. For
 * albums that already have a share with that friend, it builds UpdateShareTasks and runs them in
 * order on the current thread. For the remaining albums it posts a new share to /data/share and
 * hands each response to the base class's parseShareResponse. If either path succeeds,
 * onPostExecute queues an UploadShareWorker for the shared assets. Otherwise it shows a failure
 * snackbar under the same shareTargetId whose progress entry the constructor queued.
 */
package com.brivora.shoto.threads.tasks;

import android.content.Context;

import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.HashList;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.controllers.SharePhotosToFriendController;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.FriendStateChangedEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.ShotoSnackBarUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.threads.queues.UploadQueue;
import com.brivora.shoto.threads.workers.UploadShareWorker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharePhotosToFriendTask extends RequestTask {
    /**
     * Friend id plus "_" plus an ISO timestamp; it stays empty when the controller has no friend,
     * and the progress entry is still queued under it.
     */
    String shareTargetId = "";
    List<AssetInterface> allAssetsToShare = null;

    public SharePhotosToFriendTask(WeakReference<Context> context, SharePhotosToFriendController controller) {
        super(context, controller);
        if (controller.getFriend() != null) {
            this.shareTargetId = controller.getFriend().otherId + "_" + TimeUtil.getISODate();
        }
        ShotoSnackBarUtil.enqueueShareProgress(shareTargetId);
    }

    @Override
    protected void createInvite(JSONArray users, JSONObject data, AlbumInterface album) {
    }

    private SharePhotosToFriendController getController() {
        return (SharePhotosToFriendController) controller;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        success = false;
        allAssetsToShare = new ArrayList<>();

        List<AssetInterface> assets = controller.getSelectedAssets();
        // Maps each album id to the set of selected assets in it; the keys drive both the share
        // lookup and the new-share loop.
        HashList<String, AssetInterface> albums = new HashList<>();
        for (AssetInterface asset : assets) {
            albums.put(asset.getAlbumId(), asset);
        }

        List<UpdateShareTask> tasks = new ArrayList<>();
        String friendId = getController().getFriend().otherId;
        // Limits the search to this friend's shares, while searchIn keeps only rows whose AlbumId
        // is one of the selected albums.
        String selection = "OtherId IN (" + ModelUtil.makeSafeQuery(new String[]{friendId}) + ")";
        List<Share> shares = ModelUtil.searchIn(Share.class, "AlbumId", selection,
                new ModelUtil.ParamsList(albums.keySet()));


        // Albums that already have a share with this friend are updated. A new share is posted
        // for each remaining album.
        if (shares != null && !shares.isEmpty()) {
            boolean status = false;
            // One set shared by every task through setExtraData; the tasks run only after this
            // loop ends, so each one sees the ids of all updated albums.
            Set<String> allAssets = new HashSet<>();
            for (Share share : shares) {
                if (albums.get(share.albumId) != null) {
                    Set<AssetInterface> assetSet = albums.get(share.albumId);
                    Set<String> newPhotoIds = new HashSet<>();
                    Set<String> newVideoIds = new HashSet<>();
                    for (AssetInterface asset : assetSet) {
                        if (asset instanceof Photo) {
                            newPhotoIds.add(asset.getAssetId());
                        } else {
                            newVideoIds.add(asset.getAssetId());
                        }
                    }

                    // An update is needed when the share is not active, its photo ids differ, or
                    // any video is selected; an active share of photos {a,b} with {a,b} selected
                    // and no videos gets no task.
                    if (!share.status(States.status.active) || !share.getPhotoIdSet().equals(newPhotoIds) || !newVideoIds.isEmpty()) {
                        JSONArray photos = JsonUtil.toArray(newPhotoIds);
                        JSONArray videos = JsonUtil.toArray(newVideoIds);

                        allAssets.addAll(newPhotoIds);
                        allAssets.addAll(newVideoIds);

                        UpdateShareTask task = new UpdateShareTask(context, States.status.active, share,
                                photos, videos, false, controller.getDownloadable(), false);
                        task.setExtraData(allAssets, true, null);

                        tasks.add(task);
                        allAssetsToShare.addAll(assetSet);
                    }
                    // Removed even when no task was built, so an album already shared with the
                    // friend never gets a new share below.
                    albums.remove(share.albumId);
                }
            }
            // every task runs, even after an earlier one succeeded
            for (UpdateShareTask task : tasks) {
                // Calling executeBackground before the || is what keeps a true status from
                // short-circuiting later tasks.
                status = task.executeBackground() || status;
            }
            // Set only from the update path here; if every update failed, a successful new share
            // below can still make it true.
            success = status;
        }
        if (!albums.keySet().isEmpty()) {
            SyncAPI api = SyncAPI.getInstance();
            List<Album> sqlAlbums = ModelUtil.searchIn(Album.class, "AlbumId",
                    new ModelUtil.ParamsList(albums.keySet()));
            // An album with no local row is missing from the map, so null is passed on to
            // parseShareResponse.
            Map<String, Album> albumMap = new HashMap<>();
            for (Album album : sqlAlbums) {
                albumMap.put(album.albumId, album);
            }
            for (String albumId : albums.keySet()) {
                Album album = albumMap.get(albumId);
                JSONArray otherIds = new JSONArray();
                otherIds.put(getController().getFriend().otherId);
                Set<AssetInterface> assetSet = albums.get(albumId);
                Set<String> photoIds = new HashSet<>();
                Set<String> videoIds = new HashSet<>();
                for (AssetInterface asset : assetSet) {
                    if (asset instanceof Photo) {
                        photoIds.add(asset.getAssetId());
                    } else {
                        videoIds.add(asset.getAssetId());
                    }
                }

                try {
                    JSONObject bundle = new JSONObject();
                    bundle.put("album_id", albumId);
                    if (otherIds.length() > 0)
                        bundle.put("other_ids", otherIds);
                    bundle.put("photo_ids", JsonUtil.toArray(photoIds));
                    bundle.put("video_ids", JsonUtil.toArray(videoIds));

                    // Downloadable ids for the bundle are chosen by the controller's single
                    // downloadable setting for both photos and videos.
                    addDownloadablePhotoIds(bundle, JsonUtil.toArray(photoIds),
                            controller.getDownloadable());
                    addDownloadableVideoIds(bundle, JsonUtil.toArray(videoIds),
                            controller.getDownloadable());

                    Request request = new Request(SyncAPI.getUserUrlV2("/data/share"),
                            "/data/share");
                    String response = api.post(request, bundle, context);
                    if (api.getSuccess()) {
                        success = true;
                        super.parseShareResponse(null, response, new ArrayList<>(assetSet), album);
                        // Only albums whose post succeeded add their assets to the upload list.
                        allAssetsToShare.addAll(assetSet);
                    }

                } catch (JSONException e) {
                    // A JSON error is reported and the loop moves on to the next album.
                    ExceptionHandler.sendException(e);
                }
            }
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        // Reads the field set in doInBackground, which holds the same value as the returned
        // Boolean.
        if (success) {
            UploadQueue.getInstance().enqueueTask(
                    new UploadShareWorker(this.allAssetsToShare, shareTargetId, 1));
        } else {
            ShotoSnackBarUtil.enqueueSharingFailed(shareTargetId);
        }

        if (success) {
            EventBus.getDefault().post(new FriendStateChangedEvent(getController().getFriend()));
            // The first successful share is tracked under its own event name and sets the flag, so
            // later ones are tracked as "Shared all".
            if (!PreferencesUtil.getFirstFriendShareAllState()) {
                PreferencesUtil.setFirstFriendShareAllState(true);
                AnalyticsLib.track("Shared all (First time)",
                        new EventProperties("friend_other_id", getController().getFriend().otherId));
            } else {
                AnalyticsLib.track("Shared all",
                        new EventProperties("friend_other_id", getController().getFriend().otherId));
            }
        }
    }
}
