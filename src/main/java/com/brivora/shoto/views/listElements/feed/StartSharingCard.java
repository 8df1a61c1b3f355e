/*
 * Fills a multi-photo feed card for a shared notification: the self user's or friend's avatar, a
 * cover with assets, title, description and item count, and a button reading Share or View.
 */
package com.brivora.shoto.views.listElements.feed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.models.Friend;

public class StartSharingCard extends FeedElementMultiPhoto {
	protected StartSharingCard(View itemView) {
		super(itemView);
	}
	public static StartSharingCard init(Context context){
		int layoutId = shouldLoadDemo()?R.layout.list_item_feed_multi_photo_demo:R.layout.list_item_feed_multi_photo;
		return new StartSharingCard(LayoutInflater.from(context).inflate(layoutId, null));
	}





	@Override
	protected void setAvatar(Friend friend) {
		// The avatar is set when the friend is the current user or non-null; isSelf returns a
		// Boolean that is unboxed.
		final Boolean sameUserId = notification.isSelf(friend);
		boolean logAvatar = sameUserId || friend!=null;

		if(logAvatar){
			avatar.setFriend(friend, sameUserId);
		}
	}


	@Override
	protected void setCoverDetails(){
		if(!notification.isHasUserShared()) {
			actionButton.setText(Util.getString(R.string.share));
		} else {
			actionButton.setText(Util.getString(R.string.view));
		}

		coverView.setCoverAssets(notification.getCoverAssets());
		coverView.setTitle(notification.getnCoverTitle());
		coverView.setDescription(notification.getnCoverSubtitle());
		// The count is photos plus videos, e.g. 3 photos and 2 videos show 5.
		coverView.setCountText(notification.getPhotoCount() + notification.getVideoCount() );

	}

}
