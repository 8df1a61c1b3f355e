/*
 * Shows a fixed-length strip of preview cells for one envelope. setData records the assets, the
 * total item count and the envelope id, then determinePositionType maps the leading cells to
 * assets in typeHash. getItemCount always returns MAX_ITEMS_TO_SHOW, so any cell without a mapped
 * asset becomes a rounded empty placeholder. When the envelope holds more items than there are
 * cells, the last cell gets a remaining-count overlay. Tapping a photo or video opens
 * SingleImageActivity with the ids of the mapped assets only, unless a shared click listener has
 * been set, in which case that listener handles every asset cell.
 */
package com.brivora.shoto.adapters.lists.envelopes;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.EventViewActivityNew;
import com.brivora.shoto.R;
import com.brivora.shoto.SingleImageActivity;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.images.TextPhotoView;
import com.brivora.shoto.views.images.TextVideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EnvelopePhotosAdapter extends RecyclerView.Adapter<EnvelopePhotosAdapter.ViewHolder> {

    public static final int VIEW_TYPE_PHOTO = 1;
    public static final int VIEW_TYPE_VIDEO = 2;
    public static final int VIEW_TYPE_EMPTY = 0;
    /**
     * MAX_ITEMS_TO_SHOW is both the number of cells and the cap on mapped assets.
     * setDefaultMaxItems changes both fields together.
     */
    int DEFAULT_MAX_ITEMS_TO_SHOW = 3;
    int MAX_ITEMS_TO_SHOW = 3;
    /**
     * The default cell size is the small image size. It is read only in onCreateViewHolder.
     */
    int ITEM_WIDTH = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getWidth();
    int ITEM_HEIGHT = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getHeight();
    String envelopeId;
    List<AssetInterface> assets;
    /**
     * Maps a cell position to the Photo or Video shown there. It is rebuilt on each setData, and
     * view types, binding and the viewer id lists all read it.
     */
    HashMap<Integer, Object> typeHash;
    /**
     * The envelope's total item count, which can exceed assets.size(). It drives the overlay and
     * decides whether a single asset gets mapped.
     */
    int totalPhotos;
    View.OnClickListener listener;

    public EnvelopePhotosAdapter() {
        super();
        // Stable ids must be enabled before any observer registers, or RecyclerView throws.
        // getItemId supplies the ids.
        super.setHasStableIds(true);
        assets = new ArrayList<>();
        typeHash = new HashMap<>();
        totalPhotos = 0;
    }

    /**
     * When set, this one listener replaces the built-in viewer launch on every photo and video
     * cell.
     */
    public void setClickListener(View.OnClickListener onClickListener) {
        listener = onClickListener;
    }

    /**
     * Changes typeHash only at the next setData, because determinePositionType reads
     * MAX_ITEMS_TO_SHOW there. The cell count changes at once, so call this before setData.
     */
    public void setDefaultMaxItems(int maxItems) {
        MAX_ITEMS_TO_SHOW = maxItems;
        DEFAULT_MAX_ITEMS_TO_SHOW = maxItems;
    }

    /**
     * Read only when holders are created, so cells that already exist keep their old size.
     */
    public void setDimensions(int w, int h) {
        ITEM_WIDTH = w;
        ITEM_HEIGHT = h;
    }

    /**
     * Keeps the caller's list and rebuilds the position map before redrawing, because view types
     * and binding read typeHash, not assets.
     */
    public void setData(List<AssetInterface> data, int totalPhotos, String envelopeId) {
        assets = data;
        this.envelopeId = envelopeId;
        this.totalPhotos = totalPhotos;
        determinePositionType();
        notifyDataSetChanged();
    }

    private void determinePositionType() {
        // maxItem is the smaller of MAX_ITEMS_TO_SHOW and assets.size(). With 3 cells and 5
        // assets, fetchSize is 2, the loop maps positions 0 and 1, and the check below maps
        // position 2, for 3 entries in all.
        int maxItem = MAX_ITEMS_TO_SHOW < assets.size() ? MAX_ITEMS_TO_SHOW : assets.size();
        int fetchSize = maxItem;
        fetchSize--;
        int start = 0;
        int i = 0;

        typeHash.clear();
        while (start < fetchSize) {
            typeHash.put(i, assets.get(start));
            start++;
            i++;
        }

        // After the loop, i equals fetchSize. The last slot is mapped when maxItem is at least 2,
        // or when it is 1 and totalPhotos is positive. With one asset and totalPhotos 0, or with
        // no assets, typeHash stays empty and every cell is a placeholder.
        if (fetchSize > 0 || (fetchSize == 0 && totalPhotos > 0)) {
            typeHash.put(i, assets.get(fetchSize));
        }
    }

    /**
     * Builds the photo and video id lists from mapped cells in position order, so only previewed
     * assets are passed on. currentPosition is the tapped photo's index within the photo list
     * alone. Example: for cells video, A, B with B tapped, photoIds is [A, B] and currentPosition
     * is 1. Looping from 0 to size-1 works because typeHash keys run from 0 with no gaps.
     */
    protected void viewPhoto(Context context, Photo photo) {

        Intent intent = new Intent(context, SingleImageActivity.class);

        List<String> photoIds = new ArrayList<>();
        List<String> videoIds = new ArrayList<>();

        int photoIdsCount = 0;

        int currentPosition = 0;
        for (int i = 0; i < typeHash.size(); i++) {
            Object object = typeHash.get(i);
            if (object instanceof Photo) {
                Photo temp = (Photo) object;
                photoIds.add(temp.photoId);
                if (photo.photoId.equals(temp.photoId)) {
                    currentPosition = photoIdsCount;
                }
                photoIdsCount++;
            } else if (object instanceof Video) {
                Video temp = (Video) object;
                videoIds.add(temp.videoId);
            }
        }

        intent.putExtra(States.extras.currentPosition.value(), currentPosition);
        intent.putExtra(States.extras.photoIds.value(), photoIds.toArray(new String[photoIds.size()]));
        intent.putExtra(States.extras.videoIds.value(), videoIds.toArray(new String[videoIds.size()]));
        intent.putExtra(States.extras.currentPhotoId.value(), photo.photoId);
        intent.putExtra(States.extras.reverse.value(), false);
        intent.putExtra(States.extras.envelopeId.value(), envelopeId);

        context.startActivity(intent);
    }

    /**
     * Mirrors viewPhoto, except that the index is taken within the video list and the video id
     * goes under the currentPhotoId key.
     */
    protected void viewVideo(Context context, Video video) {
        Intent intent = new Intent(context, SingleImageActivity.class);

        List<String> photoIds = new ArrayList<>();
        List<String> videoIds = new ArrayList<>();

        int videoIdsCount = 0;
        int currentPosition = 0;

        for (int i = 0; i < typeHash.size(); i++) {
            Object object = typeHash.get(i);
            if (object instanceof Photo) {
                Photo temp = (Photo) object;
                photoIds.add(temp.photoId);
            } else if (object instanceof Video) {
                Video temp = (Video) object;
                videoIds.add(temp.videoId);
                if (video.videoId.equals(temp.videoId)) {
                    currentPosition = videoIdsCount;
                }
                videoIdsCount++;
            }
        }

        intent.putExtra(States.extras.currentPosition.value(), currentPosition);
        intent.putExtra(States.extras.photoIds.value(), photoIds.toArray(new String[photoIds.size()]));
        intent.putExtra(States.extras.videoIds.value(), videoIds.toArray(new String[videoIds.size()]));
        intent.putExtra(States.extras.currentPhotoId.value(), video.videoId);
        intent.putExtra(States.extras.reverse.value(), false);
        intent.putExtra(States.extras.envelopeId.value(), envelopeId);

        context.startActivity(intent);
    }

    @Override
    public int getItemViewType(int position) {
        // All positions are below MAX_ITEMS_TO_SHOW, so every position past the mapped ones is a
        // placeholder. Any mapped entry that is not a Video is bound as a photo.
        if (position >= typeHash.size() && position < MAX_ITEMS_TO_SHOW) {
            return VIEW_TYPE_EMPTY;
        }
        if (typeHash.get(position) instanceof Video) {
            return VIEW_TYPE_VIDEO;
        }
        return VIEW_TYPE_PHOTO;
    }

    /**
     * Opens the event screen with only the envelope id, without any list of ids.
     */
    protected void openEventActivity(Context context) {
        Intent intent = new Intent(context, EventViewActivityNew.class);
        intent.putExtra(States.extras.envelopeId.value(), envelopeId);
        context.startActivity(intent);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewHolder viewHolder;

        // Each branch calls a different ViewHolder constructor, and the static type of the view
        // chooses which field gets filled. Binding reads the field for its view type, so the
        // branches and onBindViewHolder must stay in step.
        if (viewType == VIEW_TYPE_PHOTO) {

            TextPhotoView imageView = new TextPhotoView(parent.getContext());

            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ITEM_HEIGHT);
            imageView.setLayoutParams(params);
            imageView.setDimensions(ITEM_WIDTH, ITEM_HEIGHT);

            viewHolder = new ViewHolder(imageView);
        } else if (viewType == VIEW_TYPE_VIDEO) {
            TextVideoView imageView = new TextVideoView(parent.getContext());

            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ITEM_HEIGHT);
            imageView.setLayoutParams(params);
            imageView.setDimensions(ITEM_WIDTH, ITEM_HEIGHT);

            viewHolder = new ViewHolder(imageView);
        } else {
            View view = new View(parent.getContext());
            // Placeholders take the same height as asset cells.
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ITEM_HEIGHT);
            view.setLayoutParams(params);
            viewHolder = new ViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        // Fixed, whatever the number of assets; an empty envelope still shows all placeholder
        // cells.
        return MAX_ITEMS_TO_SHOW;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        int type = getItemViewType(position);

        if (type == VIEW_TYPE_PHOTO) {
            TextPhotoView imageView = holder.imageView;
            // Cleared first because a holder may still show the asset it was last bound to.
            imageView.clearView();

            Photo photo = (Photo) typeHash.get(position);

            imageView.loadAsset(photo, BaseImageView.size.thumbnail);

            // Only the last cell gets the overlay, and only when the envelope holds more items
            // than cells. With 3 cells and totalPhotos 10 it shows 8, which is 10 minus the two
            // cells before it.
            if ((position == (MAX_ITEMS_TO_SHOW - 1)) && (MAX_ITEMS_TO_SHOW < totalPhotos)) {
                imageView.setRemainingPhotosView(totalPhotos - (MAX_ITEMS_TO_SHOW - 1));
            }

            if (photo.shared())
                imageView.setSharedImageIcon();


            // With no shared listener, each photo opens the viewer positioned on itself.
            if (listener == null) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewPhoto(v.getContext(), photo);
                    }
                });
            } else {
                imageView.setOnClickListener(listener);
            }

        } else if (type == VIEW_TYPE_VIDEO) {
            Video video = (Video) typeHash.get(position);

            TextVideoView imageView = holder.videoView;
            imageView.clearView();
            imageView.loadAsset(video, BaseImageView.size.thumbnail);

            if (video.shared())
                imageView.setSharedImageIcon();

            if ((position == (MAX_ITEMS_TO_SHOW - 1)) && (MAX_ITEMS_TO_SHOW < totalPhotos)) {
                imageView.setRemainingPhotosView(totalPhotos - (MAX_ITEMS_TO_SHOW - 1));
            }

            if (listener == null) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewVideo(v.getContext(), video);
                    }
                });
            } else {
                imageView.setOnClickListener(listener);
            }

        } else {
            View emptyView = holder.emptyView;
            emptyView.setBackgroundResource(R.drawable.empty_view_round_corners);
        }


    }

    @Override
    public long getItemId(int position) {
        // Positions inside assets use the asset's own id; for mapped cells this is the asset shown
        // there, because typeHash maps position i to assets.get(i). Any asset that is not a Photo
        // is cast to Video. Positions past the end return their index.
        if (position < assets.size()) {
            AssetInterface asset = assets.get(position);
            if (asset instanceof Photo)
                return ((Photo) asset).getId();
            else
                return ((Video) asset).getId();
        } else {
            return position;
        }
    }

    /**
     * Only one of the three fields is set, and which one depends on the constructor that
     * onCreateViewHolder called.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        TextPhotoView imageView;
        TextVideoView videoView;
        View emptyView;

        public ViewHolder(@NonNull TextPhotoView itemView) {
            super(itemView);
            this.imageView = itemView;
        }

        public ViewHolder(@NonNull TextVideoView itemView) {
            super(itemView);
            this.videoView = itemView;
        }

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            emptyView = itemView;
        }
    }
}
