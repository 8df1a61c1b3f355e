/*
 * Shows an album or trip invite card with the cover title and subtitle, the share text, and action
 * button text taken from the NotificationData. Story albums also get a tag and a countdown. Card
 * taps and button taps both open the target's trip or album screen, and the button also forces the
 * activities tab. Bus events remove the card when its locked share is updated, or when a story
 * album it points to is gone.
 */
package com.brivora.shoto.views.listElements.feed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.brivora.shoto.AlbumViewActivityNew;
import com.brivora.shoto.R;
import com.brivora.shoto.TripViewActivityNew;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.events.AlbumDeletedEvent;
import com.brivora.shoto.lib.eventbus.events.ShareUpdatedEvent;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.threads.queues.executors.ListElementExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.ElapsedTimeView;
import com.brivora.shoto.views.images.BaseAppCompatImageView;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.concurrent.TimeUnit;

public class FeedElementAlbumInvite extends FeedElementMultiPhoto {
    BaseTextView tvShareText;
    BaseAppCompatImageView storyTag;
    ElapsedTimeView timeView;
    /**
     * Set by setTimerAndTag during binding and read later by the AlbumDeletedEvent handler.
     */
    boolean isStory = false;

    protected FeedElementAlbumInvite(View rootView) {
        super(rootView);
    }

    public static FeedElementAlbumInvite init(Context context) {
        return new FeedElementAlbumInvite(LayoutInflater.from(context).inflate(R.layout.list_item_feed_album_invite_demo, null));
    }

    @Override
    protected void setupElements(View rootView) {
        super.setupElements(rootView);
        // This runs from the base constructor, so fields set here must not get declared
        // initializers, which would overwrite them afterwards. forceReset is a base field and
        // keeps its value, but resetElement clears it after the first reset.
        forceReset = true;
        tvShareText = (BaseTextView) rootView.findViewById(R.id.tv_share_text);
        storyTag = (BaseAppCompatImageView) rootView.findViewById(R.id.image_story_tag);
        timeView = (ElapsedTimeView) rootView.findViewById(R.id.time_view);
    }

    @Override
    protected void setCardDetails(SpannableString label) {
        if (title != null) {
            title.setText(notification.getnCoverTitle());
        }
        if (message != null) {
            if (message.getVisibility() == View.GONE) {
                message.setVisibility(View.VISIBLE);
            }
            message.setText(notification.getnCoverSubtitle());
        }
        if (tvShareText != null) {
            tvShareText.setText(label);
        }
        actionButton.setText(notificationData.getActionButtonText());
        setTimerAndTag();
    }

    private void setTimerAndTag() {
        Album album = notificationData.getAlbum();
        // An album counts as a story when it has a non-empty publicEndedAt.
        isStory = album != null && !TextUtils.isEmpty(notificationData.getAlbum().publicEndedAt);
        // The tag and the timer are updated only when the layout has a story tag view.
        if (storyTag != null) {
            storyTag.setVisibility(isStory ? View.VISIBLE : View.GONE);
            if (isStory) {
                long secondsLeft = (long) TimeUtil.timeDiff(notificationData.getAlbum().getPublicEndedAt(), TimeUtil.getISODate(), TimeUnit.SECONDS);
                // Negative differences, such as -30, are shown as 0 rather than counting below
                // zero.
                timeView.setTimeSecond(secondsLeft > 0 ? secondsLeft : 0);
            }
            if (timeView != null) {
                timeView.setVisibility(!isStory ? View.GONE : View.VISIBLE);
            }
        }
    }

    @Override
    public void handleClick() {
        // A card tap opens the target without forcing the activities tab; the action button forces
        // it.
        openActivity(false);
        AnalyticsLib.track("PhotosReceived_viewed");
    }

    private void sendActionButtonClickAnalytics() {
        AnalyticsLib.track("PhotosReceived_CTATapped");
    }

    @Override
    protected void handleButtonClick() {
        openActivity(true);
        sendActionButtonClickAnalytics();
    }

    public void openActivity(boolean forceOpenActivitiesTab) {
        // Trip targets open the trip screen and all others the album screen; either way, targetId
        // is passed under the albumId extra.
        Class<?> dest = (notification.targetType(States.targetType.trip)) ? TripViewActivityNew.class : AlbumViewActivityNew.class;
        Intent intent = new Intent(itemView.getContext(), dest);
        Bundle b = new Bundle();
        b.putString(States.extras.albumId.value(), notification.targetId);
        b.putBoolean("forceOpenActivitiesTab", forceOpenActivitiesTab);
        intent.putExtras(b);
        itemView.getContext().startActivity(intent);
    }

    public void onEvent(ShareUpdatedEvent event) {
        // Only photo-added or album-invite cards whose locked photos share id equals the updated
        // share are removed.
        if ((notification.kind(States.notificationType.photosAdded) || notification.kind(States.notificationType.albumInvite)) && event.getShareId().equals(notification.getLockedPhotosShareId())) {
            removeItem();
        }
    }

    public void onEvent(AlbumDeletedEvent event) {
        // Any album deletion triggers a lookup of this card's own target off the UI thread. The
        // card is removed only if it is a story and its album is missing or marked deleted.
        new VoidTask() {
            boolean shouldDelete = false;

            @Override
            protected Void doInBackground(Void... voids) {
                final Album album = Album.searchByAlbumId(notification.targetId);
                if ((album == null || album.status(States.status.deleted)) && isStory) {
                    shouldDelete = true;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (shouldDelete) {
                    ThreadUtil.postToUiThread(() -> removeItem());
                }

            }
        }.executeOnExecutor(ListElementExecutor.getExecutor());
    }
}
