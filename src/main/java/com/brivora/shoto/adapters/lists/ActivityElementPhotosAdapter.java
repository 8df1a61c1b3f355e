/*
 * Feeds a RecyclerView with a small grid of asset thumbnails for one activity entry. It pads short
 * lists with blank cells, or turns the sixth cell into a tile showing how many photos remain.
 * setData fills the shared data list, getItemViewType classifies each position, and
 * onCreateViewHolder and onBindViewHolder use that type to build and fill the matching view. A tap
 * on an asset reaches onOpenAsset, which opens a single-image screen, or only shows a toast when
 * hiddenPhotos is set. A tap on the count tile opens a photo viewer dialog built from assetIds,
 * friends and the notification.
 */
package com.brivora.shoto.adapters.lists;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.brivora.shoto.R;
import com.brivora.shoto.SingleImageActivity;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.OpenAssetInterface;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.views.dialogs.PhotoViewerDialog;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.images.SharedPhotoView;
import com.brivora.shoto.views.images.SharedVideoView;
import com.brivora.shoto.views.images.TextVideoView;
import com.brivora.shoto.views.images.ToggleSharedPhotoView;
import com.brivora.shoto.views.images.ToggleSharedVideoView;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter passes itself as the open-asset listener to every bound photo, video and hidden
 * view, so all asset taps go through onOpenAsset.
 */
public class ActivityElementPhotosAdapter extends RecyclerView.Adapter<ActivityElementPhotosAdapter.ViewHolder> implements OpenAssetInterface {

    /**
     * These values are the keys of both switches in onCreateViewHolder and onBindViewHolder; EMPTY
     * is also the fallback type for any item object that matches none of the checks.
     */
    private final static int VIEW_TYPE_EMPTY = 0;
    private final static int VIEW_TYPE_PHOTO = 1;
    private final static int VIEW_TYPE_VIDEO = 2;
    private static final int VIEW_TYPE_EXPANDABLE_VIEW = 3;
    private static final int VIEW_TYPE_HIDDEN = 4;

    /**
     * Default cell size, taken from the small image size when the adapter is built; setDimentions
     * replaces it, but only views created afterwards pick up the new size.
     */
    protected int ITEM_WIDTH = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getWidth();
    protected int ITEM_HEIGHT = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getHeight();

    /**
     * Holds a mix of AssetInterface items, ExpandableItem wrappers and EmptyItem markers, in
     * display order.
     */
    private List<Object> data;
    /**
     * The full photo count, which can be larger than the number of cells; the count tile derives
     * its number from it.
     */
    private int totalPhotos = 0;
    /**
     * When true, every asset is drawn blurred and a tap shows a toast instead of opening the
     * asset.
     */
    private boolean hiddenPhotos;
    private List<String> assetIds;
    private List<Model> friends;
    private Notification notification;

    public ActivityElementPhotosAdapter() {
        // Stable ids are turned on, but getItemId returns the position, so an id follows the slot,
        // not the asset.
        super.setHasStableIds(true);
        data = new ArrayList<>();
        totalPhotos = 0;
        hiddenPhotos = false;
        assetIds = new ArrayList<>();
    }

    public void setDimentions(int width, int height){
        ITEM_WIDTH = width;
        ITEM_HEIGHT = height;
    }

    public void setNotification(Notification notification){
        this.notification = notification;
    }

    /**
     * Example: 6 items with totalPhotos 10 keep 6 cells, the last wrapping its asset as a count
     * tile. 2 items get 1 empty cell (3 in all), 4 items get 2 (6 in all), 0 items get 3. With
     * more than 6 items the count is negative and no padding is added.
     */
    public void setData(List<AssetInterface> data, boolean hiddenPhotos, int totalPhotos, List<String> assetsIds) {
        this.totalPhotos = totalPhotos;
        this.hiddenPhotos = hiddenPhotos;
        this.data.clear();
        this.data.addAll(data);
        this.assetIds.clear();
        this.assetIds.addAll(assetsIds);

        if (data.size() == 6 && totalPhotos>6) {
            // The remove and then add at index 5 keep every other position unchanged; the wrapped
            // asset is the same object that was removed.
            this.data.remove(5);
            this.data.add(5, new ExpandableItem(data.get(5)));
        } else {
            int numOfEmptyPhotos = this.data.size() > 3 ? 6 - this.data.size() : 3 - this.data.size();
            for (int i = 0; i < numOfEmptyPhotos; i++) {
                this.data.add(new EmptyItem());
            }
        }

            notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The hidden check comes before the Photo check, so photos and videos alike become HIDDEN;
        // any asset that is not a Photo is treated as a video.
        Object item = data.get(position);

        int viewType = VIEW_TYPE_EMPTY;

        if (item instanceof AssetInterface) {
            if (hiddenPhotos) {
                viewType = VIEW_TYPE_HIDDEN;
            } else if (item instanceof com.brivora.shoto.models.Photo) {
                viewType = VIEW_TYPE_PHOTO;
            } else {
                viewType = VIEW_TYPE_VIDEO;
            }
        } else if (item instanceof ExpandableItem) {
            viewType = VIEW_TYPE_EXPANDABLE_VIEW;
        } else if (item instanceof EmptyItem) {
            viewType = VIEW_TYPE_EMPTY;
        }

        return viewType;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // Stays null only for a type outside the five that getItemViewType returns.
        ViewHolder holder = null;

        switch (viewType) {
            case VIEW_TYPE_EMPTY:
                // A blank view still takes ITEM_HEIGHT, so a row with padding cells keeps the same
                // height as a full row.
                View emptyView = new View(viewGroup.getContext());
                RecyclerView.LayoutParams layoutEmptyParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ITEM_HEIGHT);
                emptyView.setLayoutParams(layoutEmptyParams);
                holder = new ViewHolder(emptyView);
                break;
            case VIEW_TYPE_HIDDEN:
                // Hidden cells use a SharedPhotoView so that bindHiddenView can reach it through
                // holder.image.
                SharedPhotoView hiddenView = new SharedPhotoView(viewGroup.getContext());
                RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, ITEM_HEIGHT);
                hiddenView.setLayoutParams(layoutParams);
                hiddenView.setDimensions(ITEM_WIDTH, ITEM_HEIGHT);
                holder = new ViewHolder(hiddenView);
                break;
            case VIEW_TYPE_PHOTO:
                SharedPhotoView photoView = new SharedPhotoView(viewGroup.getContext());
                RecyclerView.LayoutParams layoutPhotoParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, ITEM_HEIGHT);
                photoView.setLayoutParams(layoutPhotoParams);
                photoView.setDimensions(ITEM_WIDTH, ITEM_HEIGHT);
                holder = new ViewHolder(photoView);
                break;
            case VIEW_TYPE_VIDEO:
                SharedVideoView videoView = new SharedVideoView(viewGroup.getContext());
                RecyclerView.LayoutParams layoutVideoParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, ITEM_HEIGHT);
                videoView.setLayoutParams(layoutVideoParams);
                videoView.setDimensions(ITEM_WIDTH, ITEM_HEIGHT);

                holder = new ViewHolder(videoView);
                break;
            case VIEW_TYPE_EXPANDABLE_VIEW:
                TextVideoView expandView = new TextVideoView(viewGroup.getContext());
                RecyclerView.LayoutParams layoutExpandableViewParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, ITEM_HEIGHT);
                expandView.setLayoutParams(layoutExpandableViewParams);
                expandView.setDimensions(ITEM_WIDTH, ITEM_HEIGHT);

                holder = new ViewHolder(expandView);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Any exception while binding is reported and then swallowed, leaving the cell in whatever
        // state it reached.
        try {
            // The type is worked out again from data rather than read from the holder; both come
            // from the same list.
            int viewType = getItemViewType(position);

            switch (viewType) {
                case VIEW_TYPE_EMPTY:
                    holder.emptyView.setBackgroundColor(Util.getColor(R.color.transparent));
                    break;
                case VIEW_TYPE_HIDDEN:
                    bindHiddenView(holder, position);
                    break;
                case VIEW_TYPE_PHOTO:
                    bindPhotoView(holder, position);
                    break;
                case VIEW_TYPE_VIDEO:
                    bindVideoView(holder, position);
                    break;
                case VIEW_TYPE_EXPANDABLE_VIEW:
                    bindExpandFilterView(holder, position);
                    break;
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

    @Override
    public void onOpenAsset(Context context, AssetInterface asset) {

        // Runs before the null check, so the toast shows even when the asset is null.
        if (hiddenPhotos) {
            ToastUtil.makeShortToast(Util.getString(R.string.hidden_photos));
            return;
        }

        if (asset == null) {
            return;
        }

        // The screen receives the album id and the tapped asset id, with the reverse flag always
        // true.
        Intent singleImageActivity = new Intent(context, SingleImageActivity.class);
        singleImageActivity.putExtra(States.extras.albumId.value(), asset.getAlbumId());
        singleImageActivity.putExtra(States.extras.currentPhotoId.value(), asset.getAssetId());
        singleImageActivity.putExtra(States.extras.reverse.value(), true);
        context.startActivity(singleImageActivity);
    }

    private void openPhotoSelection(AssetInterface asset, Context context) {
        List<AssetInterface> photos = new ArrayList<>();

        for (Object obj : data) {
            if (obj instanceof AssetInterface){
                photos.add((AssetInterface) obj);
            }
        }

        // The dialog opens on the album of the tapped asset, not on the adapter's item list.
        com.brivora.shoto.models.Album album = asset.getAlbum();
        PhotoViewerDialog dialog = new PhotoViewerDialog(context, album, false);
        // The notification id, its kind and the analytics event are only set when a notification
        // was given.
        if (notification != null){
            dialog.setNotificationId(notification.notificationId);
            dialog.setNotificationKind(notification.getKind());

            // Two notification kinds map to the same label; any other kind leaves the Type
            // property empty.
            String type = "";
            if (notification != null) {
                if (notification.kind(States.notificationType.swappable_journal)) {
                    type = Util.getString(R.string.share_and_get);
                } else if (notification.kind((States.notificationType.face_tagged_photos))) {
                    type = Util.getString(R.string.view_and_share);
                } else if (notification.kind(States.notificationType.photosAdded)){
                    type = Util.getString(R.string.share_and_get);
                } else if (notification.kind(States.notificationType.sharedPhoto)) {
                    type = "Shared Photo Activity";
                }
            }

            EventProperties photoViewEventProperties = new EventProperties();
            photoViewEventProperties.put("Type", type);
            photoViewEventProperties.put("Status", "Shared");
            AnalyticsLib.track("photoviewwindowopened", photoViewEventProperties);
        }

        // The dialog loads its assets from the database by these ids, with friends preselected and
        // all-photos selection off.
        dialog.setAssetIds(assetIds);
        dialog.setSelectedFriends(friends);
        dialog.setSelectedAllPhotos(false);
        dialog.setShouldFetchAssetsFromDb(true);
        dialog.setPhotoSelectionViewMode(0);
        dialog.setNotification(notification);
        dialog.slideUpManually();
    }

    /**
     * Example: totalPhotos 10 gives 10 - 5 = 5 and totalPhotos 7 gives 2, counting the tile's own
     * asset among the ones still hidden. A total of 6 or less gives total - 2, floored at 0, so a
     * total of 1 gives 0.
     */
    private void bindExpandFilterView(final ViewHolder holder, int position) {

        TextVideoView expandableView = holder.expandableView;
        // Holders are recycled, so the previous asset is cleared before the new one loads.
        expandableView.clearView();

        final AssetInterface asset = ((ExpandableItem) data.get(position)).getAsset();
        expandableView.loadAsset(asset, BaseImageView.size.thumbnail);

        if (asset instanceof Video) {
            expandableView.showVideoIcon();
        } else {
            expandableView.hideVideoIcon();
        }

        expandableView.setTextSize(20);

        int size = 0;
        if (totalPhotos > 6) {
            size = totalPhotos - 5;
        } else {
            size = totalPhotos - 2;
            size = Math.max(size, 0);
        }

        expandableView.setRemainingPhotosView(size);

        expandableView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recomputed from the field at tap time; a count above 0 opens the viewer dialog,
                // and 0 opens just this asset.
                int size = 0;
                if (totalPhotos > 6) {
                    size = totalPhotos - 5;
                } else {
                    size = totalPhotos - 2;
                    size = Math.max(size, 0);
                }
                if (size > 0) {
                    openPhotoSelection(asset, v.getContext());
                } else {
                    onOpenAsset(v.getContext(), asset);
                }
            }
        });
    }

    /**
     * Photos and videos both load at thumbnail size through this shared path.
     */
    private void setPhoto(BaseImageView imageView, AssetInterface asset) {
        imageView.loadAsset(asset, BaseImageView.size.thumbnail);
    }

    private void bindVideoView(final ViewHolder holder, int position) {
        // Every non-Photo asset is typed as video, so this cast throws for any other
        // AssetInterface kind; the catch in onBindViewHolder reports it.
        Video video = (Video) data.get(position);
        SharedVideoView videoView = holder.video;
        videoView.clearView();
        setPhoto(videoView, video);
        videoView.setOpenAssetListener(this);
    }

    private void bindPhotoView(final ViewHolder holder, int position) {
        Photo photo = (Photo) data.get(position);
        SharedPhotoView sharedPhotoView = holder.image;
        sharedPhotoView.clearView();
        setPhoto(sharedPhotoView, photo);
        sharedPhotoView.setOpenAssetListener(this);
    }

    private void bindHiddenView(final ViewHolder holder, int position) {
        AssetInterface asset = (AssetInterface) data.get(position);

        SharedPhotoView sharedPhotoView = holder.image;
        sharedPhotoView.clearView();
        // Hidden items, photos and videos alike, show a blurred image looked up by asset id instead
        // of the asset thumbnail.
        sharedPhotoView.loadImageFromUri(Util.getBlurredImageUri(asset.getAssetId()));
        // The listener is still set, so a tap on a hidden cell reaches onOpenAsset, which shows
        // the toast.
        sharedPhotoView.setOpenAssetListener(this);
    }

    /**
     * Handed to the viewer dialog as its preselected friends; it stays null until this is called.
     */
    public void setFriends(List<Model> friends) {
        this.friends = friends;
    }

    /**
     * Wraps the asset shown under the count tile, so getItemViewType can tell the tile apart from
     * a plain asset.
     */
    private class ExpandableItem {
        private AssetInterface asset;

        public AssetInterface getAsset() {
            return asset;
        }

        public ExpandableItem(AssetInterface asset) {
            this.asset = asset;
        }
    }

    @Override
    public long getItemId(int position) {
        // Returns the position itself; see the stable-ids setting in the constructor.
        return position;
    }

    /**
     * Marker for a padding cell; it carries no data.
     */
    private class EmptyItem {

    }

    /**
     * Each constructor fills exactly one view field and leaves the rest null. Java picks the
     * constructor from the argument's static type, so each case in onCreateViewHolder fills the
     * field its bind method reads.
     */
    protected class ViewHolder extends RecyclerView.ViewHolder {

        private SharedPhotoView image;
        private SharedVideoView video;
        private TextVideoView expandableView;
        private View emptyView;

        public ViewHolder(SharedPhotoView v) {
            super(v);
            this.image = v;
        }

        public ViewHolder(SharedVideoView v) {
            super(v);
            this.video = v;
        }

        public ViewHolder(TextVideoView v) {
            super(v);
            this.expandableView = v;
        }

        public ViewHolder(View v) {
            super(v);
            this.emptyView = v;
        }

        public SharedPhotoView getImage() {
            return image;
        }

        /**
         * Takes the toggle subtype but stores it in the same image field that the photo and hidden
         * bind methods read.
         */
        public void setImage(ToggleSharedPhotoView i) {
            this.image = i;
        }

        public SharedVideoView getVideo() {
            return video;
        }

        public void setVideo(ToggleSharedVideoView v) {
            this.video = v;
        }

        public View getEmptyView() {
            return emptyView;
        }

        public void setEmptyView(View emptyView) {
            this.emptyView = emptyView;
        }
    }
}
