/*
 * Binds one activity-feed row that shows a pair of type-dependent icons and, once the notification
 * carries items, a thumbnail of its first cover asset. setCardDetails sets the richMediaCreated
 * flag from the notification's items and lays the row out from it, and both onClickAction and
 * onEvent read that flag. When a matching NotificationUpdatedEvent arrives while the row still
 * lacks items, onEvent rebuilds the row data on ListElementExecutor, swaps it in on the UI thread
 * and re-runs the title, subtitle and card steps.
 */
package com.brivora.shoto.views.listElements.activity;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.brivora.shoto.R;
import com.brivora.shoto.SingleImageActivity;
import com.brivora.shoto.adapters.lists.data.ActivityData;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.events.NotificationUpdatedEvent;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.NotificationPresenter;
import com.brivora.shoto.lib.util.StringUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.presenter.viewHolers.RichMediaViewHolderPresenter;
import com.brivora.shoto.threads.queues.executors.ListElementExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.viewHolder.viewHelper.RichMediaViewHelper;
import com.brivora.shoto.views.images.AssetImageView;
import com.brivora.shoto.views.images.BaseAppCompatImageView;
import com.brivora.shoto.views.images.BaseImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ActivityElementTwoIcons extends ActivityElement {
	BaseAppCompatImageView overlapingIcon, icon;

	AssetImageView assetView;
	View imageContainer;
	/**
	 * True only when the notification has a non-null, non-empty item array. It gates the thumbnail
	 * layout, tap handling and whether update events are processed, and both setCardDetails and
	 * onEvent overwrite it.
	 */
	boolean richMediaCreated = false;
	String TAG = getClass().getSimpleName();

	protected ActivityElementTwoIcons(View itemView) {
		super(itemView);
	}

	public static ActivityElementTwoIcons init(Context context) {
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		return new ActivityElementTwoIcons(layoutInflater.inflate(
				R.layout.list_item_activity_icon_two_elements, null));
	}

	protected void setupElements(View rootView) {
		super.setupElements(rootView);
		overlapingIcon = (BaseAppCompatImageView) rootView.findViewById(R.id.image_overlay);
		imageContainer = rootView.findViewById(R.id.fm_image_container);
		assetView = (AssetImageView) rootView.findViewById(R.id.image_asset);
		icon = (BaseAppCompatImageView) rootView.findViewById(R.id.icon);
	}

	@Override
	protected void setCardDetails() {

		// The "type" field of the message JSON picks the icon pair, and when it is "collage" the
		// overlay icon is hidden.
		String type = JsonUtil.safeJsonString(JsonUtil.safeJsonObject(notification.message), "type");

		RichMediaViewHolderPresenter presenter = new RichMediaViewHolderPresenter();
		RichMediaViewHelper richMediaViewHelper = new RichMediaViewHelper(presenter, false);

		richMediaViewHelper.setIcons(overlapingIcon, icon, type);

		richMediaCreated = activityData.getNotification().getItems() != null &&
				activityData.getNotification().getItems().length() > 0;


		if (richMediaCreated) {

			title.setTextColor(ContextCompat.getColor(title.getContext(), R.color.text_color_def));

			overlapingIcon.setVisibility(View.VISIBLE);
			imageContainer.setVisibility(View.VISIBLE);
			if (activityData.getPresenter().getCoverAssets().size() > 0) {
				assetView.loadAsset(activityData.getPresenter().getCoverAssets().get(0), BaseImageView.size.thumbnail);
			}
			if (type.equals("collage")) {
				overlapingIcon.setVisibility(View.GONE);
			}
		} else {
			imageContainer.setVisibility(View.GONE);
			title.setTextColor(ContextCompat.getColor(title.getContext(), R.color.splash_bg_color_dark));
			// INVISIBLE rather than GONE keeps the overlay's space in the layout, whereas the
			// collage case above removes it.
			overlapingIcon.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Both avatar hooks are overridden with empty bodies, so the parent's avatar steps do nothing
	 * for this row.
	 */
	@Override
	protected void setAvatar(Friend friend) {
	}

	@Override
	protected void setupAvatarView() {
	}

	@Override
	public void onClickAction() {
		// Both conditions are needed: a row without items has no thumbnail to open, and get(0)
		// below needs at least one cover asset.
		if (richMediaCreated && activityData.getPresenter().getCoverAssets().size() > 0) {
			List<AssetInterface> interfaceList = new ArrayList<>();
			interfaceList.add(activityData.getPresenter().getCoverAssets().get(0));
			// The first cover asset is placed alone in GlobalCache, and its id is passed as the
			// current photo, so both describe the same single asset.
			GlobalCache.getInstance().setSingleImageViewAssets(interfaceList);
			Intent intent = new Intent(title.getContext(), SingleImageActivity.class);
			intent.putExtra(States.extras.currentPhotoId.value(), activityData.getPresenter().
					getCoverAssets().get(0).getAssetId());
			title.getContext().startActivity(intent);
			sendAnalyticsEvents();
		}
	}

	private void sendAnalyticsEvents() {
		String type = JsonUtil.safeJsonString(JsonUtil.safeJsonObject(notification.message), "type");

		// The event name follows the target type, checked as album, then friend, with every other
		// target counted as a trip. Each event carries the capitalised message type.
		if (notification.targetType(States.targetType.album)) {
			AnalyticsLib.track(
					"RMAlbumActivity_Tapped",
					new EventProperties("Type", StringUtil.capitalise(type))
			);
		} else if (notification.targetType(States.targetType.friend)) {
			AnalyticsLib.track(
					"RM_FriendProfileActivity_Tapped",
					new EventProperties("Type", StringUtil.capitalise(type))
			);
		} else {
			AnalyticsLib.track(
					"RMTripActivity_Tapped",
					new EventProperties("Type", StringUtil.capitalise(type))
			);
		}
	}

	/**
	 * Once richMediaCreated is true, later update events fail the first check, so the background
	 * rebuild runs only while the row still lacks items.
	 */
	public void onEvent(final NotificationUpdatedEvent event) {

		//Ensure that rich media is not created and the current event is of rich media type
		if (!richMediaCreated && event.getNotification().kind(States.notificationType.mediaCreated)) {
			//Ensure that the event is for the current notification item being handled.
			boolean isCurrent = event.getNotification().getNotificationId().equals(notification.notificationId);

			// An event for a different notification can still match when its message JSON has a
			// "notification_key" equal to this row's notification id.
			if (!isCurrent) {
				JSONObject jsonObject = JsonUtil.safeJsonObject(event.getNotification().getMessage());
				String message = JsonUtil.safeJsonString(jsonObject, "notification_key");

				isCurrent = message.equals(notification.notificationId);

			}

			if (!isCurrent) {
				//It's not the event we're looking for
				return;
			}

			// This is set before the background task runs, so a second matching event arriving in
			// the meantime is ignored rather than starting another rebuild.
			richMediaCreated = event.getNotification().getItems() != null &&
					event.getNotification().getItems().length() > 0;

			//Update the notification to reflect changes, then refresh the title, subtitle and card
			if (richMediaCreated) {
				new VoidTask() {
					ActivityData updatedData;
					boolean updated;

					@Override
					protected Void doInBackground(Void... params) {
						try {
							// The new data is built off the UI thread and replaces activityData
							// on the UI thread only when valid; otherwise the previous data is
							// kept. Any exception is reported, and onPostExecute still redraws.
							NotificationPresenter presenter = new NotificationPresenter(event.getNotification(), 1);
							if (presenter.isValid()) {
								updatedData = new ActivityData(notification, presenter);
							}
							updated = true;

						} catch (Exception ex) {
							ExceptionHandler.sendException(ex);
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void aVoid) {
						super.onPostExecute(aVoid);
						ThreadUtil.postToUiThread(() -> {
							if (updated) {
								if (updatedData != null) {
									activityData = updatedData;
								}
								// The event's notification replaces the field even when the
								// presenter was invalid, so the subtitle time and card details
								// follow the newer notification.
								notification = event.getNotification();
								activityData.setNotification(notification);
							}

							setTitle(activityData.getLabel());

							String time = TimeUtil.formatDateFromISOString(notification.lastUpdated);
							setSubtitle(time);

							// After an update, activityData holds the event's notification, which
							// has items, so setCardDetails recomputes the flag as true and picks
							// the thumbnail layout.
							setCardDetails();
						});
					}
				}.executeOnExecutor(ListElementExecutor.getExecutor());
			}
		}
	}
}
