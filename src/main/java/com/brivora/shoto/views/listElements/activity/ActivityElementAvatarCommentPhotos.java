/*
 * Comment-photos card variant that inflates the avatar comments layout and registers with the
 * event bus, keeping all other behaviour from its base class.
 */
package com.brivora.shoto.views.listElements.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.eventbus.EventBus;

public class ActivityElementAvatarCommentPhotos extends ActivityElementBaseCommentPhotos {

	protected ActivityElementAvatarCommentPhotos(View root) {
		super(root);
		EventBus.getDefault().register(this);
	}

	/**
	 * Inflated with no parent; layout params come from the base setupDimensions.
	 */
	public static ActivityElementAvatarCommentPhotos init(Context context) {
		View rootView = LayoutInflater.from(context).inflate(R.layout.list_item_activity_avatar_comments, null);
		return new ActivityElementAvatarCommentPhotos(rootView);
	}

}
