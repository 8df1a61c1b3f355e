/*
 * Shows a white section header with a title and an optional toggle, inflated straight into this
 * RelativeLayout. The constructor inflates the layout chosen by getLayout, sets the toggle's
 * images and hides the toggle, so callers use showToggler to bring it up. Two fixed title keys are
 * replaced by localized strings.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.ToggleImageCallback;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.views.images.ToggleImageView;

public class FriendShareHeaderView extends RelativeLayout {
    /**
     * This item has some views set visibility to GONE
     */

    ToggleImageView toggle;
    TextView headerTitle;


    public FriendShareHeaderView(Context context) {
        super(context);
        init(context);
    }

    protected void init(Context context) {
        // With attachToRoot true the call returns this view itself, so the white background covers
        // the whole header.
        View view = LayoutInflater.from(context).inflate(getLayout(), this, true);
        view.setBackgroundColor(Util.getColor(R.color.white));
        headerTitle = (TextView) view.findViewById(R.id.headerTitle);
        toggle = (ToggleImageView) view.findViewById(R.id.toggle);
        toggle.setImageResources(R.drawable.shoto_icon_checked_blue_circle, R.drawable.shoto_icon_unchecked_blue);
        resetElement();
    }

    public void resetElement() {
        hideToggler();
    }

    public void setTitle(String title) {
        // title must not be null. "OLD MATCHES" and "NEW MATCHES" are swapped for localized text;
        // any other title is shown as given.
        if (title.equals("OLD MATCHES")) {
            title = Util.getString(R.string.suggestion_to_share);
        } else if (title.equals("NEW MATCHES")) {
            title = Util.getString(R.string.new_share_suggestions);
        }
        headerTitle.setText(title);
    }

    public void hideToggler() {
        toggle.setVisibility(GONE);
    }

    public void showToggler() {
        toggle.setVisibility(VISIBLE);
    }

    public void setToggleState(boolean state) {
        toggle.setInitialState(state);
    }

    public void setToggleListener(ToggleImageCallback toggleImageCallback) {
        // A null callback keeps the current listener.
        if (toggleImageCallback != null) {
            toggle.setOnToggleListener(toggleImageCallback);
        }
    }

    public void toggle() {
        if (toggle != null) {
            toggle.toggle();
        }
    }

    /**
     * Called from the constructor, so an override must not read subclass fields, which are not yet
     * set at that point.
     */
    protected int getLayout() {
        return R.layout.view_friend_share_action_header;
    }
}
