/*
 * Binds one notification row in a RecyclerView list. setData takes an OutboxData, builds a
 * NotificationActionPresenter and fills the title label, a fallback icon or up to two avatars, the
 * subtitle and an optional countdown. Card taps are routed by notification kind to the presenter
 * or to event, album or trip screens, and a tap on the first avatar opens that user's profile. The
 * holder also listens on the EventBus: a matching share update rebuilds the OutboxData on a
 * background executor and hands it back through the callback, and an album deletion can remove the
 * row. The fields notification, outboxData and presenter are filled by setData and read by the
 * click and event handlers, so a bind must happen before those run.
 */
package com.brivora.shoto.viewHolder.outbox;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.brivora.shoto.AlbumViewActivityNew;
import com.brivora.shoto.EventViewActivityNew;
import com.brivora.shoto.R;
import com.brivora.shoto.TripViewActivityNew;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumDeletedEvent;
import com.brivora.shoto.lib.eventbus.events.ShareUpdatedEvent;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.OutboxData;
import com.brivora.shoto.pojo.NotificationActionPresenter;
import com.brivora.shoto.presenter.OutboxDataCreator;
import com.brivora.shoto.threads.queues.executors.ListElementExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.ElapsedTimeView;
import com.brivora.shoto.views.images.AvatarIconView;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class NotificationElement extends RecyclerView.ViewHolder {

    /**
     * True only while a countdown is shown. It is set by setTimer(long), cleared at the start of
     * setTimer(), and the AlbumDeletedEvent handler removes the row only when it is true.
     */
    boolean isStory = false;

    // region instance variables
    protected AvatarIconView avatar_1, avatar_2;
    /**
     * Taken from outboxData at each non-null bind; reloadDataAfterFeedback compares it by
     * reference to detect that the holder was rebound while a reload ran.
     */
    protected Notification notification;
    protected OutboxData outboxData;
    protected BaseTextView tvTitle;
    protected BaseTextView tvSubtitle;
    /**
     * Id of the first avatar bound in setAvatars when it is a Friend or Contact, else null. The
     * avatar tap opens this profile.
     */
    String userId = null;
    protected ElapsedTimeView elapsedTimeView;
    protected NotificationActionPresenter presenter;
    /**
     * The list owner; while it is null, removeFromAdapter and finished reloads leave the adapter
     * untouched.
     */
    protected NotificationElementCallback callback;
    // endregion

    public NotificationElement(View itemView) {
        super(itemView);

        // Registered while it holds a row (the adapter unregisters it when recycled and registers
        // it again at its next bind), so events are matched against the current notification.
        EventBus.getDefault().register(this);
        setupElements(itemView);
        itemView.setOnClickListener(v -> onCardClickAction());

    }

    /**
     * The presenter is built on the first bind and rebuilt on every bind with non-null data, so it
     * follows the bound OutboxData.
     */
    public void setData(OutboxData data) {
        outboxData = data;

        // A null bind keeps the existing presenter so clicks still have one; only the very first
        // bind with null builds it around null data.
        if (presenter == null || data != null) {
            presenter = new NotificationActionPresenter(outboxData,
                    new NotificationActionElement.NotificationActionElementCallback() {
                        @Override
                        public void removeItem() {
                            removeFromAdapter();
                        }

                        @Override
                        public void onEventJoined(boolean check, Envelope envelope) {
                            // Joining from the action element opens the event screen without
                            // forcing the activities tab.
                            openEvent(false);
                        }
                    });
        }

        // A null bind only clears outboxData and may rebuild the presenter; the views keep what
        // the last bind put in them.
        if (data != null) {

            notification = outboxData.getNotification();
            setLabel(outboxData.getLabel());
            // setCustomIcon draws only when the creator has no user avatars and setAvatars only
            // when it has some, so exactly one of them writes avatar_1.
            setCustomIcon();
            setAvatars();
            tvSubtitle.setText(outboxData.getOutboxDataCreator().getnCoverSubtitle());
            setTimer();

        }


    }

    /**
     * Hides the countdown first so a recycled row never keeps the previous row's timer. It then
     * shows one if the album is an invite with a public end time, or if the notification has a
     * share end time; when both exist the share end time is applied last and wins.
     */
    protected void setTimer() {
        isStory = false;
        if (elapsedTimeView != null) {
            elapsedTimeView.setVisibility(View.GONE);
        }

        if (outboxData.getOutboxDataCreator().getAlbum() != null) {
            String endedAt = "";
            if (outboxData.getOutboxDataCreator().getAlbum().invited()) {
                endedAt = outboxData.getOutboxDataCreator().getAlbum().getPublicEndedAt();
            }
            if (!TextUtils.isEmpty(endedAt)) {
                // The gap between the end time and now in seconds, passed to setTimer(long), which
                // turns any value at or below zero into 0 (for example -30 becomes 0).
                setTimer((long) TimeUtil.timeDiff(endedAt, TimeUtil.getISODate(), TimeUnit.SECONDS));
            }
        }

        if (!TextUtils.isEmpty(notification.getShareEndedAt())) {
            setTimer((long) TimeUtil.timeDiff(notification.getShareEndedAt(), TimeUtil.getISODate(), TimeUnit.SECONDS));
        }

    }

    /**
     * Does nothing when the layout has no time view, so isStory stays false for such rows.
     */
    private void setTimer(long timeLeft) {
        if (elapsedTimeView != null) {
            if (timeLeft <= 0) {
                timeLeft = 0;
            }
            elapsedTimeView.setTimeSecond(timeLeft);
            elapsedTimeView.setVisibility(View.VISIBLE);
            isStory = true;
        }
    }

    /**
     * Run by the ElapsedTimeView callback registered in setupElements; empty here so subclasses
     * can override it.
     */
    protected void onTimerFinished() {

    }

    /**
     * Picks a fallback icon for avatar_1 only when the creator supplies no user avatars. isOwn is
     * true when the notification's user id equals Constants.user_id(). Envelope start and end
     * always get the event icon; create, join and photos-added get it only for own notifications
     * and a placeholder avatar otherwise. Kinds not matched leave avatar_1 as it was.
     */
    protected void setCustomIcon() {

        String authorId = notification.getUserId();
        boolean isOwn = Constants.user_id().equals(authorId);

        List<Model> userAvatars = outboxData.getOutboxDataCreator().getUserAvatars();
        boolean hasAvatars = userAvatars != null && userAvatars.size() > 0;

        if (!hasAvatars) {
            if (notification.kind(States.notificationType.envelopeStarted)
                    || notification.kind(States.notificationType.envelopeEnded)) {
                avatar_1.setImageResource(R.drawable.shoto_notification_event);
            } else if (notification.kind(States.notificationType.envelopeCreated)
                    || notification.kind(States.notificationType.envelopeJoined)
                    || notification.kind(States.notificationType.envelopePhotosAdded)) {
                if (isOwn) {
                    avatar_1.setImageResource(R.drawable.shoto_notification_event);
                } else {
                    avatar_1.setFriend(null, true);
                }
            } else if (notification.kind(States.notificationType.photoLike) && isOwn) {
                avatar_1.setImageResource(R.drawable.feed_like);
            } else if (notification.kind(States.notificationType.photoComment) && isOwn) {
                avatar_1.setImageResource(R.drawable.shoto_notificaiton_comment);
            } else if (notification.kind(States.notificationType.userProfile) && isOwn) {
                avatar_1.setImageResource(R.drawable.shoto_notificaiton_profile_photo);
            } else if (notification.kind(States.notificationType.photoComment) && isOwn) {
                avatar_1.setImageResource(R.drawable.shoto_notificaiton_comment);
            } else if (notification.kind(States.notificationType.albumChange)) {
                avatar_1.setImageResource(R.drawable.shoto_notification_icon_edit);
            } else if (notification.kind(States.notificationType.photosDownloaded)) {
                avatar_1.setImageResource(R.drawable.shoto_notificaiton_downloaded_photo);
            }
        }


    }

    /**
     * Binds up to two of the creator's user avatars into avatar_1 and avatar_2 in list order. A
     * Friend binds by otherId and a Contact by contactId, and both become clickable. Any other
     * model gets a placeholder and stays unclickable, because clicks are disabled first in every
     * slot. userId is reset on each call so a recycled row never opens the previous row's profile.
     */
    protected void setAvatars() {

        ArrayList<AvatarIconView> avatars = new ArrayList<>();
        avatars.add(avatar_1);
        avatars.add(avatar_2);
        userId = null;

        List<Model> userAvatars = outboxData.getOutboxDataCreator().getUserAvatars();
        boolean hasAvatars = userAvatars != null && userAvatars.size() > 0;

        if (hasAvatars) {
            for (int i = 0; i < userAvatars.size(); i++) {
                avatars.get(i).setClickEnabled(false);
                Model model = userAvatars.get(i);

                if (model instanceof Friend) {
                    Friend friend = (Friend) model;
                    if (i == 0) {
                        userId = friend.otherId;
                    }
                    avatars.get(i).setTempUserId(friend.otherId);
                    avatars.get(i).setFriend(friend, false);
                    avatars.get(i).setClickEnabled(true);
                } else if (model instanceof Contact) {
                    avatars.get(i).setContact((Contact) model);
                    if (i == 0) {
                        userId = ((Contact) model).contactId;
                    }
                    avatars.get(i).setTempUserId(((Contact) model).contactId);
                    avatars.get(i).setClickEnabled(true);
                } else {
                    avatars.get(i).setFriend(null, true);
                }
                // only the first two avatars are shown
                if (i == 1) {
                    break;
                }
            }
            if (avatar_1 != null) {
                // Set only when avatars exist. A row bound without avatars keeps whatever listener
                // avatar_1 had, but onAvatarCLickAction then returns early because userId was
                // reset to null.
                avatar_1.setOnClickListener(v -> onAvatarCLickAction());
            }
        }

    }

    public void setLabel(SpannableString label) {
        tvTitle.setText(label);
    }

    /**
     * Runs from the constructor, before any bind. Child views are looked up by id and the time
     * view is optional; subclasses override this to find more views and call super first.
     */
    protected void setupElements(View v) {
        tvTitle = (BaseTextView) v.findViewById(R.id.tv_title);
        tvSubtitle = (BaseTextView) v.findViewById(R.id.tv_subtitle);
        avatar_1 = (AvatarIconView) v.findViewById(R.id.avatar1);
        avatar_2 = (AvatarIconView) v.findViewById(R.id.avatar2);
        elapsedTimeView = (ElapsedTimeView) v.findViewById(R.id.vTimeView);
        if (elapsedTimeView != null) {
            elapsedTimeView.setVisibility(View.GONE);
            elapsedTimeView.setCallabck(this::onTimerFinished);
        }
    }

    /**
     * Sends the card-click analytics event, then acts on the first matching kind. A friend joining
     * opens the event; tagged, envelope or trip photos open the photo viewer; envelope create or
     * join open the activity. A shared photo opens the trip activity when it targets a trip and
     * the viewer otherwise, and album changes open the album or trip screen. Any other kind only
     * sends the analytics event.
     */
    protected void onCardClickAction() {

        presenter.sendAnalyticsEventOnCardClicked();

        if (outboxData.getNotification().kind(States.notificationType.friendJoinedEnvelope)) {
            openEvent(false);
        } else if (outboxData.getNotification().kind(States.notificationType.sharedTaggedPhotos)) {
            presenter.openPhotoViewer(itemView.getContext());

        } else if (outboxData.getNotification().kind(States.notificationType.envelopePhotosAdded)) {
            presenter.openPhotoViewer(itemView.getContext());

        } else if (outboxData.getNotification().kind(States.notificationType.envelopeCreated)) {
            presenter.openActivity(itemView.getContext(), false);

        } else if (outboxData.getNotification().kind(States.notificationType.envelopeJoined)) {
            presenter.openActivity(itemView.getContext(), false);

        } else if (outboxData.getNotification().kind(States.notificationType.sharedPhoto)) {
            if (outboxData.getNotification().targetType(States.targetType.trip)) {
                presenter.openActivity(itemView.getContext(), true);
            } else {
                presenter.openPhotoViewer(itemView.getContext());
            }

        } else if (outboxData.getNotification().kind(States.notificationType.tripPhotosAdded)) {
            presenter.openPhotoViewer(itemView.getContext());

        } else if (notification.kind(States.notificationType.albumChange)) {
            openAlbum();
        }
    }

    /**
     * Starts the event screen with the envelope id and passes forceOpenActivities as the
     * forceOpenActivitiesTab extra; nothing happens when the creator has no envelope.
     */
    protected void openEvent(boolean forceOpenActivities) {
        Envelope envelope = outboxData.getOutboxDataCreator().getEnvelope();

        if (envelope != null) {
            Intent intent = new Intent(itemView.getContext(), EventViewActivityNew.class);
            intent.putExtra(States.extras.envelopeId.value(), outboxData.getOutboxDataCreator().getEnvelope().envelopeId);
            intent.putExtra("forceOpenActivitiesTab", forceOpenActivities);
            itemView.getContext().startActivity(intent);
        }
    }

    /**
     * A trip target opens the trip screen with targetId as the trip id; any other target opens the
     * album screen with it as the album id.
     */
    protected void openAlbum() {
        Class albumClass;
        Bundle bundle = new Bundle();

        if (notification.targetType(States.targetType.trip)) {
            albumClass = TripViewActivityNew.class;
            bundle.putString(States.extras.tripId.value(), notification.targetId);
        } else {
            albumClass = AlbumViewActivityNew.class;
            bundle.putString(States.extras.albumId.value(), notification.targetId);
        }

        Intent intent = new Intent(itemView.getContext(), albumClass);
        intent.putExtras(bundle);
        itemView.getContext().startActivity(intent);
    }

    /**
     * Asks the owner to drop this row at its current adapter position.
     */
    protected void removeFromAdapter() {
        if (callback != null) {
            callback.removeItemAt(getAdapterPosition());
        }
    }

    public void setRemoveItemCallback(NotificationElementCallback callback) {
        this.callback = callback;
    }

    /**
     * Captures the bound notification and, on the UI thread, starts a task that rebuilds its
     * OutboxData on the list executor. When the task ends, the result is dropped if the holder now
     * shows another notification. Otherwise a non-null result replaces outboxData, the row is
     * rebound and the owner receives the data at the current position. A null rebuild still
     * rebinds with the old data.
     */
    protected void reloadDataAfterFeedback() {
        final Notification target = notification;
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                new VoidTask() {
                    OutboxData reloaded;

                    @Override
                    protected Void doInBackground(Void... params) {
                        reloaded = buildOutboxData(target);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // Reference comparison, so a rebind with a different Notification object,
                        // even for the same item, also drops the result.
                        if (NotificationElement.this.notification != target) {
                            return;
                        }
                        if (reloaded != null) {
                            outboxData = reloaded;
                        }
                        setData(outboxData);
                        if (callback != null) {
                            callback.updateItem(getAdapterPosition(), outboxData);
                        }
                    }
                }.executeOnExecutor(ListElementExecutor.getExecutor());
            }
        });
    }

    /**
     * Rebuilds outboxData on the calling thread from the bound notification and keeps the old
     * value when parsing fails; the views are not rebound.
     */
    protected void reloadNotification() {
        OutboxData data = buildOutboxData(notification);
        if (data != null) {
            outboxData = data;
        }
    }

    /**
     * Returns null when OutboxDataCreator yields no parsed data; otherwise it wraps the
     * notification and creator and sets the parsed label from the pair's second element.
     */
    private OutboxData buildOutboxData(Notification source) {
        OutboxDataCreator dataCreator = new OutboxDataCreator(source);
        Pair<Friend, SpannableString> data = dataCreator.getParsedData();
        if (data == null) {
            return null;
        }
        OutboxData result = new OutboxData(source, dataCreator);
        result.setLabel(data.second);
        return result;
    }

    // region Callback
    public interface NotificationElementCallback {
        /**
         * Called to drop the row at adapterPosition.
         */
        void removeItemAt(int adapterPosition);

        /**
         * Called after reloadDataAfterFeedback with the rebuilt data, so the owner's list matches
         * what the row shows.
         */
        void updateItem(int adapterPosition, OutboxData data);
    }
    // endregion

    protected void onAvatarCLickAction() {
        // Clicks are enabled and the id set again right before opening, because setAvatars may
        // have left the first avatar unclickable. The id comes from the first bound avatar.
        if (userId == null) {
            return;
        }
        avatar_1.setClickEnabled(true);
        avatar_1.setTempUserId(userId);
        avatar_1.openProfile();

        // Tracked only when a profile was actually opened.
        AnalyticsLib.track("NA_Friend_Profile");
    }

    // ------------------------------------------------------------------------------------------
    // EventBus
    // ------------------------------------------------------------------------------------------

    public void onEvent(ShareUpdatedEvent sue) {
        // Only photos-added and album-invite notifications react, and only when the updated share
        // id equals the notification's locked-photos share id.
        boolean eligible = notification.kind(States.notificationType.photosAdded) ||
                notification.kind(States.notificationType.albumInvite);
        if (eligible && sue.getShareId().equals(notification.getLockedPhotosShareId())) {
            this.reloadDataAfterFeedback();
        }
    }

    /**
     * Every registered holder receives every deletion, so each checks its own targetId against the
     * local albums on the list executor. The row is removed only when its album is missing or
     * marked deleted and the row shows a countdown; the removal is posted to the UI thread.
     */
    public void onEvent(AlbumDeletedEvent event) {
        new VoidTask() {
            boolean shouldDelete = false;

            @Override
            protected Void doInBackground(Void... params) {
                Album album = Album.searchByAlbumId(notification.targetId);
                if ((album == null || album.status(States.status.deleted)) && isStory) {
                    shouldDelete = true;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if(shouldDelete){
                    ThreadUtil.postToUiThread(() -> removeFromAdapter());
                }
            }
        }.executeOnExecutor(ListElementExecutor.getExecutor());
    }

}
