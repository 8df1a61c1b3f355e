/*
 * Extends the shared friend row with a subtitle, a checked/unchecked toggle and an admin link,
 * next to the inherited action button. setupExtraView finds and wires these views after the base
 * setup, and bindData clears the row through resetElement before the base class binds new data.
 * Callers then switch on what they need, such as the subtitle, the toggle, the admin link or a
 * button mode. The admin link opens the album's web page only once setEnvelope has supplied an
 * envelope.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.view.View;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.ToggleImageCallback;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.util.SupportUtil;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.views.images.ToggleImageView;
import com.brivora.shoto.views.textViews.BaseTextView;

public class FriendShareActionView extends PhotosShareElementFriend {
    /**
     * This one includes a toggle button
     */

    public FriendShareActionView(Context context) {
        super(context);
    }

    public FriendShareActionView(Context context, OnRequestListener listener, int type) {
        super(context, listener, type);
    }

    BaseTextView subtitle;
    ToggleImageView toggle;
    BaseTextView tvAdmin;
    Envelope envelope;

    @Override
    protected void setupExtraView(View view) {
        super.setupExtraView(view);
        subtitle = (BaseTextView) view.findViewById(R.id.subtitle);
        toggle = (ToggleImageView) view.findViewById(R.id.toggle);
        tvAdmin = (BaseTextView) view.findViewById(R.id.tv_admin);
        toggle.setImageResources(R.drawable.shoto_icon_checked_blue_circle, R.drawable.shoto_icon_unchecked_circle_white);
        // The admin link starts hidden; only showAdminButton brings it back.
        tvAdmin.setVisibility(GONE);
        setCLicks();
    }

    private void setCLicks() {
        tvAdmin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an envelope there is no album code, so the tap does nothing.
                if (envelope != null) {
                    AnalyticsLib.appOpen("apadmin");
                    // The page address is the web base URL plus the album code, the signed-in
                    // user's id and the device token as query parameters.
                    String strurl = Constants.getWebBaseUrl() + "m-album?code=" + envelope.code + "&user_id=" + Constants.user_id() + "&token=" + Constants.device_token();
                    SupportUtil.openInBrowser(v.getContext(), strurl);
                }
            }
        });
    }

    @Override
    public void bindData(Object object) {
        // Everything is cleared and any loading state stopped before the base class binds the new
        // item, so state from the previous item does not carry over.
        tvAdmin.setVisibility(GONE);
        resetElement();
        stopButtonLoading();
        super.bindData(object);
    }

    @Override
    public void resetElement() {
        subtitle.setVisibility(GONE);
        // Puts the button back and drops both the button's and the whole row's click handlers, so
        // callers must set them again after each bind.
        alphaBaseButton.setVisibility(VISIBLE);
        alphaBaseButton.setOnClickListener(null);
        setOnClickListener(null);
        hideToggler();
        super.resetElement();
    }


    public void setSubtitle(String txt) {
        subtitle.setVisibility(VISIBLE);
        subtitle.setText(txt);
    }

    public void setupDone() {
        alphaBaseButton.setDone(true);
    }


    public void setupRemindAction() {
        alphaBaseButton.setupRemind2();
    }

    public void setButtonClickListener(OnClickListener clickListener) {
        alphaBaseButton.setOnClickListener(clickListener);
    }

    public void startButtonLoading() {
        alphaBaseButton.startLoading();
    }

    public void stopButtonLoading() {
        alphaBaseButton.stopLoading();
    }

    public void setupShareAndGetAction() {
        alphaBaseButton.setupShareAndGet();
    }

    public void hideRequestedButton() {
        alphaBaseButton.setVisibility(GONE);
    }

    public void showAdminButton() {
        tvAdmin.setVisibility(VISIBLE);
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
        // A null callback keeps the listener already set rather than clearing it.
        if (toggleImageCallback != null) {
            toggle.setOnToggleListener(toggleImageCallback);
        }
    }

    public void toggle() {
        // toggle is assigned only in setupExtraView, so before that this does nothing.
        if (toggle != null) {
            toggle.toggle();
        }
    }

    @Override
    protected int getLayout() {
        // Layout used for this row in place of the base one.
        return R.layout.view_friend_share_action;
    }

    public void setEnvelope(Envelope envelope) {
        this.envelope = envelope;
    }
}
