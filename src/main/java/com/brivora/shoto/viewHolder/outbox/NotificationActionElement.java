/*
 * Binds an outbox card whose notification carries an action button, choosing the button's label,
 * styling, visibility and click behaviour from the notification kind and reminder state. setData
 * builds the presenter, may drop the card when its envelope already exists locally, then styles
 * the button and, for reminded cards, rewrites the title. Two styles alternate: setupForAction
 * gives a tappable gradient button, and setupForText gives flat text whose click does nothing. The
 * onEvent handlers react to bus events for reminders, trip sharing, envelope creation and seen
 * notifications by restyling the card or telling the presenter it changed.
 */
package com.brivora.shoto.viewHolder.outbox;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;

import com.activeandroid.query.Select;
import com.brivora.shoto.R;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.events.EnvelopeCreatedEvent;
import com.brivora.shoto.lib.eventbus.events.NotificationSeenEvent;
import com.brivora.shoto.lib.eventbus.events.ReminderSent;
import com.brivora.shoto.lib.eventbus.events.TripSharedEvent;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.OutboxData;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.pojo.NotificationActionPresenter;
import com.brivora.shoto.presenter.PeekCardRequestPresenter;
import com.brivora.shoto.presenter.RequestTripPresenter;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActionElement extends NotificationElement {
    /**
     * 86400 seconds equals 24 hours.
     */
    public static final long SECONDS_TO_SHOW_REMINDER = 86400;
    protected BaseTextView actionButton;

    public NotificationActionElement(View convertView) {
        super(convertView);
    }

    @Override
    protected void setupElements(View convertView) {
        super.setupElements(convertView);

        actionButton = (BaseTextView) convertView.findViewById(R.id.actionButton);
    }

    /**
     * Order matters here: the presenter must exist before the later steps install listeners that
     * call it, and the title rewrite runs last so it can override the button text set just before
     * it.
     */
    @Override
    public void setData(OutboxData newOutBoxData) {
        super.setData(newOutBoxData);

        // The callback lets the presenter remove this card or report a join result without holding
        // a reference to the view holder.
        presenter = new NotificationActionPresenter(newOutBoxData, new NotificationActionElementCallback() {
            @Override
            public void removeItem() {
                removeFromAdapter();
            }

            @Override
            public void onEventJoined(boolean complete, Envelope envelope) {
                // The notification's completion flag mirrors the join result, so a failed join
                // lets the button be tapped again.
                if (!complete) {
                    notification.setActionComplete(false);
                } else {
                    //we have completed the action for this item so mark as done
                    notification.setActionComplete(true);
                }
                // These two kinds may point at an envelope not yet stored locally, so they load it
                // off the UI thread before opening; other kinds open directly.
                if (notification.kind(States.notificationType.openEnvelope)
                        || notification.kind(States.notificationType.friendInvitedEnvelope)) {
                    openEventAsync();
                } else {
                    openEvent(false);
                }
            }
        });

        setOpenEnevelopeHack();
        setActionButtonText();
        setTextAfterRemindedOrRequested();
    }

    /**
     * Rewrites the title as a "reminded" line only when remindedAt is non-empty and the kind is
     * neither the shared-photo reminder nor one of the request or reminder kinds listed below,
     * which keep their normal title.
     */
    public void setTextAfterRemindedOrRequested() {
        boolean shouldBeShowRequested = notification.kind(States.notificationType.peekCardRequest)
                || notification.kind(States.notificationType.envelopeJoinReminder)
                || notification.kind(States.notificationType.friendTravelling)
                || notification.kind(States.notificationType.facePhotosReminder)
                || notification.kind(States.notificationType.friendInvitedEnvelope);

        if (!notification.kind(States.notificationType.sharedPhotoReminder)
                && !shouldBeShowRequested
                && !TextUtils.isEmpty(notification.remindedAt)) {
            setTextAfterRemind();
        }
    }

    /**
     * Starts from the creator's stored label, picks a style when that label is exactly the
     * localized "requested" or "request" string, then lets the per-kind branches below attach
     * listeners and possibly restyle or relabel. Only the first matching branch runs.
     */
    public void setActionButtonText() {
        String actionText = outboxData.getOutboxDataCreator().getButton2Text();
        actionButton.setText(actionText);

        if (actionText.equals(Util.getString(R.string.requested))) {
            setupForText();
        } else if (actionText.equals(Util.getString(R.string.request))) {
            setupForAction();
        }

        //make the button visible again if it was left invisible
        if (actionButton.getVisibility() == View.INVISIBLE) {
            actionButton.setVisibility(View.VISIBLE);
        }

        if (notification.kind(States.notificationType.sharedPhotosAction)) {
            handleCaseForSharedPhotosAction();
        } else if (notification.kind(States.notificationType.sharedPhotoReminder)) {
            actionButton.setOnClickListener(view -> {
                presenter.sendAnalyticsEventOnCardClicked();

                //if any of the photos are hidden then go to the all selected view.
                if (outboxData.getOutboxDataCreator().hiddenPhotos()) {
                    presenter.openPhotoSelectionAllSelected(itemView.getContext());
                } else {
                    presenter.openPhotoViewer(itemView.getContext());
                    presenter.markAsSeen();
                }
            });
        } else if (notification.kind(States.notificationType.friendTravelling)) {
            // A finished request shows as plain "requested" text with no click action, so the trip
            // cannot be requested twice.
            boolean updatedRecently = outboxData.getOutboxDataCreator().isActionComplete();
            if (updatedRecently) {
                actionButton.setText(Util.getString(R.string.requested));
                setupForText();
            } else {
                actionButton.setOnClickListener(view -> {
                    presenter.sendAnalyticsEventOnCardClicked();
                    // Checked again at click time because the flag may have become true after this
                    // listener was attached.
                    if (!outboxData.getOutboxDataCreator().isActionComplete()) {
                        RequestTripPresenter requestTripPresenter =
                                new RequestTripPresenter(success -> {
                                    String btnText = "";
                                    if (success) {
                                        btnText = Util.getString(R.string.requested);
                                        outboxData.getOutboxDataCreator().setButton2Text(btnText);
                                        setupForText();
                                        outboxData.getOutboxDataCreator().setActionComplete(true);
                                    } else {
                                        outboxData.getOutboxDataCreator().setButton2Text("");
                                        outboxData.getOutboxDataCreator().setButton2Text("");
                                        setupForAction();
                                    }
                                    actionButton.setText(btnText);
                                }, outboxData.getNotification());
                        requestTripPresenter.requestTrip();
                        // Shown at once while the request is in flight; setupForText also empties
                        // the listener so repeated taps do nothing until the callback restores it.
                        actionButton.setText(Util.getString(R.string.requesting));
                        setupForText();
                    }
                });
            }
        } else if (notification.kind(States.notificationType.photosAdded)
                || notification.kind(States.notificationType.albumInvite)) {
            actionButton.setOnClickListener(view -> {
                presenter.sendAnalyticsEventOnCardClicked();

                // Share-and-get cards open the activity once a swap has happened and the
                // all-selected view before it; other cards open the viewer and mark the card seen.
                if (outboxData.getOutboxDataCreator().isShareAndGet()) {
                    //share and get: open the activity if swapped, otherwise the all selected view
                    if (outboxData.getOutboxDataCreator().isHasSwapped()) {
                        presenter.openActivity(itemView.getContext(), true);
                    } else {
                        presenter.openPhotoSelectionAllSelected(itemView.getContext());
                    }
                } else {
                    //open the photo viewer and mark as seen
                    presenter.openPhotoViewer(itemView.getContext());
                    presenter.markAsSeen();
                }
            });
        } else if (notification.kind(States.notificationType.facePhotosRequested)) {
            handleCasesForFacePhotosRequested();
        } else if (notification.kind(States.notificationType.userBday)) {
            handleCaseForUserBday();
        } else if (notification.kind(States.notificationType.friendTravellingRequested)) {
            // Shares the face-photos handling; that method treats both requested kinds the same
            // way.
            handleCasesForFacePhotosRequested();
        } else if (notification.kind(States.notificationType.facePhotosReminder)) {
            setupForAction();
            actionButton.setOnClickListener(view -> {
                presenter.openPhotoSelectionAllSelected(view.getContext());
                presenter.sendAnalyticsEventOnCardClicked();
            });
        } else if (notification.kind(States.notificationType.tripInvite)) {
            setupForAction();
            actionButton.setOnClickListener(view -> {
                presenter.openPhotoViewer(itemView.getContext());
                presenter.sendAnalyticsEventOnCardClicked();
            });
        } else if (notification.isEnvelope()
                || notification.kind(States.notificationType.inviteToApp)
                || notification.kind(States.notificationType.openEnvelope)) {
            handleClickForEventsAndRemind();
        } else if (notification.kind(States.notificationType.peekCardRequest)) {
            // Built once per binding from the trip, friend and cover assets, and reused by each
            // click.
            PeekCardRequestPresenter peekCardRequestPresenter = new PeekCardRequestPresenter(
                    outboxData.getOutboxDataCreator().getTrip(),
                    outboxData.getFriend(),
                    outboxData.getOutboxDataCreator().getCoverAssets(),
                    notification.kind);

            actionButton.setOnClickListener(view -> {
                peekCardRequestPresenter.openComposeWindow(
                        itemView.getContext(),
                        outboxData.getOutboxDataCreator().getTrip(),
                        false
                );
                presenter.sendAnalyticsEventOnCardClicked();
            });
        } else if (notification.kind(States.notificationType.friendInvitedEnvelope)) {
            actionButton.setOnClickListener(view -> {
                presenter.sendAnalyticsEventOnCardClicked();
                // The completion flag is set before joining so a second tap during the join is
                // ignored; onEventJoined later sets it to the real result.
                if (!notification.isActionComplete()) {
                    notification.setActionComplete(true);
                    presenter.joinEvent();
                }
            });
        } else if (notification.kind(States.notificationType.tripPhotosAdded)
                || notification.kind(States.notificationType.tripInvite)) {
            actionButton.setOnClickListener(view -> {
                presenter.openPhotoViewer(itemView.getContext());
                presenter.sendAnalyticsEventOnCardClicked();
            });
        } else if (notification.kind(States.notificationType.swappable_journal)) {
            // The completion flag is read here as "already loading"; no listener is attached in
            // that case.
            boolean alreadyLoading = outboxData.getOutboxDataCreator().isActionComplete();

            if (!alreadyLoading) {
                actionButton.setOnClickListener(view -> presenter.sendReminder());
            }
        } else if ((outboxData.getOutboxDataCreator().isHasSwapped() || outboxData.getOutboxDataCreator().isHasUserShared())
                && !outboxData.getOutboxDataCreator().isActionComplete()) {

            if (outboxData.getOutboxDataCreator().shouldRemind()) {
                setupForAction();
                actionButton.setOnClickListener(view -> presenter.sendReminder());
            } else if (!TextUtils.isEmpty(outboxData.getNotification().remindedAt)) {
                setupForText();
            } else {
                setupForText();
                setButtonText(Util.getString(R.string.requested));
            }
        }
    }

    /**
     * Birthday cards always offer a tappable button that opens envelope creation.
     */
    public void handleCaseForUserBday() {
        setupForAction();
        actionButton.setOnClickListener(view -> {
            presenter.openCreateEnvelope(view.getContext());
            presenter.sendAnalyticsEventOnCardClicked();
        });
    }

    /**
     * The button is shown only when the friend has swapped or has not yet seen the photos; a seen,
     * unswapped card hides it.
     */
    public void handleCaseForSharedPhotosAction() {
        boolean seen = notification.viewStatus(States.notificationViewStatus.seen);

        if (outboxData.getOutboxDataCreator().isHasSwapped() || !seen) {
            // reminder states: 1 shows the remind button, 2 the reminded message
            switch (notification.reminderState) {
                case Notification.UNABLE_TO_REMIND:
                    setupForText();
                    break;
                case Notification.ALREADY_REMINDED:
                    setupForText();
                    // An empty listener replaces any reminder listener left from an earlier
                    // binding of this recycled view.
                    actionButton.setOnClickListener(view -> {
                    });
                    break;
                case Notification.ABLE_TO_REMIND:
                    setupForAction();
                    actionButton.setOnClickListener(view -> presenter.sendReminder());
                    break;
                default:
                    actionButton.setOnClickListener(view -> {
                    });

                    // For an unknown reminder state the button stays visible until the card's
                    // elapsed-time view is showing and its time has run out, then it is removed.
                    if (elapsedTimeView != null && elapsedTimeView.getVisibility() == View.VISIBLE) {
                        if (actionButton.getVisibility() == View.VISIBLE && elapsedTimeView.isTimeFinished()) {
                            actionButton.setVisibility(View.GONE);
                        }
                    }
                    break;
            }
        } else {
            actionButton.setVisibility(View.GONE);
        }
    }

    /**
     * Blue gradient background with white bold 12-size text marks the button as tappable; this
     * method does not change the click listener.
     */
    public void setupForAction() {
        actionButton.setBackgroundResource(R.drawable.button_blue_gradient_rounded);
        actionButton.setTextColor(Util.getColor(R.color.white));
        actionButton.setTextSize(12);
        actionButton.setTypeFace(actionButton.getContext(), Typeface.BOLD);
    }

    /**
     * Transparent background and dark text make the button read as a label, and the empty listener
     * removes any earlier action so a tap does nothing.
     */
    public void setupForText() {
        actionButton.setBackgroundColor(Util.getColor(R.color.transparent));
        actionButton.setTextColor(Util.getColor(R.color.splash_bg_color_dark));
        actionButton.setTextSize(12);
        actionButton.setTypeFace(actionButton.getContext(), Typeface.BOLD);
        actionButton.setOnClickListener(view -> {
        });
    }

    public void setButtonText(String setButtonText) {
        actionButton.setText(setButtonText);
    }

    /**
     * Builds the title shown after a reminder from a localized template whose placeholders are
     * filled from the context: user, album_name, loc, location, assets and, for envelope invites,
     * title. The friend's name, else the contact's first name, else a generic "your friend" fills
     * user.
     */
    public void setTextAfterRemind() {
        try {
            DynamicLabel.Context dynamicLabelContext = new DynamicLabel.Context();
            String message = Util.getString(R.string.activity_title_reminded_view);
            List<String> highlights = new ArrayList<>();
            Friend friend = outboxData.getFriend();
            String name = friend != null ? friend.name : (outboxData.getOutboxDataCreator().getContact() != null ? outboxData.getOutboxDataCreator().getContact().getFirstName() : Util.getString(R.string.your_friend));
            int photos = outboxData.getOutboxDataCreator().getPhotoCount();
            int videos = outboxData.getOutboxDataCreator().getVideoCount();
            Album album = outboxData.getOutboxDataCreator().getAlbum();

            if (album != null) {
                String albumName;
                // A non-empty title wins over the album name; an empty name becomes an empty
                // string.
                if (album.title != null && !album.title.isEmpty()) {
                    albumName = album.title;
                } else {
                    albumName = TextUtils.isEmpty(album.name) ? "" : album.getName();
                }

                dynamicLabelContext.put("album_name", albumName);
            }

            dynamicLabelContext.put("user", name);

            //the message holds JSON details when present
            if (notification.message != null && notification.message.trim().length() > 2) {
                JSONObject jsonObject = new JSONObject(notification.message);
                String location = JsonUtil.safeJsonString(jsonObject, "loc");

                dynamicLabelContext.put("loc", location);
                dynamicLabelContext.put("location", location);

                // For these two kinds the counts in the JSON's "pc" and "vc" replace the creator's
                // photo and video counts, and the face-photos kind also takes its album name from
                // the JSON.
                if (notification.kind(States.notificationType.friendTravellingRequested)) {
                    photos = JsonUtil.safeJsonInt(jsonObject, "pc");
                    videos = JsonUtil.safeJsonInt(jsonObject, "vc");
                } else if (notification.kind(States.notificationType.facePhotosRequested)) {
                    photos = JsonUtil.safeJsonInt(jsonObject, "pc");
                    videos = JsonUtil.safeJsonInt(jsonObject, "vc");

                    String albumTitle = JsonUtil.safeJsonString(jsonObject, "album_title");
                    dynamicLabelContext.put("album_name", albumTitle);
                }
            }

            // The asset text is both a placeholder value and a highlighted span, so it must match
            // what the template renders.
            String assetsText = Util.getAssetsText(photos, videos);
            dynamicLabelContext.put("assets", assetsText);

            setupForText();

            // Each kind picks its reminded template and stores "reminded" as the label; the
            // shared-photo reminder keeps the default template and label.
            if (notification.kind(States.notificationType.sharedPhotosAction)) {
                boolean seen = notification.viewStatus(States.notificationViewStatus.seen);

                if (outboxData.getOutboxDataCreator().isHasSwapped()) {
                    outboxData.getOutboxDataCreator().setButton2Text(Util.getString(R.string.reminded));
                    message = Util.getString(R.string.you_reminded_user_to_share_photos);
                } else if (seen) {
                    outboxData.getOutboxDataCreator().setButton2Text(Util.getString(R.string.reminded));
                    message = Util.getString(R.string.activity_title_viewed_photos);

                    //set the button to gone so it doesnt accidentally count as an extra tappable area
                    actionButton.setVisibility(View.GONE);
                } else {
                    outboxData.getOutboxDataCreator().setButton2Text(Util.getString(R.string.reminded));
                    message = Util.getString(R.string.outbox_title_not_viewed_photos_reminded);
                }
            } else if (notification.kind(States.notificationType.inviteToEnvelope)) {
                outboxData.getOutboxDataCreator().setButton2Text(Util.getString(R.string.reminded));
                message = Util.getString(R.string.outbox_title_invite_to_envelope_reminded);
                dynamicLabelContext.put("title", outboxData.getOutboxDataCreator().getEnvelope().title);
            } else if (notification.kind(States.notificationType.inviteToApp)) {
                message = Util.getString(R.string.outbox_title_invite_to_app_reminded);
                outboxData.getOutboxDataCreator().setButton2Text(Util.getString(R.string.reminded));
            } else if (notification.kind(States.notificationType.facePhotosRequested)) {
                message = Util.getString(R.string.you_reminded_user_to_share_photos);
                outboxData.getOutboxDataCreator().setButton2Text(Util.getString(R.string.reminded));
            } else if (notification.kind(States.notificationType.friendTravellingRequested)) {
                message = Util.getString(R.string.outbox_title_friend_travelling_reminded);
                outboxData.getOutboxDataCreator().setButton2Text(Util.getString(R.string.reminded));
            } else if (notification.kind(States.notificationType.sharedPhotoReminder)) {
            }

            // Shows whatever label the branch above stored, so a kind that stored nothing keeps
            // the creator's earlier label.
            setButtonText(outboxData.getOutboxDataCreator().getButton2Text());
            // The name and asset text are the spans passed to the label for highlighting.
            highlights.add(name);
            highlights.add(assetsText);

            DynamicLabel dynamicLabel = new DynamicLabel("", message, dynamicLabelContext);
            SpannableString labelSplit = dynamicLabel.getHighlights(1, highlights);

            tvTitle.setText(labelSplit);
        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
        }
    }

    /**
     * Lays out the button from the reminder state: able shows a tappable reminder, already shows
     * text, and unable or unknown shows text for the two requested kinds and hides the button for
     * any other caller.
     */
    protected void handleCasesForFacePhotosRequested() {
        boolean requestedKind = notification.kind(States.notificationType.facePhotosRequested)
                || notification.kind(States.notificationType.friendTravellingRequested);
        switch (notification.reminderState) {
            case Notification.UNABLE_TO_REMIND:
                if (requestedKind) {
                    setupForText();
                    actionButton.setVisibility(View.VISIBLE);
                } else {
                    setupForText();
                    actionButton.setVisibility(View.GONE);
                }
                break;
            case Notification.ABLE_TO_REMIND:
                // Set VISIBLE explicitly because an earlier state of this recycled view may have
                // hidden it.
                actionButton.setVisibility(View.VISIBLE);
                setupForAction();
                actionButton.setOnClickListener(view -> presenter.sendReminder());
                break;
            case Notification.ALREADY_REMINDED:
                setupForText();
                break;
            default:
                if (requestedKind) {
                    setupForText();
                    actionButton.setVisibility(View.VISIBLE);
                } else {
                    actionButton.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Invite kinds use the reminder flow; the other event kinds share one listener that decides at
     * click time what to do.
     */
    protected void handleClickForEventsAndRemind() {
        if (notification.kind(States.notificationType.inviteToEnvelope)
                || notification.kind(States.notificationType.inviteToApp)) {
            setRemindButtonOnCLick();
        } else {
            actionButton.setOnClickListener(view -> {
                if (notification.kind(States.notificationType.envelopeStarted)
                        || notification.kind(States.notificationType.envelopeEnded)) {
                    openEvent(false);
                    presenter.sendAnalyticsEventOnCardClicked();
                } else if (notification.kind(States.notificationType.envelopeJoinReminder)
                        || notification.kind(States.notificationType.openEnvelope)) {
                    // The flag is set before joining so repeated taps start only one join;
                    // onEventJoined stores the real outcome.
                    if (!notification.isActionComplete()) {
                        notification.setActionComplete(true);
                        presenter.joinEvent();
                        presenter.sendAnalyticsEventOnCardClicked();
                    }
                }
            });
        }
    }

    /**
     * Looks the envelope up locally by the notification's target id, else builds it from the JSON
     * in the message, and stores it on the creator. Opening the event happens afterwards and only
     * if an envelope is present.
     */
    private void openEventAsync() {
        VoidTask loadEnvelopeIfNeededTask = new VoidTask() {
            @Override
            protected Void doInBackground(Void... voids) {
                Envelope envelope = Envelope.searchById(notification.targetId);

                if (envelope == null) {
                    try {
                        // A JSON parse failure is reported and leaves no envelope set, so nothing
                        // is opened afterwards.
                        envelope = Envelope.createEnvelope(notification.message);

                        //only set if it is not null
                        if (envelope != null) {
                            outboxData.getOutboxDataCreator().setEnvelope(envelope);
                        }
                    } catch (JSONException e) {
                        ExceptionHandler.sendException(e);
                    }
                } else {
                    outboxData.getOutboxDataCreator().setEnvelope(envelope);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                Envelope envelope = outboxData.getOutboxDataCreator().getEnvelope();

                if (envelope != null) {
                    openEvent(false);
                }
            }
        };

        loadEnvelopeIfNeededTask.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    /**
     * For invite kinds: already reminded shows the "reminded" label as text, able to remind shows
     * the stored label as a tappable button, and any other state hides the button.
     */
    private void setRemindButtonOnCLick() {
        switch (notification.reminderState) {
            case Notification.ALREADY_REMINDED:
                actionButton.setVisibility(View.VISIBLE);
                setButtonText(Util.getString(R.string.reminded));
                setupForText();
                break;
            case Notification.ABLE_TO_REMIND:
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(outboxData.getOutboxDataCreator().getButton2Text());
                setupForAction();
                actionButton.setOnClickListener(view -> {
                    presenter.sendReminder();
                    // Hidden right after the tap; the ReminderSent handler restyles the card once
                    // the reminder succeeds.
                    actionButton.setVisibility(View.GONE);
                });
                break;
            default:
                actionButton.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Compares a trip id with the card's trip, taken from the creator or else looked up by the
     * notification's target id. Returns false when the notification or its target id is missing,
     * when no trip is found, or when the id to compare is null.
     */
    protected Boolean tripMatches(String compareTripId) {
        Trip trip = outboxData.getOutboxDataCreator().getTrip();
        if (notification == null || TextUtils.isEmpty(notification.targetId)) {
            return false;
        }

        if (trip == null) {
            trip = Trip.searchById(notification.targetId);
        }

        return compareTripId != null && trip != null && trip.tripId.equals(compareTripId);
    }

    /**
     * For the open, invited and join-reminder envelope kinds, the card is removed from the adapter
     * once an envelope row with the target id already exists in the local table, so no join button
     * is shown for it.
     */
    public void setOpenEnevelopeHack() {
        if (notification.kind(States.notificationType.openEnvelope)
                || notification.kind(States.notificationType.friendInvitedEnvelope)
                || notification.kind(States.notificationType.envelopeJoinReminder)) {
            boolean hasEnvelope = new Select()
                    .from(Envelope.class)
                    .where("EnvelopeId = ?", notification.targetId)
                    .exists();
            if (hasEnvelope) {
                removeFromAdapter();
            }
        }
    }

    /**
     * A tap anywhere on the card is logged first, then routed by kind: created and joined
     * envelopes open the event with true, the request kinds do nothing, photo kinds open the
     * viewer, and started, ended or invited envelopes open it with false.
     */
    @Override
    protected void onCardClickAction() {
        presenter.sendAnalyticsEventOnCardClicked();

        if (notification.kind(States.notificationType.envelopeCreated)
                || notification.kind(States.notificationType.envelopeJoined)) {
            openEvent(true);
        } else if (notification.kind(States.notificationType.facePhotosRequested)
                || notification.kind(States.notificationType.friendTravelling)
                || notification.kind(States.notificationType.friendTravellingRequested)) {
            //do nothing
        } else if (notification.kind(States.notificationType.sharedPhotosAction)) {
            presenter.openPhotoViewer(itemView.getContext());
        } else if (notification.kind(States.notificationType.envelopePhotosAdded)) {
            presenter.openPhotoViewer(itemView.getContext());
        } else if (notification.kind(States.notificationType.envelopeStarted)
                || notification.kind(States.notificationType.envelopeEnded)
                || notification.kind(States.notificationType.inviteToEnvelope)) {
            openEvent(false);
        } else {
            // All other kinds behave as if the button itself was tapped, so a card whose button is
            // styled as text also does nothing.
            actionButton.performClick();
        }
    }

    /**
     * When the card's timer ends, a shared-photos card hides its button because the reminder
     * window has passed.
     */
    @Override
    protected void onTimerFinished() {
        if (outboxData.getNotification().kind(States.notificationType.sharedPhotosAction)) {
            actionButton.setVisibility(View.GONE);
        }
    }

    public void onEvent(ReminderSent reminderSent) {
        LogUtil.controlledLog("Outbox", "ReminderSent");

        // Only a successful reminder for this card's own notification id is handled; reminders for
        // other cards are ignored.
        if (reminderSent.isSuccess()
                && reminderSent.getId() != null
                && notification != null
                && reminderSent.getId().equals(notification.notificationId)) {
            // Styling as text right away empties the listener before the posted UI work runs, so
            // the button cannot fire a second reminder in between.
            setupForText();
            // The title is rebuilt first, then remindedAt is set to now, the reminder state
            // advanced and shouldRemind cleared, and finally the button is laid out again from the
            // new state.
            ThreadUtil.postToUiThread(() -> {
                setTextAfterRemind();

                notification.remindedAt = TimeUtil.getISODate();
                notification.updateReminderStateAfterRemind();

                outboxData.getOutboxDataCreator().setShouldRemind(false);

                setRemindButtonOnCLick();

                if (notification.kind(States.notificationType.sharedPhotosAction)) {
                    handleCaseForSharedPhotosAction();
                }
            });
        }
    }

    /**
     * A peek-card request is reported as updated only when the shared trip matches this card's
     * trip and it was shared with a friend.
     */
    public void onEvent(TripSharedEvent tripSharedEvent) {
        if (notification.kind(States.notificationType.peekCardRequest)
                && tripMatches(tripSharedEvent.getTrip().tripId)
                && tripSharedEvent.getModel() != null
                && tripSharedEvent.getModel() instanceof Friend) {
            presenter.changeUpdatedRecently(true);
        }
    }

    /**
     * Only an existing envelope, not a newly created one, whose id equals the card's target marks
     * these envelope cards as updated.
     */
    public void onEvent(EnvelopeCreatedEvent event) {
        if ((notification.kind(States.notificationType.envelopeJoinReminder)
                || notification.kind(States.notificationType.friendInvitedEnvelope)
                || notification.kind(States.notificationType.openEnvelope))
                && notification.targetId.equals(event.getEnvelopeId())
                && !event.isNew()) {
            presenter.changeUpdatedRecently(true);
        }
    }

    /**
     * Marks the card as updated when the seen notification is this same shared-photo reminder,
     * matched by notification id.
     */
    public void onEvent(NotificationSeenEvent event) {
        if (notification.notificationId.equals(event.getNotification().notificationId)
                && notification.kind(States.notificationType.sharedPhotoReminder)) {
            presenter.changeUpdatedRecently(true);
        }
    }

    /**
     * Lets the presenter report back to this card: removeItem drops it from the adapter, and
     * onEventJoined stores the join result and opens the event.
     */
    public interface NotificationActionElementCallback {
        void removeItem();

        void onEventJoined(boolean complete, Envelope envelope);
    }
}
