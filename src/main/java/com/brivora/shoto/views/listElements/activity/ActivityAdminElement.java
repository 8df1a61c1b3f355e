/*
 * Shows a fixed "submit photos" card whose button posts a SubmitPhotosInEvent for another
 * subscriber to handle; it has no subtitle and starts no details task.
 */
package com.brivora.shoto.views.listElements.activity;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.activities.SubmitPhotosInEvent;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.views.textViews.BaseTextView;

public class ActivityAdminElement extends ActivityElement {

	protected BaseTextView actionButton;

	private Envelope envelope;

	protected ActivityAdminElement(View root) {
		super(root);
		EventBus.getDefault().register(this);
	}

	public static ActivityAdminElement init(Context context) {
		View rootView = LayoutInflater.from(context).inflate(R.layout.list_item_activity_admin_action, null);
		return new ActivityAdminElement(rootView);
	}

	@Override
	protected void setupElements(View rootView) {
		super.setupElements(rootView);

		actionButton = (BaseTextView) rootView.findViewById(R.id.actionButton);
	}

	@Override
	protected void setupCard(View rootView) {
		// The button text and listener are set once, during the base constructor; each bind only
		// makes the button visible again.
		super.setupCard(rootView);

		actionButton.setText(Util.getString(R.string.add_photos));
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The card does nothing else with the tap; handling is left to whoever subscribes
				// to SubmitPhotosInEvent.
				EventBus.getDefault().post(new SubmitPhotosInEvent());
			}
		});
	}

	@Override
	protected void setTitle(SpannableString title) {
		// Ignores the passed label, so a null label never invalidates the notification here.
		this.title.setText(Util.getString(R.string.submit_photos_event));
	}

	public void setEnvelope(Envelope envelope) {
		this.envelope = envelope;
	}

	@Override
	protected void setCardDetails() {
		actionButton.setVisibility(View.VISIBLE);
	}

	@Override
	protected void setSubtitle(String date) {
		// DO NOTHING
	}

	@Override
	protected void launchActivityDetailsTask() {
	}
}
