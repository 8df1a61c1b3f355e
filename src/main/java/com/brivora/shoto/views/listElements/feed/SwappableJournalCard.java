/*
 * Shows a feed card for a shared album: a cover of up to three images, a row of friend avatars and
 * a share button, plus a progress bar that follows how far the cover images have loaded. The
 * inherited setup calls the overrides here to fill the cover, title and avatars from the bound
 * notification. The button either opens a share dialog or starts the album screen. The latest
 * dialog is kept in one field, which blocks a second dialog until a swap event or a new binding
 * clears it. Event-bus handlers refresh the card or dismiss it when its album changes.
 */
package com.brivora.shoto.views.listElements.feed;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.AlbumViewActivityNew;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.data.NotificationData;
import com.brivora.shoto.adapters.lists.friends.FriendsAvatarListAdapter;
import com.brivora.shoto.feature.loadingProgress.CustomProgressBar;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.events.AlbumPhotosChangedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumSwapEvent;
import com.brivora.shoto.lib.eventbus.events.ShareUpdatedEvent;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.dialogs.sharing.PhotosShareDialog;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.listElements.SpacesItemDecoration;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.List;

public class SwappableJournalCard extends FeedElementPhoto {
    protected BaseTextView actionButton;
    protected BaseRecyclerView avatarList;
    Album   album;
    FriendsAvatarListAdapter avatarAdapter;
    /**
     * The three cover image views, in slot order, so updateProgressBar can tell which image
     * reported progress by comparing references.
     */
    BaseImageView[] images;
    int progressBarCount = 0;
    int totalProgress = 0;
    /**
     * The latest load progress (0-100) reported by cover images one, two and three; their sum is
     * scaled against totalProgress.
     */
    int prog1;
    int prog2;
    int prog3;
    private ProgressBar progressBar;

    /**
     * The open share dialog, if any; while it is non-null openSwapDialog will not open another
     * one.
     */
    Dialog photosSwapDialog = null;

    protected SwappableJournalCard(View view) {
        super(view);
    }

    public static SwappableJournalCard init(Context ctx) {
        int layoutId;
        // shouldLoadDemo is inherited; when it is true the card uses the demo layout instead of
        // the normal one.
        if (shouldLoadDemo()) {
            layoutId = R.layout.list_item_feed_sw_journal_card_demo;
        } else {
            layoutId = R.layout.list_item_feed_sw_journal_card;
        }
        return new SwappableJournalCard(LayoutInflater.from(ctx).inflate(layoutId, null));
    }

    @Override
    protected void setupDimensions() {
        RecyclerView.LayoutParams params1 = getRootLayoutParams();
        rootView.setLayoutParams(params1);
    }

    @Override
    public void setNotificationData(NotificationData data) {
        super.setNotificationData(data);
        // Face cards show a plain share label, and other cards show the share-and-get label.
        if (this.notification.isFaceCard()) {
            actionButton.setText(Util.getString(R.string.share).toUpperCase());
        }
        else {
            actionButton.setText(Util.getString(R.string.share_and_get).toUpperCase());
        }



        // Clears the dialog reference when the card is rebound to new data, so the share button on
        // the reused view can open a dialog again.
        if (photosSwapDialog != null) {
            photosSwapDialog = null;
        }
    }

    @Override
    protected void launchTextTask() {

    }

    @Override
    protected void setupAvatarView() {

    }

    @Override
    protected void setCoverDetails() {
        // The title is set only when the notification has one, so an empty value leaves the
        // layout's existing title in place.
        if (!TextUtils.isEmpty(notification.getnCoverTitle())) {
            coverView.setTitle(notification.getnCoverTitle());
        }
        coverView.setCoverAssets(notification.getCoverAssets());
        // The count shown is photos plus videos, for example 4 photos and 2 videos gives 6.
        coverView.setCountText(notification.getPhotoCount() + notification.getVideoCount());
        coverView.setDescription(notification.getnCoverSubtitle());
    }

    @Override
    protected void setCardDetails(SpannableString spannableString) {
        title.setText(spannableString);
        message.setText(notification.getnCardSubtitle());

        // Copies the friends into a list of Object, which is the form the avatar adapter's setData
        // takes; the total friend count is passed to it separately.
        ArrayList<Object> friends = new ArrayList<>(this.notification.getFriendsList());

        avatarAdapter.setData(friends, notification.getTotalFriends());
        avatarAdapter.setNotification(notification);
    }

    @Override
    protected void setAvatar(Friend sender) {
        // A missing sender invalidates the notification instead of drawing an avatar.
        if (sender == null) {
            notification.invalidate();
        }
    }

    @Override
    protected void setupElements(View view) {
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        actionButton = (BaseTextView) view.findViewById(R.id.actionButton);
        setupFriendsList();
        super.setupElements(view);

        // The action button goes through the inherited button-click path, which ends in
        // handleButtonClick and so in openSwapDialog.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonClickAction();
            }
        });
        setImageLoadingListener();


    }

    private void setupFriendsList() {
        avatarList = (BaseRecyclerView) rootView.findViewById(R.id.avatarList);

        // A horizontal list with 5dp spacing between avatars.
        LinearLayoutManager layoutManager = new LinearLayoutManager(itemView.getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        avatarList.setLayoutManager(layoutManager);
        avatarList.addItemDecoration(new SpacesItemDecoration(Util.dpToPx(5)));

        avatarAdapter = new FriendsAvatarListAdapter();
        avatarList.setAdapter(avatarAdapter);
    }

    /**
     * If the album holds no assets for the current user, the notification's own intent is started
     * instead of a share flow. Otherwise a face card opens a PhotosShareDialog that requests
     * photos from every friend on the notification, and any other card starts the album screen
     * with smart share turned off. Only the face-card branch stores a dialog, so only that branch
     * is blocked by the open-dialog check.
     */
    protected void openSwapDialog() {
        album = notification.getAlbum();
        if (album == null) return;
        int imagesCount = album.getAssetCount(Constants.user_id(), false);
        if (imagesCount <= 0) {
            notification.startIntent(itemView.getContext());
        } else {
            if (photosSwapDialog != null) return;

            if (notification.isFaceCard()) {
                AnalyticsLib.track("FriendFaceCard_ShareTapped");
                photosSwapDialog = new PhotosShareDialog(itemView.getContext(), album, 2);
                List<String> otherIds = new ArrayList<>();
                for (Friend friend : notification.getFriendsList()) {
                    otherIds.add(friend.otherId);
                }
                ((PhotosShareDialog) photosSwapDialog).setFriendIdsRequested(otherIds);
                ((PhotosShareDialog) photosSwapDialog).slideUp();
            } else {
                AnalyticsLib.track("SwappableCard_Share&GetTapped");
                Intent albumView = new Intent(itemView.getContext(), AlbumViewActivityNew.class);
                albumView.putExtra(States.extras.albumId.value(), album.albumId);
                albumView.putExtra("fromSwappable", true);
                albumView.putExtra(States.extras.enableSmartShare.value(), false);
                itemView.getContext().startActivity(albumView);
            }
        }
    }

    @Override
    public void handleClick() {
        notification.startIntent(itemView.getContext());
        AnalyticsLib.track("SwappableCard_Share&GetTapped");

    }

    @Override
    protected void handleButtonClick() {
        openSwapDialog();
    }

    /**
     * The dialog reference is cleared before any check, so even a failed, null or unrelated swap
     * lets the button open a dialog again. The card dismisses itself only for a successful swap of
     * the same album id, and the dismissal is posted to the UI thread because the event may arrive
     * on another thread.
     */
    public void onEvent(AlbumSwapEvent swapEvent) {
        photosSwapDialog = null;
        LogUtil.controlledLog("Shoto Feed", "AlbumSwapEvent");
        if (swapEvent == null) return;
        String albumId = (album != null) ? album.albumId : "";
        if (TextUtils.isEmpty(albumId)) return;

        if (swapEvent.isSuccess()) {
            if (swapEvent.getAlbum() != null && swapEvent.getAlbum().albumId.equals(albumId)) {
                ThreadUtil.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissAnimated();
                    }
                });

            }
        }
    }

    /**
     * Events with no share id or album id are ignored, and the card is refreshed only when the
     * album id equals the notification's target.
     */
    public void onEvent(ShareUpdatedEvent event) {
        if (TextUtils.isEmpty(event.getShareId()) || TextUtils.isEmpty(event.getAlbumId())) return;
        String albumId = event.getAlbumId();
        if (albumId.equals(notification.targetId)) {
            refreshCard(notification.notificationId);
        }
    }

    public void onEvent(AlbumPhotosChangedEvent albumPhotosChangedEvent){
        if (TextUtils.isEmpty(albumPhotosChangedEvent.getAlbumId())) return;
        String albumId = albumPhotosChangedEvent.getAlbumId();
        if (albumId.equals(notification.targetId)) {
            refreshCard(notification.notificationId);
        }
    }




    /**
     * Does nothing when the layout has no progress bar. Otherwise it shows the bar and gives each
     * cover image that exists a listener that sends its load progress to updateProgressBar.
     */
    private void setImageLoadingListener() {

        if (progressBar == null) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        final BaseImageView coverViewImage1 = getCoverView().getCoverViewImage1();
        final BaseImageView coverViewImage2 = getCoverView().getCoverViewImage2();
        final BaseImageView coverViewImage3 = getCoverView().getCoverViewImage3();
        images = new BaseImageView[3];
        images[0] = coverViewImage1;
        images[1] = coverViewImage2;
        images[2] = coverViewImage3;
        if (coverViewImage1 != null) {
            coverViewImage1.setImageLoadingProgressListener(new CustomProgressBar.ImageLoadingProgress() {
                @Override
                public void onLevelChange(int progress) {
                    updateProgressBar(coverViewImage1, progress);
                }
            });
            coverViewImage1.setImageLoaderProgress(true);
        }
        if (coverViewImage2 != null) {
            coverViewImage2.setImageLoadingProgressListener(new CustomProgressBar.ImageLoadingProgress() {
                @Override
                public void onLevelChange(int progress) {
                    updateProgressBar(coverViewImage2, progress);
                }
            });
            coverViewImage2.setImageLoaderProgress(true);
        }
        if (coverViewImage3 != null) {
            coverViewImage3.setImageLoadingProgressListener(new CustomProgressBar.ImageLoadingProgress() {
                @Override
                public void onLevelChange(int progress) {
                    updateProgressBar(coverViewImage3, progress);
                }
            });
            coverViewImage3.setImageLoaderProgress(true);
        }

        progressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(v.getContext(), "Swappable card", Toast.LENGTH_SHORT).show();
                ValueAnimator animator = ValueAnimator.ofInt(0, 100);
                animator.setDuration(3000);  // provide the duration as 3 secs
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int progress = (int) animation.getAnimatedValue();
                        progressBar.setProgress(progress);

                    }
                });
                animator.start();
            }
        });

    }

    int index = 0;
    /**
     * Any image other than the first two is counted as the third slot. The total is 100 for each
     * image in use, capped at three, or 300 when the cover reports no images. For example, with 2
     * images at 100 and 50, the sum 150 over a total of 200 gives 75, and the bar hides once the
     * value reaches exactly 100.
     */
    private void updateProgressBar(BaseImageView currentItem, int progress) {
        if (currentItem == images[0]) {
            prog1 = progress;
        } else if (currentItem == images[1]) {
            prog2 = progress;
        } else {
            prog3 = progress;
        }

        if (getCoverView().getImageCount()==0){
            totalProgress = images.length*100;
        }
        else {
            totalProgress = (Math.min(3,getCoverView().getImageCount()))*100;
        }

        float currentProgress = prog1+prog2+prog3;
        // scale the summed image progress to a 0-100 percentage
        int progressValue = (int)(currentProgress*100/(float)totalProgress);
        progressBar.setProgress(progressValue);
        if (progressValue==100){
            progressBar.setVisibility(View.GONE);
        }

    }


}
