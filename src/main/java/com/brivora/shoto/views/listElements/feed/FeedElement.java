/*
 * Binds a feed notification to a recycled list row. It finds the avatar, title, subtitle and
 * message views, fills them from a NotificationData, and sends taps to analytics, a background
 * seen report and the notification's own intent. Binding goes through resetElement, which skips
 * work when the same notification id is bound again unless forceReset is set, so refreshCard and
 * subclasses set that flag to force a redraw. Each holder registers itself on the EventBus when it
 * is built, so subclass onEvent handlers receive posts. It posts ListItemRemovedEvent to ask the
 * list to drop its card, and demo layouts add an undo control that slides the front view back.
 */
package com.brivora.shoto.views.listElements.feed;

import android.animation.ValueAnimator;
import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.FeedNotificationRouter;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.data.NotificationData;
import com.brivora.shoto.lib.SoundHelper;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.DemoUndoButtonClickedEvent;
import com.brivora.shoto.lib.eventbus.events.ListItemRemovedEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.threads.queues.executors.ListElementExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.FeedSwipeDismissSmallView;
import com.brivora.shoto.views.images.AvatarIconView;
import com.brivora.shoto.views.images.AvatarIconViewThinBordered;
import com.brivora.shoto.views.textViews.BaseTextView;

/**
 * Subclasses customise a card by overriding the protected hooks that the constructor and the bind
 * methods call, such as setupElements, setDescription and launchTextTask. setupElements runs
 * inside the base constructor, before any subclass field initializers.
 */
public class FeedElement extends RecyclerView.ViewHolder {
    protected AvatarIconView avatar;
    protected BaseTextView title;
    protected BaseTextView subtitle;
    protected BaseTextView message;
    protected FeedNotificationRouter router;
    /**
     * Set only while onClickAction runs its steps, so a second tap during that time is ignored.
     */
    protected boolean handlingClick;
    protected NotificationData notificationData;
    protected Notification notification;
    /**
     * While true, onClickAction ignores taps; the undo handler sets it back to false.
     */
    protected boolean showingDismissView = false;
    /**
     * Makes the next resetElement redraw even when the notification id is unchanged; resetElement
     * clears it after use.
     */
    protected boolean forceReset = false;
    /**
     * Stays -1 unless the two-argument constructor is used; handleClick compares it against 13.
     */
    int cardType = -1;
    protected TextTask textTask;
    protected View bgImage;
    View rootView;
    /**
     * Guards dismissAnimated so the removal is posted once per bind; clearView resets it.
     */
    protected boolean dismissedCard;

    /**
     * Wires the undo control first if the layout has an R.id.back view, then binds the child
     * views; layouts without that view skip the undo setup.
     */
    protected FeedElement(View rootView) {
        super(rootView);
        this.rootView = rootView;
        if (router == null) {
            router = new FeedNotificationRouter();
        }
        FeedSwipeDismissSmallView backView = (FeedSwipeDismissSmallView) rootView.findViewById(R.id.back);
        if (backView != null) {
            backView.setUndoClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LogUtil.controlledLog("ZEUS", "undo tapped");

                    // Posted to the UI thread because it changes views and starts an animation. It
                    // clears the dismiss state first so taps work again, records the demo as done,
                    // slides the front view back and announces the undo on the bus.
                    ThreadUtil.postToUiThread(new Runnable() {
                        @Override
                        public void run() {
                            View front = FeedElement.this.rootView.findViewById(R.id.front);
                            FeedElement.this.setShowingDismissView(false);
                            PreferencesUtil.setFeedDismissDemoComplete(true);
                            undoDismissCard(front);

                            EventBus.getDefault().post(new DemoUndoButtonClickedEvent());
                        }
                    });
                }
            });
        }
        setupElements(rootView);
        // Registration lets the onEvent methods of this holder and its subclasses receive bus
        // posts.
        EventBus.getDefault().register(this);
    }

    protected FeedElement(View rootView, int cardType) {
        super(rootView);
        this.rootView = rootView;
        // Only this constructor sets the card type that handleClick checks.
        this.cardType = cardType;
        FeedSwipeDismissSmallView backView = (FeedSwipeDismissSmallView) rootView.findViewById(R.id.back);
        if (backView != null) {
            backView.setUndoClickListener(view -> {
                LogUtil.controlledLog("ZEUS", "undo tapped");

                ThreadUtil.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View front = FeedElement.this.rootView.findViewById(R.id.front);
                        FeedElement.this.setShowingDismissView(false);
                        PreferencesUtil.setFeedDismissDemoComplete(true);
                        undoDismissCard(front);

                        EventBus.getDefault().post(new DemoUndoButtonClickedEvent());
                    }
                });
            });
        }
        setupElements(rootView);
        EventBus.getDefault().register(this);
    }

    /**
     * Stays true until the preference says the dismiss demo was shown. It picks the demo layouts
     * and skips the margin override in getRootLayoutParams.
     */
    protected static boolean shouldLoadDemo() {
        return !PreferencesUtil.getShownFeedDismissDemo();
    }

    public static FeedElement init(Context context) {
        // Inflating with a null parent leaves the root without RecyclerView layout params, which
        // setupDimensions then supplies.
        int feedCardLayout = shouldLoadDemo() ? R.layout.list_item_feed_small_demo : R.layout.list_item_feed_small;
        return new FeedElement(LayoutInflater.from(context).inflate(feedCardLayout, null));
    }

    public static FeedElement init(Context context, int type) {
        int feedCardLayout = shouldLoadDemo() ? R.layout.list_item_feed_small_demo : R.layout.list_item_feed_small;
        return new FeedElement(LayoutInflater.from(context).inflate(feedCardLayout, null), type);
    }

    /**
     * Animates the swiped front view from its current x back to 0 over 150 ms, after a 10 ms
     * delay, by driving translationX. For example, a card dragged 300 px to the right glides back
     * into place.
     */
    private void undoDismissCard(final View toUndo) {
        LogUtil.controlledLog("ZEUS", "undoDismissCard");
        ValueAnimator mAnim;
        mAnim = ValueAnimator.ofFloat(toUndo.getX(), 0);
        mAnim.setDuration(150);
        mAnim.setStartDelay(10);
        mAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = ((Float) (valueAnimator.getAnimatedValue())).floatValue();
                toUndo.setTranslationX(value);
            }
        });
        mAnim.start();
    }

    protected void setupElements(View rootView) {
        // The lookups must come before setupAvatarView, setupDimensions and setClickListeners,
        // which read these fields. An id missing from a layout leaves its field null, and later
        // code checks for that.
        bgImage = rootView.findViewById(R.id.bgImage);
        avatar = (AvatarIconView) rootView.findViewById(R.id.avatarIcon);
        title = (BaseTextView) rootView.findViewById(R.id.title);
        subtitle = (BaseTextView) rootView.findViewById(R.id.subtitle);
        message = (BaseTextView) rootView.findViewById(R.id.message);
        setupAvatarView();
        setupDimensions();
        setClickListeners(rootView);
    }

    protected void setupAvatarView() {
        if (avatar instanceof AvatarIconViewThinBordered) {
            ((AvatarIconViewThinBordered) avatar).setBorderSize(1);
            ((AvatarIconViewThinBordered) avatar).setBorderColor(Util.getColor(R.color.white));
        }
    }

    protected void setupCardAvatarAsMe() {
        avatar.setFriend(null, true);
        if (title != null) title.setText(Util.getString(R.string.you));
    }

    protected void setupCardAvatarAsShotoTeam() {
        avatar.setupForShotoTeam();
        if (title != null) title.setText(Util.getString(R.string.shoto_team));
    }

    /**
     * Reuses the root's existing params, or creates full-width, wrap-height ones. Outside the demo
     * it zeroes the side margins and uses feed_card_ver_margin for top and bottom; demo layouts
     * keep their own margins.
     */
    protected RecyclerView.LayoutParams getRootLayoutParams() {
        RecyclerView.LayoutParams layoutParams = ((RecyclerView.LayoutParams) rootView.getLayoutParams());
        if (layoutParams == null) {
            layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (!shouldLoadDemo()) {
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = 0;
            layoutParams.topMargin = (int) Util.getDimen(R.dimen.feed_card_ver_margin, true);
            layoutParams.bottomMargin = (int) Util.getDimen(R.dimen.feed_card_ver_margin, true);
        }
        return layoutParams;
    }

    protected void setupDimensions() {
        RecyclerView.LayoutParams rootParams = getRootLayoutParams();
        rootView.setLayoutParams(rootParams);
    }

    /**
     * Card taps go through onClickAction and avatar taps through onAvatarClickAction, so
     * subclasses change behaviour by overriding those methods.
     */
    protected void setClickListeners(View rootView) {
        rootView.setOnClickListener(view -> onClickAction());

        if (avatar != null) {
            avatar.setOnClickListener(view -> onAvatarClickAction());
        }
    }

    /**
     * Binds from a bare Notification. Unlike setNotificationData, it ignores resetElement's result
     * and always marks the notification read in the global cache and restarts the text task.
     */
    public void setNotification(Notification notification) {
        LogUtil.controlledLog("NOX", "setNotification for id : " + notification.notificationId);

        resetElement(notification);
        this.notification = notification;
        GlobalCache.getInstance().readNotification(notification);
        setDetails();
        setCardColor();
    }

    /**
     * Only unread notifications with a non-empty kind qualify. read is set and saved before
     * tracking, so a later bind of the same notification sends nothing.
     */
    protected void sendCardViewedEvent(NotificationData notificationData) {
        if (notificationData.getNotification() != null &&
                notificationData.getNotification().unread() &&
                !TextUtils.isEmpty(notificationData.getNotification().kind)) {
            notificationData.getNotification().read = true;
            notificationData.getNotification().save();

            AnalyticsLib.track(
                    "Card viewed",
                    new EventProperties("card type", notificationData.getNotification().kind)
            );

            LogUtil.controlledLog("NOX", "send card viewed for id : " + notificationData.getNotification().notificationId);
        }
    }

    public void setNotificationData(NotificationData notificationData) {
        LogUtil.controlledLog("NOX", "setNotification for id : " + notificationData.getNotification().notificationId);

        // The force flag is copied before resetElement runs, so the same id can be redrawn on
        // request.
        if (notificationData != null && notificationData.isForceReset()) {
            forceReset = true;
        }
        sendCardViewedEvent(notificationData);

        // Fields, avatar, description and colour change only when a reset happened. For example,
        // binding id A twice without the force flag leaves the second call doing nothing beyond
        // the viewed check.
        Boolean didReset = resetElement(notificationData.getNotification());
        if (didReset) {
            this.notification = notificationData.getNotification();
            this.notificationData = notificationData;
            setAvatar(notificationData.getFriend());
            setDescription(notificationData.getLabel());
            setCardColor();
        }

    }

    //Only return true if something is reset..
    // If the card in view is the same, don't reset but if forceReset is checked, do a full reset
    protected Boolean resetElement(Notification notification) {
        // Example: a holder showing id A gets A again with forceReset false, so it returns false
        // and leaves the view alone. With forceReset true, or with a different id B, the view is
        // cleared and the flag is consumed.
        if (this.notification != null && notification != null && !forceReset && this.notification.notificationId.equals(notification.notificationId)) {
            return false;
        }
        clearView();
        // Cleared here so one forced redraw does not force every later bind.
        forceReset = false;
        if (avatar != null) {
            if (avatar instanceof AvatarIconViewThinBordered) {
                ((AvatarIconViewThinBordered) avatar).resetElement();
            }
            avatar.reset();
        }
        return true;
    }

    protected void setCardColor() {
        if (bgImage != null) {
            bgImage.setBackgroundColor(Util.getColor(R.color.white));
        }
    }

    protected void setAvatar(Friend friend) {
        if (avatar != null) {
            // The avatar is set only for the current user or a known friend. A null friend that is
            // not self leaves the avatar in the state resetElement left it.
            Boolean isSelf = notification.isSelf(friend);
            if (isSelf || friend != null) {
                avatar.setFriend(friend, isSelf);
            }
        }
        // The title falls back to the "you" string whenever friend is null.
        String name = friend != null ? friend.getFirstName() : Util.getString(R.string.you);
        if (title != null) title.setText(name);

    }

    protected void setDescription(SpannableString label) {
        // A null label invalidates the notification and returns without touching the text views.
        if (label == null) {
            notification.invalidate();
            return;
        }
        if(message != null) message.setText(label);

        // The subtitle shows lastUpdated, formatted from its ISO string.
        String subtitleText = TimeUtil.formatDateFromISOString(notification.lastUpdated);
        if(subtitle != null) subtitle.setText(subtitleText);
    }

    protected void setDetails() {
        if (textTask != null) {
            // cancel(false) only sets the cancelled flag without interrupting the task, so an
            // older task stops early only by checking next.
            textTask.cancel(false);
        }

        launchTextTask();
    }

    protected void launchTextTask() {
        textTask = new TextTask();
        textTask.executeOnExecutor(ListElementExecutor.getExecutor());
    }

    /**
     * Resets only per-bind flags so dismissAnimated and onClickAction work again for the new
     * notification; it does not clear any text.
     */
    public void clearView() {
        dismissedCard = false;
        handlingClick = false;
    }

    public boolean isShowingDismissView() {
        return showingDismissView;
    }

    public void setShowingDismissView(boolean showingDismissView) {
        this.showingDismissView = showingDismissView;
    }

    /**
     * Returns null for a null album; otherwise returns the trip the global cache maps to its
     * albumId.
     */
    protected Trip getTrip(Album album) {
        if (album == null) {
            return null;
        }
        return GlobalCache.getInstance().getTripForAlbum(album.albumId);
    }

    protected void sendEvent() {
        if (notification != null) {
            AnalyticsLib.tappedNotification(notification.notificationId, notification.kind);
        }
    }

    public void handleClick() {
        if (notification != null) {
            notification.startIntent(itemView.getContext());
            // card type 13: friend joined card
            if(cardType == 13) {
                AnalyticsLib.track("FriendJoinedEventCard_view");
            }
        }
    }

    /**
     * Base background task for filling card text. next returns false once the task is cancelled,
     * so a loop in an override can stop after setDetails replaces it.
     */
    public class TextTask extends VoidTask {
        protected TextTask() {
        }

        @Override
        protected Void doInBackground(Void... voids) {

            return null;
        }

        protected Boolean next() {
            return !isCancelled();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

    }

    /**
     * True only when both ids are non-null and equal; a null argument returns false before the
     * notification is read.
     */
    protected Boolean albumMatches(String albumId) {
        return (albumId != null && notification.getAlbumId() != null && notification.getAlbumId().equals(albumId));
    }

    public void onClickAction() {
        // A visible dismiss view blocks taps entirely. The order is tap sound, background seen
        // report, tap analytics, then handleClick, and the flag is cleared as soon as handleClick
        // returns.
        if (!handlingClick && !isShowingDismissView()) {
            SoundHelper.getInstance().playTap();

            handlingClick = true;

            sendViewStatus();
            sendEvent();
            handleClick();
            handlingClick = false;
        }
    }

    public void sendViewStatus() {
        // Copied into a final local so the background task reports the notification bound at tap
        // time, even if the holder is rebound meanwhile.
        final Notification notification = this.notification;
        new VoidTask() {
            boolean success;

            @Override
            protected Void doInBackground(Void... voids) {
                success = false;
                // Only notifications not yet seen are reported, and ids containing "generated" are
                // skipped.
                if (notification != null && !notification.viewStatus(States.notificationViewStatus.seen)) {
                    if (notification.notificationId == null || !notification.notificationId.contains("generated")) {
                        SyncAPI api = SyncAPI.getInstance();
                        String url = SyncAPI.getUserUrl("/item_views/seen");
                        Request request = new Request(url, "item_views/seen");
                        RequestParams params = new RequestParams();
                        params.put("item_id", notification.notificationId);
                        params.put("item_type", States.targetType.notification.value());
                        // Posts item_id and item_type to the user's item_views/seen URL.
                        api.post(request, params);
                        // The local mark happens only when the API reports success, so a failed
                        // post leaves the notification unseen for the next tap.
                        if (api.getSuccess()) {
                            notification.markAsSeen();
                        }
                        return null;
                    }
                }

                success = true;
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (success) {
                }
            }
        }.executeOnExecutor(ListElementExecutor.getExecutor());
    }

    protected void dismissAnimated() {
        // dismissedCard stays set until clearView, so repeated calls during one bind post nothing
        // more.
        if (!dismissedCard) {
            EventBus.getDefault().post(new ListItemRemovedEvent(notificationData, true));
            dismissedCard = true;
        }
    }

    /**
     * Rebuilds the friend and label from the stored notification with this id. It then forces a
     * reset on the UI thread so setNotificationData redraws, even though the id is unchanged.
     */
    protected void refreshCard(String notificationId) {
        Notification notification = Notification.searchById(notificationId);
        Pair<Friend, SpannableString> label = notification.getLabel();
        notificationData.setFriend(label.first);
        notificationData.setLabel(label.second);
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                forceReset = true;
                setNotificationData(notificationData);
            }
        });
    }

    /**
     * Unlike dismissAnimated, this posts the event with false as the second argument, asks for an
     * item-removal notification, and has no once-only guard.
     */
    protected void removeItem() {
        ListItemRemovedEvent listItemRemovedEvent = new ListItemRemovedEvent(notificationData, false);
        listItemRemovedEvent.setNotifyItemRemove(true);
        EventBus.getDefault().post(listItemRemovedEvent);
    }

    /**
     * Needs a bound notification with a kind. The avatar's own user id is copied into its
     * temporary id before openProfile.
     */
    protected void onAvatarClickAction() {
        if(notification != null && notification.kind != null) {
            AnalyticsLib.track("Accepted an Invite", new EventProperties("Feed Card", notification.kind));
            avatar.setTempUserId(avatar.getUserId());
            avatar.openProfile();
        }
    }
}
