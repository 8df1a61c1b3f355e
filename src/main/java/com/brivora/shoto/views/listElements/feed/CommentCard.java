/*
 * Feed card for a comment on an asset. It shows the comment text, a reply action that opens the
 * asset's comments tab, and a share button only when the current user owns the asset.
 * setupElements finds its two text views before the base setup runs. setDescription builds the
 * cover and card details itself and then fills in the comment.
 */
package com.brivora.shoto.views.listElements.feed;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.views.listElements.profile.ProfileAvatarElement;
import com.brivora.shoto.views.textViews.BaseTextView;

public class CommentCard  extends ProfileAvatarElement {

    BaseTextView tvCommentMessage;
    BaseTextView tvReply;

    protected CommentCard(View v) {
        super(v);

    }

    public static CommentCard init(Context context) {
        View cardView = LayoutInflater.from(context).inflate(R.layout.list_item_feed_like_comment_card_demo, null);
        return new CommentCard(cardView);
    }

    @Override
    protected void setupElements(View v) {
        // Assigned before super.setupElements, so both views are already set while the base setup
        // runs.
        tvCommentMessage = v.findViewById(R.id.tv_comment_message);
        tvReply = v.findViewById(R.id.tv_reply);
        super.setupElements(v);
    }

    @Override
    protected void setClickListeners(View v) {
        super.setClickListeners(v);
        tvReply.setOnClickListener(view -> {
            // The reply link opens the comments tab for this card's asset, with the final argument
            // set to true.
            presenter.openCommentsTab(view.getContext(), asset,true);
        });
    }

    @Override
    protected void setDescription(SpannableString description) {
        // The cover is set before the card details, followed by the comment text.
        setCoverDetails();
        setCardDetails(description);

        tvCommentMessage.setText(notification.message);
        boolean shouldAllowShare;
        // Share is visible only when the current user's id equals the asset owner's id.
        shouldAllowShare = Constants.user_id().equals(asset.getUserId());

        imageShare.setVisibility(shouldAllowShare ? View.VISIBLE : View.GONE);
    }

}
