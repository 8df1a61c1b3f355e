/*
 * Tooltip card with a title, subtitle, avatar and OK button, inflated from an overridable layout
 * directly into this RelativeLayout. Each setter forwards to one child, and the avatar takes
 * either a friend or a custom drawable resource.
 */
package com.brivora.shoto.views.toolTips;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.views.images.AvatarIconView;
import com.brivora.shoto.views.textViews.AlphaBaseText;
import com.brivora.shoto.views.textViews.BaseTextView;

public class TooltipView extends RelativeLayout {
    BaseTextView title;
    BaseTextView subtitle;
    AvatarIconView avatar;
    AlphaBaseText okButton;
    AppCompatImageView imageViewClose;

    public TooltipView(Context context) {
        super(context);
        init(context);
    }

    public TooltipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    protected void init(Context context){
        // Attaching to this means the lookups below search the tooltip's own children.
        LayoutInflater.from(context).inflate(getLayout(), this, true);

        title = findViewById(R.id.title);
        subtitle = findViewById(R.id.subtitle);

        avatar = findViewById(R.id.avatar);
        okButton = findViewById(R.id.okButton);
    }

    public void setTitle(String title){
        this.title.setText(title);
    }

    public void setSubtitle(String subtitle) {
        this.subtitle.setText(subtitle);
    }

    public void setFriend(Friend friend){
        // The flag is true for a null friend or for one whose otherId equals the signed-in user's
        // id; the null check comes first, so a null friend never reaches the field read.
        avatar.setFriend( friend , friend == null || Constants.user_id().equals(friend.otherId) );
    }

    public void setIconResource(int resId) {
        // This shows a fixed image resource in the avatar slot instead of a friend's picture.
        this.avatar.setCustomAvatar(resId);
    }

    public void setButtonClickListener(View.OnClickListener l){
        this.okButton.setOnClickListener(l);
    }
    public void setButtonText(String text){
        this.okButton.setText(text);
    }
    public void setButtonTextColor(int color){ this.okButton.setTextColor(color); }

    protected int getLayout(){
        // Subclasses may supply another layout as long as it defines title, subtitle, avatar and
        // okButton with the same view types.
        return R.layout.shoto_event_admin_tooltip;
    }
}
