/*
 * Shows a fixed number of grid slots for a set of photos and videos, and fills the slots past the
 * end of the asset list with empty rounded placeholders. setData hands in the assets and counts,
 * getItemViewType sorts each slot into photo, video or placeholder, and onCreateViewHolder and
 * onBindViewHolder build and fill the matching view. When no click listener is set, each tile
 * calls back onOpenAsset. That method either passes a hidden received photo to a callback or
 * starts SingleImageActivity with the ids of the photos and videos in the list. When the total is
 * larger than the slot count, the last slot shows how many photos remain.
 */
package com.brivora.shoto.adapters.lists;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.R;
import com.brivora.shoto.SingleImageActivity;
import com.brivora.shoto.feature.drag.RvItemClickListener;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.OpenAssetInterface;
import com.brivora.shoto.interfaces.ReceivedPhotoOnClickInterface;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.images.TextPhotoView;
import com.brivora.shoto.views.images.TextVideoView;
import com.brivora.shoto.views.images.TogglePhotoView;
import com.brivora.shoto.views.images.ToggleVideoView;

import java.util.ArrayList;
import java.util.List;

public class PhotosGridAdapter extends RecyclerView.Adapter<PhotosGridAdapter.ViewHolder> implements OpenAssetInterface {

    protected View.OnClickListener listener;
    protected AlbumInterface album;
    protected List<AssetInterface> assets;
    /**
     * Total used for the remaining-photos label; it is set apart from the list, so it may be
     * larger than assets.size().
     */
    protected int totalPhotos;
    protected int myPhotos;
    /**
     * Slot count reported to RecyclerView; it is set once from maxItems and not changed by
     * setData, so with 4 slots and 2 assets, positions 2 and 3 are placeholders.
     */
    protected int itemCount;
    /**
     * When true, onOpenAsset adds the reverse extra to the viewer intent.
     */
    protected boolean reversePhotoIds = true;
    /**
     * When false, photos from received albums that aren't shared with their uploader and aren't
     * the user's own go to onClickInterface instead of opening.
     */
    protected Boolean showReceived = true;
    protected ReceivedPhotoOnClickInterface onClickInterface = null;
    /**
     * Album ids received from others; onOpenAsset checks an asset's album id against this list.
     */
    protected List<String> albumsIdsReceived = new ArrayList<>();
    /**
     * Maps a shared album id to friend user ids; an asset whose user id is listed under its own
     * album counts as shared.
     */
    protected HashArrayList<String, String> sharedAlbumIdToFriendIdsHash = new HashArrayList<>();
    protected String envelopeId = null;
    protected int MAX_ITEMS_TO_SHOW = 4;
    /**
     * Default tile size, taken from the small image size until setDimentions replaces it.
     */
    protected int ITEM_WIDTH = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getWidth();
    protected int ITEM_HEIGHT = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getHeight();
    RvItemClickListener rvItemClickListener;

    public PhotosGridAdapter(int maxItems) {
        // Stable ids let RecyclerView match items across refreshes by getItemId instead of by
        // position.
        super.setHasStableIds(true);
        MAX_ITEMS_TO_SHOW = maxItems;
        itemCount = (MAX_ITEMS_TO_SHOW);
        assets = new ArrayList<>();
        totalPhotos = 0;
        myPhotos = 0;
    }

    public void setEnvelopeId(String envelopeId) {
        this.envelopeId = envelopeId;
    }

    public void setClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    public void setClickListener(RvItemClickListener rvItemClickListener) { this.rvItemClickListener = rvItemClickListener; }

    public void setDimentions(int width, int height) {
        ITEM_WIDTH = width;
        ITEM_HEIGHT = height;
    }

    public void setData(List<AssetInterface> assets, int totalPhotos, int myPhotos) {
        // Keeps the caller's list itself, not a copy, and redraws all slots.
        this.assets = assets;
        this.totalPhotos = totalPhotos;
        this.myPhotos = myPhotos;
        this.notifyDataSetChanged();
    }

    public void setData(List<AssetInterface> assets, int totalPhotos, int myPhotos, Boolean showReceived, List<String> albumOwnerRelationHash, HashArrayList<String, String> sharedAlbumIdToFriendIdsHash) {
        // Stores the filtering state before delegating, so the refresh inside the other overload
        // already sees it.
        this.showReceived = showReceived;
        this.albumsIdsReceived = albumOwnerRelationHash;
        this.sharedAlbumIdToFriendIdsHash = sharedAlbumIdToFriendIdsHash;
        setData(assets, totalPhotos, myPhotos);
    }

    @Override
    public void onOpenAsset(Context context, AssetInterface asset) {
        if (asset == null) {
            return;
        }

        // Received means the asset's album id is non-empty and in the received list; shared means
        // the album is in the shared map and lists the asset's non-empty user id.
        boolean receivedPhoto = !TextUtils.isEmpty(asset.getAlbumId()) && albumsIdsReceived.contains(asset.getAlbumId());
        boolean sharedPhoto = sharedAlbumIdToFriendIdsHash.containsKey(asset.getAlbumId())
                && !TextUtils.isEmpty(asset.getUserId()) && sharedAlbumIdToFriendIdsHash.get(asset.getAlbumId()).contains(asset.getUserId());

        // A hidden received photo goes to the callback and never opens the viewer; without a
        // callback it falls through and opens normally.
        if (!showReceived && receivedPhoto && !sharedPhoto && !asset.isUsers() && onClickInterface != null) {
            onClickInterface.hiddenPhotoOnClick(asset);
            return;
        }
        Intent intent = new Intent(context, SingleImageActivity.class);

        int count = 0;
        int currentPosition = 0;
        List<String> photoIds = new ArrayList<>();
        List<String> videoIds = new ArrayList<>();

        // Walks all assets in order and splits ids into photo and video lists; currentPosition
        // counts every asset, not each list on its own. With [Photo a, Video b, Photo c] and c
        // tapped, photoIds is [a, c], videoIds is [b] and currentPosition is 2.
        for (int i = 0; i < assets.size(); i++) {
            Object o = assets.get(i);
            if (o instanceof AssetInterface) {
                String id = ((AssetInterface) o).getAssetId();
                if (o instanceof Photo) {
                    photoIds.add(id);
                    if (asset.getAssetId().equals(id)) {
                        currentPosition = count;
                    }
                } else if (o instanceof Video) {
                    videoIds.add(id);
                    if (asset.getAssetId().equals(id)) {
                        currentPosition = count;
                    }
                }
                count++;
            }
        }

        intent.putExtra(States.extras.currentPosition.value(), currentPosition);
        intent.putExtra(States.extras.photoIds.value(), photoIds.toArray(new String[photoIds.size()]));
        intent.putExtra(States.extras.videoIds.value(), videoIds.toArray(new String[videoIds.size()]));
        intent.putExtra(States.extras.currentPhotoId.value(), asset.getAssetId());

        if (reversePhotoIds) {
            intent.putExtra(States.extras.reverse.value(), true);
        }

        // An album id takes precedence; an envelope id is sent only when no Album is set and the
        // id is non-empty.
        if (album != null && album instanceof Album) {
            intent.putExtra(States.extras.albumId.value(), ((Album) album).albumId);
        } else if(envelopeId != null && !envelopeId.isEmpty()) {
            intent.putExtra(States.extras.envelopeId.value(), envelopeId);
        }

        context.startActivity(intent);
    }

    /**
     * A position inside the asset list gives 0 for a Photo and 1 for any other asset; a position
     * from assets.size() up to itemCount gives 2.
     */
    @Override
    public int getItemViewType(int position) {
        // 0 = photo, 1 = video, 2 = empty placeholder slot
        if (position < assets.size() || position >= itemCount) {
            AssetInterface currentPhoto = assets.get(position);
            if (currentPhoto instanceof Photo) {
                return 0;
            } else {
                return 1;
            }
        }
        return 2;
    }

    @Override
    public PhotosGridAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PhotosGridAdapter.ViewHolder vh;
        RecyclerView.LayoutParams params;
        // Every view type gets full width and ITEM_HEIGHT as read at this moment, so a later
        // setDimentions call doesn't resize holders that already exist.
        params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, ITEM_HEIGHT);

        if (viewType == 0) {
            TextPhotoView imageView;
            imageView = new TextPhotoView(parent.getContext());
            imageView.setLayoutParams(params);
            imageView.setDimensions(ITEM_WIDTH, ITEM_HEIGHT);
            vh = new PhotosGridAdapter.ViewHolder(imageView);
            return vh;
        } else if (viewType == 1) {
            TextVideoView videoView;
            videoView = new TextVideoView(parent.getContext());
            videoView.setLayoutParams(params);
            videoView.setDimensions(ITEM_WIDTH, ITEM_HEIGHT);
            vh = new PhotosGridAdapter.ViewHolder(videoView);
            return vh;
        } else {
            vh = getEmptyViewHolder(parent.getContext());
            return vh;
        }
    }

    /**
     * Builds a plain View placeholder at the same height as the tiles; onBindViewHolder sets its
     * background.
     */
    protected ViewHolder getEmptyViewHolder(Context context) {
        View empty;
        RecyclerView.LayoutParams params;
        empty = new View(context);
        params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,ITEM_HEIGHT);
        empty.setLayoutParams(params);
        return new ViewHolder(empty);
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Recomputes the type so that the cast below matches the holder built for that type.
        int viewType = getItemViewType(position);
        if (viewType == 0) {
            TextPhotoView photoView = holder.imageView;
            // Holders are recycled, so the previous asset is cleared before this one loads.
            photoView.clearView();
            setPhoto(photoView, (Photo) assets.get(position));

            // Only the last slot gets the overlay, and only when there are more photos than slots.
            // With 4 slots and totalPhotos 10, slot 3 shows 10 - 3 = 7, the photos not covered by
            // the first three tiles.
            if (position == MAX_ITEMS_TO_SHOW - 1 && (MAX_ITEMS_TO_SHOW < totalPhotos)) {
                photoView.setRemainingPhotosView(totalPhotos - (MAX_ITEMS_TO_SHOW - 1));
            }

            // Without an outside listener the tile calls back onOpenAsset on this adapter; with
            // one, clicks go to that listener and onOpenAsset is not wired.
            if (listener == null) {
                photoView.setOpenAssetListener(PhotosGridAdapter.this);
            } else {
                photoView.setOnClickListener(listener);
            }
        } else if (viewType == 1) {
            TextVideoView videoView = holder.videoView;
            videoView.clearView();
            setPhoto(videoView, (Video) assets.get(position));

            // Same overlay rule as for photos.
            if (position == MAX_ITEMS_TO_SHOW - 1 && (MAX_ITEMS_TO_SHOW < totalPhotos)) {
                videoView.setRemainingPhotosView(totalPhotos - (MAX_ITEMS_TO_SHOW - 1));
            }

            if (listener == null) {
                videoView.setOpenAssetListener(PhotosGridAdapter.this);
            } else {
                videoView.setOnClickListener(listener);
            }
        } else {
            // Placeholder slots only get the rounded background; they have no click handling.
            holder.emptyView.setBackgroundResource(R.drawable.empty_view_round_corners);
        }
    }

    @Override
    public long getItemId(int position) {
        // Assets use their model id, while placeholders use their position, so slot 3 returns 3.
        if (position < assets.size()) {
            AssetInterface asset = assets.get(position);
            if (asset instanceof Photo)
                return ((Photo) asset).getId();
            else
                return ((Video) asset).getId();
        }
        return position;
    }

    /**
     * Always loads the thumbnail size, whatever ITEM_WIDTH and ITEM_HEIGHT are.
     */
    private void setPhoto(BaseImageView photoView, AssetInterface photo) {
        photoView.loadAsset(photo, BaseImageView.size.thumbnail);
    }

    public RvItemClickListener getRvItemClickListener() {
        return rvItemClickListener;
    }

    /**
     * Each constructor fills only the field for its view and leaves the others null. Java picks
     * the most specific constructor for the argument's static type, so onBindViewHolder must read
     * the field that matches the view type it created.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextPhotoView imageView;
        private TextVideoView videoView;
        private TogglePhotoView toggleImageView;
        private ToggleVideoView toggleVideoView;
        private View emptyView;

        public ViewHolder(TextPhotoView imageView) {
            super(imageView);
            this.imageView = imageView;
        }

        public ViewHolder(TextVideoView videoView) {
            super(videoView);
            this.videoView = videoView;
        }

        public ViewHolder(TogglePhotoView toggleImageView) {
            super(toggleImageView);
            this.toggleImageView = toggleImageView;
        }

        public ViewHolder(ToggleVideoView toggleVideoView) {
            super(toggleVideoView);
            this.toggleVideoView = toggleVideoView;
        }

        public ViewHolder(View emptyView) {
            super(emptyView);
            this.emptyView = emptyView;
        }

        public TextPhotoView getImageView() {
            return imageView;
        }

        public void setImageView(TextPhotoView imageView) {
            this.imageView = imageView;
        }

        public TextVideoView getVideoView() {
            return videoView;
        }

        public void setVideoView(TextVideoView videoView) {
            this.videoView = videoView;
        }

        public TogglePhotoView getToggleImageView() {
            return toggleImageView;
        }

        public void setToggleImageView(TogglePhotoView toggleImageView) {
            this.toggleImageView = toggleImageView;
        }

        public ToggleVideoView getToggleVideoView() {
            return toggleVideoView;
        }

        public void setToggleVideoView(ToggleVideoView toggleVideoView) {
            this.toggleVideoView = toggleVideoView;
        }

        public View getEmptyView() {
            return emptyView;
        }

        public void setEmptyView(View emptyView) {
            this.emptyView = emptyView;
        }
    }

}
