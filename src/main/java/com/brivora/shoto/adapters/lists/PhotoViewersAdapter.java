/*
 * Lists friends as UserElement rows in a RecyclerView, binding each row with setUser and setName.
 */
package com.brivora.shoto.adapters.lists;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.models.Friend;
import com.brivora.shoto.views.listElements.friends.UserElement;

import java.util.ArrayList;
import java.util.List;

public class PhotoViewersAdapter extends RecyclerView.Adapter {
	Context context;
	List<Friend> data;
	
	public PhotoViewersAdapter(Context context) {
		this.context = context;
		this.data = new ArrayList<Friend>();
	}

	/**
	 * Appends to the current list rather than replacing it, so passing the same friends twice
	 * shows them twice.
	 */
	public void setData(List<Friend> data) {
		this.data.addAll(data);
		super.notifyDataSetChanged();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		UserElement userElement = new UserElement(parent.getContext());
		// Full width and content height, so each row takes the height of its UserElement.
		userElement.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		return new PhotoViewersViewHolder(userElement);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Every holder comes from onCreateViewHolder, so both casts hold.
		PhotoViewersViewHolder viewHolder = (PhotoViewersViewHolder) holder;
		UserElement viewerElement = (UserElement) viewHolder.itemView;
		Friend user = data.get(position);
		viewerElement.setUser(user, viewerElement.getContext());
		viewerElement.setName(user.name);
	}

	@Override
	public int getItemCount() {
		return data.size();
	}

	/**
	 * A plain holder; onBindViewHolder reads the row back from itemView.
	 */
	public class PhotoViewersViewHolder extends RecyclerView.ViewHolder {
		public PhotoViewersViewHolder(View itemView) {
			super(itemView);
		}
	}
}
