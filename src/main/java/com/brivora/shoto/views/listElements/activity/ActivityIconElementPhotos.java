/*
 * Binds an activity row with a photo grid and a header icon, which shows the share drawable for
 * shared-photo and envelope notifications. The element registers itself with the EventBus when
 * built and starts a details task whose background step does nothing. addEventsToActivity lets
 * callers queue analytics on the detail screen's activity tab or send them at once.
 */
package com.brivora.shoto.views.listElements.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.brivora.shoto.DetailViewActivityNew;
import com.brivora.shoto.R;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.pojo.ActivityFragmentEventModal;
import com.brivora.shoto.threads.queues.executors.ListElementExecutor;
import com.brivora.shoto.views.images.BaseAppCompatImageView;

public class ActivityIconElementPhotos extends ActivityElementPhotos {
	BaseAppCompatImageView headerIcon;

	protected ActivityIconElementPhotos(View itemView) {
		super(itemView);
		EventBus.getDefault().register(this);
	}

	public static ActivityIconElementPhotos init(Context context) {
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		return new ActivityIconElementPhotos(layoutInflater.inflate(
				R.layout.list_item_activity_icon_photos,
				null));
	}

	@Override
	protected void setupElements(View rootView) {
		super.setupElements(rootView);
		headerIcon = (BaseAppCompatImageView) rootView.findViewById(R.id.headerIcon);
	}

	@Override
	protected void setAvatar(Friend friend) {

		// Any other kind leaves headerIcon unchanged; the wallpaper subclass sets its own
		// drawables before falling back here.
		if (notification.kind(States.notificationType.sharedPhoto) ||
				notification.kind(States.notificationType.sharedTaggedPhotos) ||
				notification.kind(States.notificationType.envelopeFirstPhoto) ||
				notification.kind(States.notificationType.envelopePhotosAdded)) {
			headerIcon.setImageResource(R.drawable.shoto_icon_activity_share);
		}

	}

	/**
	 * Empty, so no avatar view is prepared for this row type.
	 */
	@Override
	protected void setupAvatarView() {
	}

	@Override
	protected void launchActivityDetailsTask() {
		textTask = new ActivityDetailsTask();
		textTask.executeOnExecutor(ListElementExecutor.getExecutor());
	}

	@Override
	public void clearView() {
		// Only the two flags are reset; the parent's clearView is not called.
		dismissedCard = false;
		handlingClick = false;
	}

	protected void addEventsToActivity(final ActivityFragmentEventModal eventModal) {
		// Outside DetailViewActivityNew, the event is neither queued nor tracked.
		if (headerIcon.getContext() instanceof DetailViewActivityNew) {
			DetailViewActivityNew detailViewActivityNew = (DetailViewActivityNew) headerIcon.getContext();

			// Tab 0 is the activity tab; events are queued there, otherwise tracked directly
			if (detailViewActivityNew.getCurrentActiveTab() == 0) {
				detailViewActivityNew.addEventsForActivityFragment(eventModal);
			} else {
				AnalyticsLib.track(eventModal.getEventName(), eventModal.getEventProperties());
			}
		}
	}

	protected class ActivityDetailsTask extends ActivityElement.ActivityDetailsTask {


		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// No background work; the inherited onPostExecute does the UI step.
			return null;
		}
	}

}
