/*
 * Shows a feed card for photos locked behind a share, reusing the multi-photo card's layout
 * handling but replacing how its text and cover are filled. When a description is applied,
 * setCardDetails fills the title, subtitle, share text and button label, and hands the cover
 * assets to the locked cover view. Tapping the card opens the album screen, and tapping the button
 * opens a photo selection dialog with everything preselected. The card removes itself once a
 * matching share update arrives.
 */
package com.brivora.shoto.views.listElements.feed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;

import com.activeandroid.Model;
import com.brivora.shoto.AlbumViewActivityNew;
import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.PhotoSelectionDialogCallback;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.events.ShareUpdatedEvent;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.views.FeedLockedPhotoCoverView;
import com.brivora.shoto.views.dialogs.photoSelection.PhotoSelectionDialog;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.List;

public class FeedElementLockedPhotos extends FeedElementMultiPhoto {

    BaseTextView tvShareText;

    protected FeedElementLockedPhotos(View view) {
        super(view);
    }

    public static FeedElementLockedPhotos init(Context context) {
        // Always uses the demo layout, unlike the parent factories, which choose a layout by
        // shouldLoadDemo().
        int resLayout = R.layout.list_item_feed_locked_photos_demo;
        return new FeedElementLockedPhotos(LayoutInflater.from(context).inflate(resLayout, null));
    }

    @Override
    protected void setupElements(View view) {
        super.setupElements(view);
        // Looked up after super.setupElements so the inherited views are already bound;
        // setCardDetails uses tvShareText without a null check, so the layout must contain
        // tv_share_text.
        tvShareText = view.findViewById(R.id.tv_share_text);
    }

    @Override
    protected void setCardDetails(SpannableString desc) {
        // This override does not call the base setCardDetails. The cast below requires the
        // layout's coverView to be a FeedLockedPhotoCoverView, and the count passed is photos plus
        // videos, e.g. 4 photos and 1 video give 5.
        title.setText(notification.getnCoverTitle());
        // The base setCardDetails hides message, so a view that was hidden earlier is made visible
        // again here.
        if (message.getVisibility() == View.GONE) message.setVisibility(View.VISIBLE);
        message.setText(notification.getnCoverSubtitle());
        tvShareText.setText(desc);
        // Runs after setCoverDetails (see setDescription), so this label replaces the Share or
        // View text set there.
        actionButton.setText(notificationData.getActionButtonText());


        ((FeedLockedPhotoCoverView) getCoverView()).setCoverAssets(notificationData.getNotification().getCoverAssets(), notificationData.getNotification().getPhotoCount() + notificationData.getNotification().getVideoCount());
    }


    /**
     * Replaces the base card tap: it opens the album screen and records a view event.
     */
    @Override
    public void handleClick() {
        openActivitiesScreen(false);

        AnalyticsLib.track("LockedCard_viewed");
    }

    @Override
    protected void onButtonClickAction() {
        openPhotoSelectionAllSelected();
        sendActionButtonClickAnalytics();
    }

    private void sendActionButtonClickAnalytics() {
        AnalyticsLib.track("LockedCard_CTATapped");
    }

    /**
     * Builds a dialog for the notification's album. The notification's friend is the only selected
     * recipient, every photo is preselected, and the dialog is marked as coming from a request. It
     * also carries the notification kind and card type 0.
     */
    protected void openPhotoSelectionAllSelected() {

        List<Model> selAlbFriends = new ArrayList<>();
        selAlbFriends.add(notificationData.getFriend());

        Album album = notificationData.getAlbum();

        PhotoSelectionDialog dialog = new PhotoSelectionDialog(rootView.getContext(), album, true);
        dialog.setAssetInterfaces(notification.getMyAssets());
        dialog.setAlbum(album);
        dialog.setFromRequest(true);

        dialog.setSelectedFriends(selAlbFriends);

        dialog.setSelectedAllPhotos(true);
        dialog.slideUpManually();

        dialog.setNotificationKind(notification.getKind());
        dialog.setCardType(0);

        dialog.setPhotoSelectionDialogCallback(new PhotoSelectionDialogCallback() {
            @Override
            public void onDone() {
            }

            @Override
            public void onAddMemberClicked() {
            }
        });

    }

    private void openActivitiesScreen(boolean forceOpenActivitiesTab) {
        Intent intent = new Intent(itemView.getContext(), AlbumViewActivityNew.class);
        Bundle bundle = new Bundle();


        // The album id is the notification's targetId, stored under the key from
        // States.extras.albumId.
        bundle.putString(States.extras.albumId.value(), notification.targetId);
        bundle.putBoolean("forceOpenActivitiesTab", forceOpenActivitiesTab);
        intent.putExtras(bundle);
        itemView.getContext().startActivity(intent);
    }



    /**
     * Removes the card when the updated share id equals this card's locked-photos share id, but
     * only for photosAdded, albumInvite or sharedPhotoReminder notifications. Removal is posted to
     * the UI thread because it changes views.
     */
    public void onEvent(ShareUpdatedEvent event) {
        if ((notification.kind(States.notificationType.photosAdded) || notification.kind(States.notificationType.albumInvite)
                || notification.kind(States.notificationType.sharedPhotoReminder))
                && event.getShareId().equals(notification.getLockedPhotosShareId())) {
            ThreadUtil.postToUiThread(this::removeItem);
        }
    }
}
