/*
 * Feed card that shows a notification as a single title line with a fixed auto-hide icon and a
 * "view" button. init picks one of two layouts depending on shouldLoadDemo(), inflates it with no
 * parent and wraps the view in the card. setupElements finds and styles the button before the base
 * setup runs. setDescription fills the title, hides the other text rows and wires the button to
 * log an analytics event and then call onClickAction.
 */
package com.brivora.shoto.views.listElements.feed;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.views.images.AvatarIconViewThinBordered;
import com.brivora.shoto.views.textViews.BaseTextView;

public class AutoHideCard extends FeedElement {

    protected BaseTextView actionButton;

    //region -- INITIALIZERS --
    protected AutoHideCard(View v) {
        super(v);
    }

    /**
     * With a null parent the layout's root view is not attached, so the card's holder decides
     * where the view goes.
     */
    public static AutoHideCard init(Context context) {
        int layoutId = shouldLoadDemo() ? R.layout.list_item_feed_element_action_demo : R.layout.list_item_feed_element_action;
        View cardView = LayoutInflater.from(context).inflate(layoutId, null);
        return new AutoHideCard(cardView);
    }
    //endregion

    @Override
    protected void setupElements(View v) {
        // The button is found and styled before super.setupElements, so the field is already set
        // while the base setup runs.
        actionButton = (BaseTextView) v.findViewById(R.id.actionButton);
        actionButton.setBackgroundResource(R.drawable.button_blue_gradient_rounded);
        actionButton.setTextColor(Util.getColor(R.color.white));

        super.setupElements(v);
    }

    /**
     * Left empty so no text task runs; all text for this card comes from setDescription.
     */
    @Override
    protected void launchTextTask() {
        //do nothing
    }

    @Override
    protected void setDescription(SpannableString description) {
        super.setDescription(description);

        // Only the title shows the description; message and subtitle are hidden so the card stays
        // one line.
        title.setText(description);
        message.setVisibility(View.GONE);
        subtitle.setVisibility(View.GONE);

        // Only the thin-bordered avatar type has its border made transparent; other avatar types
        // keep their own border.
        if(avatar instanceof AvatarIconViewThinBordered)
            ((AvatarIconViewThinBordered) avatar).setBorderColor(Util.getColor(R.color.transparent));
        avatar.setCustomAvatar(R.drawable.shoto_icon_auto_hide);

        actionButton.setText(Util.getString(R.string.view));
        // Each call replaces the button's listener, so a rebound card never keeps an older click
        // action.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsLib.track("viewhiddenphoto");
                onClickAction();
            }
        });
        actionButton.setVisibility(View.VISIBLE);
    }
}
