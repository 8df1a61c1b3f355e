/*
 * Adapts the inherited friend action button for inviting: it swaps the done image for an invite
 * tick and can restyle the button as a transparent, white-outlined invite button.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.util.AttributeSet;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;

public class InviteActionButton extends AnyOtherFriendActionButton{


    public InviteActionButton(Context context) {
        super(context);
    }

    public InviteActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs the base initialization first, then replaces the done image with the invite tick.
     */
    @Override
    protected void init(Context context) {
        super.init(context);

        doneImage.setImageResource(R.drawable.shoto_icon_ob_invite_tick);
    }

    /**
     * Overrides the base invite setup: makes the view background transparent, passes 0 to
     * setTitleIcon, and shows the uppercase invite label in white on a white rounded border.
     */
    @Override
    public void setupInvite() {
        setViewBackgroundColor(Util.getColor(R.color.transparent));
        setTitleIcon(0);
        alphaBaseButton.setTextColor(Util.getColor(R.color.white));
        alphaBaseButton.setBackgroundResource(R.drawable.border_white_rounded_corners);
        alphaBaseButton.setText(Util.getString(R.string.invite).toUpperCase());
    }

}
