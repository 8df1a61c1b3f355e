/*
 * Feed card for event-join notifications: it shows the description, the cover title and the
 * last-updated date, and a tap on the card opens the event view. init chooses a demo or a regular
 * layout according to shouldLoadDemo. The action button reads Submit for envelopeJoined and View
 * otherwise, and is hidden for friendJoinedEnvelope. A button tap runs onButtonClickAction, which
 * ignores repeat taps and taps while the dismiss view shows, then hands off to the notification's
 * own intent.
 */
package com.brivora.shoto.views.listElements.feed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;

import com.brivora.shoto.EventViewActivityNew;
import com.brivora.shoto.R;
import com.brivora.shoto.lib.SoundHelper;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.views.textViews.BaseTextView;

// feed card for joined-event notifications

public class JoinedEventCard extends FeedElement {

    protected BaseTextView actionButton;

    protected JoinedEventCard(View rootView) {
        super(rootView);
    }

    public static JoinedEventCard init(Context context) {
        final int layout = shouldLoadDemo() ? R.layout.list_item_feed_joined_event_demo : R.layout.list_item_feed_joined_event;
        View view = LayoutInflater.from(context).inflate(layout, null);
        return new JoinedEventCard(view);
    }

    @Override
    protected void setupElements(View rootView) {
        // Assigned before super.setupElements runs.
        actionButton = rootView.findViewById(R.id.actionButton);
        super.setupElements(rootView);

    }

    @Override
    protected void setDescription(SpannableString description) {
        // A null description marks the notification invalid and leaves the card's views as they
        // were.
        if (description == null) {
            notification.invalidate();
            return;
        }
        title.setText(description);
        message.setText(notification.getnCoverTitle());
        final String updatedDate = TimeUtil.formatDateFromISOString(notification.lastUpdated);
        subtitle.setText(updatedDate);
        if (notification.kind(States.notificationType.envelopeJoined)) {
            actionButton.setText(Util.getString(R.string.submit));
        } else {
            actionButton.setText(Util.getString(R.string.view));
        }
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClickAction();
            }
        });
        if (notification.kind(States.notificationType.friendJoinedEnvelope)) {
            actionButton.setVisibility(View.GONE);
        } else {
            actionButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Empty, so no background text task runs for this card.
     */
    @Override
    protected void launchTextTask() {

    }

    @Override
    public void handleClick() {
        AnalyticsLib.track("JoinedEventCard_Tapped");
        AnalyticsLib.track("JoinEventCard_Tapped");
        // Analytics are sent even when no notification is bound; only the navigation is skipped.
        if (notification == null)
            return;
        // An unread notification is marked read, with internalRead cleared, and saved before the
        // event view opens.
        if (notification.unread()) {
            notification.internalRead = false;
            notification.read = true;
            notification.save();
        }
        final Bundle args = new Bundle();
        args.putString(States.extras.envelopeId.value(), notification.targetId);
        final Intent intent = new Intent(itemView.getContext(), EventViewActivityNew.class);
        // REORDER_TO_FRONT brings an existing event view activity to the front instead of stacking
        // another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtras(args);
        itemView.getContext().startActivity(intent);
    }

    protected void onButtonClickAction() {
        // The flag is set across the synchronous steps below and cleared at the end.
        if (handlingClick) {
            return;
        }
        if (isShowingDismissView()) {
            return;
        }
        SoundHelper.getInstance().playTap();
        handlingClick = true;

        // The view status and the event are sent before the notification's intent starts.
        sendViewStatus();

        
        sendEvent();

        handleButtonClick();

        handlingClick = false;
    }

    protected void handleButtonClick() {
        notification.startIntent(itemView.getContext());
    }
}
