/*
 * Shows photos and videos as plain thumbnails with their toggles hidden, reusing
 * SelectPhotosAdapter but only reflecting the current selectedAssets and passing each tap to
 * mClickListener with the bound position.
 */
package com.brivora.shoto.adapters.lists;

import android.view.View;

import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.images.TogglePhotoView;
import com.brivora.shoto.views.images.ToggleVideoView;

public class ViewOnlyPhotosAdapter extends SelectPhotosAdapter {
	@Override
	protected void bindPhotoView(final ViewHolder holder, TogglePhotoView element, final int position) {
		// The entry at this position must be a Photo because it is cast without a check;
		// bindVideoView likewise expects a Video.
		Photo photo = (Photo) positionList.get(position);
		element.loadAsset(photo, BaseImageView.size.thumbnail);
		element.setInitialState(selectedAssets.contains(photo));
		element.hideToggle();
		element.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(mClickListener!=null)mClickListener.onItemClick(view, position);
			}
		});
	}

	@Override
	protected void bindVideoView(final ViewHolder holder, ToggleVideoView element, final int position) {
		Video video = (Video) positionList.get(position);
		element.loadAsset(video, BaseImageView.size.thumbnail);
		element.setInitialState(selectedAssets.contains(video));
		element.hideToggle();
		element.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(mClickListener!=null)mClickListener.onItemClick(view, position);
			}
		});
	}
}
