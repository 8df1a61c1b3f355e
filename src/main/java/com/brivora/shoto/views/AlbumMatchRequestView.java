/*
 * Shows a notification that a friend has photos or videos that may belong to one of the user's
 * albums, and lets the user ask for them. setData reads the notification's JSON message, checks
 * the local database for an earlier request and for the active album, and then picks one of three
 * action states. Tapping the action button spins a loader, waits one second, and posts the request
 * on a background executor. On success it saves a PhotosRequest row, so a later setData shows the
 * sent state, and it notifies the optional callback. The click handlers and requestPhotos read the
 * notification, friend and album fields, so setData has to run before the user taps.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.brivora.shoto.AlbumViewActivityNew;
import com.brivora.shoto.R;
import com.brivora.shoto.fragments.activities.mapview.interfaces.OnRequestPhotoActionCompleted;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.PhotosRequest;
import com.brivora.shoto.threads.queues.executors.ShareAndRequestTaskExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.images.AvatarIconView;
import com.brivora.shoto.views.images.BaseAppCompatImageView;
import com.brivora.shoto.views.textViews.AlphaBaseText;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class AlbumMatchRequestView extends RelativeLayout {
	/**
	 * Stays null until setData is given a notification; requestPhotos reads its notificationId and
	 * subjectId.
	 */
	Notification notification = null;
	Friend friend;
	Album album;
	BaseTextView title, subtitle, photoCountTxt;
	AlphaBaseText actionButton;
	BaseAppCompatImageView actionLoader;
	BaseTextView actionText;
	ViewGroup photosWrapper, avatarIconWrap;
	/**
	 * Picks the card or plain layout in getLayout; it is fixed once init has run.
	 */
	boolean showAsCard = false;
	AvatarIconView avatarIcon;
	OnRequestPhotoActionCompleted onRequestPhotoActionCompleted;
	/**
	 * Passed to Util.getPhotoThumbWidth, which sets the height of the photo strip and the size of
	 * the avatar.
	 */
	int extraPadding = 0;
	/**
	 * When empty, a card-body click is tracked under the default event name "albummatchcard".
	 */
	String analyticsLabel = "";

	/**
	 * Each constructor assigns showAsCard and extraPadding before calling init, because init reads
	 * both to choose the layout and size the thumbnails.
	 */
	public AlbumMatchRequestView(Context context, AttributeSet attrs, boolean showAsCard, int extraPadding) {
		super(context, attrs);
		this.showAsCard = showAsCard;
		this.extraPadding = extraPadding;
		init(context);
	}

	public AlbumMatchRequestView(Context context, boolean showAsCard, int extraPadding) {
		super(context);
		this.showAsCard = showAsCard;
		this.extraPadding = extraPadding;
		init(context);
	}

	/**
	 * Only this constructor sets the completion callback; with the others it stays null, and
	 * requestPhotos skips the notification.
	 */
	public AlbumMatchRequestView(OnRequestPhotoActionCompleted onActionCompleted, Context context, boolean showAsCard, int extraPadding) {
		super(context);
		this.onRequestPhotoActionCompleted = onActionCompleted;
		this.showAsCard = showAsCard;
		this.extraPadding = extraPadding;
		init(context);
	}

	protected int getLayout() {
		return showAsCard ? R.layout.album_match_request_view_card : R.layout.album_match_request_view;
	}

	protected void init(Context context) {
		// Inflating with attachToRoot true returns this view, so it gets RecyclerView layout
		// params and fills the width of a list row.
		LayoutInflater.from(context).inflate(getLayout(), this, true)
				.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap on the card body opens the album, and it does nothing when setData found
				// no active album.
				openAlbumActivity(v.getContext(), false, true);
				if (TextUtils.isEmpty(analyticsLabel)) {
					AnalyticsLib.track("albummatchcard", new EventProperties("Type", "Request Photos"));
				} else {
					AnalyticsLib.track(analyticsLabel, new EventProperties("Type", "Request Photos"));
				}

			}
		});

		title = findViewById(R.id.title);
		subtitle = findViewById(R.id.subtitle);
		avatarIcon = findViewById(R.id.avatarIcon);
		photoCountTxt = findViewById(R.id.photoCountTxt);
		actionButton = findViewById(R.id.actionButton);
		actionText = findViewById(R.id.actionText);
		photosWrapper = findViewById(R.id.photosWrapper);
		avatarIconWrap = findViewById(R.id.avatarIconWrap);
		actionLoader = findViewById(R.id.actionLoader);
		// The loader stays hidden until animateAndRequest swaps it in for the button.
		actionLoader.setVisibility(View.GONE);

		int thumbWidth = Util.getPhotoThumbWidth(extraPadding);

		LayoutParams params = (LayoutParams) photosWrapper.getLayoutParams();
		// If the wrapper has no params yet, new ones are made; the height is set to the thumbnail
		// width either way.
		if (params == null) {
			params = new LayoutParams(LayoutParams.MATCH_PARENT, thumbWidth);
		}
		params.height = thumbWidth;
		photosWrapper.setLayoutParams(params);

		// The avatar frame is two thirds of the thumbnail, less a 12dp margin for the icon. For
		// example, a 300px thumbnail gives a 201px frame, and with 12dp at 36px the icon is 165px.
		int wrapWidth = (int) (thumbWidth * .67);

		FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) avatarIconWrap.getLayoutParams();
		if (frameParams == null) {
			frameParams = new FrameLayout.LayoutParams(wrapWidth, wrapWidth);
		}
		frameParams.width = wrapWidth;
		frameParams.height = wrapWidth;
		avatarIconWrap.setLayoutParams(frameParams);

		int frameWidth = wrapWidth - Util.dpToPx(12);
		avatarIcon.setCustomSize(frameWidth, frameWidth);

		actionButton.setText(Util.getString(R.string.request_photos_header_title));

		actionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				// Unlike the card-body click, this always uses "albummatchcard" and ignores
				// analyticsLabel.
				AnalyticsLib.track("albummatchcard", new EventProperties("Type", "Request Photos"));

				animateAndRequest();
			}
		});

		setClipChildren(false);

		resetElement();

		EventBus.getDefault().register(this);
	}

	/**
	 * Swaps the button for a spinning loader and acts one second later. The loader turns once per
	 * second with no end, so only clearAnimation here or in requestPhotos stops it.
	 */
	protected void animateAndRequest() {
		actionButton.setVisibility(View.GONE);
		actionLoader.setVisibility(View.VISIBLE);

		RotateAnimation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotation.setDuration(1000);
		rotation.setRepeatMode(Animation.RESTART);
		rotation.setRepeatCount(Animation.INFINITE);
		rotation.setStartOffset(0);
		rotation.setStartTime(0);
		rotation.setInterpolator(new LinearInterpolator());

		actionLoader.startAnimation(rotation);

		ThreadUtil.postToUiThreadDelayed(new Runnable() {
			@Override
			public void run() {
				// friend is checked when the delay ends, not at the tap, so a setData call during
				// that second decides the outcome. With no friend, the button comes back and
				// nothing is sent.
				if (friend != null) {
					requestPhotos();
				} else {
					actionLoader.clearAnimation();
					actionLoader.setVisibility(View.GONE);
					actionButton.setVisibility(View.VISIBLE);
				}
			}
		}, 1000);
	}

	/**
	 * Only clears the avatar icon, and it always returns true.
	 */
	public Boolean resetElement()
	{
		avatarIcon.reset();
		return true;
	}

	/**
	 * With a null notification only the avatar is cleared. friend and album keep earlier values,
	 * and album is loaded only when the message carries an album id.
	 */
	public void setData(Notification notification) {
		resetElement();
		this.notification = notification;

		if (notification != null) {
			this.friend = notification.getFriend();
			// Cleared so that an album from an earlier notification cannot be opened if this
			// lookup fails or finds nothing.
			this.album = null;

			String friendName = "";
			int pCount = 0;
			int vCount = 0;
			String albumName = "";
			int photoCount = 0;
			boolean hasPhotos = false;
			boolean isRequested = false;


			// If any step throws, such as on malformed JSON, the error is reported and the
			// defaults are kept: zero counts, no photos, not requested. The card still renders
			// with the friend name set before parsing.
			try {
				friendName = friend != null ? friend.getFirstName() : Util.getString(R.string.your_friend);

				JSONObject message = new JSONObject(notification.message);
				pCount = JsonUtil.safeJsonInt(message, "pc");
				vCount = JsonUtil.safeJsonInt(message, "vc");
				String albumTitle = JsonUtil.safeJsonString(message, "album_title");
				String albumId = JsonUtil.safeJsonString(message, "album_id");
				// A PhotosRequest row whose TargetId is this notification's id means a request was
				// already sent; requestPhotos saves exactly such a row.
				isRequested = new Select().from(PhotosRequest.class)
						.where("TargetId = ?", notification.notificationId)
						.exists();
				albumName = new DynamicLabel("", albumTitle).getBody();
				// Wraps the title in double quotes, so Beach is shown as "Beach".
				albumName = "\"" + albumName + "\"";
				if (!TextUtils.isEmpty(albumId)) {
					album = new Select().from(Album.class)
							.where("Status = ? AND AlbumId = ?", States.status.active.value(), albumId)
							.executeSingle();

					if (album != null) {
						// Counts the album's photos for the notification's subjectId; any count
						// above zero means the requested photos have arrived.
						photoCount = album.getPhotoCount(notification.subjectId, false);
						hasPhotos = photoCount > 0;
					}
				}

			} catch (Exception e) {
				ExceptionHandler.sendException(e);
			}

			setTitle(friendName, pCount, vCount, albumName);
			setFriends(friend);

			// Received photos take priority over a sent request, and a sent request takes priority
			// over showing the button. In the first two states the loader is INVISIBLE and keeps
			// its space; next to the button it is GONE.
			if (hasPhotos) {
				actionButton.setVisibility(View.GONE);
				actionLoader.setVisibility(View.INVISIBLE);
				String text = new DynamicLabel("", Util.getString(R.string.requested_photos_received), new DynamicLabel.Context("assets", Util.getPluralPhotos(photoCount))).getBody();
				actionText.setText(text);
			} else if (isRequested) {
				actionButton.setVisibility(View.GONE);
				actionLoader.setVisibility(View.INVISIBLE);
				actionText.setText(Util.getString(R.string.share_request_sent));
			} else {
				actionButton.setVisibility(View.VISIBLE);
				actionLoader.setVisibility(View.GONE);
				actionText.setText(Util.getString(R.string.send_request_to_share));
			}
		}
	}


	public Friend getFriend() {
		return friend;
	}

	public Notification getNotification() {
		return notification;
	}


	/**
	 * Does nothing when album is null. fromAlbumButton adds the caller's class name and a flag
	 * that forces the activities tab; the card click here passes false and true.
	 */
	protected void openAlbumActivity(Context context, boolean fromAlbumButton, boolean fromAlbumPhoto) {
		if (album != null) {
			Intent albumIntent = new Intent(context, AlbumViewActivityNew.class);
			albumIntent.putExtra(States.extras.albumId.value(), album.albumId);
			albumIntent.putExtra("fromAMButton", fromAlbumButton);
			albumIntent.putExtra("fromAMCover", fromAlbumPhoto);

			if (fromAlbumButton) {
				albumIntent.putExtra("comingFrom", context.getClass().getName());
				albumIntent.putExtra("forceOpenActivitiesTab", true);
			}

			context.startActivity(albumIntent);
		}
	}

	/**
	 * Posts notification_id to the face-tagged-photos endpoint off the UI thread, and counts it a
	 * success only when SyncAPI reports success. The local record and the callback follow on the
	 * UI thread in onPostExecute.
	 */
	protected void requestPhotos() {
		new VoidTask() {
			boolean success = false;

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Cleared at the start so that any exception before the API answers leaves the
					// request counted as failed.
					success = false;

					SyncAPI api = SyncAPI.getInstance();

					RequestParams reqParams = new RequestParams();
					reqParams.put("notification_id", notification.notificationId);

					Request request = new Request(SyncAPI.getUserUrlV2("/requests/face_tagged_photos"));

					// A weak reference to the context lets the request run without keeping the
					// view's context alive.
					api.post(request, reqParams, new WeakReference<Context>(getContext()));

					if (api.getSuccess()) success = true;

				} catch (Exception e) {
					ExceptionHandler.sendException(e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (success) {
					try {
						String requestType = States.requestType.face_tagged.value();
						String targetType = States.targetType.notification.value();

						// Records the current user as requester, the notification's subject, and
						// the notification as target. This is the same TargetId that setData
						// queries.
						PhotosRequest photosRequest = new PhotosRequest(requestType, Constants.user_id(), notification.subjectId, targetType, notification.notificationId);
						photosRequest.setRequestedAt(TimeUtil.getISODate());
						photosRequest.save();

						// The row is saved before the callback, so a setData called from the
						// callback already finds the request and shows the sent state.
						if (onRequestPhotoActionCompleted != null) {
							onRequestPhotoActionCompleted.onActionCompleted(notification);
						}

					} catch (Exception e) {
						// If the save fails, the error is reported but success stays true, so the
						// UI still shows the request as sent.
						ExceptionHandler.sendException(e);
					}
				}
				// The loader always stops. On success the "request sent" text is shown with the
				// button hidden; otherwise the button returns so the request can be sent again.
				actionLoader.clearAnimation();
				if (success) {
					actionLoader.setVisibility(View.INVISIBLE);
					actionText.setText(Util.getString(R.string.share_request_sent));
				} else {
					actionLoader.setVisibility(View.GONE);
					actionButton.setVisibility(View.VISIBLE);
				}
			}
		}.executeOnExecutor(ShareAndRequestTaskExecutor.getExecutor());
	}

	/**
	 * Photos and videos are summed and pluralised for the title's "assets" slot, with the friend
	 * name in the "user" slot. For example, pc 3 and vc 2 give "5" in the count text.
	 */
	public void setTitle(String friend, int photoCount, int videoCount, String albumName) {
		String format = Util.getString(R.string.album_match_card_request_photos_title2);
		int assets = photoCount + videoCount;
		String plural = Util.getPluralPhotos(assets);
		String title = new DynamicLabel("", format, new DynamicLabel.Context("user", friend, "assets", plural)).getBody();
		this.title.setText(title);

		photoCountTxt.setText(Integer.toString(assets));
		subtitle.setText(albumName);
	}

	public void setFriends(Friend friend) {
		this.avatarIcon.setFriend(friend, false);
	}

	/**
	 * Only changes the event name for card-body clicks; the action button keeps its fixed name.
	 */
	public void setAnalyticsLabel(String label)
	{
		this.analyticsLabel = label;
	}

}
