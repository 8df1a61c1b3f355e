/*
 * Shares a selection of assets from one trip or from several albums with the chosen people. The
 * task splits one MultiAlbumShareController into a ShareController per trip or per album, copies
 * the shared settings onto each, and runs a TripSharingTask or SharingTask for each from the
 * background step, with uploading turned off. Construction already registers the share target id
 * with UnShareHelper and queues a progress snack bar. Afterwards, success starts the upload
 * through ShareDataHolder and failure queues a failure snack bar; then, unless the target was
 * marked for cancelling, a trip, album or single-image event is posted.
 */
package com.brivora.shoto.threads.tasks;

import android.content.Context;

import com.activeandroid.Model;
import com.brivora.shoto.feature.share.UnShareHelper;
import com.brivora.shoto.feature.upload.dataHolders.ShareDataHolder;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.controllers.MultiAlbumShareController;
import com.brivora.shoto.lib.controllers.ShareController;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumViewersChangedEvent;
import com.brivora.shoto.lib.eventbus.events.ElementRequestedEvent;
import com.brivora.shoto.lib.eventbus.events.SingleImageSharedEvent;
import com.brivora.shoto.lib.eventbus.events.TripSharedEvent;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.ShotoSnackBarUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.tasks.repositories.MultiAlbumSharingTaskRepository;
import com.brivora.shoto.threads.tasks.repositories.ThreadRepositoryProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MultiAlbumSharingTask extends VoidTask {

    /**
     * Derived from the albums and selected people in the constructor; it keys the cancel registry,
     * the snack bars and the upload.
     */
    String shareTargetId = "";
    List<AlbumInterface> albums;
    MultiAlbumShareController controller;
    WeakReference<Context> context;
    Boolean success = false;
    /**
     * Gathers every asset handed to a sub-task; as a set, an asset shared through several albums
     * appears once.
     */
    Set<AssetInterface> assetsToUpload;
    String TAG = getClass().getName();
    /**
     * Taken from the provider at construction; setRepository must be called before execution to
     * take effect.
     */
    MultiAlbumSharingTaskRepository repository;

    @SuppressWarnings("unchecked")
    public MultiAlbumSharingTask(Context context, MultiAlbumShareController controller) {
        this.controller = controller;
        this.context = new WeakReference<Context>(context);
        assetsToUpload = new HashSet<>();
        this.albums = controller.getAlbums();
        // The albums have to be read from the controller first because the target id is built from
        // them.
        shareTargetId = Util.getShareTargetId(0, albums, controller.getSelectedPeople());
        // Registration happens here, not in doInBackground, so the target can be cancelled even
        // before the task starts running.
        UnShareHelper.getInstance().addShareTargetIdForUnShare(shareTargetId, this, controller);
        ShotoSnackBarUtil.enqueueShareProgress(shareTargetId, controller.getSelectedAssets().size());
        repository = ThreadRepositoryProvider.INSTANCE.getProvideMultiAlbumSharingTaskRepository();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Void doInBackground(Void... params) {
        LogUtil.controlledLog(TAG,",doInBackground : shareTargetId:"+shareTargetId);
        // Starts true so that each sub-task result can be combined with AND.
        success = true;
        List<AssetInterface> assets = controller.getSelectedAssets();
        HashArrayList<String,AssetInterface> assetsHash = controller.getAssetsHash();
        boolean isTrip = controller.isTrip();
        Boolean isForRequest = false;
        if(isTrip){
            // In the trip branch only the first entry of albums is used to find the trip; a
            // missing trip ends the task with success false.
            Trip trip = Util.getTrip(albums.get(0));
            if(trip == null)
            {
                // isForRequest is always false here, so this sets success to false.
                success = isForRequest;
                return null;
            }
            ShareController shareController = new ShareController(new TripGroupDecorator(trip));

            List<AssetInterface> assetsForTrip = new ArrayList<>();

            // Select-all ignores the picked assets and shares every photo and video of every album
            // in the trip.
            if(controller.getSelectAllAssets()){
                Set<String> albumIds = trip.getAlbumIds();
                List<Photo> tripPhotos = repository.getPhotos(albumIds);
                List<Video> tripVideos = repository.getVideos(albumIds);

                assetsForTrip.addAll(tripPhotos);
                assetsForTrip.addAll(tripVideos);
            } else {
                assetsForTrip.addAll(assets);
            }
            assetsToUpload.addAll(assetsForTrip);

            shareController.setSelectedAssets(assetsForTrip);
            // Passes false, so the sub-task shares without uploading; the upload starts later from
            // onPostExecute.
            shareController.setShouldUpload(isForRequest);
            shareController.setSelectedPeople(controller.getSelectedPeople());
            shareController.setFromRequest(controller.getFromRequest());
            shareController.setPhotosOnly(controller.getPhotoOnly());
            shareController.setCardName(controller.getCardName());
            shareController.setSinglePhotoSharing(controller.getSinglePhotoSharing());
            shareController.setSmartShareSettings(controller.getSmartShareSettings());

            UnShareHelper.getInstance().addShareControllerForShareTargetId(shareTargetId,shareController);
            TripSharingTask tripSharingTask = new TripSharingTask(context.get(),shareController);
            tripSharingTask.setShareTargetId(shareTargetId);

            boolean successForTrip = tripSharingTask.executeBackground();
            // Same as success && successForTrip; the trip task runs whatever success was before.
            success = success ? successForTrip : false;
        } else {
            for (AlbumInterface album : albums) {
                ShareController shareController = new ShareController(album);
                List<AssetInterface> assetsForAlbum = new ArrayList<>();
                if(controller.getSelectAllAssets()){
                    String albumId = ((Album) album).albumId;
                    Set<String> albumIdSet = new HashSet<>();
                    albumIdSet.add(albumId);
                    List<Photo> photos = repository.getPhotos(albumIdSet);
                    List<Video> videos = repository.getVideos(albumIdSet);
                    assetsForAlbum.addAll(photos);
                    assetsForAlbum.addAll(videos);
                } else {
                    // Each Album entry shares only its own bucket from assetsHash, trimmed to the
                    // selection; with selection {p1,p2} and bucket a1 → [p1,p3], a1 shares [p1].
                    // retainAll trims the controller's own list in place.
                    assetsForAlbum.addAll(assets);
                    if(album instanceof Album) {
                        String albumId = ((Album) album).albumId;
                        if(assetsHash.containsKey(albumId)) {
                            assetsHash.get(albumId).retainAll(assets);
                            assetsForAlbum = assetsHash.get(albumId);
                        } else {
                            // An album with no bucket in assetsHash gets no sub-task and does not
                            // affect success.
                            continue;
                        }
                    }
                }
                assetsToUpload.addAll(assetsForAlbum);
                shareController.setSelectedAssets(assetsForAlbum);
                shareController.setShouldUpload(isForRequest);
                shareController.setSelectedPeople(controller.getSelectedPeople());
                shareController.setFromRequest(controller.getFromRequest());
                shareController.setPhotosOnly(controller.getPhotoOnly());
                shareController.setCardName(controller.getCardName());
                shareController.setSinglePhotoSharing(controller.getSinglePhotoSharing());
                shareController.setSmartShareSettings(controller.getSmartShareSettings());
                // As for a trip: a cancel unshares through the album's own controller.
                UnShareHelper.getInstance().addShareControllerForShareTargetId(shareTargetId,shareController);
                SharingTask sharingTask = new SharingTask(context.get(),shareController);
                sharingTask.setShareTargetId(shareTargetId);
                // Because && short-circuits, once any album has failed, each later album's task is
                // still built and registered but not executed.
                success = success && sharingTask.executeBackground();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        LogUtil.controlledLog(TAG,",unshare -> onLikeToggle : shareTargetId:"+getShareTargetId());
        Model model = null;
        // The first person in the set's iteration order is passed along in every event, or null
        // when nobody is selected.
        Set<Model> selectedPeople = controller.getSelectedPeople();
        if (selectedPeople != null && selectedPeople.size() > 0) {
            model = selectedPeople.iterator().next();
        }
        // Upload start or the failure snack bar happens before the cancel check, so a cancelled
        // target only skips the events below.
        if (success) {
            ShareDataHolder.INSTANCE.startUploading(shareTargetId,controller);
        } else {
            ShotoSnackBarUtil.enqueueSharingFailed(shareTargetId);
        }
        if(cancelUploadIfRequested(shareTargetId)) {
            //*** success or failure we need to return
            return;
        }
        if(controller.isTrip()){
            Trip trip = Util.getTrip(albums.get(0));
            if(controller.getFromRequest()) {
                EventBus.getDefault().post(new TripSharedEvent(trip, true, this.success, model));
            } else {
                EventBus.getDefault().post(new TripSharedEvent(trip, true, this.success, model));
            }
        } else {
            for(AlbumInterface album : albums) {
                // Non-null entries that are not Album instances produce no event.
                if(album != null && !(album instanceof Album)) {
                    continue;
                }
                if(album != null) {
                    if (controller.getFromRequest()) {
                        Album a = (Album)album;
                        EventBus.getDefault().post(new ElementRequestedEvent(a.albumId, this.success, model));
                    } else {
                        EventBus.getDefault().post(new AlbumViewersChangedEvent((Album) album, this.success, model));
                    }
                } else {
                    // A null entry is treated as single-image sharing: the event names the first
                    // selected asset, which requires a non-empty selection, and flags whether it
                    // is a Photo.
                    AssetInterface firstAsset = controller.getSelectedAssets().get(0);
                    EventBus.getDefault().post(new SingleImageSharedEvent(
                            firstAsset.getAssetId(), firstAsset instanceof Photo , model, this.success));
                }
            }
        }
    }

    @Override
    protected void onCancelled(Void aVoid) {
        super.onCancelled(aVoid);
        LogUtil.controlledLog(TAG,",unshare -> onCancelled : shareTargetId:"+getShareTargetId());
    }

    public String getShareTargetId() {
        return shareTargetId;
    }

    protected boolean cancelUploadIfRequested(String shareTargetId) {
        // True when UnShareHelper has put this target id in its cancelable set.
        boolean requestedForLeaveTrip = UnShareHelper.getInstance().getcancelAbleShareTargetIdSet().contains(shareTargetId);
        LogUtil.controlledLog(TAG,"unshare -> stop uploading shareTargetId:"+shareTargetId+", possible:"+requestedForLeaveTrip);
        return requestedForLeaveTrip;
    }

    public void setRepository(MultiAlbumSharingTaskRepository repository) {
        this.repository = repository;
    }

}
