/*
 * Shows photos in a RecyclerView of TogglePhotoView cells that mark which photos are selected and
 * pass taps to a listener. setData supplies the photos and, optionally, the selected ones. The
 * selection is only read here to set each cell's initial state; handling the tap is left to the
 * listener.
 */
package com.brivora.shoto.adapters.lists;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.images.TogglePhotoView;

import java.util.ArrayList;
import java.util.List;

public class PhotoSelectorAdapter extends RecyclerView.Adapter<PhotoSelectorAdapter.ViewHolder> {
	/**
	 * Both sizes are overwritten by the constructor's width and height.
	 */
	int ITEM_WIDTH = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getWidth();
	int ITEM_HEIGHT = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getHeight();

	PhotoSelectorAdapterListener listener = null;

	List<Photo> photos;
	/**
	 * Checked with contains, so whether a cell shows as selected depends on Photo's equals.
	 */
	List<Photo> selectedPhotos;

	public PhotoSelectorAdapter(int width, int height) {
		// Stable ids come from each photo's getId, read in getItemId.
		super.setHasStableIds(true);
		this.ITEM_WIDTH = width;
		this.ITEM_HEIGHT = height;
		this.photos = new ArrayList<Photo>();
		this.selectedPhotos = new ArrayList<Photo>();
	}

	/**
	 * Clears any selection, unlike the two-argument form.
	 */
	public void setData(List<Photo> photos) {
		this.photos = photos;
		selectedPhotos = new ArrayList<Photo>();
		super.notifyDataSetChanged();
	}

	public void setData(List<Photo> photos, List<Photo> selectedPhotos) {
		this.photos = photos;
		this.selectedPhotos = selectedPhotos;
		// A null selection becomes an empty list, so the contains call in onBindViewHolder can
		// run.
		if (this.selectedPhotos == null)
			this.selectedPhotos = new ArrayList<Photo>();
		super.notifyDataSetChanged();
	}

	@Override
	public PhotoSelectorAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		TogglePhotoView toggle = new TogglePhotoView(viewGroup.getContext());
		toggle.setToggleImageResources(R.drawable.shoto_icon_checked_blue_circle, 0);
		// Each cell fills the width but has a fixed height; setDimensions gets both sizes.
		toggle.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ITEM_HEIGHT));
		toggle.setDimensions(ITEM_WIDTH, ITEM_HEIGHT);
		return new PhotoSelectorAdapter.ViewHolder(toggle);
	}

	@Override
	public int getItemCount() {
		return photos.size();
	}

	@Override
	public void onBindViewHolder(final PhotoSelectorAdapter.ViewHolder holder, final int position) {
		TogglePhotoView toggle = holder.imageView;
		Photo photo = photos.get(position);
		// Loads the thumbnail size, with a light shadow color as the placeholder.
		toggle.loadAsset(photo, BaseImageView.size.thumbnail, new ColorDrawable(Util.getColor(R.color.shadow_black10)), 0);
		toggle.setInitialState(selectedPhotos.contains(photo));
		toggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					// Uses the position fixed at bind time; the listener receives the photo as an
					// AssetInterface.
					listener.onItemClick(photos.get(position));
				}
			}
		});
	}

	@Override
	public long getItemId(int position) {
		return photos.get(position).getId();
	}

	/*
	  Listener / Interface
	 */
	public void setListener(PhotoSelectorAdapterListener listener) {
		this.listener = listener;
	}

	public interface PhotoSelectorAdapterListener {
		void onItemClick(AssetInterface photo);
	}

	/*
	  View Holder
	 */
	class ViewHolder extends RecyclerView.ViewHolder {
		TogglePhotoView imageView;

		public ViewHolder(TogglePhotoView itemView) {
			super(itemView);
			imageView = itemView;
		}
	}
}
