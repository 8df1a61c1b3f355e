/*
 * Shows a feed card built on the profile-avatar element that adds comment and share icons. init
 * inflates a demo or a regular layout, depending on shouldLoadDemo, and wraps the inflated view in
 * a new card. setupElements finds both icons before handing off to the parent's setup. A tap on
 * the comment icon asks the presenter to open the comments tab for the card's asset.
 * setDescription fills the title and message, or invalidates the notification when there is no
 * text.
 */
package com.brivora.shoto.views.listElements.feed;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.views.images.BaseAppCompatImageView;
import com.brivora.shoto.views.listElements.profile.ProfileAvatarElement;

public class LikeCard extends ProfileAvatarElement {

    AssetInterface asset;
    BaseAppCompatImageView imageComment, imageShare;

    protected LikeCard(View view) {
        super(view);
    }

    public static LikeCard init(Context context) {
        int layoutResourceId = shouldLoadDemo() ? R.layout.list_item_feed_like_comment_card_demo : R.layout.list_item_feed_like_comment_card;
        View cardView = LayoutInflater.from(context).inflate(layoutResourceId, null);
        return new LikeCard(cardView);
    }

    @Override
    protected void setupElements(View view) {
        // Both icons are assigned before super.setupElements runs, so they are already set for
        // anything the parent's setup does next.
        this.imageComment = view.findViewById(R.id.image_comment);
        this.imageShare = view.findViewById(R.id.image_share);
        super.setupElements(view);
    }

    @Override
    protected void setClickListeners(View view) {
        // The context is read from itemView when the tap happens, not when the listener is
        // created.
        this.imageComment.setOnClickListener(view1 -> presenter.openCommentsTab(itemView.getContext(), asset, true));
    }

    @Override
    protected void setDescription(SpannableString description) {
        // With a null description the text views are left as they are and only the notification is
        // invalidated.
        if (description == null) {
            notification.invalidate();
        } else {
            // The title may have been hidden earlier, so it is made visible again before it gets
            // the cover title.
            if (this.title.getVisibility() == View.GONE) this.title.setVisibility(View.VISIBLE);
            this.title.setText(this.notification.getnCoverTitle());
            this.message.setText(description);
            // Selecting the TextView lets it scroll as a marquee when its layout uses marquee
            // ellipsizing.
            this.message.setSelected(true);
        }
    }
}
