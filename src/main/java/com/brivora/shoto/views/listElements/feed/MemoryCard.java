/*
 * Shows a memory card in the feed: a photo cover, a title, a fixed subtitle message and a Share
 * button. It reuses the FeedElementPhoto flow but overrides the avatar, avatar-view,
 * cover-clearing, text-task and card-color hooks with empty bodies, so those steps do nothing
 * here. setupElements finds the button, wrapper and cover before the parent's setup, then makes
 * the button start the notification's intent and log an analytics event. Binding runs the parent's
 * setNotificationData first and then forces the button label to the share string.
 */
package com.brivora.shoto.views.listElements.feed;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.data.NotificationData;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.views.FeedPhotoCoverView;
import com.brivora.shoto.views.textViews.BaseTextView;

public class MemoryCard extends FeedElementPhoto {

    protected View coverWrapper;
    protected BaseTextView actionButton;
    protected FeedPhotoCoverView coverView;

    protected MemoryCard(View view) {
        super(view);
    }

    public static MemoryCard init(Context context) {
        View cardView = LayoutInflater.from(context)
                .inflate(R.layout.list_item_feed_memory_card_demo, null);
        return new MemoryCard(cardView);
    }

    @Override
    protected void setupDimensions() {
        // This replaces the parent's sizing completely and does not call super: only the params
        // from getRootLayoutParams are applied to the root view.
        RecyclerView.LayoutParams layoutParams = getRootLayoutParams();
        rootView.setLayoutParams(layoutParams);
    }

    @Override
    protected void setupElements(View view) {
        this.actionButton   = view.findViewById(R.id.actionButton);
        this.coverWrapper   = view.findViewById(R.id.coverWrapper);
        this.coverView      = view.findViewById(R.id.coverView);
        super.setupElements(view);
        // The listener is attached after the parent's setup. It reads this.notification when
        // tapped, so it acts on whichever notification is bound at that moment.
        this.actionButton.setOnClickListener(view1 -> {
            this.notification.startIntent(itemView.getContext());
            AnalyticsLib.track("MemoryCard_CTATapped");
        });
    }

    @Override
    protected void setAvatar(Friend friend) { }

    @Override
    public void setNotificationData(NotificationData notificationData) {
        super.setNotificationData(notificationData);
        // This runs after the parent's binding, so it overrides any label the parent set on the
        // button.
        this.actionButton.setText(Util.getString(R.string.share));
    }

    @Override
    protected void setupAvatarView() { }

    @Override
    protected void setCoverDetails() {
        this.coverView.setCoverAssets(this.notification.getCoverAssets());
        // An empty or null cover title is skipped, and the cover view keeps whatever title it
        // already held.
        if (!TextUtils.isEmpty(this.notification.getnCoverTitle())) {
            this.coverView.setTitle(this.notification.getnCoverTitle());
        }

        // Every bind resets the description to empty and the count to 0, whatever the notification
        // holds.
        this.coverView.setDescription("");
        this.coverView.setCountText(0);
    }

    @Override
    protected void setCardDetails(SpannableString text) {
        // The span passed in becomes the title, while the message always shows the fixed
        // memory-card subtitle string.
        this.title.setText(text);
        this.subtitle.setText(this.notification.getnCoverSubtitle());
        this.message.setText(Util.getString(R.string.feed_memory_card_subtitle));
    }

    @Override
    public void handleClick() {
        // A tap on the card body only logs an event. Navigation happens through the action button
        // instead.
        AnalyticsLib.track("MemoryCard_ShareTapped");
    }

    @Override
    protected void clearCoverImage() { }

    @Override
    protected void launchTextTask() { }

    @Override
    protected void setCardColor() { }
}
