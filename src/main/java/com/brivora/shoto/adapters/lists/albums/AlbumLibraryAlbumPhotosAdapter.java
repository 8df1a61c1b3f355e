/*
 * Builds a fixed-length preview strip of an album's assets: only the first MAX_ITEMS_TO_SHOW
 * positions are shown, and empty rounded tiles fill the strip when there are fewer assets. setData
 * records the assets, album and total count, then determinePositionType maps positions to assets
 * in typeHash, which getItemViewType, onBindViewHolder and onOpenAsset all read. Tiles are photo
 * or video views. When no click listener is set, tapping a tile calls back into onOpenAsset, which
 * either hands a hidden received asset to a callback or opens SingleImageActivity with the ids of
 * the previewed assets.
 */
package com.brivora.shoto.adapters.lists.albums;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.R;
import com.brivora.shoto.SingleImageActivity;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.OpenAssetInterface;
import com.brivora.shoto.interfaces.ReceivedPhotoOnClickInterface;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.images.TextPhotoView;
import com.brivora.shoto.views.images.TextVideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AlbumLibraryAlbumPhotosAdapter extends RecyclerView.Adapter<AlbumLibraryAlbumPhotosAdapter.ViewHolder>
      implements OpenAssetInterface {

    public static final int VIEW_TYPE_EMPTY = 0;
    public static final int VIEW_TYPE_PHOTO = 1;
    public static final int VIEW_TYPE_VIDEO = 2;
    /**
     * Optional click handler; when set, it replaces the adapter's own open-asset handling on every
     * photo and video tile.
     */
    View.OnClickListener listener;
    /**
     * When false, assets from received albums can be routed to onClickInterface instead of being
     * opened; see onOpenAsset.
     */
    Boolean showReceived = true;
    ReceivedPhotoOnClickInterface onClickInterface = null;
    List<String> albumsIdsReceived = new ArrayList<>();
    HashArrayList<String, String> sharedAlbumIdToFriendIdsHash = new HashArrayList<>();
    /**
     * Set both counts through setDefaultMaxItems before calling setData, because
     * determinePositionType and getItemCount read MAX_ITEMS_TO_SHOW.
     */
    int DEFAULT_MAX_ITEMS_TO_SHOW = 3;
    int MAX_ITEMS_TO_SHOW = DEFAULT_MAX_ITEMS_TO_SHOW;
    /**
     * Tile size defaults to the small image dimensions. setDimensions only affects tiles created
     * afterwards, since onCreateViewHolder reads these values.
     */
    int ITEM_WIDTH = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getWidth();
    int ITEM_HEIGHT = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getHeight();
    AlbumInterface album;
    List<AssetInterface> assets = new ArrayList<>();
    /**
     * Maps position to asset, with keys 0 to n-1 filled in order, so its size equals the number of
     * filled tiles.
     */
    HashMap<Integer, Object> typeHash = new HashMap<>();
    /**
     * The album's full asset count, which can exceed assets.size(); it drives the remaining-count
     * overlay on the last tile.
     */
    int totalPhotos = 0;

    public AlbumLibraryAlbumPhotosAdapter() {
        // Stable ids come from getItemId, which uses each asset's model id.
        super.setHasStableIds(true);
    }

    public void setClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    public void setDefaultMaxItems(int maxItems) {
        MAX_ITEMS_TO_SHOW = maxItems;
        DEFAULT_MAX_ITEMS_TO_SHOW = maxItems;
    }

    public void setDimensions(int width, int height) {
        ITEM_WIDTH = width;
        ITEM_HEIGHT = height;
    }

    public void setData(List<AssetInterface> assets, int totalPhotoCount, AlbumInterface album) {
        this.assets = assets;
        this.album = album;
        this.totalPhotos = totalPhotoCount;
        determinePositionType();
        notifyDataSetChanged();
    }

    /**
     * Stores the received-album filter state first, so it is in place when the delegated setData
     * recomputes positions and refreshes.
     */
    public void setData(List<AssetInterface> assets, int totalPhotoCount, AlbumInterface album, Boolean showReceived,
                        ReceivedPhotoOnClickInterface onClickInterface, List<String> albumsIdsReceived,
                        HashArrayList<String, String> sharedAlbumIdToFriendIdsHash) {
        this.showReceived = showReceived;
        this.onClickInterface = onClickInterface;
        this.albumsIdsReceived = albumsIdsReceived;
        this.sharedAlbumIdToFriendIdsHash = sharedAlbumIdToFriendIdsHash;
        setData(assets, totalPhotoCount, album);
    }

    /**
     * Fills typeHash with at most MAX_ITEMS_TO_SHOW assets in list order. Example with a max of 3:
     * five assets give limit 3 and lastIndex 2, so the loop maps positions 0 and 1 and the final
     * step maps position 2 to asset 2. One asset gives lastIndex 0, so it is mapped only when
     * totalPhotos is above zero. An empty list gives lastIndex -1 and no entries.
     */
    private void determinePositionType() {
        int itemCount = MAX_ITEMS_TO_SHOW;
        int limit =  assets.size();
        if (limit >= MAX_ITEMS_TO_SHOW) {
            limit = MAX_ITEMS_TO_SHOW;
        }
        int lastIndex = limit - 1;
        int position = 0;

        typeHash.clear();

        for (int count = 0; count < lastIndex; count++) {
            typeHash.put(position, assets.get(count));
            position++;
        }

        // a single remaining item is only placed when there are photos in total
        if (lastIndex > 0 || lastIndex == 0 && totalPhotos > 0) {
            // Reached when lastIndex > 0, or when lastIndex is 0 and totalPhotos is positive,
            // because && binds tighter than ||.
            typeHash.put(position, assets.get(lastIndex));
        }
    }

    /**
     * The hidden-asset callback is used only when received assets are hidden, the asset's album is
     * in albumsIdsReceived, that album is not shared with the asset's user, the asset is not the
     * user's own, and onClickInterface is set. In every other case, including a missing callback,
     * the viewer opens.
     */
    @Override public void onOpenAsset(Context context, AssetInterface asset) {

        if (asset == null) {
            return;
        }

        boolean isAlbumReceived = !TextUtils.isEmpty(asset.getAlbumId())
                && albumsIdsReceived.contains(asset.getAlbumId());

        // containsKey is checked first, so get is only called for albums present in the hash.
        boolean isAlbumSharedWithUser =
                sharedAlbumIdToFriendIdsHash.containsKey(asset.getAlbumId())
                        && !TextUtils.isEmpty(asset.getUserId())
                        && sharedAlbumIdToFriendIdsHash.get(asset.getAlbumId()).contains(asset.getUserId());

        // isUsers may return null, which counts as not the user's asset, so the unboxing in the
        // condition below cannot fail.
        Boolean isUser = asset.isUsers();
        if (isUser == null) {
            isUser = false;
        }

        if (!showReceived && isAlbumReceived && !isAlbumSharedWithUser && !isUser) {
            if (onClickInterface != null) {
                onClickInterface.hiddenPhotoOnClick(asset);
                return;
            }
        }

        Intent intent = new Intent(context, SingleImageActivity.class);
        List<String> photoIds = new ArrayList<>();
        List<String> videoIds = new ArrayList<>();

        // position over all assets, photos and videos together
        int assetPosition = 0;
        int startingPosition = 0;

        // Walks typeHash by position 0 to size-1, which works because determinePositionType fills
        // keys contiguously. Photo and video ids go to separate lists, while startingPosition is
        // the clicked asset's index across both kinds. Example: Photo A, Video B, Photo C with C
        // clicked gives photoIds [A, C], videoIds [B] and startingPosition 2.
        for (int i = 0; i < typeHash.size(); i++) {

            Object obj = typeHash.get(i);
            String photoId = null;

            if (obj instanceof AssetInterface) {
                photoId = ((AssetInterface) obj).getAssetId();
            }

            if (obj instanceof Photo) {
                photoIds.add(photoId);

                if (asset.getAssetId().equals(photoId)) {
                    startingPosition = assetPosition;
                }
            } else if (obj instanceof Video) {
                videoIds.add(photoId);

                if (asset.getAssetId().equals(photoId)) {
                    startingPosition = assetPosition;
                }
            }

            if (obj instanceof AssetInterface) {
                assetPosition++;
            }
        }
        String[] photosArray = new String[photoIds.size()];
        photoIds.toArray(photosArray);

        String[] videosArray = new String[videoIds.size()];
        videoIds.toArray(videosArray);

        // The viewer receives the combined position, both id arrays, the clicked id and reverse
        // set to true.
        intent.putExtra(States.extras.currentPosition.value(), startingPosition);
        intent.putExtra(States.extras.photoIds.value(), photosArray);
        intent.putExtra(States.extras.videoIds.value(), videosArray);
        intent.putExtra(States.extras.currentPhotoId.value(), asset.getAssetId());
        intent.putExtra(States.extras.reverse.value(), true);
        context.startActivity(intent);
    }

    /**
     * Positions past the filled tiles but inside the fixed count are empty placeholders. A filled
     * position is a video tile only for a Video; anything else binds as a photo.
     */
    @Override public int getItemViewType(int position) {
        if (position >= typeHash.size() && position < MAX_ITEMS_TO_SHOW) {
            return VIEW_TYPE_EMPTY;
        } else if (typeHash.get(position) instanceof Video) {
            return VIEW_TYPE_VIDEO;
        } else {
            return VIEW_TYPE_PHOTO;
        }
    }

    /**
     * Every tile gets the full column width and ITEM_HEIGHT as layout size, and photo and video
     * views are also given ITEM_WIDTH and ITEM_HEIGHT.
     */
    @Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder;

        if (viewType == VIEW_TYPE_PHOTO) {
            TextPhotoView photoView = new TextPhotoView(parent.getContext());
            photoView.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ITEM_HEIGHT));
            photoView.setDimensions(ITEM_WIDTH, ITEM_HEIGHT);
            holder = new ViewHolder(photoView);

        } else if (viewType == VIEW_TYPE_VIDEO) {
            TextVideoView videoView = new TextVideoView(parent.getContext());
            videoView.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ITEM_HEIGHT));
            videoView.setDimensions(ITEM_WIDTH, ITEM_HEIGHT);
            holder = new ViewHolder(videoView);
        } else {
            View view = new View(parent.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ITEM_HEIGHT));
            holder = new ViewHolder(view);
        }

        return holder;
    }

    /**
     * Always the fixed tile count, independent of the assets, so the strip keeps its length and
     * gaps become empty tiles.
     */
    @Override public int getItemCount() {
        return MAX_ITEMS_TO_SHOW;
    }

    @Override public void onBindViewHolder(ViewHolder holder, int position) {
        int viewType = getItemViewType(position);

        if (viewType == VIEW_TYPE_PHOTO) {
            TextPhotoView imageView = holder.imageView;
            // Holders are recycled between positions, so the view is cleared before the new
            // content and icons are applied.
            imageView.clearView();

            Photo photo = (Photo) typeHash.get(position);
            setPhoto(imageView, photo);

            // On the last tile, when the album holds more than fits, the overlay shows totalPhotos
            // minus the tiles before it. With a max of 3 and totalPhotos 10, it shows 10 - 2 = 8.
            if (position == MAX_ITEMS_TO_SHOW - 1 && MAX_ITEMS_TO_SHOW < totalPhotos) {
                imageView.setRemainingPhotosView(totalPhotos - (MAX_ITEMS_TO_SHOW - 1));
            }

            if (photo.shared()) {
                imageView.setSharedImageIcon();
            }

            // Without an external listener, the adapter itself handles taps through onOpenAsset.
            if (listener == null) {
                imageView.setOpenAssetListener(this);
            } else {
                imageView.setOnClickListener(listener);
            }

        } else if (viewType == VIEW_TYPE_VIDEO) {
            Video video = (Video) typeHash.get(position);
            TextVideoView videoView = holder.videoView;
            videoView.clearView();

            setPhoto(videoView, video);

            if (video.shared()) {
                videoView.setSharedImageIcon();
            }

            if (position == MAX_ITEMS_TO_SHOW - 1 && MAX_ITEMS_TO_SHOW < totalPhotos) {
                videoView.setRemainingPhotosView(totalPhotos - (MAX_ITEMS_TO_SHOW - 1));
            }

            if (listener == null) {
                videoView.setOpenAssetListener(this);
            } else {
                videoView.setOnClickListener(listener);
            }


        } else {
            holder.emptyView.setBackgroundResource(R.drawable.empty_view_round_corners);
        }
    }

    /**
     * Uses the model id for positions inside assets, which matches typeHash because both follow
     * list order; placeholder positions fall back to their index.
     */
    @Override public long getItemId(int i) {
        if (i < assets.size()) {
            AssetInterface asset = assets.get(i);

            if (asset instanceof Photo) {
                return ((Photo) asset).getId();
            } else {
                return ((Video) asset).getId();
            }

        } else {
            return i;
        }
    }

    private void setPhoto(BaseImageView imageView, AssetInterface asset) {
        imageView.loadAsset(asset, BaseImageView.size.thumbnail);
    }

    /**
     * Each constructor sets only the field for its own view kind and leaves the others null. Java
     * picks the constructor from the argument's static type, so the TextPhotoView, TextVideoView
     * and plain View calls in onCreateViewHolder land on matching fields, and onBindViewHolder
     * reads the field for the same view type.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        View emptyView;
        TextPhotoView imageView;
        TextVideoView videoView;

        public ViewHolder(TextPhotoView photoView) {
            super(photoView);
            imageView = photoView;
        }

        public ViewHolder(View v) {
            super(v);
            emptyView = v;
        }

        public ViewHolder(TextVideoView videoView) {
            super(videoView);
            this.videoView = videoView;
        }
    }
}
