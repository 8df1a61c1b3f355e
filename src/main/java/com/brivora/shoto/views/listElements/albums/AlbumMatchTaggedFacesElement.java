/*
 * Builds a list entry that invites the user to view and share new photos announced by a
 * notification about tagged faces. setData stores the notification and starts a BriefTask on the
 * list executor. The task loads the notification's album and trip, counts the active photos the
 * notification names, and records the friend it names as the recommended recipient. It also checks
 * for a share with the notification's subject that is newer than the notification, then composes
 * the header title and subtitle. Tapping the action button sends an analytics event and opens the
 * album screen with the notification and friend ids as extras. enableActionButton hides the button
 * once that share exists.
 */
package com.brivora.shoto.views.listElements.albums;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.activeandroid.query.Select;
import com.brivora.shoto.AlbumViewActivityNew;
import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.threads.queues.executors.ListElementExecutor;
import com.brivora.shoto.views.dialogs.sharing.PhotosShareDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class AlbumMatchTaggedFacesElement extends AlbumMatchElement
{
    /**
     * Friend named by the notification, set on the background thread by BriefTask; it stays null
     * until the task reaches that step or when the notification names no friend.
     */
    Friend               friend;
    /**
     * Becomes true when an active share of this album with the notification's subject was updated
     * after the notification was created; enableActionButton hides the button while it is true.
     */
    boolean              hasSharedWithTaggedFaces = false;
    /**
     * Notification that drives the element; it stays null until setData receives a non-null one,
     * and BriefTask returns early while it is null.
     */
    Notification         notification             = null;



    public AlbumMatchTaggedFacesElement(Context context, boolean ignoreTrip, int cardPosition)  {
        super(context, ignoreTrip, cardPosition);
    }
    /**
     * resetElement is called before the null check, so a null argument still resets the element
     * but starts no task and keeps the earlier notification field.
     */
    public void setData(Notification notification) {
        resetElement();
        if (notification != null) {
            this.notification = notification;
            // The empty string only fills the parameter; this class's BriefTask reads the stored
            // notification instead of the value it is given.
            setAsyncDetails("");
        }
    }
    public Friend getFriend() {
        return friend;
    }

    public Notification getNotification() {
        return notification;
    }

    @Override
    protected void setAsyncDetails(String details) {
        // Cancels the task left from an earlier binding before starting a new one, so a recycled
        // row does not keep two tasks running.
        if (briefTask != null) {
            briefTask.cancel(true);
            briefTask = null;
        }
        briefTask = new BriefTask(details);
        briefTask.executeOnExecutor(ListElementExecutor.getExecutor());
    }

    @Override
    protected void setupActionButton() {
        if (actionButton != null) {
            actionButton.setText(Util.getString(R.string.view_and_share));
            actionButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendEvent();
                    openAlbumActivity(getContext(), true, false);
                }
            });
        }
    }

    @Override
    protected void setExtraParams(Intent intent) {
        // Only the first recommended friend is sent; BriefTask adds at most one, the
        // notification's friend.
        if (recommendedFriends != null && !recommendedFriends.isEmpty()) {
            intent.putExtra(States.extras.friendId.value(), recommendedFriends.get(0).otherId);
        }
        if (trip != null) {
            intent.putExtra("showViewShareFullView", true);
        } else if (album != null) {
            intent.putExtra("showViewShareFullView", true);
        }
    }

    @Override
    protected void openAlbumActivity(Context context, boolean fromAMButton, boolean fromAMCover) {
        // Does nothing until BriefTask has loaded the album.
        if (album != null) {
            Intent intent = new Intent(context, AlbumViewActivityNew.class);
            intent.putExtra(States.extras.albumId.value(), album.albumId);
            intent.putExtra("fromAMButton", fromAMButton);
            intent.putExtra("fromAMCover", fromAMCover);
            // The caller's class name and the forced activities tab are added only for taps on the
            // action button, not for taps on the cover.
            if (fromAMButton) {
                intent.putExtra("comingFrom", context.getClass().getName());
                intent.putExtra("forceOpenActivitiesTab", true);
            }
            intent.putExtra(States.extras.enableSmartShare.value(), true);
            intent.putExtra(States.extras.notificationId.value(), notification.notificationId);
            // setExtraParams runs last, so its friend id and view flag go into the same intent
            // before the activity starts.
            setExtraParams(intent);
            context.startActivity(intent);
        }
    }

    @Override
    protected void sendEvent() {
        EventProperties properties = new EventProperties();
        properties.put("Type", "View & Share");
        // The Section property is sent only for the list form, not the card form.
        if (!showAsCard) {
            properties.put("Section", isRecentlyAdded ? "Recently Added" : "View & Share");
        }
        
        // A label set elsewhere is kept; otherwise one is picked from the display form and stored,
        // so later taps reuse it.
        if (TextUtils.isEmpty(analyticsLabel)) {
            if (!showAsCard) {
                analyticsLabel = "allsuggestionscard";
            } else {
                analyticsLabel = "albummatchcard";
            }
        }

        AnalyticsLib.track(analyticsLabel, properties);
    }

    @Override
    protected void sendPhotosClickEvent() {
        if (showAsCard) {
             AnalyticsLib.track("allphotosactivitytab", new EventProperties("Type", "View & Share"));
        } else {
            AnalyticsLib.track("allphotosactivitytab");
        }
    }

    @Override
    protected void enableActionButton() {
        if (hasSharedWithTaggedFaces) {
            actionButton.setVisibility(View.GONE);
        } else {
            actionButton.setVisibility(View.VISIBLE);
        }
    }

    private void showShareDialog(Album album, List<Friend> list) {
        PhotosShareDialog shareDialog = new PhotosShareDialog(getContext(), album, 2);
        if (list != null && !list.isEmpty()) {
            List<String> friendIds = new ArrayList<>();
            for (Friend friend: list) {
                friendIds.add(friend.otherId);
            }
            shareDialog.setFriendIdsRequested(friendIds);
        }
        shareDialog.slideUp();
    }

    protected class BriefTask extends AlbumMatchElement.BriefTask {
        public BriefTask(String albumId) {
            super(albumId);
        }

        /**
         * Sorts newest first: comparing o2 to o1 reverses natural order, so an asset started later
         * lands earlier; each asset's getStartedAt must be non-null.
         */
        private void sortAssets(List<AssetInterface> assetInterfaces) {
            Comparator<? super AssetInterface> comparator = new Comparator<AssetInterface>() {
                @Override
                public int compare(AssetInterface o1, AssetInterface o2) {
                    return o2.getStartedAt().compareTo(o1.getStartedAt());
                }
            };
            
            Collections.sort(assetInterfaces, comparator);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A task cancelled before it starts leaves every field of the element untouched.
            if (isCancelling()) {
                return null;
            }

            try {
                if (notification == null) {
                    return null;
                }
                // album and trip are written here on the background thread and read later by the
                // click handlers and intent extras.
                album = notification.getAlbum();
                trip = Util.getTrip(album);

                boolean hasNewPhotos = album.getNormalAssetCount(Constants.user_id(), false) > 0;
                if (!hasNewPhotos)
                    return  null;

                // The notification items are parsed into photo ids, and only ids of active photos
                // are counted; for example, 5 ids of which 2 are no longer active give myPhotos 3.
                Set<String> photoIds = JsonUtil.toSet(notification.getItems());
                List<String> newPhotos = ModelUtil.getColumnIn(Photo.class, "PhotoId", "PhotoId",
                        new ModelUtil.ParamsList(photoIds), "Status = 'active'");

                myPhotos = newPhotos.size();
                // Videos are not counted for this notification, so the total is the active photo
                // count alone.
                myVideos = 0;
                if (myPhotos + myVideos == 0)
                    return null;

                recommendedFriends = new ArrayList<>();
                friend = notification.getFriend();
                if (friend != null) {
                    recommendedFriends.add(friend);
                }

                // Only the most recently updated active share of this album with the
                // notification's subject is compared.
                Share share = new Select().from(Share.class)
                        .where("Status = ? AND AlbumId = ? AND OtherId = ?",
                                States.status.active.value(), album.albumId,  notification.subjectId)
                        .orderBy("UpdatedAt DESC")
                        .executeSingle();

                // An older share does not count; for example, a share updated before the
                // notification was created leaves the button visible.
                hasSharedWithTaggedFaces = share != null
                        && share.updatedAt.compareTo(notification.createdAt) > 0;

                assets = new ArrayList<>();
                // The active photo models named in the notification become the preview assets,
                // sorted newest first; an empty result returns before the header is set.
                List<Photo> newPhotoModels = ModelUtil.searchIn(Photo.class, "PhotoId", "Status = 'active'",
                        new ModelUtil.ParamsList(JsonUtil.toSet(notification.getItems())), false, 3);
                assets.addAll(newPhotoModels);
                sortAssets(assets);
                if (assets.isEmpty()) return null;

                // The title string is filled through the label context keys assets and user, with
                // the plural photo count and the friends' names.
                String assetsBody = Util.getPluralPhotos(myPhotos + myVideos);
                String shareBody = Friend.getNames(recommendedFriends);
                DynamicLabel.Context labelContext = new DynamicLabel.Context();
                labelContext.put("assets", assetsBody);
                labelContext.put("user", shareBody);
                DynamicLabel dynamicLabel = new DynamicLabel("", Util.getString(R.string.album_match_tagged_face_title),
                        labelContext);

                headerTitle = dynamicLabel.getBody();
                headerSubtitle = "\"" + album.getTitle() + "\"";
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
            }
            return null;
        }
    }
}
