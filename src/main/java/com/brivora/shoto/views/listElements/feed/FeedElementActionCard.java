/*
 * Adds an action button to a feed card. Its label depends on the notification kind, its taps
 * follow the same path as a card tap, and the base background text task is switched off.
 */
package com.brivora.shoto.views.listElements.feed;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.views.textViews.BaseTextView;

public class FeedElementActionCard extends FeedElement {
    protected BaseTextView actionButton;


    protected FeedElementActionCard(View rootView) {
        super(rootView);
    }

    public static FeedElementActionCard init(Context context) {
        int feedCardActionLayout = shouldLoadDemo() ? R.layout.list_item_feed_element_action_demo : R.layout.list_item_feed_element_action;
        return new FeedElementActionCard(LayoutInflater.from(context).inflate(feedCardActionLayout, null));
    }

    @Override
    protected void setupElements(View rootView) {
        // Assigned before the base setup, so the field is already set while the rest of the setup
        // chain runs inside the base constructor.
        actionButton = (BaseTextView) rootView.findViewById(R.id.actionButton);
        super.setupElements(rootView);
    }

    @Override
    protected void setDescription(SpannableString description) {
        super.setDescription(description);
        // Photo requests and realtime discover cards get an upper-case share label; all other
        // kinds get the view label.
        if (notification.kind(States.notificationType.photosRequest) || notification.kind(States.notificationType.discoverRealtime)) {
            actionButton.setText(Util.getString(R.string.share).toUpperCase());
        } else {
            actionButton.setText(Util.getString(R.string.view));
        }
        // Button taps go through onClickAction, so the click guard, the seen report and the
        // analytics apply to them too.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAction();
            }
        });
        actionButton.setVisibility(View.VISIBLE);
    }

    /**
     * With this override, setDetails still cancels any earlier task but starts no new one.
     */
    @Override
    protected void launchTextTask() {
        //This should remain empty
    }

}
