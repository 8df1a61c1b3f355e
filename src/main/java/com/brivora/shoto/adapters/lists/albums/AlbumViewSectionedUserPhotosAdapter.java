/*
 * Feeds a RecyclerView grid of section headers (friends, social users, albums, collections or
 * notifications), each followed by its photos and videos. setData stores the section list and the
 * asset lists keyed by each section's key, and calculateItemCount flattens them into positionList.
 * Each section becomes a header, its visible assets, null cells that fill out the last grid row,
 * and an expand marker string when it has more assets than grid columns. Every other method reads
 * positionList by position: getItemViewType maps each entry to a view type, and the create and
 * bind methods build and fill the matching view. Tapping an expand marker replaces that section's
 * entry in itemCountMap, rebuilds positionList and redraws; tapping an asset hands the adapter's
 * state to OpenAssetHelper.
 */
package com.brivora.shoto.adapters.lists.albums;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.AlbumViewActivityNew;
import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.OpenAssetInterface;
import com.brivora.shoto.interfaces.ReceivedPhotoOnClickInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.util.OpenAssetHelper;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.EnvelopeAlbum;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.SocialUser;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.views.ExpandFilterView;
import com.brivora.shoto.views.FriendNotificationActivityView;
import com.brivora.shoto.views.ListHeaderView;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.images.CustomPhotoView;
import com.brivora.shoto.views.images.CustomVideoView;
import com.brivora.shoto.views.images.SharedPhotoView;
import com.brivora.shoto.views.images.SharedVideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements OpenAssetInterface so each bound photo or video view can call back into onOpenAsset
 * with the adapter's current state.
 */
public class AlbumViewSectionedUserPhotosAdapter extends RecyclerView.Adapter<AlbumViewSectionedUserPhotosAdapter.ViewHolder> implements OpenAssetInterface {
    /**
     * View type for a notification without photos; a notification with photos uses the header type
     * 3 instead.
     */
    private static final int ACTIVITY_NOTIFICATION_VIEW_TYPE = 9;

    /**
     * When non-empty, shared photos and videos get no shared icon; it is also passed on when an
     * asset is opened.
     */
    String envelopeId = null;
    /**
     * Only read when an asset is opened, where it is passed to OpenAssetHelper.
     */
    boolean reversePhotoIds = false;
    /**
     * showReceived, albumsIdsInvited, onClickInterface and sharedAlbumIdToFriendIdsHash are only
     * handed on to OpenAssetHelper.openAsset in this class.
     */
    Boolean showReceived = true;
    List<String> albumsIdsInvited = new ArrayList<>();
    /**
     * Maps a section key to the wrapper whose photo count caps how many of its assets
     * calculateItemCount lists: the grid column count when collapsed, the full asset count when
     * expanded.
     */
    HashMap<Object, Util.ExpandFilterWrapper> itemCountMap;
    /**
     * Asset lists keyed by the same section key that OpenAssetHelper.getKeyFromObject returns for
     * each entry of data.
     */
    HashArrayList<Object, AssetInterface> assetsHash;
    ReceivedPhotoOnClickInterface onClickInterface;
    List<Object> data;
    /**
     * Flattened rows actually shown; its size is the item count and its order drives every
     * position lookup.
     */
    List<Object> positionList;

    /**
     * Section keys currently expanded; setData creates it empty, so each new data set starts with
     * every section collapsed.
     */
    Set<Object> expandedList;
    HashArrayList<String,String> sharedAlbumIdToFriendIdsHash = new HashArrayList<>();

    /**
     * Default cell size from the small image dimensions; setDimentions replaces it, which only
     * affects view holders created afterward.
     */
    int ITEM_WIDTH = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getWidth();
    int ITEM_HEIGHT = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getHeight();

    public AlbumViewSectionedUserPhotosAdapter() {
        super();
        // Ids come from getItemId, which returns the position.
        super.setHasStableIds(true);
        assetsHash = new HashArrayList<>();
        data = new ArrayList<>();
        positionList = new ArrayList<>();
        itemCountMap = new HashMap<>();
    }

    public void setDimentions(int itemWidth, int itemHeight) {
        ITEM_WIDTH = itemWidth;
        ITEM_HEIGHT = itemHeight;
    }

    /**
     * Replaces both sources and resets all expand state: each section's wrapper starts at one grid
     * row's worth of assets (the grid column count), expandedList is emptied, positionList is
     * rebuilt and the whole list redrawn. A null list becomes empty, giving zero items.
     */
    public void setData(HashArrayList<Object, AssetInterface> assetsHash, List data) {
        this.assetsHash = assetsHash;
        this.data = data;
        if (this.data == null) {
            this.data = new ArrayList();
        }
        itemCountMap.clear();

        for (Object object : this.data) {
            String id = OpenAssetHelper.getKeyFromObject(object);

            itemCountMap.put(id, new Util.ExpandFilterWrapper(Util.getNumberOfGridColumns(), id));
        }

        expandedList = new HashSet<>();

        calculateItemCount();
        notifyDataSetChanged();
    }

    /**
     * Rebuilds positionList from data, assetsHash and itemCountMap. With 3 columns and 7 assets, a
     * collapsed section gives header, 3 assets, no nulls and a marker (5 rows); expanded it gives
     * header, 7 assets, 2 nulls and a marker (11 rows).
     */
    protected void calculateItemCount() {
        positionList = new ArrayList<>();
        for (Object object : data) {
            // The header is added even when the section has no asset list, in which case nothing
            // else is added for it.
            positionList.add(object);
            String id = OpenAssetHelper.getKeyFromObject(object);
            List<AssetInterface> assets = assetsHash.get(id);
            Util.ExpandFilterWrapper expandFilterWrapper = itemCountMap.get(id);

            if (assets == null) {
                continue;
            }

            // The first assets in the list are shown, up to the wrapper's count.
            int presetPhotoCount = Math.min(assets.size(), expandFilterWrapper.getPhotoCount());

            for (int i = 0; i < presetPhotoCount; i++) {
                AssetInterface asset = assets.get(i);
                positionList.add(asset);
            }

            int photoCount = assets.size();

            if (expandFilterWrapper != null && photoCount > expandFilterWrapper.getPhotoCount()) {
                photoCount = expandFilterWrapper.getPhotoCount();
            }

            int numberOfCols = Util.getNumberOfGridColumns();
            // Rows round up, so a partial last row counts as full: 4 assets in 3 columns give 2
            // rows and 2 empty cells.
            int numberOfRows = (photoCount / numberOfCols) + (((float) photoCount % (float) numberOfCols) > 0 ? 1 : 0);
            int numberOfEmptyViews = (numberOfRows * numberOfCols) - photoCount;

            // Null entries get view type 0 and are drawn as empty rounded cells, so each section's
            // grid ends on a full row.
            for (int i = 0; i < numberOfEmptyViews; i++) {

                positionList.add(null);

            }

            // The marker embeds the first asset's album id and the section key;
            // bindExpandFilterView splits it on underscores to recover them, and getItemViewType
            // recognises it by its prefix.
            String albumId = "";
            if (!assets.isEmpty()) {
                albumId = assets.get(0).getAlbumId();
            }

            // The marker depends on the total asset count, not on how many are shown, so it stays
            // while expanded and lets the section collapse again.
            if (assets.size() > Util.getNumberOfGridColumns()) {
                positionList.add("COLLAPSED_VIEW_VIEW_" + albumId + "_" + id);
            }
        }
    }

    public void setEnvelopeId(String envelopeId) {
        this.envelopeId = envelopeId;
    }

    public void reversePhotoIds(boolean reverse) {
        reversePhotoIds = reverse;
    }

    @Override
    public int getItemCount() {
        return positionList.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object object = positionList.get(position);
        int type = 0;

        if (object instanceof Friend || object instanceof SocialUser) {
            type = 3;
        }
        else if (object instanceof Album || object instanceof EnvelopeAlbum) {
            type = 3;
        }
        else if (object instanceof Notification) {
            Notification notification = (Notification)object;
            if (!notification.hasPhotos()) {
                type = ACTIVITY_NOTIFICATION_VIEW_TYPE;
            }
            else {
                type = 3;
            }
        }
        else if (object instanceof Photo) {
            type = 1;
        }
        else if (object instanceof Video) {
            type = 2;
        }
        else if (object instanceof String && ((String) object).startsWith("COLLAPSED_VIEW")) {
            type = 6;
        }

        return type;
    }

    /**
     * Opens the album screen for the given album id; Album header taps reach it through
     * OpenAlbumClickListener.
     */
    protected void openAlbumActivity(Context context, String albumId) {
        Intent intent = new Intent(context, AlbumViewActivityNew.class);
        intent.putExtra(States.extras.albumId.value(), albumId);
        context.startActivity(intent);
    }

    @Override
    public void onOpenAsset(Context context, AssetInterface ai) {
        OpenAssetHelper.openAsset(context, ai, albumsIdsInvited, sharedAlbumIdToFriendIdsHash, showReceived, onClickInterface, positionList, itemCountMap, assetsHash, reversePhotoIds, envelopeId, null);
    }

    @Override
    public AlbumViewSectionedUserPhotosAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AlbumViewSectionedUserPhotosAdapter.ViewHolder holder = null;
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ITEM_HEIGHT);

        switch (viewType) {
            case 1:
                SharedPhotoView view = new SharedPhotoView(parent.getContext());
                view.setLayoutParams(layoutParams);
                holder = new ViewHolder(view);
                view.setDimensions(ITEM_WIDTH, ITEM_HEIGHT);
                break;
            case 2:
                SharedVideoView videoView = new SharedVideoView(parent.getContext());
                videoView.setLayoutParams(layoutParams);
                holder = new ViewHolder(videoView);
                videoView.setDimensions(ITEM_WIDTH, ITEM_HEIGHT);
                break;
            case 3:
                ListHeaderView listHeader = new ListHeaderView(parent.getContext());
                holder = new ViewHolder(listHeader);
                break;
            case ACTIVITY_NOTIFICATION_VIEW_TYPE:
                holder = new ViewHolder(new FriendNotificationActivityView(parent.getContext()));
                break;
            case 6:
                holder = new ViewHolder(new ExpandFilterView(parent.getContext()));
                break;
            case 0:
                View v = new View(parent.getContext());
                v.setLayoutParams(layoutParams);
                holder = new ViewHolder(v);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(AlbumViewSectionedUserPhotosAdapter.ViewHolder holder, int position) {
        // The type is recomputed from the same row, so the cast in each branch matches the object
        // the holder was created for.
        int type = getItemViewType(position);
        Object object = positionList.get(position);

        switch (type) {
            case 1:
                bindPhotoView(holder, position);
                break;
            case 2:
                bindVideoView(holder, position);
                break;
            case 3:
                bindListHeaderView(holder, object);
                break;
            case ACTIVITY_NOTIFICATION_VIEW_TYPE:
                Notification notification = (Notification)object;
                holder.activityView.setNotification(notification);
                break;
            case 6:
                bindExpandFilterView(holder, position);
                break;
            case 0:
                // Filler cells from calculateItemCount only get a rounded empty background.
                holder.emptyView.setBackgroundResource(R.drawable.empty_view_round_corners);
                break;
        }
    }

    /**
     * Holds one view kind: the constructor chosen sets just that field and leaves the others null,
     * so a bind method must read the field that matches the row's type.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        CustomPhotoView image;
        CustomVideoView video;
        ExpandFilterView expandFilterView;
        ListHeaderView headerView;
        FriendNotificationActivityView activityView;
        View emptyView;

        public ViewHolder(CustomPhotoView image) {
            super(image);
            this.image = image;
        }

        public ViewHolder(CustomVideoView video) {
            super(video);
            this.video = video;
        }

        public ViewHolder(ListHeaderView view) {
            super(view);
            this.headerView = view;
        }

        public ViewHolder(FriendNotificationActivityView activityView) {
            super(activityView);
            this.activityView = activityView;
        }

        public ViewHolder(ExpandFilterView expandFilterView) {
            super(expandFilterView);
            this.expandFilterView = expandFilterView;
        }

        public ViewHolder(View view) {
            super(view);
            this.emptyView = view;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Parses the marker COLLAPSED_VIEW_VIEW_<albumId>_<key>: splitting on underscores gives the
     * album id at index 3 and the section key at index 4, so COLLAPSED_VIEW_VIEW_a1_u9 yields a1
     * and u9. The key decides the shown state and which itemCountMap entry a tap replaces.
     */
    private void bindExpandFilterView(final ViewHolder holder, final int position) {
        String id = (String) positionList.get(position);

        String[]parts = id.split("_");
        String albumId = "";
        String userId = "";

        if (parts.length > 3) {
            albumId = parts[3];
        }

        if (parts.length > 4) {
            userId = parts[4];
        }

        final ExpandFilterView expandFilterView = holder.expandFilterView;
        final String key = userId;
        // A marker containing SWAP is left unbound here.
        if (!id.contains("SWAP")) {
            expandFilterView.showSwapButton(false);
            if (expandedList.contains(key)) {
                expandFilterView.expandView();
            }
            else {
                expandFilterView.collapseView();
            }

            expandFilterView.setViewButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Collapsing shrinks the section back to one grid row and expanding raises its
                    // cap to its full asset count; either way positionList is rebuilt and the
                    // whole list redrawn, since rows are inserted or removed.
                    if (expandFilterView.isExpanded()) {
                        expandedList.remove(key);
                        expandFilterView.collapseView();
                        itemCountMap.put(key, new Util.ExpandFilterWrapper(Util.getNumberOfGridColumns(), key));
                        calculateItemCount();
                        notifyDataSetChanged();

                    }
                    else {
                        expandedList.add(key);
                        expandFilterView.expandView();
                        // The key has an asset list here because calculateItemCount only adds a
                        // marker for a section whose list exists.
                        itemCountMap.put(key, new Util.ExpandFilterWrapper(assetsHash.get(key).size(), key));
                        calculateItemCount();
                        notifyDataSetChanged();
                    }

                }
            });
        }
    }

    /**
     * Loads the thumbnail-size image for the asset.
     */
    private void setPhoto(BaseImageView imageView, AssetInterface ai) {
        imageView.loadAsset(ai, BaseImageView.size.thumbnail);
    }

    private void bindVideoView(ViewHolder holder, int position) {
        AssetInterface ai = (AssetInterface)positionList.get(position);

        SharedVideoView videoView = (SharedVideoView)holder.video;
        // Holders are reused across rows, so the view is cleared before the new asset loads.
        videoView.clearView();
        Video video = (Video)ai;
        setPhoto(videoView, video);

        // The shared icon only shows outside an envelope, that is, when envelopeId is null or
        // empty.
        if (video.shared() && TextUtils.isEmpty(envelopeId)) {
            videoView.setSharedImageIcon();
        }

        // A tap on the view calls back into onOpenAsset.
        videoView.setOpenAssetListener(this);
    }

    private void bindPhotoView(ViewHolder holder, int position) {
        SharedPhotoView imageView = (SharedPhotoView)holder.image;
        imageView.clearView();
        Photo photo = (Photo)positionList.get(position);
        setPhoto(imageView, photo);

        if (photo.shared() && TextUtils.isEmpty(envelopeId)) {
            imageView.setSharedImageIcon();
        }

        imageView.setOpenAssetListener(this);
    }

    /**
     * Resets the reused header, then fills it according to the section kind; counts are set only
     * when positive, except for albums and collections. A friend gets an avatar, flagged when the
     * friend's id equals Constants.user_id(), and the first name.
     */
    private void bindListHeaderView(ViewHolder holder, Object object) {
        ListHeaderView listView = holder.headerView;
        listView.resetElement();
        if (object instanceof Friend) {
            Friend friend = (Friend)object;
            String friendId = friend.otherId;
            listView.setAvatar(friend, friendId.equals(Constants.user_id()));
            listView.setText(friend.getFirstName());
            int photoCount = 0;

            if (assetsHash != null && assetsHash.get(friendId) != null) {
                photoCount = assetsHash.get(friendId).size();
            }

            if (photoCount > 0) {
                listView.setCount(photoCount);
            }
        }
        else if (object instanceof Album) {
            Album album = (Album)object;
            String albumId = album.albumId;
            listView.hideAvatar();

            String creationDate = album.getFormattedHeaderDate();
            int photoCount = 0;

            // The count is set whenever a list exists and set again below only when positive, so
            // an existing empty list still shows 0.
            List<AssetInterface> assetInterfaceList = assetsHash.get(albumId);
            OpenAlbumClickListener openAlbumClickListener = new OpenAlbumClickListener(albumId);

            if (assetInterfaceList != null) {
                photoCount = assetInterfaceList.size();
                listView.setCount(photoCount);
            }
            listView.setText(Util.getString(R.string.visited));
            listView.setSubtitle(album.getTitle() + ", " + creationDate);
            listView.setTitleDrawableRes(R.drawable.shoto_icon_collections_filter_icon);

            int displayCount = 0;

            if (assetsHash != null && assetsHash.get(albumId) != null) {
                displayCount = assetsHash.get(albumId).size();
            }

            if (displayCount > 0) {
                listView.setCount(displayCount);
            }

            listView.setOnClickListener(openAlbumClickListener);
        }
        else if (object instanceof EnvelopeAlbum) {
            EnvelopeAlbum album = (EnvelopeAlbum)object;
            String albumId = album.envelopeAlbumId;
            listView.hideAvatar();

            String creationDate = album.getFormattedHeaderDate();
            int photoCount = 0;

            List<AssetInterface> assetInterfaceList = assetsHash.get(albumId);

            if (assetInterfaceList != null) {
                photoCount = assetInterfaceList.size();
                listView.setCount(photoCount);
            }
            listView.setText(Util.getString(R.string.collection));
            listView.setSubtitle(album.getTitle() + ", " + creationDate);
            listView.setTitleDrawableRes(R.drawable.shoto_icon_collections_filter_icon);

            int displayCount = 0;

            if (assetsHash != null && assetsHash.get(albumId) != null) {
                displayCount = assetsHash.get(albumId).size();
            }

            if (displayCount > 0) {
                listView.setCount(displayCount);
            }
        }
        else if (object instanceof Notification) {
            Notification notification = (Notification)object;
            String notificationId = notification.notificationId;
            listView.hideAvatar();
            listView.setupForNotification(notification);
        }
        else if (object instanceof SocialUser) {
            SocialUser socialUser = (SocialUser)object;
            String socialUserId = socialUser.socialUserId;
            listView.setSocialUserAvatar(socialUser);
            String name = socialUser.getFirstName();
            listView.setText(TextUtils.isEmpty(name) ? Util.getString(R.string.anonymous) : name);

            int displayCount = 0;

            if (assetsHash != null && assetsHash.get(socialUserId) != null) {
                displayCount = assetsHash.get(socialUserId).size();
            }

            if (displayCount > 0) {
                listView.setCount(displayCount);
            }
        }
    }

    /**
     * Same as the id-based overload, but does nothing for a null album.
     */
    protected void openAlbumActivity(Album album, Context context) {
        if (album != null) {
            Intent intent = new Intent(context, AlbumViewActivityNew.class);
            intent.putExtra(States.extras.albumId.value(), album.albumId);
            context.startActivity(intent);
        }
    }

    /**
     * Holds one album id per bind, so a header tap opens that album.
     */
    private class OpenAlbumClickListener implements View.OnClickListener {
        String albumId;

        public OpenAlbumClickListener(String albumId) {
            this.albumId = albumId;
        }

        @Override
        public void onClick(View v) {
            openAlbumActivity(v.getContext(), albumId);
        }
    }
}
