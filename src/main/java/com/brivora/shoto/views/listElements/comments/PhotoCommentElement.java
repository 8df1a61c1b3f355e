/*
 * Inflates a comment row layout into itself and fills in a PhotoComment's time, author name and
 * message, plus an avatar taken from either a Friend or a SocialUser. All three constructors lead
 * into init, which inflates getLayout() and then looks up the child views. Subclasses can swap in
 * another layout as long as it keeps the same view IDs.
 */
package com.brivora.shoto.views.listElements.comments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.PhotoComment;
import com.brivora.shoto.models.SocialUser;
import com.brivora.shoto.views.images.AvatarIconView;
import com.brivora.shoto.views.textViews.BaseTextView;
import com.vanniktech.emoji.EmojiTextView;

public class PhotoCommentElement extends RelativeLayout {
    Context context;

    AvatarIconView avatar;
    BaseTextView commentTime;
    BaseTextView commentOwner;
    EmojiTextView commentMessage;

    PhotoComment comment;

    public PhotoCommentElement(Context context) {
        super(context);
        init(context);
    }

    public PhotoCommentElement(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PhotoCommentElement(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Can be overridden. The returned layout must contain avatarIcon, commentTime, commentOwner
     * and commentMessage views of the cast types, or setupViews fails.
     */
    protected int getLayout() {
        return R.layout.list_item_photo_comment_new;
    }

    private void init(Context context) {
        this.context = context;
        // Attaching to this element (true) makes the inflated views its children, so findViewById
        // in setupViews can find them.
        LayoutInflater.from(context).inflate(getLayout(), this, true);
        setupViews();
    }

    private void setupViews() {
        avatar = (AvatarIconView) findViewById(R.id.avatarIcon);
        commentTime = (BaseTextView) findViewById(R.id.commentTime);
        commentOwner = (BaseTextView) findViewById(R.id.commentOwner);
        commentMessage = (EmojiTextView) findViewById(R.id.commentMessage);
    }

    public void setComment(PhotoComment photoComment, Friend friend) {
        this.comment = photoComment;
        commentTime.setText(comment.getFormattedDate());
        commentOwner.setText(comment.getName());
        commentMessage.setText(comment.message);

        setFonts();

        // comment.userId must be non-null here. The result tells setFriend whether the avatar
        // belongs to the signed-in user.
        boolean isUserLocal = comment.userId.equals(Constants.user_id());
        avatar.setFriend(friend, isUserLocal);
    }

    public void setComment(PhotoComment photoComment, SocialUser user) {
        this.comment = photoComment;
        commentTime.setText(comment.getFormattedDate());
        commentOwner.setText(comment.getName());
        commentMessage.setText(comment.message);

        setFonts();

        // Unlike the Friend overload, a null user skips the avatar update, so the avatar keeps
        // whatever it last showed.
        if (user != null) {
            avatar.setSocialUser(user);
        }
    }

    private void setFonts() {
        String test = comment.photoCommentId;
    }

    /**
     * These getters expose the child views so callers can restyle them directly.
     */
    public AvatarIconView getAvatar() {
        return avatar;
    }

    public BaseTextView getCommentTime() {
        return commentTime;
    }

    public BaseTextView getCommentOwner() {
        return commentOwner;
    }

    public EmojiTextView getCommentMessage() {
        return commentMessage;
    }
}
