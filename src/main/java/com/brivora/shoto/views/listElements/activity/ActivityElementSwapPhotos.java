/*
 * Shows an activity-feed card that invites the user to share their own photos of an album or trip
 * with a row of suggested friends. `init` inflates the layout, the base class calls
 * `setupElements` and `setupRecyclerView` to wire the photo preview and the horizontal avatar
 * list, and `setCardDetails` then fills both from the presenter of `activityData`.
 * `setCardDetails` needs `avatarListAdapter`, which only `setupRecyclerView` creates.
 * `selectedFriends` is one `SetNotifier` that goes to both the avatar adapter and the friend
 * chooser dialog. The photo selection dialog instead gets a list copied from it when it opens.
 * Views, taps and toggles are reported through `AnalyticsLib` or queued with
 * `addEventsToActivity`.
 */
package com.brivora.shoto.views.listElements.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.activeandroid.Model;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.friends.MatchedAlbumFriendsAdapter;
import com.brivora.shoto.feature.smartShare.SmartShareAllContactsAdapter;
import com.brivora.shoto.interfaces.ActivityElementSwapPhotosCallback;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.PhotoSelectionDialogCallback;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.pojo.ActivityFragmentEventModal;
import com.brivora.shoto.threads.queues.executors.ListElementExecutor;
import com.brivora.shoto.views.GroupedPhotosView;
import com.brivora.shoto.views.dialogs.FriendChooserDialogNew;
import com.brivora.shoto.views.dialogs.photoSelection.PhotoSelectionDialog;
import com.brivora.shoto.views.dialogs.search.FriendSearchDialog;
import com.brivora.shoto.views.dialogs.sharing.PhotosShareDialog;
import com.brivora.shoto.views.images.AvatarIconView;
import com.brivora.shoto.views.listElements.HorizontalItemDecoration;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements `ActivityElementSwapPhotosCallback` so that `photoView` can be handed this card and
 * read the current friend selection through `getSelectedFriends`.
 */
public class ActivityElementSwapPhotos extends ActivityIconElementPhotos implements ActivityElementSwapPhotosCallback {

    GroupedPhotosView photoView;
    BaseTextView message;
    BaseTextView actionButton;
    MatchedAlbumFriendsAdapter avatarListAdapter;
    /**
     * A new instance is built on every `setCardDetails`, so a rebind drops any earlier selection;
     * it is null until the first bind.
     */
    SetNotifier<Model> selectedFriends;
    /**
     * Chosen in `setCardDetails`: a trip wrapped as an album, else the presenter's album, else the
     * notification's album.
     */
    AlbumInterface album;
    /**
     * Read only when a dialog opens, so a change affects the next dialog, not one already shown.
     */
    private boolean disableDisappearingShare = true;

    public static ActivityElementSwapPhotos init(Context context) {

        // Inflating with a null parent means the layout root's own layout_* attributes are not
        // applied.
        return new ActivityElementSwapPhotos(
                LayoutInflater.from(context).inflate(R.layout.list_item_activity_share_and_get, null)
        );
    }

    protected ActivityElementSwapPhotos(View inflate) {
        super(inflate);

        // Each card instance registers itself on the event bus as soon as it is built.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void setupElements(View rootView) {
        super.setupElements(rootView);

        ((ViewGroup) rootView).setClipChildren(false);
        photoView = (GroupedPhotosView) rootView.findViewById(R.id.photoView);
        // The preview is set up with 30dp converted to pixels for the current screen density.
        photoView.setupPhotosView(Util.dpToPx(30));
        actionButton = (BaseTextView) rootView.findViewById(R.id.actionButton);
        message = (BaseTextView) rootView.findViewById(R.id.message);
    }

    @Override
    protected void setAvatar(Friend user) {

        // The `user` argument is ignored; the header icon depends only on whether the notification
        // is of the face-tagged kind.
        if (notification.kind(States.notificationType.face_tagged_photos)) {

            headerIcon.setImageResource(R.drawable.shoto_icon_activity_tagged_share);
        }
        else {

            headerIcon.setImageResource(R.drawable.shoto_icon_activity_swap);
        }
    }

    @Override
    protected void setSubtitle(String subTitle) {
        // The `subTitle` argument is ignored; both texts come from the presenter.
        this.subtitle.setText(activityData.getPresenter().getnCoverSubtitle());
        this.message.setText(activityData.getPresenter().getnCardSubtitleSpan());
    }

    @Override
    protected void launchActivityDetailsTask() {
        // The task does nothing in the background, so its work is the base class `onPostExecute`,
        // run after a pass through the list executor.
        this.textTask = new ActivityDetailsTask();
        this.textTask.executeOnExecutor(ListElementExecutor.getExecutor());
    }

    @Override
    public void clearView() {
        // Only resets the click and dismiss flags; views keep their old content until the next
        // `setCardDetails`.
        this.dismissedCard = false;
        this.handlingClick = false;
    }

    /**
     * Left empty because the avatars are shown by the recycler view.
     */
    @Override
    protected void setupAvatarView() {

    }

    @Override
    protected void setupRecyclerView(Context context) {

        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // One fifth of the screen width minus one medium avatar. On a 1080px-wide screen with a
        // 120px avatar this gives 216 - 120 = 96px between items.
        int itemMargin = (Util.deviceDimensions().x / 5) - AvatarIconView.size.medium.value();
        recyclerView.addItemDecoration(new HorizontalItemDecoration(itemMargin));

        // `setCardDetails` later feeds this adapter, so this method must run first.
        avatarListAdapter = new MatchedAlbumFriendsAdapter(AvatarIconView.size.avatar_me_list);
        avatarListAdapter.setCallback(new MatchedAlbumFriendsAdapter.MatchedAlbumFriendsAdapterCallback() {
            @Override
            public void onToggle(boolean selected) {
                // A toggle only produces an analytics event here; the selection itself is held in
                // the set given to the adapter.
                sendToggleEvents(selected);
            }
        });
        recyclerView.setAdapter(avatarListAdapter);
        recyclerView.setClipChildren(false);
    }

    protected void sendToggleEvents(boolean selected) {

        // Starts as the deselect event and is switched only when `selected` is true.
        String event = "friendthumbnaildeselected";
        if (selected) {
            event = "friendthumbnailselected";
        }
        AnalyticsLib.track(event, new EventProperties("type", Util.getString(R.string.share_and_get)));
    }

    @Override
    protected void setCardDetails() {

        if (notification.targetType(States.targetType.trip)) {
            // A trip is wrapped in `TripGroupDecorator` so it can be used wherever an
            // `AlbumInterface` is expected.
            album = new TripGroupDecorator(activityData.getPresenter().getTrip());
        }
        else {
            album = activityData.getPresenter().getAlbum();
        }

        if (album == null) album = notification.getAlbum();

        // The suggested friends are copied, and the selection set starts with every one of them.
        List<Model> list = new ArrayList<>();
        list.addAll(activityData.getPresenter().getFriendsList());

        selectedFriends = new SetNotifier<>();
        selectedFriends.addAll(list);

        View.OnClickListener onSectionClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                openFriendChooser();
            }
        };

        // The total friend count is passed separately from the list, so it can differ from the
        // list's size.
        avatarListAdapter.setData(album, list, activityData.getPresenter().getTotalFriends(), selectedFriends, onSectionClick);

        // Photos start all selected only when the notification targets a trip.
        boolean selectAll = notification.targetType(States.targetType.trip);
        photoView.setAssets(notification.targetId, selectAll, activityData.getPresenter().getMyAssets(), activityData.getPresenter().getMyPhotoCount(), activityData.getPresenter().getMyVideoCount());

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                openPhotoSelectionAllSelected();
            }
        });

        // Passes this card as the callback, which gives the preview access to
        // `getSelectedFriends`.
        photoView.setDataForPhotoSelection(album, activityData.getPresenter().getMyAssets(), false, this);

        photoView.setNotification(notification);

        sendEvents();
    }

    /**
     * Does nothing when there is no notification. Otherwise it queues one collapsed-card view
     * event whose type depends on the notification kind.
     */
    protected void sendEvents() {
        if (this.notification != null) {
            EventProperties properties = new EventProperties();
            if (notification.kind(States.notificationType.face_tagged_photos)) {
                properties.put("Type", Util.getString(R.string.view_and_share));
            }
            else {
                properties.put("Type", Util.getString(R.string.share_and_get));
            }
            this.addEventsToActivity(new ActivityFragmentEventModal("collpasedcardviewed", properties));
        }
    }

    /**
     * The chooser receives the live `selectedFriends` set itself, not a copy. The smart-share
     * adapter and mode are applied after `doYourJob` and `slideUp`.
     */
    private void openFriendChooser() {

        FriendChooserDialogNew fcd = new FriendChooserDialogNew(rootView.getContext(), 0, selectedFriends);
        fcd.setAlbum(album);
        fcd.setDisableDisappearingShare(disableDisappearingShare);
        fcd.setFromRequest(true);
        fcd.setComingFrom(FriendSearchDialog.COLLAPSED_SWAP_CARD);
        fcd.setAssetInterfaces(activityData.getPresenter().getMyAssets());
        fcd.setDialogType(5);
        fcd.doYourJob();
        fcd.slideUp();

        fcd.setAdapter(new SmartShareAllContactsAdapter());
        fcd.setSmartShareDialogType(PhotosShareDialog.TYPE_DONE);
        fcd.updateSmartShareView(true);

        if (notification != null) {

            if (notification.kind(States.notificationType.face_tagged_photos)) {

                AnalyticsLib.track("collpasedcardtapped", new EventProperties("type", Util.getString(R.string.view_and_share)));
            } else {

                AnalyticsLib.track("collpasedcardtapped", new EventProperties("type", Util.getString(R.string.share_and_get)));
            }
        }
        // Sent on every open, whatever the notification, with the source set to the suggestions
        // string.
        AnalyticsLib.track("Albumsharedpeopleviewnew", new EventProperties(Util.getString(R.string.source), Util.getString(R.string.suggestions)));
    }

    /**
     * Turns the action button into a plain progress label; `resetCTA` puts back the blue rounded
     * button and its usual text.
     */
    protected void setCTALoading() {

        actionButton.setBackgroundResource(0);
        actionButton.setText(Util.getString(R.string.photo_sharing_in_progress));
        actionButton.setTextColor(Util.getColor(R.color.splash_bg_color_dark));
    }

    protected void resetCTA() {
        actionButton.setBackgroundResource(R.drawable.button_blue_gradient_rounded);
        actionButton.setText(Util.getString(R.string.select_and_share_photos));
        actionButton.setTextColor(Util.getColor(R.color.white));
    }

    protected void openPhotoSelectionAllSelected() {

        // Copies the selection as it is now, so changes to `selectedFriends` after opening do not
        // reach this dialog.
        List<Model> list = new ArrayList<>();
        list.addAll(selectedFriends);

        PhotoSelectionDialog dialog = new PhotoSelectionDialog(rootView.getContext(), album, true);
        dialog.setDisableDisappearingShare(disableDisappearingShare);

        dialog.setAssetInterfaces(activityData.getPresenter().getMyAssets());
        dialog.setAlbum(album);
        dialog.setFromRequest(true);
        dialog.setSelectedFriends(list);
        dialog.setSelectedAllPhotos(true);
        dialog.slideUpManually();
        dialog.setNotificationKind(notification.getKind());

        if (notification.kind(States.notificationType.face_tagged_photos)) {
            dialog.setCardType(2);
        }
        // `onDone` only records analytics. The swap-match event is sent only for notifications
        // that are not of the face-tagged kind.
        dialog.setPhotoSelectionDialogCallback(new PhotoSelectionDialogCallback() {
            @Override
            public void onDone() {

                if (notification != null) {

                    if (notification.kind(States.notificationType.face_tagged_photos)) {
                        AnalyticsLib.track("collpasedcardtapped", new EventProperties("type", Util.getString(R.string.view_and_share)));
                    } else {
                        AnalyticsLib.track("collpasedcardtapped", new EventProperties("type", Util.getString(R.string.share_and_get)));
                        AnalyticsLib.track("Swapped album match", new EventProperties("Suggestion Card", "Collapsed card"));
                    }

                    AnalyticsLib.track("photosshared", new EventProperties("Tab", Util.getString(R.string.activity)));
                }
            }

            @Override
            public void onAddMemberClicked() {
            }
        });
        // For kinds other than face-tagged, the card type is set to 0 here, after the callback is
        // attached; face-tagged cards keep type 2.
        if (notification != null) {

            if (notification.kind(States.notificationType.face_tagged_photos)) {
                AnalyticsLib.track("photocomposewindowopened", new EventProperties("type", Util.getString(R.string.view_and_share)));
            } else {
                AnalyticsLib.track("photocomposewindowopened", new EventProperties("type", Util.getString(R.string.share_and_get)));
                dialog.setCardType(0);
            }
        }
    }

    @Override
    public SetNotifier<Model> getSelectedFriends() {
        return selectedFriends;
    }

    public void setDisableDisappearingShare(boolean disableDisappearingShare) {
        this.disableDisappearingShare = disableDisappearingShare;
    }

    /**
     * Does no background work; every step is the base class's `onPostExecute`.
     */
    protected class ActivityDetailsTask extends ActivityElement.ActivityDetailsTask {

        protected ActivityDetailsTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }
}
