/*
 * Shows a user's photos and videos in a RecyclerView grid. setData flattens up to four asset lists
 * (face, matched, received, shared), in that order, into one itemsList. getItemViewType picks a
 * view type from each item's class, and onCreateViewHolder builds a view class for that type that
 * also depends on the showingHidden flag. The bind methods then fill each view with a thumbnail, a
 * shared badge and click behaviour. In editable mode the user's own items can be toggled into
 * selectedAssets; otherwise taps go to onOpenAsset, which starts SingleImageActivity. Changes to
 * the lists, the edit mode or the expanded sections are followed by a full notifyDataSetChanged.
 */
package com.brivora.shoto.adapters.lists;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.R;
import com.brivora.shoto.SingleImageActivity;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.ListDataChangedInterface;
import com.brivora.shoto.interfaces.OpenAssetInterface;
import com.brivora.shoto.interfaces.UserProfileShareActionsCallback;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.GlideUtils;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.images.HiddenDraweeView;
import com.brivora.shoto.views.images.TextAssetImageView;
import com.brivora.shoto.views.images.ToggleShareNormalAssetView;
import com.brivora.shoto.views.images.ToggleSharedPhotoView;
import com.brivora.shoto.views.images.ToggleSharedVideoView;
import com.brivora.shoto.views.images.ToggleTextShareNormalAssetView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements OpenAssetInterface so that item views given this adapter as their open listener call
 * back into onOpenAsset when tapped.
 */
public class AssetsGridCollapsibleAdapter extends RecyclerView.Adapter<AssetsGridCollapsibleAdapter.ViewHolder> implements OpenAssetInterface {

    /**
     * Types 0 to 3 are what getItemViewType returns; VIEW_TYPE_EMPTY is the fallback for null or
     * unrecognised rows.
     */
    private static final int VIEW_TYPE_EMPTY = 0;
    private static final int VIEW_TYPE_PHOTO = 1;
    private static final int VIEW_TYPE_VIDEO = 2;
    private static final int VIEW_TYPE_EXPANDABLE_VIEW = 3;

    /**
     * Public constants that getItemViewType in this class does not produce.
     */
    public static final int VIEW_TYPE_HEADER_VIEW = 4;
    public static final int VIEW_TYPE_FOOTER_VIEW = 100;

    /**
     * The lists passed to setData are held by reference, not copied, so removedItems mutates the
     * caller's own face and matched lists.
     */
    private List<AssetInterface> facePhotos, matchedPhotos, receivedPhotos, sharedPhotos;
    /**
     * Flat rows shown by the grid, rebuilt by setupItemsList. It holds Object so that assets and
     * ExpandableItem rows can share one list.
     */
    private List<Object> itemsList;
    /**
     * Section keys that are currently expanded. Expandable rows toggle them, and every setData
     * empties the set.
     */
    private Set<String> expandedSections;
    /**
     * The default cell size comes from the small image size. setDimentions overrides it, but the
     * values are read only in onCreateViewHolder, so a change affects only holders created
     * afterwards.
     */
    protected int ITEM_WIDTH = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getWidth();
    protected int ITEM_HEIGHT = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getHeight();
    private String friendName = "";
    private String matchedAssets = "";
    private String userMatchedAssets = "";
    private String receivedAssets = "";
    private String sharedAssets = "";
    private String location = "";

    /**
     * Assets the user has selected. SetNotifier lets a ListDataChangedInterface be attached
     * through setOnDataChangedListener.
     */
    private SetNotifier<AssetInterface> selectedAssets;
    private boolean editable = false;
    private View.OnLongClickListener onLongClickListener = null;
    UserProfileShareActionsCallback callback;
    /**
     * Map from asset id to asset, used in hidden mode. It is registered with GlideUtils and handed
     * to GlobalCache as the encrypted paths when an asset is opened.
     */
    Map<String, AssetInterface> assetIdToPath;
    /**
     * Chooses the hidden-mode view classes in onCreateViewHolder and the hidden branches in the
     * bind methods and onOpenAsset.
     */
    boolean showingHidden;

    public AssetsGridCollapsibleAdapter(UserProfileShareActionsCallback initialCallback) {
        // Stable ids let RecyclerView match views across notifyDataSetChanged; getItemId supplies
        // the row position as the id.
        super.setHasStableIds(true);
        this.callback = initialCallback;
        itemsList = new ArrayList<>();
        expandedSections = new HashSet<>();
        selectedAssets = new SetNotifier<>();
        assetIdToPath = new HashMap<>();
        showingHidden = false;
    }

    public void setDimentions(int itemWidth, int itemHeight) {
        ITEM_WIDTH = itemWidth;
        ITEM_HEIGHT = itemHeight;
    }

    public boolean isEditable() {
        return this.editable;
    }

    /**
     * Leaving edit mode drops the selection, so no stale checks reappear when toggles come back.
     * The full refresh rebinds every row with the new mode.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
        if (!editable) {
            selectedAssets.clear();
        }
        notifyDataSetChanged();
    }

    public void setOnLongClickListener(View.OnLongClickListener listener) {
        this.onLongClickListener = listener;
    }

    /**
     * A null listener is ignored, and any listener set earlier stays in place.
     */
    public void setOnDataChangedListener(ListDataChangedInterface listener) {
        if (listener != null) {
            this.selectedAssets.setCallback(listener);
        }
    }

    /**
     * Returns the live selection set itself, so later toggles and clears are visible through the
     * returned reference.
     */
    public Set<AssetInterface> getSelectedList() {
        return selectedAssets;
    }

    /**
     * Removes the given assets from the face and matched lists only, clears the selection and
     * rebuilds the rows. A null set does nothing.
     */
    public void removedItems(Set<AssetInterface> items) {
        if (items == null) return;
        this.facePhotos.removeAll(items);
        this.matchedPhotos.removeAll(items);
        selectedAssets.clear();
        setupItemsList();
        notifyDataSetChanged();
    }

    /**
     * Replaces all four lists and labels, collapses every section, rebuilds the rows and
     * refreshes.
     */
    public void setData(List<AssetInterface> facePhotos, List<AssetInterface> matchedPhotos, List<AssetInterface> receivedPhotos,
                        List<AssetInterface> sharedPhotos, String friendName, String matchedAssets, String userMatchedAssets, String receivedAssets,
                        String sharedAssets, String location) {
        this.facePhotos = facePhotos;
        this.matchedPhotos = matchedPhotos;
        this.receivedPhotos = receivedPhotos;
        this.sharedPhotos = sharedPhotos;
        this.friendName = friendName;
        this.matchedAssets = matchedAssets;
        this.userMatchedAssets = userMatchedAssets;
        this.receivedAssets = receivedAssets;
        this.sharedAssets = sharedAssets;
        this.location = location;
        expandedSections.clear();
        setupItemsList();
        notifyDataSetChanged();
    }

    /**
     * Three-list variant. The shared list and sharedAssets keep whatever an earlier call stored,
     * and setupItemsList still appends that earlier shared list if it is non-empty.
     */
    public void setData(List<AssetInterface> facePhotos, List<AssetInterface> matchedPhotos, List<AssetInterface> receivedPhotos,
                        String friendName, String matchedAssets, String userMatchedAssets, String receivedAssets, String location) {
        this.facePhotos = facePhotos;
        this.matchedPhotos = matchedPhotos;
        this.receivedPhotos = receivedPhotos;
        this.friendName = friendName;
        this.matchedAssets = matchedAssets;
        this.userMatchedAssets = userMatchedAssets;
        this.receivedAssets = receivedAssets;
        this.location = location;
        expandedSections.clear();
        setupItemsList();
        notifyDataSetChanged();
    }


    //hidden set data
    public void setData(boolean showingHidden, Context context, Map<String, AssetInterface> assetIdToPath,
                        List<AssetInterface> facePhotos, List<AssetInterface> matchedPhotos,
                        List<AssetInterface> receivedPhotos, List<AssetInterface> sharedPhotos,
                        String friendName, String matchedAssets, String userMatchedAssets, String receivedAssets,
                        String sharedAssets, String location) {
        // showingHidden is set before the delegated setData refreshes, so the rebind reads hidden
        // mode. The id map is registered with GlideUtils, together with the context, before the
        // rows are built.
        this.showingHidden = showingHidden;
        this.assetIdToPath = assetIdToPath;
        GlideUtils.getInstance().register(context, assetIdToPath);
        setData(facePhotos,matchedPhotos,receivedPhotos,sharedPhotos,friendName,matchedAssets,userMatchedAssets,receivedAssets,sharedAssets, location);
    }

    /**
     * Appends the face, matched, received and shared lists in that fixed order, skipping null or
     * empty ones. For example, 2 face and 3 received assets with the other lists null give 5 rows,
     * face first. This order also sets the order of photo and video ids in onOpenAsset.
     */
    private void setupItemsList() {
        itemsList.clear();
        if (facePhotos != null && !facePhotos.isEmpty()) {
            itemsList.addAll(facePhotos);
        }
        if (matchedPhotos != null && !matchedPhotos.isEmpty()) {
            itemsList.addAll(matchedPhotos);
        }
        if (receivedPhotos != null && !receivedPhotos.isEmpty()) {
            itemsList.addAll(receivedPhotos);
        }
        if (sharedPhotos != null && !sharedPhotos.isEmpty()) {
            itemsList.addAll(sharedPhotos);
        }
    }

    /**
     * Selects only Photo rows the user owns (isUsers). Videos and other users' photos stay
     * unselected, and earlier selections are kept.
     */
    public void selectAllPhotos() {
        for (int i = 0; i < itemsList.size(); i++) {
            Object object = itemsList.get(i);
            if (object instanceof Photo) {
                Photo photo = (Photo) object;
                if (photo.isUsers()) {
                    selectedAssets.add(photo);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return itemsList.size();
    }

    @Override
    public int getItemViewType(int position) {

        // ExpandableItem is checked first, then Photo and then Video. A null entry, or an
        // AssetInterface of any other class, falls through to VIEW_TYPE_EMPTY.
        Object object = itemsList.get(position);
        if (object != null) {
            if (object instanceof ExpandableItem) {
                return VIEW_TYPE_EXPANDABLE_VIEW;
            } else if (object instanceof AssetInterface) {
                if (object instanceof Photo) {
                    return VIEW_TYPE_PHOTO;
                } else if (object instanceof Video) {
                    return VIEW_TYPE_VIDEO;
                }
            }
        }
        return VIEW_TYPE_EMPTY;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = null;
        // Every cell has the fixed height ITEM_HEIGHT and matches its parent's width. The
        // non-hidden views also get ITEM_WIDTH by ITEM_HEIGHT through setDimensions.
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ITEM_HEIGHT);

        switch (viewType) {
            case VIEW_TYPE_PHOTO:
                // Hidden mode uses one view class for both photos and videos; bindVideoView adds a
                // video icon to tell them apart.
                if (showingHidden) {
                    ToggleShareNormalAssetView toggleShareHiddenAssetView = new ToggleShareNormalAssetView(parent.getContext());
                    toggleShareHiddenAssetView.setLayoutParams(layoutParams);
                    holder = new ViewHolder(toggleShareHiddenAssetView);
                } else {
                    ToggleSharedPhotoView toggleSharedPhotoView = new ToggleSharedPhotoView(parent.getContext());
                    toggleSharedPhotoView.setLayoutParams(layoutParams);
                    toggleSharedPhotoView.setDimensions(ITEM_WIDTH, ITEM_HEIGHT);
                    holder = new ViewHolder(toggleSharedPhotoView);
                }
                break;
            case VIEW_TYPE_VIDEO:
                if (showingHidden) {
                    ToggleShareNormalAssetView toggleShareHiddenAssetView = new ToggleShareNormalAssetView(parent.getContext());
                    toggleShareHiddenAssetView.setLayoutParams(layoutParams);
                    holder = new ViewHolder(toggleShareHiddenAssetView);
                } else {
                    ToggleSharedVideoView toggleSharedVideoView = new ToggleSharedVideoView(parent.getContext());
                    toggleSharedVideoView.setLayoutParams(layoutParams);
                    toggleSharedVideoView.setDimensions(ITEM_WIDTH, ITEM_HEIGHT);
                    holder = new ViewHolder(toggleSharedVideoView);
                }
                break;
            case VIEW_TYPE_EXPANDABLE_VIEW:
                if (showingHidden) {
                    ToggleTextShareNormalAssetView toggleTextShareNormalAssetView = new ToggleTextShareNormalAssetView(parent.getContext());
                    toggleTextShareNormalAssetView.setLayoutParams(layoutParams);
                    holder = new ViewHolder(toggleTextShareNormalAssetView);

                } else {
                    TextAssetImageView textAssetImageView = new TextAssetImageView(parent.getContext());
                    textAssetImageView.setLayoutParams(layoutParams);
                    textAssetImageView.setDimensions(ITEM_WIDTH, ITEM_HEIGHT);
                    holder = new ViewHolder(textAssetImageView);
                }
                break;
            case VIEW_TYPE_EMPTY:
                // A plain View placeholder, given a rounded background in onBindViewHolder.
                View view = new View(parent.getContext());
                view.setLayoutParams(layoutParams);
                holder = new ViewHolder(view);
                break;
            case VIEW_TYPE_HEADER_VIEW:
            case VIEW_TYPE_FOOTER_VIEW:
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // An exception thrown while binding is reported through ExceptionHandler instead of
        // propagating, so that row may be left partly bound.
        try {
            switch (getItemViewType(position)) {
                case VIEW_TYPE_PHOTO:
                    bindPhotoView(holder, position);
                    break;
                case VIEW_TYPE_VIDEO:
                    bindVideoView(holder, position);
                    break;
                case VIEW_TYPE_EXPANDABLE_VIEW:
                    bindExpandFilterView(holder, position);
                    break;
                case VIEW_TYPE_EMPTY:
                    holder.emptyView.setBackgroundResource(R.drawable.empty_view_round_corners);
                    break;
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

    @Override
    public void onOpenAsset(Context context, AssetInterface asset) {
        // A null asset opens nothing.
        if (asset == null)
            return;
        // In hidden mode the full asset list and the id map travel through GlobalCache, and the
        // intent carries only the id to open plus flags.
        if (showingHidden) {
            Intent intent = new Intent(context, SingleImageActivity.class);
            //create list of assets
            List<AssetInterface> assets = new ArrayList<>();
            for (Object o : itemsList) {
                if (o != null && o instanceof AssetInterface) {
                    assets.add((AssetInterface) o);
                }
            }
            GlobalCache.getInstance().setSingleImageViewAssets(assets);
            GlobalCache.getInstance().setEncryptedPaths(assetIdToPath);
            intent.putExtra(States.extras.currentPhotoId.value(), asset.getAssetId());
            intent.putExtra(States.extras.encrypted.value(), true);
            intent.putExtra(States.extras.reverse.value(), true);
            intent.putExtra("forceHideSetAsCoverPhoto", true);

            context.startActivity(intent);
        } else {
            Intent intent = new Intent(context, SingleImageActivity.class);
            List<String> photoIds = new ArrayList<>();
            List<String> videoIds = new ArrayList<>();

            // currentPos counts every asset or ExpandableItem row before the match, photos and
            // videos alike, while photoIds and videoIds are kept apart. For example, rows [Photo
            // A, Video B, Photo C] and opening C give photoIds [A, C], videoIds [B] and
            // currentPosition 2.
            int currentPos = 0;
            int videoCounter = 0;
            for (int i = 0; i < itemsList.size(); i++) {
                Object object = itemsList.get(i);
                if (object instanceof AssetInterface || object instanceof ExpandableItem) {
                    // An ExpandableItem row takes its id from the asset it wraps. Being neither
                    // Photo nor Video, it adds no id but still advances the counter.
                    String id =  object instanceof AssetInterface ? ((AssetInterface) object).getAssetId() : ((ExpandableItem) object).asset.getAssetId();
                    if (object instanceof Photo) {
                        photoIds.add(id);
                        if (asset.getAssetId().equals(id)) {
                            currentPos = videoCounter;
                        }
                    } else if (object instanceof Video) {
                        videoIds.add(id);
                        if (asset.getAssetId().equals(id)) {
                            currentPos = videoCounter;
                        }
                    }
                    videoCounter++;
                }
            }
            intent.putExtra(States.extras.currentPosition.value(), currentPos);
            intent.putExtra(States.extras.photoIds.value(), photoIds.toArray(new String[photoIds.size()]));
            intent.putExtra(States.extras.videoIds.value(), videoIds.toArray(new String[videoIds.size()]));
            intent.putExtra(States.extras.currentPhotoId.value(), asset.getAssetId());
            intent.putExtra(States.extras.reverse.value(), true);
            intent.putExtra("forceHideSetAsCoverPhoto", true);

            context.startActivity(intent);
        }
    }

    /**
     * Both branches show the wrapped asset's image and add a "+view all" label when count is
     * positive. A tap toggles the row's section, then rebuilds the rows and refreshes them all.
     */
    private void bindExpandFilterView(final ViewHolder holder, int position) {
        if (showingHidden) {
            ToggleTextShareNormalAssetView hiddenView = holder.expandableHiddenView;
            hiddenView.clearView();
            final ExpandableItem item = (ExpandableItem) itemsList.get(position);
            setHiddenPhoto(hiddenView, item.asset);
            hiddenView.hideToggle();
            if (item.count > 0)
                hiddenView.setText("+" + Util.getString(R.string.view_all));

            // A tap flips the section between expanded and collapsed; expandedSections is the only
            // state changed before the rebuild.
            hiddenView.setOnClickListener(v -> {
                if (expandedSections.contains(item.section)) {
                    expandedSections.remove(item.section);
                } else {
                    expandedSections.add(item.section);
                }
                setupItemsList();
                notifyDataSetChanged();
            });
        } else {
            TextAssetImageView expandableView = holder.getExpandableView();
            expandableView.clearView();
            final ExpandableItem item = (ExpandableItem) itemsList.get(position);
            expandableView.loadAsset(item.asset, BaseImageView.size.thumbnail);
            if (item.count > 0)
                expandableView.setText("+" + Util.getString(R.string.view_all));

            expandableView.setOnClickListener(v -> {
                if (expandedSections.contains(item.section)) {
                    expandedSections.remove(item.section);
                } else {
                    expandedSections.add(item.section);
                }
                setupItemsList();
                notifyDataSetChanged();
            });
        }
    }

    /**
     * Always loads at thumbnail size, whatever ITEM_WIDTH is.
     */
    private void setPhoto(final BaseImageView image, final AssetInterface asset) {
        image.loadAsset(asset, BaseImageView.size.thumbnail);
    }

    /**
     * A HiddenDraweeView takes the asset directly; any other image view gets a thumbnail loaded
     * through GlideUtils.
     */
    private void setHiddenPhoto(ToggleShareNormalAssetView toggleShareHiddenAssetView, final AssetInterface asset) {
        if (toggleShareHiddenAssetView.getImageView() instanceof HiddenDraweeView) {
            ((HiddenDraweeView) toggleShareHiddenAssetView.getImageView()).setAsset(asset);
        } else {
            GlideUtils.getInstance().loadGlideThumb(toggleShareHiddenAssetView.getContext(), asset, null, toggleShareHiddenAssetView.getImageView());
        }
    }

    /**
     * Three modes. In hidden mode there is no toggle and a tap opens the video. In editable mode
     * the user's own videos toggle selection and other videos show a toast. In normal mode a tap
     * opens the video, and long-press is added for the user's own videos.
     */
    private void bindVideoView(final ViewHolder holder, int position) {
        if (showingHidden) {
            final Video video = (Video) itemsList.get(position);
            ToggleShareNormalAssetView toggleShareHiddenAssetView = holder.getHiddenView();
            // Cleared first because holders are recycled from other rows.
            toggleShareHiddenAssetView.clearView();

            setHiddenPhoto(toggleShareHiddenAssetView, video);
            if (video.shared()) {
                toggleShareHiddenAssetView.setSharedImageIcon();
            }
            // Hidden rows never show as selected.
            toggleShareHiddenAssetView.setInitialState(false);
            toggleShareHiddenAssetView.setAsset(video);
            toggleShareHiddenAssetView.showVideoIcon(true);
            toggleShareHiddenAssetView.hideToggle();
            toggleShareHiddenAssetView.setOpenAssetListener(this);
        } else {
            final Video video = (Video) itemsList.get(position);
            if (this.editable) {
                ToggleSharedVideoView toggleSharedVideoView = holder.getVideo();
                toggleSharedVideoView.clearView();

                final AssetInterface asset = (AssetInterface) itemsList.get(position);
                setPhoto(toggleSharedVideoView, video);
                if (video.shared()) {
                    toggleSharedVideoView.setSharedImageIcon();
                }
                // Restores the check state from selectedAssets, so a recycled view shows the
                // current selection.
                toggleSharedVideoView.setInitialState(this.selectedAssets.contains(video));

                //if own media, then allow clicks
                if (video.isUsers()) {
                    //show toggle
                    toggleSharedVideoView.showToggle();
                    toggleSharedVideoView.setOnClickListener((v -> toggleSharedVideoView.toggle()));

                    // A toggle writes straight into selectedAssets and then calls
                    // callback.onItemToggled if a callback is set. No refresh follows; the view
                    // keeps its own toggle state.
                    toggleSharedVideoView.setOnToggleClickListener((isChecked -> {
                        if (isChecked) {
                            selectedAssets.add(asset);
                        } else {
                            selectedAssets.remove(asset);
                        }
                        if (callback != null) {
                            callback.onItemToggled();
                        }
                    }));
                } else {
                    //hide toggle
                    toggleSharedVideoView.hideToggle();
                    // Received videos cannot be selected; a tap only shows a toast.
                    toggleSharedVideoView.setOnClickListener((v -> ToastUtil.makeShortToast(Util.getString(R.string.cannot_share_received_video))));
                }

            } else {
                ToggleSharedVideoView toggleSharedVideoView = holder.getVideo();
                toggleSharedVideoView.clearView();

                setPhoto(toggleSharedVideoView, video);
                if (video.shared()) {
                    toggleSharedVideoView.setSharedImageIcon();
                }
                // The toggle is hidden outside edit mode, but its state is still restored from the
                // selection.
                toggleSharedVideoView.setInitialState(this.selectedAssets.contains(video));
                toggleSharedVideoView.hideToggle();

                //set onClick to open into fullscreen mode
                toggleSharedVideoView.setOpenAssetListener(this);

                // Long-press is attached only when a listener was supplied and the video belongs
                // to the user.
                if (onLongClickListener != null && video.isUsers()) {
                    toggleSharedVideoView.setOnLongClickListener(onLongClickListener);
                }
            }
        }
    }

    /**
     * Same structure as bindVideoView but for Photo rows, without the video icon.
     */
    private void bindPhotoView(final ViewHolder holder, int position) {


        if(showingHidden){
            final AssetInterface asset = (AssetInterface) itemsList.get(position);
            ToggleShareNormalAssetView toggleShareHiddenAssetView = holder.getHiddenView();
            toggleShareHiddenAssetView.clearView();

            Photo photo = (Photo) asset;
            setHiddenPhoto(toggleShareHiddenAssetView, photo);
            if (photo.shared()) {
                toggleShareHiddenAssetView.setSharedImageIcon();
            }
            toggleShareHiddenAssetView.setInitialState(false);
            toggleShareHiddenAssetView.setAsset(photo);
            toggleShareHiddenAssetView.hideToggle();
            toggleShareHiddenAssetView.setOpenAssetListener(this);
        } else {
            if (this.editable) {
                ToggleSharedPhotoView image = holder.getImage();
                image.clearView();

                final Photo photo = (Photo) itemsList.get(position);
                setPhoto(image, photo);
                if (photo.shared()) {
                    image.setSharedImageIcon();
                }
                image.setInitialState(this.selectedAssets.contains(photo));

                //if own media, then allow clicks
                if (photo.isUsers()) {
                    //show toggle
                    image.showToggle();
                    image.setOnClickListener((v -> image.toggle()));

                    // A toggle adds or removes the Photo in selectedAssets, then calls
                    // callback.onItemToggled if a callback is set.
                    image.setOnToggleClickListener((isChecked -> {
                        if (isChecked) {
                            selectedAssets.add(photo);
                        } else {
                            selectedAssets.remove(photo);
                        }
                        if (callback != null) {
                            callback.onItemToggled();
                        }
                    }));
                } else {
                    //hide toggle
                    image.hideToggle();
                    // Received photos cannot be selected; a tap only shows a toast.
                    image.setOnClickListener((v -> ToastUtil.makeShortToast(Util.getString(R.string.cannot_share_received_photo))));
                }

            } else {
                ToggleSharedPhotoView image = holder.getImage();
                image.clearView();

                final Photo photo = (Photo) itemsList.get(position);
                setPhoto(image, photo);
                if (photo.shared()) {
                    image.setSharedImageIcon();
                }
                image.setInitialState(this.selectedAssets.contains(photo));
                image.hideToggle();

                //set onClick to open into fullscreen mode
                image.setOpenAssetListener(this);

                // Long-press is attached only when a listener was supplied and the photo belongs
                // to the user.
                if (onLongClickListener != null && photo.isUsers()) {
                    image.setOnLongClickListener(onLongClickListener);
                }


            }
        }

    }


    /**
     * Each constructor fills the one field that matches its view and leaves the rest null, so the
     * bind code must use the getter that matches the row's view type.
     */
    protected class ViewHolder extends RecyclerView.ViewHolder {

        private ToggleSharedPhotoView image;
        private ToggleShareNormalAssetView hiddenView;
        private ToggleSharedVideoView video;
        private TextAssetImageView expandableView;
        private ToggleTextShareNormalAssetView expandableHiddenView;
        private View emptyView;

        public ViewHolder(ToggleSharedPhotoView itemView) {
            super(itemView);
            image = itemView;
        }

        public ViewHolder(ToggleSharedVideoView itemView) {
            super(itemView);
            video = itemView;
        }

        public ViewHolder(TextAssetImageView itemView) {
            super(itemView);
            expandableView = itemView;
        }

        public ViewHolder(ToggleShareNormalAssetView hiddenView) {
            super(hiddenView);
            this.hiddenView = hiddenView;
        }

        public ViewHolder(ToggleTextShareNormalAssetView expandableHiddenView) {
            super(expandableHiddenView);
            this.expandableHiddenView = expandableHiddenView;
        }

        /**
         * Java picks the constructor by the argument's static type, so any view not matched by a
         * more specific overload, such as the empty placeholder, lands in emptyView.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            emptyView = itemView;
        }

        public ToggleSharedPhotoView getImage() {
            return image;
        }

        public void setImage(ToggleSharedPhotoView image) {
            this.image = image;
        }

        public ToggleSharedVideoView getVideo() {
            return video;
        }

        public void setVideo(ToggleSharedVideoView video) {
            this.video = video;
        }

        public TextAssetImageView getExpandableView() {
            return expandableView;
        }

        public void setExpandableView(TextAssetImageView expandableView) {
            this.expandableView = expandableView;
        }

        public ToggleShareNormalAssetView getHiddenView() {
            return hiddenView;
        }

        public View getEmptyView() {
            return emptyView;
        }

        public void setEmptyView(View emptyView) {
            this.emptyView = emptyView;
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an item's id changes when rows before it are added or
        // removed.
        return position;
    }

    /**
     * Class to hold items if necessary
     */
    private class ExpandableItem {
        /**
         * asset supplies the image and the id, a count above 0 adds the view-all label, and
         * section is the key toggled in expandedSections.
         */
        private AssetInterface asset;
        private int count;
        private String section;

        public ExpandableItem(AssetInterface asset, int count, String section) {
            this.asset = asset;
            this.count = count;
            this.section = section;
        }
    }
}
