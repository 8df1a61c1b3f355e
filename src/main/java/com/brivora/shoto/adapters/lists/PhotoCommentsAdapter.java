/*
 * Backs a list of photo comments, drawing each with a PhotoCommentElement next to its author: a
 * friend from the map passed to setData, or a social user looked up by id. setData replaces both
 * the list and the map, addItem appends one comment, and both redraw the list.
 */
package com.brivora.shoto.adapters.lists;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brivora.shoto.lib.cache.SocialUserCache;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.PhotoComment;
import com.brivora.shoto.models.SocialUser;
import com.brivora.shoto.views.listElements.comments.PhotoCommentElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoCommentsAdapter extends BaseAdapter {
	Context context;
	List<PhotoComment> data;
	/**
	 * Keyed by user id; filled by setData and read by getFriend.
	 */
	Map<String, Friend> friendHash;
	
	public PhotoCommentsAdapter(Context context) {
		this.context = context;
		this.data = new ArrayList<PhotoComment>();
		this.friendHash = new HashMap<String, Friend>();
	}

	public void setData(List<PhotoComment> data, Map<String, Friend> friendHash) {
		this.data = data;
		this.friendHash = friendHash;
		super.notifyDataSetChanged();
	}
	
	/**
	 * Appends to whichever list setData last passed in, so that list must allow adding.
	 */
	public void addItem(PhotoComment comment) {
		data.add(comment);
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public PhotoComment getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
        // A comment without photoCommentId gets its id by hashing the string userId|startedAt, for
        // example "u1|1700". Because hasStableIds returns true, this id has to stay the same until
        // the comment gets a real id.
        PhotoComment item = getItem(position);
        if (item.photoCommentId == null) {
            return (item.userId + "|" + item.startedAt).hashCode();
        }
        return item.getId();
	}

	private Friend getFriend(String userId) {
		return friendHash.get(userId);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PhotoCommentElement listElement = createView(convertView);
		PhotoComment comment  = getItem(position);

        // A comment with neither userId nor socialUserId set is returned without a setComment
        // call.
        if (comment.userId != null) {
            Friend user = getFriend(comment.userId);
            // user is null when the map has no entry for this userId.
            listElement.setComment(comment, user);
        } else if (comment.socialUserId != null) {
            // Checks SocialUser's own search first, then fetches the details and caches them in
            // SocialUserCache; a failed fetch leaves socialUser null.
            SocialUser socialUser = SocialUser.searchById(comment.socialUserId);
            if (socialUser == null) {
                socialUser = SocialUser.fetchDetails(comment.socialUserId);
                if (socialUser != null) {
                    SocialUserCache.getInstance().put(comment.socialUserId, socialUser);
                }
            }
            listElement.setComment(comment, socialUser);
        }

        return listElement;
	}
	
	/**
	 * Reuses convertView as it is, so every view recycled into this list must be a
	 * PhotoCommentElement.
	 */
	private PhotoCommentElement createView(View convertView) {
		PhotoCommentElement commentElement;
		if (convertView == null) {
			commentElement = new PhotoCommentElement(context);
		} else
			commentElement  = (PhotoCommentElement) convertView;
		return commentElement;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return true;
	}
}
