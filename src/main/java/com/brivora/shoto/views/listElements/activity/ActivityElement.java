/*
 * Base RecyclerView holder for activity feed cards. The constructor binds child views, configures
 * the card and registers with the event bus. Subclasses hook in by overriding setupElements and
 * setupCard, which therefore run before the subclass constructor body. setNotificationData is the
 * bind entry point: resetElement decides whether the notification differs, and if so the title,
 * avatar, subtitle and setCardDetails are applied in that order. For album and trip targets, a
 * countdown view shows the time left until sharing ends, and taps reach handleClick through
 * onClickAction.
 */
package com.brivora.shoto.views.listElements.activity;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.data.ActivityData;
import com.brivora.shoto.lib.SoundHelper;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.ElapsedTimeView;
import com.brivora.shoto.views.images.AvatarIconViewThinBordered;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.concurrent.TimeUnit;

public class ActivityElement extends RecyclerView.ViewHolder {

	View rootView;
	protected AvatarIconViewThinBordered avatar;
	protected BaseTextView title, subtitle;
	protected View divider;
	protected ViewGroup headerBar;

	protected Notification notification;
	protected ActivityData activityData;

	protected ElapsedTimeView vTimeView;

	/**
	 * Set from ActivityData during a bind and cleared by resetElement, so it forces exactly one
	 * rebind of an already-shown notification.
	 */
	protected boolean forceReset = false;

	protected ActivityDetailsTask textTask;

	/**
	 * Blocks nested clicks while handleClick is running; the flag is cleared as soon as
	 * handleClick returns.
	 */
	protected boolean handlingClick;

	protected ActivityElement(View root) {
		super(root);
		rootView = root;
		// setupElements must come first because setupCard uses the avatar it binds.
		setupElements(rootView);
		setupCard(rootView);
		EventBus.getDefault().register(this);
	}

	public static ActivityElement init(Context context) {
		View rootView = LayoutInflater.from(context).inflate(R.layout.list_item_activity, null);
		return new ActivityElement(rootView);
	}

	protected void setupElements(View rootView) {
		headerBar = (ViewGroup) rootView.findViewById(R.id.headerBar);
		avatar = (AvatarIconViewThinBordered) rootView.findViewById(R.id.avatarIcon);
		title = (BaseTextView) rootView.findViewById(R.id.title);
		subtitle = (BaseTextView) rootView.findViewById(R.id.subtitle);
		divider = rootView.findViewById(R.id.divider);
		vTimeView = (ElapsedTimeView) rootView.findViewById(R.id.vTimeView);
		if (vTimeView != null) {
			vTimeView.setVisibility(View.GONE);
			// When the timer expires it calls onTimerFinished, which subclasses override; the view
			// starts hidden until setTimer shows it.
			vTimeView.setCallabck(this::onTimerFinished);
		}
	}

	protected void setupCard(View rootView) {
		setupAvatarView();
		setupDimensions();
		setClickListeners(rootView);
	}

	protected void setupAvatarView() {
		avatar.setBorderSize(1);
		avatar.setBorderColor(Util.getColor(R.color.transparent));
	}

	protected void setupCardAvatarAsMe() {
		avatar.setFriend(null, true);
	}

	protected void setupCardAvatarAsShotoTeam() {
		avatar.setupForShotoTeam();
	}

	protected RecyclerView.LayoutParams getRootLayoutParams() {
		RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) rootView.getLayoutParams();
		// Views inflated without a parent have no params, so this falls back to full width and
		// wrapped height.
		if (params == null) {
			params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
		}
		return params;
	}

	protected void setupDimensions() {
		RecyclerView.LayoutParams rootParams = getRootLayoutParams();
		rootView.setLayoutParams(rootParams);
	}

	protected void setClickListeners(View rootView) {
		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickAction();
			}
		});
	}

	public void setNotificationData(ActivityData activityData) {
		if (activityData.getNotification() != null) {
			LogUtil.controlledLog("NOX", "setNotification for id : " + activityData.getNotification().notificationId);
		}

		if (activityData != null && activityData.isForceReset()) {
			forceReset = true;
		}
		// A rebind with the same notification id and no force returns false, leaving the card
		// exactly as it was drawn.
		if (resetElement(activityData.getNotification())) {
			this.notification = activityData.getNotification();
			this.activityData = activityData;
			setTitle(activityData.getLabel());
			// The avatar and subtitle are filled only when there is a notification; setCardDetails
			// runs either way.
			if (activityData.getNotification() != null) {
				setAvatar(activityData.getFriend());
				setSubtitle(TimeUtil.formatDateFromISOString(notification.lastUpdated));
			}

			setCardDetails();
		}
	}

	protected void setCardDetails() {
		// DO NOTHING
	}

	/**
	 * Returns false only when both notifications are non-null, share an id and no force is
	 * pending. Every other case clears the flags and avatar and returns true.
	 */
	protected Boolean resetElement(Notification notification) {
		if (this.notification != null && notification != null && !forceReset &&
				this.notification.notificationId.equals(notification.notificationId)) {
			// Already Set
			return false;
		} else {
			clearView();
			forceReset = false;
			if (avatar != null) {
				avatar.resetElement();
				avatar.reset();
			}
			return true;
		}
	}

	protected void setAvatar(Friend friend) {
		// A known friend or the user themself sets the avatar; a null friend who is not the user
		// leaves the reset avatar.
		Boolean isMe = notification.isSelf(friend);
		if (isMe || friend != null) {
			avatar.setFriend(friend, isMe);
		}
	}

	protected void setTitle(SpannableString title) {
		if (title == null) {
			notification.invalidate();
			return;
		}

		this.title.setText(title);
	}

	protected void setSubtitle(String date) {
		this.subtitle.setText(date);
	}

	protected void setAsyncDetails() {
		if (textTask != null) {
			// cancel(false) does not interrupt a running task but marks it cancelled, so its
			// next() returns false.
			textTask.cancel(false);
		}

		launchActivityDetailsTask();
	}

	protected void launchActivityDetailsTask() {
		// DO NOTHING
	}

	protected void setTimerData() {
		// Album and trip targets use the same rule: the notification's share end comes first, and
		// for an invited album the album's public end is the fallback. Other target types leave
		// the timer as it was.
		if (notification.targetType(States.targetType.album)) {
			Album album = activityData.getPresenter().getAlbum();
			String endDate = notification.getShareEndedAt();
			if (TextUtils.isEmpty(endDate) && album != null && album.invited()) {
				endDate = album.getPublicEndedAt();
			}

			if (album != null && !TextUtils.isEmpty(endDate)) {
				// The difference is taken with TimeUnit.SECONDS and handed to the view's
				// setTimeSecond.
				long days = (long) TimeUtil.timeDiff(endDate, TimeUtil.getISODate(), TimeUnit.SECONDS);
				setTimer(days);
			} else {
				if (vTimeView != null) {
					vTimeView.setVisibility(View.GONE);
				}
			}
		} else if (notification.targetType(States.targetType.trip)) {
			Album album = activityData.getPresenter().getAlbum();
			String endDate = notification.getShareEndedAt();
			if (TextUtils.isEmpty(endDate) && album != null && album.invited()) {
				endDate = album.getPublicEndedAt();
			}

			if (album != null && !TextUtils.isEmpty(endDate)) {
                long days = (long) TimeUtil.timeDiff(endDate, TimeUtil.getISODate(), TimeUnit.SECONDS);
                setTimer(days);
			} else {
				if (vTimeView != null) {
					vTimeView.setVisibility(View.GONE);
				}
			}

		}
	}

	private void setTimer(long days) {
		if (vTimeView != null) {
			// A non-positive value hides the timer and clamps it to zero, e.g. -30 gives GONE and
			// 0.
			vTimeView.setVisibility(days > 0 ? View.VISIBLE : View.GONE);
			vTimeView.setTimeSecond(days > 0 ? days : 0);
		}
	}

	/**
	 * Base task with no background work; next() returns false once the task is cancelled.
	 */
	protected class ActivityDetailsTask extends VoidTask {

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

	public void clearView() {
		// Clears the per-card flags whenever resetElement rebinds the holder.
		dismissedCard = false;
		handlingClick = false;
	}

	protected Trip getTrip(Album album) {
		// A null album returns null without touching the cache.
		if (album == null) {
			return null;
		}
		return GlobalCache.getInstance().getTripForAlbum(album.albumId);
	}

	protected Boolean albumMatches(String albumId) {
		// False when either id is null, so a notification without an album never matches.
		return albumId != null && notification.getAlbumId() != null &&
				notification.getAlbumId().equals(albumId);
	}

	public void onClickAction() {
		if (!handlingClick) {
			// The tap sound plays only for clicks that pass the re-entry guard.
			SoundHelper.getInstance().playTap();

			handlingClick = true;
			handleClick();
			handlingClick = false;
		}
	}

	public void handleClick() {}

	protected boolean dismissedCard;

	protected void onTimerFinished() {
		// Do nothing
	}
}
