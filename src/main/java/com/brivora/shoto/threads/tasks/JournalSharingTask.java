/*
 * Shares chosen photos and videos from one or more albums with a friend or contact as part of a
 * journal notification, posting one share_journal request per recipient in the background. setData
 * must run first: it stores the albums, the selection, the per-album asset lists and the
 * recipient, builds the shareTargetId key and queues a progress snackbar under that key.
 * doInBackground then calls makeRequest for each entry of modelList, or for the single model when
 * no list was set. onPostExecute reads the shared success flag and either hands the assets to the
 * upload holder or reports failure under the same key.
 */
package com.brivora.shoto.threads.tasks;

import android.content.Context;

import com.activeandroid.Model;
import com.brivora.shoto.feature.upload.dataHolders.ShareDataHolder;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.ShotoSnackBarUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.models.Video;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class JournalSharingTask extends BaseShareTask {


    /**
     * Passed to the base-class helpers that write download entries into each album's share object.
     */
    Boolean canDownload = false;

    /**
     * Key that ties the progress snackbar, the failure snackbar and the upload start together. It
     * only grows, so calling setData twice appends a second set of segments.
     */
    String shareTargetId = "";


    String notificationId;


    /**
     * When set, this takes priority over model in doInBackground, and each entry gets its own
     * request.
     */
    List<Model> modelList;
    Model model;


    Random random = new Random();

    List<AlbumInterface> albums;
    List<AssetInterface> selectedAssets;
    HashArrayList<String, AssetInterface> assetsHash;

    /**
     * Becomes true once any request in this run succeeds. It is not reset between recipients, so
     * one success among several models is enough.
     */
    boolean success = false;


    @Override
    protected void createInvite(JSONArray inviteObjectsArray, JSONObject sharesObject, AlbumInterface albumParam) {

    }

    /**
     * @param model          friends can be null or model can be either friend or contact
     */
    public void setData(Context context, List<AlbumInterface> albums,List<AssetInterface> selectedAssets, HashArrayList<String, AssetInterface> assetsHash, String notificationId, Boolean canDownload, Model model) {
        this.albums = albums;
        this.selectedAssets = selectedAssets;
        this.assetsHash = assetsHash;
        this.notificationId = notificationId;
        this.canDownload = canDownload;
        this.model = model;
        // Only a weak reference is kept; makeRequest hands it to SyncAPI.post.
        this.context = new WeakReference<>(context);


        if (albums != null) {
            for (AlbumInterface album : albums) {
                String albumId = "";
                if (album instanceof Album) {
                    albumId = ((Album) album).albumId;
                } else if (album instanceof TripGroupDecorator) {
                    albumId = ((TripGroupDecorator) album).getTripId();
                }
                // Example: one Album "a1" and a Friend with otherId "f9" give "_a1_<iso
                // date>_f9_<iso date>". A TripGroupDecorator adds its trip id to the key, but
                // makeRequest builds payload entries only for Album instances.
                shareTargetId = shareTargetId + "_" + albumId + "_" + TimeUtil.getISODate();
            }
        }

        // Any other model type, or null, adds nothing to the key.
        if (model instanceof Contact) {
            shareTargetId = shareTargetId + "_" + ((Contact) model).contactId + "_" + TimeUtil.getISODate();
        } else if (model instanceof Friend) {
            shareTargetId = shareTargetId + "_" + ((Friend) model).otherId + "_" + TimeUtil.getISODate();
        }
        ShotoSnackBarUtil.enqueueShareProgress(shareTargetId);
    }


    @Override
    protected Boolean doInBackground(Void... params) {

        // The return value is always null; onPostExecute relies on the success field instead.
        success = false;
        if (modelList != null) {
            for (Model modelItem : modelList) {
                makeRequest(modelItem);
            }
        } else {
            makeRequest(model);
        }


        return null;
    }


    public void makeRequest(Model modelItem) {
        try {
            JSONObject albumJsonObject = new JSONObject();
            JSONObject journalObject = new JSONObject();
            JSONArray journalAlbumIds = new JSONArray();

            // A null recipient or a null notification id sends nothing and leaves success
            // unchanged.
            if (modelItem == null) return;
            if (notificationId == null) return;


            int sharedContactsAlbum = 0;


            // albums is not null-checked here. A null list throws, and the catch below reports it
            // through ExceptionHandler.
            for (AlbumInterface albumTemp : albums) {
                JSONObject contactShareObject = new JSONObject();
                JSONObject friendsShareObject = new JSONObject();
                if (albumTemp instanceof Album) {


                    Album albumParam = (Album) albumTemp;
                    JSONArray photoIdsArray = new JSONArray();
                    JSONArray videoIdsArray = new JSONArray();
                    JSONObject albumObject = new JSONObject();
                    String albumId = albumParam.albumId;

                    if (assetsHash.containsKey(albumId)) {

                        // retainAll trims the shared list in assetsHash in place so it holds only
                        // selected assets. Repeating it for the next recipient gives the same
                        // result, because the list is already trimmed.
                        assetsHash.get(albumId).retainAll(selectedAssets);

                        List<AssetInterface> assetList = assetsHash.get(albumId);
                        if (assetList != null) {
                            for (AssetInterface asset : assetList) {
                                if (asset instanceof Photo) {
                                    photoIdsArray.put(asset.getAssetId());
                                } else if (asset instanceof Video) {
                                    videoIdsArray.put(asset.getAssetId());
                                }
                            }
                        }

                        // An album with no selected photo or video is left out of both the albums
                        // map and the journal's album_ids.
                        if (photoIdsArray.length() > 0 || videoIdsArray.length() > 0) {
                            JSONObject sharesAlbum = new JSONObject();
                            sharesAlbum.put("photo_ids", photoIdsArray);
                            sharesAlbum.put("video_ids", videoIdsArray);

                            addDownloadablePhotoIds(sharesAlbum, photoIdsArray, canDownload);
                            addDownloadableVideoIds(sharesAlbum, videoIdsArray, canDownload);


                            // Only one of the two maps gets an entry. Each album object carries
                            // the recipient under "others" for a Friend or under "contacts" for a
                            // Contact, and the other map stays empty.
                            if (modelItem instanceof Friend) {
                                friendsShareObject.put(((Friend) modelItem).otherId, sharesAlbum);

                            } else if (modelItem instanceof Contact) {
                                contactShareObject.put(((Contact) modelItem).contactId, sharesAlbum);
                                sharedContactsAlbum++;
                            }

                            albumObject.put("others", friendsShareObject);
                            albumObject.put("contacts", contactShareObject);

                            albumJsonObject.put(albumParam.albumId, albumObject);
                            journalAlbumIds.put(albumParam.albumId);
                        }

                    }
                }
            }

            // Tracked at most once per recipient, and only when a Contact received at least one
            // album.
            if (sharedContactsAlbum > 0) {
                AnalyticsLib.track("feedcardshare", new EventProperties("medium", "sms", "feed_card", States.notificationType.journal.value()));
            }

            // Resulting body: {"albums": {albumId: {"others": {...}, "contacts": {...}}},
            // "journal": {"id": notificationId, "album_ids": [...]}}.
            journalObject.put("id", notificationId);
            journalObject.put("album_ids", journalAlbumIds);

            SyncAPI api = SyncAPI.getInstance();
            JSONObject body = new JSONObject();
            body.put("albums", albumJsonObject);
            body.put("journal", journalObject);

            Request request = new Request(SyncAPI.getUserUrlV2("/data/share_journal"), "share_journal");
            String response = api.post(request, body, context);
            if (api.getSuccess()) {
                success = true;

                // The base-class parser receives the raw response together with the selected
                // assets.
                super.parseShareResponse(new JSONArray(), response, selectedAssets, null);
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

    @Override
    protected void onPostExecute(Boolean param) {
        super.onPostExecute(param);
        if (success) {
            // The holder receives a new ArrayList, so later changes to selectedAssets do not alter
            // the list it was given.
            ShareDataHolder.INSTANCE.startUploading(shareTargetId, new ArrayList<>(selectedAssets), null, true);
        } else {
            ShotoSnackBarUtil.enqueueSharingFailed(shareTargetId);
        }

    }

    public void setModelList(List<Model> modelList) {
        this.modelList = modelList;
    }
}
