/*
 * Shows one person's detail screen limited to hidden photos and videos, and guards it with a PIN
 * or pattern check. On create it joins the default event bus; pausing clears a shared
 * authenticated flag in GlobalCache, and the next resume opens a verification dialog unless the
 * flag is set or a check is already showing. getData runs a background task that finds the friend,
 * contact or face to show, then fills four hidden-asset lists (face photos, matched
 * recommendations, received and shared) along with their counts. On the UI thread the task sets
 * the cover, the title and the adapter. Event handlers either rerun getData with updated ids or
 * close the screen.
 */
package com.brivora.shoto;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.activeandroid.query.Select;
import com.brivora.shoto.adapters.lists.AssetsGridCollapsibleAdapter;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.HiddenPhotosVerificationCallback;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumSwapEvent;
import com.brivora.shoto.lib.eventbus.events.AssetsDeletedEvent;
import com.brivora.shoto.lib.eventbus.events.FaceChangedEvent;
import com.brivora.shoto.lib.eventbus.events.FaceGroupChangedEvent;
import com.brivora.shoto.lib.eventbus.events.FriendRequestedEvent;
import com.brivora.shoto.lib.eventbus.events.FriendStateChangedEvent;
import com.brivora.shoto.lib.eventbus.events.HiddenVerificationErrorEvent;
import com.brivora.shoto.lib.eventbus.events.NotificationDeletedEvent;
import com.brivora.shoto.lib.eventbus.events.SpecialEventWebpageSubmittedEvent;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.split.Split;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.HideUtil;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Face;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor;
import com.brivora.shoto.threads.tasks.FetchAssetCommentsLikesTask;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.ListCoverViewFaceDetailView;
import com.brivora.shoto.views.hidephoto.VerifyHiddenPatternDialog;
import com.brivora.shoto.views.hidephoto.VerifyHiddenPinDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HiddenFaceDetailViewActivity extends FaceDetailViewActivity implements HiddenPhotosVerificationCallback{

    /**
     * Set in onPause and cleared at the end of onResume, so verification is offered only on a
     * resume that follows a pause, never on the first resume after onCreate.
     */
    boolean wasPaused = false;
    /**
     * Set by onBackPressed before the activity pauses, so leaving through back does not clear the
     * shared authenticated flag.
     */
    boolean destroying = false;

    /**
     * A failed attempt needs no action here; the screen stays as it is.
     */
    @Override
    public void onVerificationError() {}

    /**
     * Nothing is reloaded on success; the content already loaded stays on screen.
     */
    @Override
    public void onVerificationSuccess() {}

    /**
     * Leaving the dialog posts HiddenVerificationErrorEvent; this activity is subscribed to it and
     * calls finish, so backing out of verification closes the hidden screen.
     */
    @Override
    public void onVerificationExited() { EventBus.getDefault().post(new HiddenVerificationErrorEvent()); }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Registration must follow super.onCreate so that the onEvent handlers below receive posts
        // from the default bus.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        wasPaused = true;
        // Every pause except the one started by back clears the flag, so returning from another
        // app or screen makes onResume ask for verification again.
        if (!destroying)
            GlobalCache.getInstance().setIsAuthenticated(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // All three must hold: a pause happened, no one is authenticated, and no verification
        // dialog is already up. Example: user leaves the app and comes back, so wasPaused is true,
        // the flag was cleared in onPause, and a PIN or pattern dialog opens. Any other stored
        // protection type opens no dialog.
        if ((wasPaused) && (!GlobalCache.getInstance().getIsAuthenticated()) && (!GlobalCache.getInstance().getIsShowingHiddenVerification())) {
            // 1 = PIN code, 2 = pattern
            if (PreferencesUtil.getHiddenProtectedType() == 1) {
                VerifyHiddenPinDialog dialog = new VerifyHiddenPinDialog(this, this, false);
                dialog.slideUp();
            }else if (PreferencesUtil.getHiddenProtectedType() == 2) {
                VerifyHiddenPatternDialog dialog = new VerifyHiddenPatternDialog(this, this, false);
                dialog.slideUp();
            }
        }
        // Cleared every time, so a later resume with no pause before it skips the check.
        wasPaused = false;
    }

    @Override
    public void onBackPressed() {
        // Order matters: destroying must be true before super.onBackPressed leads to onPause,
        // which reads it.
        destroying = true;
        // Keeps the shared flag set, so leaving through back does not count as losing
        // authentication.
        GlobalCache.getInstance().setIsAuthenticated(true);
        super.onBackPressed();
    }

    @Override
    protected void setupViews() {
        super.setupViews();
    }

    @Override
    public Boolean resetElement(){
        return true;
    }
    @Override
    protected void toggleOptionsView(){}

    @Override
    protected void setupFriendChooserView(){
        super.setupFriendChooserView();
    }

    @Override
    protected void setupCoverView() {
        coverView.setActivityContext(this);
        coverView.setBackgroundDefault();
    }

    @Override
    protected void showEmptyView(boolean show, boolean isRequest){
        // The add-friends button is always hidden here. The details text is made INVISIBLE rather
        // than GONE, so it keeps its layout space.
        emptyViewWrapper.setVisibility(show ? View.VISIBLE : View.GONE);
        addFriendsButton.setVisibility(View.GONE);
        emptyViewDetailsText.setVisibility(View.INVISIBLE);
        // Stores isRequest on the activity and picks the title to match: "no photos" for the
        // request case, "no photos available" otherwise.
        if (isRequest) {
            this.isRequest = true;
            emptyViewTitleText.setText(Util.getString(R.string.no_photos));
        }
        else {
            this.isRequest = false;
            emptyViewTitleText.setText(Util.getString(R.string.no_photos_available));
        }
    }

    @Override
    protected void getData() {

        // The task's fields hold results built in doInBackground and read in onPostExecute on the
        // UI thread. The task reference is cleared when it finishes or is cancelled.
        getFriendTask = new VoidTask() {
            int receivedPhotos = 0;
            int receivedVideos = 0;
            int requestedPhotos = 0;
            int sharedPhotos = 0;
            int sharedVideos = 0;
            List<Photo> photosData = null;
            List<Video> videosData = null;
            List<AssetInterface> facePhotos = null;
            List<AssetInterface> matchedPhotos = null;
            List<AssetInterface> sharedPhotosList = null;
            String locations = "";
            String friendName = "";
            // Filled by HideUtil.getHiddenAssets and passed unchanged to the adapter.
            Map<String, AssetInterface> assetIdToInfo;

            @Override
            protected Void doInBackground(Void... none) {
                // Every list is created fresh on each run, so a reload set off by an event starts
                // from empty results. assetsData is a field of the activity, not of the task.
                facePhotos = new ArrayList<AssetInterface>();
                matchedPhotos = new ArrayList<AssetInterface>();
                assetsData = new ArrayList<AssetInterface>();
                sharedPhotosList = new ArrayList<AssetInterface>();
                assetIdToInfo = new HashMap<>();
                HideUtil.getHiddenAssets(assetIdToInfo, false);

                // friendId wins when present. A bare userId is looked up by the other user's id
                // first, then falls back to a temporary event friend kept in preferences.
                if ((friendId == null) && (userId != null)) {
                    friend = Friend.searchByOtherId(userId);
                    if (friend == null) {
                        friend = PreferencesUtil.getTemporaryEventFriend(userId);
                    }
                }
                else if (friendId != null) {
                    friend = Friend.searchById(friendId);
                }
                // A contact is looked up only when no friend was found and a contactId is set.
                if ((friend == null) && (!TextUtils.isEmpty(contactId))) {
                    contact = Contact.searchById(contactId);
                }
                if (friend != null){
                    // Finds hidden Share rows between the current user and this friend. Their
                    // PhotoIds and VideoIds columns hold JSON arrays of ids, which are merged into
                    // sets so an id listed in several shares appears once.
                    List<String> hiddenSharedPhotoIdsList = ModelUtil.search(Share.class, "PhotoIds", "Status = ? AND UserId = ? AND OtherId = ?", new String[] {States.status.hidden.value(), Constants.user_id(), friend.otherId});
                    List<String> hiddenSharedVideoIdsList = ModelUtil.search(Share.class, "VideoIds", "Status = ? AND UserId = ? AND OtherId = ?", new String[] {States.status.hidden.value(), Constants.user_id(), friend.otherId});
                    Set<String> hiddenSharedPhotoIds = new HashSet<String>();
                    Set<String> hiddenSharedVideoIds = new HashSet<String>();
                    for (String json : hiddenSharedPhotoIdsList) {
                        // A row whose text is not a valid JSON array is skipped and adds nothing.
                        try{
                            hiddenSharedPhotoIds.addAll(JsonUtil.toSet(new JSONArray(json)));
                        } catch (Exception e){}
                    }
                    for (String json : hiddenSharedVideoIdsList) {
                        try{
                            hiddenSharedVideoIds.addAll(JsonUtil.toSet(new JSONArray(json)));
                        } catch (Exception e){}
                    }

                    // Only ids whose own Photo or Video row is also hidden become shared assets.
                    List<Photo> hiddenSharedPhotos =  ModelUtil.searchIn(Photo.class, "PhotoId", "Status = 'hidden'", new ModelUtil.ParamsList(hiddenSharedPhotoIds));
                    List<Video> hiddenSharedVideos =  ModelUtil.searchIn(Video.class, "VideoId", "Status = 'hidden'", new ModelUtil.ParamsList(hiddenSharedVideoIds));
                    sharedPhotosList.addAll(hiddenSharedPhotos);
                    sharedPhotosList.addAll(hiddenSharedVideos);
                    sharedPhotos = hiddenSharedPhotos.size();
                    sharedVideos = hiddenSharedVideos.size();

                    // The comparator compares the second item's StartedAt with the first's, which
                    // sorts newest first.
                    Collections.sort(sharedPhotosList,
                            (AssetInterface photo, AssetInterface other) -> other.getStartedAt().compareTo(photo.getStartedAt()));

                    // Get Specific Tagged Photos
                    photosData = new Select().from(Photo.class)
                            .where("UserId = ? AND Status = ? AND AlbumId NOT NULL AND AlbumId != ''", friend.otherId, States.status.hidden.value())
                            .orderBy("StartedAt DESC")
                            .execute();
                    // Null guard so the size() calls further down cannot fail.
                    if (photosData == null) photosData = new ArrayList<Photo>();

                    videosData = new Select().from(Video.class)
                            .where("UserId = ? AND Status = ? AND AlbumId NOT NULL AND AlbumId != ''", friend.otherId, States.status.hidden.value())
                            .orderBy("StartedAt DESC")
                            .execute();
                    if (videosData == null) videosData = new ArrayList<Video>();
                    // Photos and videos go into one list and are sorted together further down.
                    assetsData.clear();
                    assetsData.addAll(photosData);
                    assetsData.addAll(videosData);

                    // A set removes duplicate album ids before the Album rows are fetched.
                    Set<String> albumIds = new HashSet<>();
                    for (AssetInterface assetInterface : assetsData) {
                        albumIds.add(assetInterface.getAlbumId());
                    }
                    List<Album> albums =  ModelUtil.searchIn(Album.class, "AlbumId", new ModelUtil.ParamsList(albumIds));

                    // The local flag is true unless the split variable equals 1; when the variable
                    // is missing, the default 0 gives true.
                    boolean showReceived =  Split.getInstance().getVariable("number:show_received_photos_before_share", 0) != 1;
                    // The activity's field starts true on every run and is set to false only when
                    // a recommended share is found below.
                    HiddenFaceDetailViewActivity.this.showReceived = true;
                    if (showReceived) {
                        // Rebuilt from scratch each run; the contains check keeps each invited
                        // album id once.
                        albumsIdsInvited.clear();
                        for (Album album: albums) {
                            if (album.invited() && !albumsIdsInvited.contains(album.albumId))
                                albumsIdsInvited.add(album.albumId);
                        }
                        String userId = Constants.user_id();
                        String userId1 = Constants.user_id();
                        // From this run's album ids, keeps albums that are not invited, are
                        // hidden, and hold at least one hidden photo or video owned by the current
                        // user whose Network value is not 6.
                        List<String> albumIds1 = ModelUtil.getColumnIn(Album.class, "AlbumId", "(Invited IS NULL OR Invited = 0) AND Album.Status = 'hidden' AND " +
                                "(EXISTS (SELECT Id FROM Photo WHERE Photo.AlbumId = Album.AlbumId AND Photo.Network != 6 AND Photo.Status = 'hidden' AND Photo.UserId = '" + userId + "') OR " +
                                "EXISTS (SELECT Id FROM Video WHERE Video.AlbumId = Album.AlbumId AND Video.Network != 6 AND Video.Status = 'hidden' AND Video.UserId = '" + userId1 + "'))", new ModelUtil.ParamsList(albumIds));
                        // If any recommended share exists for those albums between the current
                        // user and the friend, the hidden shares are mapped album id to friend id
                        // and received assets are marked as not shown.
                        if(new Select().from(Share.class).where("AlbumId IN(" + ModelUtil.makeSafeQuery(albumIds1.toArray(new String[albumIds1.size()])) + ") AND UserId = ? AND OtherId = ? AND Status = ?", Constants.user_id(), friend.otherId, States.status.recommended.value()).exists()) {
                            List<Share> shares = ModelUtil.searchIn(Share.class, "AlbumId", "OtherId = '" + friend.otherId + "' AND Status = '" + States.status.hidden.value() + "'", new ModelUtil.ParamsList(albumIds1));
                            sharedAlbumIdToFriendIdsHash.clear();
                            for (Share share : shares) {
                                // Keyed by album id, so a later share for the same album replaces
                                // the earlier one. The value is always this friend's id because of
                                // the OtherId filter.
                                sharedAlbumIdToFriendIdsHash.put(share.albumId, share.otherId);
                            }
                            HiddenFaceDetailViewActivity.this.showReceived = false;
                        }
                    }

                    // Counts are taken from the separate photo and video lists before they are
                    // merged.
                    receivedPhotos = photosData.size();
                    receivedVideos = videosData.size();

                    // unrequestedPhotos and unrequestedVideos live on the activity and would
                    // otherwise carry totals over from an earlier run.
                    requestedPhotos = 0;
                    unrequestedPhotos = 0;
                    unrequestedVideos = 0;

                    Set<String> matchedAlbumIds = new HashSet<>();

                    // Find all recommend shares that aren't requested, get the count of the recommended assets,
                    // also all the recommended albums
                    List<Share> shares = new Select().from(Share.class).where("OtherId = ? AND CreatedStatus = ?", friend.otherId, States.status.recommended.value()).execute();
                    // Requested or active shares add both their photo and video counts to
                    // requestedPhotos. Other shares add to the unrequested counts and record their
                    // album when it has any assets. Example: an unrequested share with 3 photos
                    // and 2 videos adds 3 and 2 and marks its album as matched.
                    for (Share share2 : shares) {
                        int currentRecommendedPhotos = share2.getRecommendedPhotosCount();
                        int currentRecommendedVideos = share2.getRecommendedVideosCount();
                        if (share2.requested() || share2.active()) {
                            requestedPhotos = requestedPhotos + currentRecommendedPhotos;
                            requestedPhotos = requestedPhotos + currentRecommendedVideos;
                        } else {
                            if (currentRecommendedPhotos + currentRecommendedVideos > 0) {
                                matchedAlbumIds.add(share2.albumId);
                            }
                            unrequestedPhotos += currentRecommendedPhotos;
                            unrequestedVideos += currentRecommendedVideos;
                        }
                    }

                    // Get outstanding asset requests
                    if (receivedPhotos + receivedVideos == 0) {
                        List<Notification> requestNotifications = new Select().from(Notification.class).where("Kind = ? AND SubjectId = ?", States.notificationType.requestPhotos.value(), friend.otherId).orderBy("LastUpdated DESC").execute();
                        if (!requestNotifications.isEmpty()) {
                            Notification notification = requestNotifications.get(0);
                            try {
                                JSONObject json = new JSONObject(notification.message);
                                int photos = JsonUtil.safeJsonInt(json, "pc");
                                int videos = JsonUtil.safeJsonInt(json, "vc");
                                unrequestedPhotos += photos;
                                unrequestedVideos += videos;
                            } catch (JSONException e) {
                                // Bad JSON is reported, and the counts stay as they were.
                                ExceptionHandler.sendException(e);
                            }
                        }
                    }

                    Collections.sort(assetsData,
                            (AssetInterface photo, AssetInterface other) -> other.getStartedAt().compareTo(photo.getStartedAt()));

                    // Get all of the faces first
                    face = Face.searchById(faceId);
                    if (face == null)
                        face = Face.searchByLocalId(faceId);

                    Set<String> photoIds = new HashSet<String>();
                    // Collects the photo ids of every hidden face in the same group. A face with
                    // no group adds nothing, which leaves the set empty.
                    if ((face != null) && (!TextUtils.isEmpty(face.groupId))) {
                        List<Face> allUsersFaces = new Select().from(Face.class).where("Face.ViewStatus = 'hidden' AND GroupId = ?", face.groupId).execute();
                        for (Face face1 : allUsersFaces) photoIds.add(face1.photoId);
                    }
                    List<Photo> facePhotosList =  ModelUtil.searchIn(Photo.class, "PhotoId", "Status = 'hidden'", new ModelUtil.ParamsList(photoIds));
                    facePhotos.addAll(facePhotosList);
                    // faceAssetIds is a field of the activity, and the ids are added to it rather
                    // than replacing it.
                    for (AssetInterface photo: facePhotos) {
                        faceAssetIds.add(photo.getAssetId());
                    }
                    Collections.sort(facePhotos, (AssetInterface photo1, AssetInterface photo2) -> photo2.getStartedAt().compareTo(photo1.getStartedAt()));

                    // get matched shares
                    matchedAlbums = ModelUtil.searchIn(Album.class, "AlbumId", "Status = 'hidden'", new ModelUtil.ParamsList(matchedAlbumIds));

                    String userId2 = Constants.user_id();
                    // Only assets the current user owns in those albums count as matched.
                    List<Photo> matchedPhotosList =  ModelUtil.searchIn(Photo.class, "AlbumId", "Status = 'hidden' AND UserId = '" + userId2 + "'", new ModelUtil.ParamsList(matchedAlbumIds));
                    String userId3 = Constants.user_id();
                    List<Video> matchedVideos =  ModelUtil.searchIn(Video.class, "AlbumId", "Status = 'hidden' AND UserId = '" + userId3 + "'", new ModelUtil.ParamsList(matchedAlbumIds));
                    matchedPhotos.addAll(matchedPhotosList);
                    matchedPhotos.addAll(matchedVideos);
                    // locations stays empty unless a matched album exists, and then holds only the
                    // name of the first album returned.
                    if (!matchedAlbums.isEmpty()) {
                        locations = "";
                        Album album = matchedAlbums.get(0);
                         locations += album.getName();
                    }
                    matchedPhotoCount = matchedPhotosList.size();
                    matchedVideoCount = matchedVideos.size();
                    Collections.sort(matchedPhotos, (AssetInterface photo1, AssetInterface photo2) -> photo2.getStartedAt().compareTo(photo1.getStartedAt()));
                    friendName = friend.getFirstName();
                } else if (contact != null){
                    // This local friend shadows the activity's field, which stays null, so
                    // onPostExecute takes the contact path even when a system friend is found
                    // here.
                    Friend friend = new Select().from(Friend.class).where("Status = 'system' AND ContactId = ?", contact.contactId).executeSingle();
                    if (friend != null) {
                        List<String> hiddenSharedPhotoIdsList = ModelUtil.search(Share.class, "PhotoIds", "Status = ? AND UserId = ? AND OtherId = ?", new String[] {States.status.hidden.value(), Constants.user_id(), friend.otherId});
                        List<String> hiddenSharedVideoIdsList = ModelUtil.search(Share.class, "VideoIds", "Status = ? AND UserId = ? AND OtherId = ?", new String[] {States.status.hidden.value(), Constants.user_id(), friend.otherId});
                        Set<String> hiddenSharedPhotoIds = new HashSet<String>();
                        Set<String> hiddenSharedVideoIds = new HashSet<String>();
                        for (String json : hiddenSharedPhotoIdsList) {
                            try{
                                hiddenSharedPhotoIds.addAll(JsonUtil.toSet(new JSONArray(json)));
                            } catch (Exception e){}
                        }
                        for (String json : hiddenSharedVideoIdsList) {
                            try{
                                hiddenSharedVideoIds.addAll(JsonUtil.toSet(new JSONArray(json)));
                            } catch (Exception e){}
                        }

                        List<Photo> hiddenSharedPhotos =  ModelUtil.searchIn(Photo.class, "PhotoId", "Status = 'hidden'", new ModelUtil.ParamsList(hiddenSharedPhotoIds));
                        List<Video> hiddenSharedVideos =  ModelUtil.searchIn(Video.class, "VideoId", "Status = 'hidden'", new ModelUtil.ParamsList(hiddenSharedVideoIds));
                        sharedPhotosList.addAll(hiddenSharedPhotos);
                        sharedPhotosList.addAll(hiddenSharedVideos);
                        sharedPhotos = hiddenSharedPhotos.size();
                        sharedVideos = hiddenSharedVideos.size();

                        Collections.sort(sharedPhotosList,
                                (AssetInterface photo, AssetInterface other) -> other.getStartedAt().compareTo(photo.getStartedAt()));
                    }

                    // Get all of the faces first
                    face = Face.searchById(faceId);
                    if (face == null)
                        face = Face.searchByLocalId(faceId);

                    Set<String> photoIds = new HashSet<String>();
                    if ((face != null) && (!TextUtils.isEmpty(face.groupId))) {
                        List<Face> allUsersFaces = new Select().from(Face.class).where("Face.ViewStatus = 'hidden' AND GroupId = ?", face.groupId).execute();
                        for (Face face2 : allUsersFaces) photoIds.add(face2.photoId);
                        // In this branch the face's own photo id is added only when the face has a
                        // group.
                        photoIds.add(face.photoId);
                    }

                    List<Photo> facePhotosList =  ModelUtil.searchIn(Photo.class, "PhotoId", "Status = 'hidden'", new ModelUtil.ParamsList(photoIds));
                    facePhotos.addAll(facePhotosList);
                    for (AssetInterface photo: facePhotos) {
                        faceAssetIds.add(photo.getAssetId());
                    }
                    Collections.sort(facePhotos, (AssetInterface photo1, AssetInterface photo2) -> photo2.getStartedAt().compareTo(photo1.getStartedAt()));
                } else {
                    // With no friend and no contact, a face is required to show anything.
                    if (faceId != null) {
                        face = Face.searchById(faceId);
                        if (face == null)
                            face = Face.searchByLocalId(faceId);
                    }

                    if (face == null) {
                        // After cancel(true), AsyncTask runs onCancelled instead of onPostExecute,
                        // which stops the loading screen.
                        cancel(true);
                        return null;
                    }

                    Set<String> photoIds = new HashSet<String>();
                    if ((!TextUtils.isEmpty(face.groupId))) {
                        List<Face> allUsersFaces = new Select().from(Face.class).where("Face.ViewStatus = 'hidden' AND GroupId = ?", face.groupId).execute();
                        for (Face face2 : allUsersFaces) photoIds.add(face2.photoId);
                    }
                    // Here the face's own photo id is always added, with or without a group.
                    photoIds.add(face.photoId);
                    List<Photo> facePhotosList =  ModelUtil.searchIn(Photo.class, "PhotoId", "Status = 'hidden'", new ModelUtil.ParamsList(photoIds));
                    facePhotos.addAll(facePhotosList);
                    for (AssetInterface photo: facePhotos) {
                        faceAssetIds.add(photo.getAssetId());
                    }
                    Collections.sort(facePhotos, (AssetInterface photo1, AssetInterface photo2) -> photo2.getStartedAt().compareTo(photo1.getStartedAt()));
                }
                // Received assets are taken off the unrequested totals, with a floor of zero.
                // Example: 5 unrequested and 7 received gives -2, which becomes 0.
                unrequestedPhotos -= receivedPhotos;
                if (unrequestedPhotos < 0) unrequestedPhotos = 0;
                unrequestedVideos -= receivedVideos;
                if (unrequestedVideos < 0) unrequestedVideos = 0;
                // A plain sum of list sizes, so an asset that appears in two lists is counted
                // twice.
                totalPhotoCount = receivedPhotos + receivedVideos + facePhotos.size() + matchedPhotos.size() + sharedPhotosList.size();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // The tagged user is the friend if one was found, and the contact otherwise.
                taggedUser = friend;
                if (taggedUser == null)
                    taggedUser = contact;

                if (friend != null) {
                    // Cover priority: a friend avatar URL when avatarIndex is above 0, else the
                    // default background. A friend with no avatar uses the face image, and the
                    // default is the last resort.
                    if (friend.hasAvatar()) {
                        ((ListCoverViewFaceDetailView) coverView).setFriend(friend);

                        String url =  SyncAPI.getAvatarUrl(friend.otherId);
                        if (!TextUtils.isEmpty(url) && (friend.avatarIndex > 0)){
                            coverView.setCoverUrl(url);
                        } else {
                            coverView.setBackgroundDefault();
                        }
                    } else if (face != null) {
                        coverView.setCoverUrl(face.getDisplayUrl());
                        ((ListCoverViewFaceDetailView) coverView).setFace(face);
                    } else {
                        coverView.setBackgroundDefault();
                    }
                    // Set the text
                    setText(receivedPhotos, receivedVideos);
                    setToolbarTitle(friend.getFirstName());

                    // A friend with nothing to show gets the request style of the empty view.
                    if (totalPhotoCount == 0){
                        showEmptyView(true, true);
                    }

                    centeredLoadingScreen.stopLoading();

                    // Fetch asset comment counts and likes
                    new FetchAssetCommentsLikesTask(assetsData).executeOnExecutor(AsyncTaskExecutor.getExecutor());
                }
                else if ((contact != null) || (face != null))
                {
                    if (face != null) {
                        coverView.setCoverUrl(face.getDisplayUrl());
                        ((ListCoverViewFaceDetailView) coverView).setFace(face);
                    }

                    // Contact-only and face-only screens show zero counts.
                    setText(0, 0);
                }

                // Fills the adapter with the four lists and their count labels; the argument order
                // must match what setData expects.
                if (totalPhotoCount > 0) {
                    showEmptyView(false);
                    adapter.setData(true,
                            HiddenFaceDetailViewActivity.this,
                            assetIdToInfo,
                            facePhotos,
                            matchedPhotos,
                            assetsData,
                            sharedPhotosList,
                            friendName,
                            Util.getAssetsText(unrequestedPhotos, unrequestedVideos),
                            Util.getAssetsText(matchedPhotoCount, matchedVideoCount),
                            Util.getAssetsText(receivedPhotos, receivedVideos),
                            Util.getAssetsText(sharedPhotos, sharedVideos),
                            locations);
                } else {
                    showEmptyView(true);
                }
                centeredLoadingScreen.stopLoading();

                // Cleared so the field does not keep a reference to a finished task.
                getFriendTask = null;
            }

            @Override
            protected void onCancelled(Void result) {
                super.onCancelled(result);
                centeredLoadingScreen.stopLoading();
                getFriendTask = null;
            }
        };

        getFriendTask.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
    }

    @Override
    protected int getMenu() {
        return R.menu.menu_empty;
    }

    @Override
    protected Set<AssetInterface> getSelectedList() {
        return null;
    }

    @Override
    protected int getLongPressOptionsMenu() {
        return R.menu.menu_empty;
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_face_detail_view;
    }

    @Override
    protected void setFriendName() {
        // Name priority is friend, then contact, then a "who is this" prompt for a bare face. The
        // name stays empty when none is set.
        String name = "";
        if (friend != null) {
            name = friend.name;
        } else if (contact != null) {
            name = contact.name;
        } else if (face != null) {
            name = Util.getString(R.string.who_is_this);
        }
        coverView.setTitle(name);
        setToolbarTitle(name);
    }

    @Override
    protected void setFriendDescription(int photoCount, int videoCount) {
        if (friend != null) {
            // Builds the text as last seen, then a dot separator and the asset counts, but only
            // when the counts text is not empty. A face-only screen shows the face's creation date
            // instead.
            String lastLogin = friend.getFormattedLastSeen();
            String assetsText = Util.getAssetCountsText(photoCount, videoCount);
            if (!TextUtils.isEmpty(assetsText)) {
                lastLogin = lastLogin + " " + Util.getString(R.string.dot) + " " + assetsText;
            }
            coverView.setDescription(lastLogin);
        } else if (face != null) {
            coverView.setDescription(TimeUtil.formatDate(face.createdAt));
        }
    }

    @Override
    protected void reloadFace(Face face) {
        // Updates the ids getData reads so the full query runs again for this face's owner and
        // contact.
        faceId = face.faceId;
        userId = face.otherId;
        contactId = face.contactId;

        getData();
    }

    @Override
    protected void refreshFace(Face face) {
        // Reloads only when the changed face is the one on screen, matched by faceId; a null on
        // either side is ignored.
        if ((this.face != null) && (face != null) && (face.faceId.equals(this.face.faceId))) {
            reloadFace(face);
        }
    }

    /**
     * Subsribe to FaceChanged events
     */
    @Override
    public void onEvent(FaceChangedEvent event) {
        Face face = event.getFace();
        refreshFace(face);
    }

    @Override
    public void onEvent(FaceGroupChangedEvent event) {
        // Reads the current face again by its server id only, and reloads if it still exists.
        Face face = Face.searchById(faceId);
        if (face != null)
            reloadFace(face);
    }

    /**
     * Subsribe to FriendStateChanged events
     */
    @Override
    public void onEvent(FriendStateChangedEvent event) {
        Friend friend = event.getFriend();
        // Handled by the inherited refreshFriend.
        refreshFriend(friend);
    }

    @Override
    public void onEvent(FriendRequestedEvent event) {
        Friend friend = event.getFriend();
        refreshFriend(friend);
    }

    @Override
    public void onEvent(NotificationDeletedEvent event) {
        // Posted to the UI thread because getData starts an AsyncTask, which must be run from the
        // main thread, and the event may arrive on another thread.
        ThreadUtil.postToUiThread(() ->
        {
            getData();
        });
    }

    @Override
    public void onEvent(SpecialEventWebpageSubmittedEvent event) {
        // Closes this screen when a special event page is submitted.
        finish();
    }

    @Override
    public void onEvent(AssetsDeletedEvent event) {
        // Refreshes only when a friend is shown; contact-only and face-only screens ignore
        // deletions.
        if(friend != null){
            refreshFriend(friend);
        }
    }

    @Override
    public void onEvent(AlbumSwapEvent event) {
        // The request button is enabled again only when the album swap failed.
        requestButtonEnabled = !event.isSuccess();
    }

    /**
     * Receives the event posted by onVerificationExited and closes the screen.
     */
    public void onEvent(HiddenVerificationErrorEvent event) { finish(); }
}
