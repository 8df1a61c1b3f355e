/*
 * Backs a RecyclerView of photo comments and picks its data source from the asset's owner. When no
 * asset is set, or the asset's user id equals Constants.user_id(), rows come from the PhotoComment
 * list, and commenters are resolved through the Friend map or the social-user lookup. Otherwise
 * rows come from the CommentModelForFriend list. getItemCount and onBindViewHolder apply the same
 * owner test, so the list that is counted is always the list that is indexed when binding.
 */
package com.brivora.shoto.adapters.lists.social;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.GsonModels.CommentModelForFriend;
import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.cache.SocialUserCache;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.PhotoComment;
import com.brivora.shoto.models.SocialUser;
import com.brivora.shoto.views.listElements.comments.PhotoCommentElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SocialComentsAdapter extends RecyclerView.Adapter {

    Context context;
    /**
     * Starts empty, so getItemCount returns 0 until setData is called; onBindViewHolder indexes it
     * by adapter position.
     */
    List<PhotoComment> data = new ArrayList<>();
    //for friend
    List<CommentModelForFriend> commentModelForFriends = new ArrayList<>();
    AssetInterface assetInterface;
    /**
     * Keyed by the commenter's user id; getFriend reads it, and a missing key yields a null Friend
     * for the row.
     */
    Map<String, Friend> friendHash = new HashMap<>();

    public SocialComentsAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the given list and map references without copying them, so a later addItemForUserPhoto
     * appends into the caller's list.
     */
    public void setData(List<PhotoComment> data, Map<String, Friend> hash) {
        this.data = data;
        this.friendHash = hash;
        super.notifyDataSetChanged();
    }

    /**
     * Appends to the current list, so it needs a mutable list; an unmodifiable list passed to
     * setData makes add throw UnsupportedOperationException.
     */
    public void addItemForUserPhoto(PhotoComment photoComment) {
        this.data.add(photoComment);
        super.notifyDataSetChanged();
    }

    /**
     * Rows added here are shown only while the asset belongs to another user; otherwise
     * getItemCount ignores this list.
     */
    public void addItemForFriendPhoto(CommentModelForFriend commentModelForFriend) {
        this.commentModelForFriends.add(commentModelForFriend);
        super.notifyDataSetChanged();
    }


    public void setDataForFriendPhoto(List<CommentModelForFriend> commentModelForFriends){
        this.commentModelForFriends = commentModelForFriends;
        notifyDataSetChanged();
    }


    public class SocialCommentsViewHolder extends RecyclerView.ViewHolder {
        PhotoCommentElement element;

        public SocialCommentsViewHolder(View v) {
            super(v);
            element = v.findViewById(R.id.photo_comment_view);
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_social_comments_view_holder, parent, false);
        return new SocialCommentsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (assetInterface == null)
            bindViewForUserAsset(holder, position);
        else {
            // getUserId() must be non-null, or the equals call throws before either path is
            // chosen.
            if (assetInterface.getUserId().equals(Constants.user_id()))
                bindViewForUserAsset(holder, position);
            else {
                bindViewForFriendAsset(holder, position);
            }
        }
    }

    /**
     * Binds one PhotoComment row: a comment with a userId uses the Friend map, and one with only a
     * socialUserId uses the social user. If both ids are null, the recycled holder is left showing
     * its previous content.
     */
    private void bindViewForUserAsset(RecyclerView.ViewHolder holder, int position) {
        SocialCommentsViewHolder socialCommentsViewHolder = (SocialCommentsViewHolder) holder;
        PhotoCommentElement element = socialCommentsViewHolder.element;
        final PhotoComment photoComment = data.get(position);
        if (photoComment.userId != null) {
            element.setComment(photoComment, getFriend(photoComment.userId));
        } else if (photoComment.socialUserId != null) {
            // Tries the local search first, then fetchDetails, and caches a fetched user so later
            // binds can find it; a user that is still not found is passed to setComment as null.
            SocialUser fbFriend = SocialUser.searchById(photoComment.socialUserId);
            if (fbFriend == null) {
                fbFriend = SocialUser.fetchDetails(photoComment.socialUserId);
                if (fbFriend != null) {
                    SocialUserCache.getInstance().put(photoComment.socialUserId, fbFriend);
                }
            }
            element.setComment(photoComment, fbFriend);
        }
    }

    private void bindViewForFriendAsset(RecyclerView.ViewHolder holder, int position) {
        SocialCommentsViewHolder socialCommentsViewHolder = (SocialCommentsViewHolder) holder;
        PhotoCommentElement commentElement = socialCommentsViewHolder.element;
        // Position indexes commentModelForFriends, matching the count that getItemCount returns
        // for this branch.
        CommentModelForFriend commentModelForFriend = commentModelForFriends.get(position);
        commentElement.getCommentMessage().setText(commentModelForFriend.message);
        commentElement.getCommentOwner().setText(commentModelForFriend.username);
        String time = TimeUtil.formatDateFromISOString(commentModelForFriend.startedAt);
        commentElement.getCommentTime().setText(time);
        // set Avatar
        if (commentModelForFriend.userId.equals(Constants.user_id())) {
            commentElement.getAvatar().setFriend(null, true);
        } else {
            commentElement.getAvatar().setAvatarUrl(commentModelForFriend.avatar);
        }

    }




    private Friend getFriend(String userId) {
        return friendHash.get(userId);
    }

    @Override
    public int getItemCount() {
        // Uses the same owner test as onBindViewHolder: own or unset asset counts data, any other
        // owner counts commentModelForFriends.
        if (assetInterface != null) {
            if (assetInterface.getUserId().equals(Constants.user_id()))
                return data.size();
            return commentModelForFriends.size();
        } else {
            return data.size();
        }
    }

    public void setAssetInterface(AssetInterface assetInterface) {
        this.assetInterface = assetInterface;
    }
}
