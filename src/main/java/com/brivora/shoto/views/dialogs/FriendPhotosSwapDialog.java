/*
 * Shows a swap dialog fixed to one friend. A background load gathers the current user's active
 * photos and videos, optionally only from albums shared with that friend, and estimates how many
 * assets the friend could give back. On the UI thread it then fills in the avatar, date, count
 * text and asset list. The task rewrites the fields assets, selectedAssets, selectedFriends and
 * friendsCountHash, which the dataChanged callbacks read to switch the submit button on or off.
 * Submitting sends a friend request and then shares the selected assets. A matching friend event
 * makes the dialog dismiss itself, cancelling any load still running.
 */
package com.brivora.shoto.views.dialogs;

import android.content.Context;
import android.view.View;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.ListDataChangedInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.controllers.RequestControllerFriend;
import com.brivora.shoto.lib.controllers.RequestDataController;
import com.brivora.shoto.lib.controllers.SharePhotosToFriendController;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.FriendRequestedEvent;
import com.brivora.shoto.lib.eventbus.events.FriendStateChangedEvent;
import com.brivora.shoto.lib.eventbus.events.SwapDialogAssetsSelectedEvent;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FriendPhotosSwapDialog extends PhotosSwapDialog {

    Friend friend;
    /**
     * When false, getData keeps only the albums whose userIds contain friend.otherId.
     */
    boolean showAllAssets;

    /**
     * Seeds the inherited collections with this friend alone and zero counts. It registers on the
     * EventBus so that the onEvent methods below receive events.
     */
    public FriendPhotosSwapDialog(Context context, Friend friend, boolean showAllAssets) {
        super(context);
        this.friend = friend;
        this.showAllAssets = showAllAssets;

        recommendedFriends = new ArrayList<>();
        recommendedFriends.add(friend);

        assets = new ArrayList<AssetInterface>();
        getPhotosCount = 0;
        givePhotosCount = 0;

        selectedAssets = new SetNotifier<AssetInterface>();
        selectedFriends = new SetNotifier<>();

        friendsCountHash = new HashMap<String, Integer>();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void setupViews() {
        super.setupViews();

        // With one fixed friend, the controls for adding friends and for auto swap are hidden.
        addFriendsButton.setVisibility(View.GONE);
        autoSwapWrapper.setVisibility(View.GONE);
        matchTitle.setText(Util.getString(R.string.swap_photos_videos));
        spinnerButton.setText(Util.getString(R.string.get_photos_caps));
    }

    @Override
    protected void setFriendsDetails() {
        // The count is rebuilt from friendsCountHash for this friend only, and a missing entry
        // counts as zero.
        getPhotosCount = 0;

        Integer friendCount = friendsCountHash.get(friend.otherId);
        if(friendCount == null)
            friendCount = 0;
        getPhotosCount += friendCount;

        // A count of 0 shows "?" rather than a number; for example, 5 shows "5" and 0 shows "?".
        String getPhotosText = Util.getString(R.string.album_match_swap_popup_get_photos, ((getPhotosCount > 0) ? Integer.toString(getPhotosCount) : "?"), "");

        // The friends list is replaced by a single avatar for this friend.
        friendsRecyclerView.setVisibility(View.GONE);
        friendAvatarWrapper.setVisibility(View.VISIBLE);

        setFriend(friend);
        friendsPhotos.setText(getPhotosText);
        setDetails(R.string.friend_swap_screen_text, getFriendName(friend), "", true, true);
    }

    @Override
    protected void getData() {
        dataTask = new VoidTask() {
            boolean requestAgain = false;
            RequestDataController requestData;
            @Override
            protected Void doInBackground(Void... voids) {
                // Skips all the work if dismiss has already cancelled the task.
                if(isCancelled())
                    return null;

                givePhotosCount = 0;
                getPhotosCount = 0;
                // A fresh map on each load keeps counts from an earlier load from adding up.
                friendsCountHash = new HashMap<>();

                HashMap<String, Album> albumHash = new HashMap<>();

                List<Album> albums = new Select().from(Album.class)
                                                 .where("UserId = '" + Constants.user_id() + "'")
                                                 .execute();
                if(!showAllAssets) {
                    List<Album> tempAlbumList = new ArrayList<Album>();
                    for (Album album : albums) {
                        if (album.userIds().contains(friend.otherId))
                            tempAlbumList.add(album);
                    }
                    albums.clear();
                    albums = tempAlbumList;
                }

                // The key set of this map is passed below as the album ID parameter list for the
                // photo and video searches.
                for(Album album: albums)
                    albumHash.put(album.albumId, album);

                // Both lists are cleared before refilling, so a repeated load does not duplicate
                // assets.
                selectedAssets.clear();
                assets.clear();
                List<Photo> photos = ModelUtil.searchIn(Photo.class, "AlbumId", "Status = 'active' AND UserId = '" + Constants.user_id() + "'", new ModelUtil.ParamsList(albumHash.keySet()));
                List<Video> videos = ModelUtil.searchIn(Video.class, "AlbumId", "Status = 'active' AND UserId = '" + Constants.user_id() + "'", new ModelUtil.ParamsList(albumHash.keySet()));
                assets.addAll(photos);
                assets.addAll(videos);

                // Counts the assets the friend already owns, used below to lower the recommended
                // totals.
                int friendArrayPhotoCount   = new Select().from(Photo.class).where("UserId = ? AND Status = ?", friend.otherId, States.status.active.value()).count();
                int friendArrayVideoCount   = new Select().from(Video.class).where("UserId = ? AND Status = ?", friend.otherId, States.status.active.value()).count();

                List<Share> shares       = new Select().from(Share.class)
                                                       .where("OtherId = ? AND Status = ?", friend.otherId, States.status.recommended.value())
                                                       .execute();
                Set<String> albumSet = new HashSet<>();

                int recomendedPhotos    = 0;
                int recomendedVideos    = 0;

                // count each album's recommendations only once
                for(Share share: shares) {
                    // HashSet.add returns false for an albumId already seen, so only the first
                    // share per album adds its counts.
                    if(albumSet.add(share.albumId)) {
                        recomendedPhotos    += share.getRecommendedPhotosCount();
                        recomendedVideos    += share.getRecommendedVideosCount();
                    }
                }

                // Recommended minus owned, floored at zero: 12 recommended photos with 15 owned
                // gives -3, so 0; 4 videos with 1 owned gives 3, so the stored total is 3.
                int photoCountTemp = recomendedPhotos - friendArrayPhotoCount;
                photoCountTemp = (photoCountTemp <= 0) ? 0 : photoCountTemp;

                int videCountTemp = recomendedVideos - friendArrayVideoCount;
                videCountTemp = (videCountTemp > 0) ? videCountTemp : 0;

                friendsCountHash.put(friend.otherId, photoCountTemp + videCountTemp);

                recommendedFriends.clear();
                recommendedFriends.add(friend);

                // The map holds only this friend's entry, so the sum equals that one value.
                for(String friendCountId: friendsCountHash.keySet())
                    getPhotosCount += friendsCountHash.get(friendCountId);

                // Orders the assets oldest first by getStartedAt.
                Collections.sort(assets, new Comparator<AssetInterface>() {
                    @Override
                    public int compare(AssetInterface asset1, AssetInterface asset2) {
                        return asset1.getStartedAt().compareTo(asset2.getStartedAt());
                    }
                });

                // Every loaded asset starts selected, and this dialog's dataChanged becomes the
                // listener for selection changes.
                selectedAssets.clear();
                selectedAssets.setCallback(FriendPhotosSwapDialog.this);
                selectedAssets.addAll(assets);
                allPhotosSelected = true;

                sortFriends(recommendedFriends);
                selectedFriends.addAll(recommendedFriends);
                // The submit button is active only while at least one friend and one asset are
                // selected.
                selectedFriends.setCallback(new ListDataChangedInterface() {
                    @Override
                    public void dataChanged() {
                        ThreadUtil.postToUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (selectedFriends.isEmpty() || selectedAssets.isEmpty())
                                    spinnerButton.deactivate();
                                else
                                    spinnerButton.activate();

                                allFriendsSelected = selectedFriends.size() != 0;
                            }
                        });
                    }
                });
                allFriendsSelected = true;

                // Publishes the single-friend lists to GlobalCache.
                GlobalCache.getInstance().setAllFriends(recommendedFriends);
                GlobalCache.getInstance().setSelectedFriends(selectedFriends);

                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                // A cancelled load must not touch views, since the dialog may already be
                // dismissed.
                if(isCancelled())
                    return;

                super.onPostExecute(v);
                myAvatar.setFriend(null, true);
                myDetails.setText(Util.getString(R.string.you));

                // Today's date in the "dd MMMM yyyy" pattern, e.g. "05 March 2024".
                String date = TimeUtil.formatDate(TimeUtil.stringToDate(TimeUtil.getISODate()), "dd MMMM yyyy");
                setDate(date);
                setFriendsDetails();
                setAssets();

                // Warns the user when no active asset was found.
                if(assets.isEmpty())
                    showNoPhotoAlert();

                centeredLoadingScreen.stopLoading();
            }
        };

        dataTask.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    @Override
    public void dataChanged() {
        // Selection can change from the background task, so the view updates are posted to the UI
        // thread. The selected-asset count is also broadcast as a SwapDialogAssetsSelectedEvent.
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                if (selectedFriends.isEmpty() || selectedAssets.isEmpty()) {
                    spinnerButton.deactivate();
                } else {
                    spinnerButton.activate();
                }

                allPhotosSelected = selectedAssets.size() != 0;

                EventBus.getDefault().post(new SwapDialogAssetsSelectedEvent(selectedAssets.size()));
            }
        });
    }

    @Override
    protected void onSubmit() {
        // The button stays disabled and loading while the request and share are submitted.
        spinnerButton.disable();
        spinnerButton.startLoading();

        // The friend request is submitted before the share, both with this friend as the only
        // recipient.
        RequestControllerFriend requestControllerFriend = new RequestControllerFriend(friend, false);
        requestControllerFriend.submit(getContext());

        SharePhotosToFriendController controller = new SharePhotosToFriendController(friend);

        Set<Model> personSet = new HashSet<>();
        personSet.add(friend);
        controller.setSelectedPeople(personSet);
        // Passes a new list built from the current selection, so later selection changes do not
        // reach the controller's list.
        controller.setSelectedAssets(new ArrayList<AssetInterface>(selectedAssets));

        controller.submit(getContext());
        controller.close();
    }

    /**
     * Reacts only when the event's friend has the same otherId as this dialog's friend; null
     * friends are ignored. The reposted FriendStateChangedEvent reaches onEvent below, which
     * dismisses the dialog.
     */
    public void onEvent(FriendRequestedEvent event) {
        if(event.getFriend() != null && friend != null &&
                friend.otherId.equals(event.getFriend().otherId))
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new FriendStateChangedEvent(event.getFriend()));
                }
            });
    }

    @Override
    public void setShouldRequest(Boolean changeValue) {
        shouldRequest = changeValue;
    }

    /**
     * Any FriendStateChangedEvent dismisses, whichever friend it carries.
     */
    @Override
    public void onEvent(FriendStateChangedEvent event) {
        dismiss();
    }

    @Override
    public void dismiss() {
        // Cancels a load still running so that onPostExecute returns early instead of updating a
        // closed dialog.
        if(dataTask != null && !dataTask.isCancelled()) {
            dataTask.cancel(true);
        }

        super.dismiss();
    }
}
