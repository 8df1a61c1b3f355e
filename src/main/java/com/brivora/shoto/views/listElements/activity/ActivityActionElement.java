/*
 * Renders an activity card with an action button for reminding a friend, and updates that button
 * when a reminder result arrives. When the base class binds a notification it calls setTitle,
 * setSubtitle and then setCardDetails. setCardDetails picks a hidden, active or disabled state for
 * the button, then lets setTimerData hide it once a visible timer has run out. Tapping the active
 * button runs sendReminder, which starts a spinner. onEvent then handles the ReminderSent for this
 * card's notification id: it persists a reminded flag on success, and in either case stops the
 * spinner and rewrites the title on the UI thread.
 */
package com.brivora.shoto.views.listElements.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.activeandroid.Model;
import com.brivora.shoto.R;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.ReminderSent;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.ReminderUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.threads.queues.executors.ListElementExecutor;
import com.brivora.shoto.views.OutboxElementActionButton;
import com.brivora.shoto.views.dialogs.PhotoViewerDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ActivityActionElement extends ActivityElement {

	/**
	 * Assigned in setupElements, which runs inside the base constructor; because this field has no
	 * initializer, that assignment is not overwritten after super() returns.
	 */
	protected OutboxElementActionButton actionButton;

	/**
	 * Non-null only while a dialog is open; the dismiss listener sets it back to null, so at most
	 * one viewer is open per card.
	 */
	protected PhotoViewerDialog viewPhotosDialog = null;

	protected ActivityActionElement(View root) {
		super(root);
		EventBus.getDefault().register(this);
	}

	/**
	 * Inflated with no parent, so the root has no layout params until setupDimensions supplies
	 * defaults.
	 */
	public static ActivityActionElement init(Context context) {
		View rootView = LayoutInflater.from(context).inflate(R.layout.list_item_activity_action, null);
		return new ActivityActionElement(rootView);
	}

	@Override
	protected void setupElements(View rootView) {
		super.setupElements(rootView);

		actionButton = (OutboxElementActionButton) rootView.findViewById(R.id.actionButton);
	}

	@Override
	protected void setupCard(View rootView) {
		super.setupCard(rootView);
	}

	/**
	 * Same rule as the base: a null label invalidates the notification and leaves the previous
	 * title text in place.
	 */
	@Override
	protected void setTitle(SpannableString title) {
		if (title == null) {
			notification.invalidate();
			return;
		}

		this.title.setText(title);
	}

	@Override
	protected void setSubtitle(String date) {
		// sharedPhotosAction cards show the presenter's cover subtitle instead of the formatted
		// date.
		if (notification.kind(States.notificationType.sharedPhotosAction)) {
			this.subtitle.setText(activityData.getPresenter().getnCoverSubtitle());
		} else {
			super.setSubtitle(date);
		}
	}

	@Override
	protected void setCardDetails() {
        // The holder is recycled, so the spinner and disabled state left by a previous binding are
        // cleared before a new state is chosen.
        actionButton.stopLoading();
        activateButton();

        // swappable_journal cards only distinguish complete from incomplete; an incomplete one
        // always gets an active remind button.
        if (notification.kind(States.notificationType.swappable_journal)) {
            if (activityData.getPresenter().isActionComplete()) {
                hideButton();
            } else {
                activateButton();
                actionButton.setupForAction();
                actionButton.setButtonText(activityData.getPresenter().getButton2Text());
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendReminder();
                    }
                });
            }
        } else {
            // Other kinds go through four cases in order. Example: swapped, not complete,
            // shouldRemind false, recentlyReminded true gives a visible but disabled label reading
            // "reminded".
            if (!activityData.getPresenter().isHasSwapped() && !activityData.getPresenter().isHasUserShared()) {
                hideButton();
            } else if (activityData.getPresenter().isActionComplete()) {
                hideButton();
            } else if (activityData.getPresenter().shouldRemind()) {
                activateButton();
                actionButton.setupForAction();
                actionButton.setButtonText(activityData.getPresenter().getButton2Text());
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendReminder();
                    }
                });
            } else {
                deactivateButton();
                actionButton.setupForText();
                if (activityData.getPresenter().recentlyReminded()) {
                    actionButton.setButtonText(Util.getString(R.string.reminded));
                } else {
                    actionButton.setButtonText(Util.getString(R.string.requested));
                }
            }
        }

		// Runs last, so an expired timer can hide a button that was just made visible above.
		setTimerData();
	}

	@Override
	protected void setTimerData() {
		super.setTimerData();
		// All four conditions must hold. A layout without vTimeView, or a hidden timer, leaves the
		// button as setCardDetails set it.
		if (vTimeView != null && vTimeView.getVisibility() == View.VISIBLE &&
				actionButton.getVisibility() == View.VISIBLE && vTimeView.isTimeFinished()) {
			actionButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Does no background work. next() reports false once the task has been cancelled.
	 */
	protected class ActivityDetailsTask extends ActivityElement.ActivityDetailsTask {

		protected ActivityDetailsTask() {
			super();
		}

		@Override
		protected Boolean next() {
			return !isCancelled();
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
	}

	@Override
	protected void launchActivityDetailsTask() {
		// Replaces any earlier task reference; setAsyncDetails cancels the old one before calling
		// this.
		textTask = new ActivityActionElement.ActivityDetailsTask();
		textTask.executeOnExecutor(ListElementExecutor.getExecutor());
	}

	@Override
	public void handleClick() {
		// The viewer opens only when the presenter reports no swap; otherwise a tap does nothing.
		if (!activityData.getPresenter().isHasSwapped()) {
			openPhotoSelectionAllSelected();
		}
	}

	protected void openPhotoSelectionAllSelected() {
		// Ignores repeat taps while a viewer is already showing.
		if (viewPhotosDialog == null) {
			viewPhotosDialog = new PhotoViewerDialog(rootView.getContext(), activityData.getPresenter().getAlbum(), false);
			viewPhotosDialog.setAssetInterfaces(activityData.getPresenter().getMyAssets());
			// Holds the card's friend when known, otherwise an empty list.
			List<Model> friends = new ArrayList<>();
			if (activityData.getFriend() != null) {
				friends.add(activityData.getFriend());
			}
			viewPhotosDialog.setSelectedFriends(friends);
			viewPhotosDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					viewPhotosDialog = null;
				}
			});
			viewPhotosDialog.slideUpManually();
		}
	}

	@Override
	protected void onTimerFinished() {
		// Wired as the vTimeView callback in the base setupElements; only sharedPhotosAction cards
		// drop the button when time runs out.
		if (activityData.getNotification().kind(States.notificationType.sharedPhotosAction)) {
			actionButton.setVisibility(View.GONE);
		}
	}

	protected void hideButton() {
		deactivateButton();
		actionButton.setVisibility(View.GONE);
	}

	/**
	 * Keeps the button visible but not clickable or enabled, which is how text-only labels such as
	 * "requested" are shown.
	 */
	protected void deactivateButton() {
		actionButton.setVisibility(View.VISIBLE);
		actionButton.setClickable(false);
		actionButton.setEnabled(false);
	}

	protected void activateButton() {
		actionButton.setVisibility(View.VISIBLE);
		actionButton.setClickable(true);
		actionButton.setEnabled(true);
	}

	protected void sendReminder() {
		// The matching ReminderSent, posted on success and on failure, stops this spinner in
		// onEvent for every kind. For sharedPhotosAction cards, setRemindedText also updates the button.
		actionButton.startLoading();

		AnalyticsLib.track("ReminderCard_Tapped");
		// The callback ignores its result; the spinner is stopped by onEvent when the ReminderSent
		// arrives.
		ReminderUtil.sendReminder(notification, notification.notificationId, "",
                notification.getLockedPhotosShareId(), new ReminderUtil.ReminderCallback(){
            @Override
            public void onRemind(boolean value) {
            }
        });

		// shouldRequest is consumed once. The first tap after it is set is tracked as a request
		// and clears the flag, and later taps are tracked as reminders.
		if (activityData != null && activityData.getPresenter() != null && activityData.getPresenter().shouldRequest()) {
			AnalyticsLib.track("requestbuttontapped");
			activityData.getPresenter().setShouldRequest(false);
		} else {
			AnalyticsLib.track("remindbuttontapped");
		}
	}

	protected void setRemindedText() {
		// This default is computed for every kind, but only sharedPhotosAction cards use it; other
		// kinds keep their title and button untouched.
		String text = Util.getString(R.string.outbox_title_reminded_view);
		if (notification.kind(States.notificationType.sharedPhotosAction)) {
			// A card where the user has already swapped uses the template that asks the friend to
			// share photos.
			if (activityData.getPresenter().isHasSwapped()) {
				text = Util.getString(R.string.you_reminded_user_to_share_photos);
			}

			String friend;
			Friend userCached = activityData.getFriend();
			if (userCached != null) {
				friend = userCached.name;
			} else {
				friend = Util.getString(R.string.your_friend);
			}

			String photos = Util.getAssetsText(activityData.getPresenter().getPhotoCount(), activityData.getPresenter().getVideoCount());

			DynamicLabel.Context context = new DynamicLabel.Context();
			List<String> highlightedTokens = new ArrayList<>();

			context.put("user", friend);
			context.put("assets", photos);

			Album album = activityData.getPresenter().getAlbum();
			// Without an album no album_name key is added. An empty title falls back to the
			// album's name.
			if(album != null) {
				String albumName = album.title;
				albumName = TextUtils.isEmpty(albumName) ? album.name : albumName;
				context.put("album_name", albumName);
			}

			// The friend name and asset text are the tokens highlighted in the formatted title.
			highlightedTokens.add(friend);
			highlightedTokens.add(photos);

			SpannableString formattedText = new DynamicLabel("", text, context).getHighlights(1, highlightedTokens);
			this.title.setText(formattedText);

			// After a reminder, the button becomes a disabled "reminded" label instead of the
			// spinner.
			actionButton.stopLoading();
			deactivateButton();
			actionButton.setupForText();
			actionButton.setButtonText(Util.getString(R.string.reminded));
		}
	}

	/**
	 * Delivered by the event bus for every ReminderSent; events whose id differs from this card's
	 * notification are ignored.
	 */
	public void onEvent(final ReminderSent event) {

		LogUtil.controlledLog("Activity", "ReminderSent");

		// notification is null until the holder's first bind, so events arriving before that are
		// skipped.
		if (notification != null && notification.notificationId.equals(event.getId())) {
			if (event.isSuccess()) {
				// Edit notification
				try {
					// Sets hasRemindedOnce in the stored message JSON and saves it; failures are
					// reported and swallowed, so the UI update below still runs.
					JSONObject jsonObject = JsonUtil.safeJsonObject(notification.message);
					jsonObject.put("hasRemindedOnce", true);
					notification.message = jsonObject.toString();
					notification.save();
				} catch (Exception ex) {
					ExceptionHandler.sendException(ex);
				}
			}

			// View updates are posted to the UI thread, so they run there whatever thread
			// delivered the event; this happens on failure as well as success.
			ThreadUtil.postToUiThread(new Runnable() {
				@Override
				public void run() {
					actionButton.stopLoading();
					setRemindedText();
				}
			});
		}
	}
}
