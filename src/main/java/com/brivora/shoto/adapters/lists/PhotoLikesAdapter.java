/*
 * Backs a list of photo likes, drawing each like as a UserElement. The row shows the liking
 * friend's name and avatar when the map passed to setData knows the user, and a generic name
 * otherwise.
 */
package com.brivora.shoto.adapters.lists;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Like;
import com.brivora.shoto.views.listElements.friends.UserElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PhotoLikesAdapter extends BaseAdapter {
	Context context;
	List<Like> data;
	/**
	 * Null until setData; before then data is empty, so getView, the only reader, is not reached.
	 */
	Map<String, Friend> friendHash;
	
	public PhotoLikesAdapter(Context context) {
		this.context = context;
		this.data = new ArrayList<Like>();
	}

	public void setData(List<Like> data, Map<String, Friend> friendHash) {
		this.data = data;
		this.friendHash = friendHash;
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Like getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).getId();
	}

	private Friend getFriend(String userId) {
		return friendHash.get(userId);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserElement like = createView(convertView);
		Like data  = getItem(position);
		Friend user = getFriend(data.userId);
		// With no friend entry, the row reads the "you" string when the like is the user's own and
		// "anonymous" otherwise. It also clears the description a recycled view may still show.
		if (user == null) {
			like.setName(data.isUsers() ? Util.getString(R.string.you) : Util.getString(R.string.anonymous));
			like.getAvatar().setFriend(null, data.isUsers());
			like.setDescription(null);
		} else {			
			like.setUser(user, context);
			like.setName(user.name);
		}
		
		return like;
	}
	
	/**
	 * Casts convertView, so only UserElement views may be recycled into this list.
	 */
	private UserElement createView(View convertView) {
		UserElement like;
		if (convertView == null) {
			like = new UserElement(context);
		} else
			like  = (UserElement) convertView;
		return like;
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
