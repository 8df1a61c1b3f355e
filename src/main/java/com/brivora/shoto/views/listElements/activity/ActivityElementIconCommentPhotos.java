/*
 * Behaves the same as the base comment card, but inflates an icon-based comment layout and leaves
 * the avatar without the transparent border styling.
 */
package com.brivora.shoto.views.listElements.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.eventbus.EventBus;

public class ActivityElementIconCommentPhotos extends ActivityElementBaseCommentPhotos {

    protected ActivityElementIconCommentPhotos(View v) {
        super(v);
        EventBus.getDefault().register(this);
    }

    public static ActivityElementIconCommentPhotos init(Context context) {
        return new ActivityElementIconCommentPhotos(LayoutInflater.from(context).inflate(R.layout.list_item_activity_icon_comments, null));
    }

    @Override
    protected void setupAvatarView() {

    }
}
