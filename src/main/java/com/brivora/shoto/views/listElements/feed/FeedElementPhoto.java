/*
 * Base feed card for photo notifications: binds an action button and a cover view, fills them from
 * the notification, and handles taps and asset deletions. setDescription invalidates the
 * notification when given null; otherwise it runs setCoverDetails and then setCardDetails, which
 * subclasses override to change text, cover art or button label. Button taps go through
 * onButtonClickAction, which guards against re-entry and ends in handleButtonClick, the hook
 * subclasses extend. Either view may be missing from a layout, so the code here checks both for
 * null.
 */
package com.brivora.shoto.views.listElements.feed;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;

import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.data.NotificationData;
import com.brivora.shoto.lib.SoundHelper;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.events.AssetsDeletedEvent;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.views.FeedPhotoCoverView;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.textViews.BaseTextView;

public class FeedElementPhoto extends FeedElement {

    protected BaseTextView actionButton;
    protected FeedPhotoCoverView coverView;
    /**
     * Sum of expected per-image progress; it stays 0 until FeedElementMultiPhoto writes it.
     */
    protected int totalProgress = 0;
    /**
     * Height of the full-size image dimensions, computed once per card instance when it is
     * constructed.
     */
    protected int ITEM_HEIGHT = BaseImageView.size.getImageDimensions(BaseImageView.size.full).getHeight();

    protected FeedElementPhoto(View view) {
        super(view);
    }

    public static FeedElementPhoto init(Context context) {
        int resLayout = shouldLoadDemo() ? R.layout.list_item_feed_photo_demo : R.layout.list_item_feed_photo;
        return new FeedElementPhoto(LayoutInflater.from(context).inflate(resLayout, null));
    }

    @Override
    protected void setupElements(View itemView) {
        super.setupElements(itemView);
        actionButton = itemView.findViewById(R.id.actionButton);
        coverView = itemView.findViewById(R.id.coverView);
        if (actionButton != null) {
            // Button taps go through onButtonClickAction so its re-entry and dismiss checks apply.
            actionButton.setOnClickListener(v -> onButtonClickAction());
        }
        if (coverView != null && coverView.getCoverCount() != null){
            // Tapping the count badge on the cover acts like tapping the card (see
            // onClickMorePhotos).
            coverView.getCoverCount().setOnClickListener(v -> onClickMorePhotos());
        }
    }

    @Override
    public void setNotificationData(NotificationData notificationData) {
        super.setNotificationData(notificationData);
        setDetails();
    }

    protected void onClickMorePhotos(){
        handleClick();
    }


    @Override
    protected void launchTextTask() {

    }

    @Override
    protected void setDescription(SpannableString desc) {
        // A null description invalidates the notification and leaves the card's views untouched.
        if (desc == null) {
            notification.invalidate();
        } else {
            // Cover first, then card: card overrides such as the one in FeedElementLockedPhotos
            // set the button label again, so their text replaces the Share or View label set here.
            setCoverDetails();
            setCardDetails(desc);
        }
    }

    protected void onButtonClickAction() {
        // handlingClick blocks a second tap while one is being handled, and taps are ignored while
        // the dismiss view is showing. The flag is cleared only after handleButtonClick returns.
        if (!handlingClick && !isShowingDismissView()) {
            SoundHelper.getInstance().playTap();
            handlingClick = true;

            // View status and the event are sent before the subclass action runs.
            sendViewStatus();
            sendEvent();

            handleButtonClick();

            handlingClick = false;
        }
    }

    protected void handleButtonClick() {
        handleClick();
    }


    protected void setCoverDetails() {
        // startSharing notifications get a Share label; every other kind gets View.
        if (notification.kind(States.notificationType.startSharing)) {
            if (actionButton != null) actionButton.setText(Util.getString(R.string.share));
        } else {
            if (actionButton != null) actionButton.setText(Util.getString(R.string.view));
        }

        if(null != coverView) {
            coverView.setCoverAssets(notification.getCoverAssets());
            coverView.setTitle(notification.getnCoverTitle());
            coverView.setDescription(notification.getnCoverSubtitle());
            // The count shown is photos plus videos, e.g. 3 photos and 2 videos show 5.
            coverView.setCountText(notification.getPhotoCount() + notification.getVideoCount());
        }
    }

    protected void setCardDetails(SpannableString desc) {
        // The description becomes the title and the message line is hidden; clearView makes it
        // visible again for the next binding.
        if (title != null) title.setText(desc);
        if (message != null) message.setVisibility(View.GONE);
    }

    @Override
    public void clearView() {
        super.clearView();
        if (message != null) message.setVisibility(View.VISIBLE);
        clearCoverImage();
    }

    protected void clearCoverImage(){
        if (coverView != null) coverView.resetElement();
    }

    /**
     * Ignores events that carry no asset. For a notification with a label, the cover is reloaded
     * from its current assets on the UI thread, and any exception is reported instead of thrown. A
     * notification without a label has its card dismissed with animation.
     */
    public void onEvent(AssetsDeletedEvent assetsDeletedEvent) {
        LogUtil.controlledLog("ZEUS", "AssetsDeletedEvent in feed photo element");
        if ((assetsDeletedEvent).getAsset() != null) {
            if (notification.getLabel() != null) {
                ThreadUtil.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (coverView != null && notification != null)
                                coverView.setCoverAssets(notification.getCoverAssets());
                        } catch (Exception e) {
                            ExceptionHandler.sendException(e);
                        }
                    }
                });
            } else {
                dismissAnimated();
            }
        }
    }

    public FeedPhotoCoverView getCoverView() {
        return coverView;
    }
}
