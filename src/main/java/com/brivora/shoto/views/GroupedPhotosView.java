/*
 * Shows up to three photo previews in a grid with a photo count, and opens either a full-screen
 * viewer or a photo selection dialog when they are tapped. setAssets stores the target id, keeps
 * the first three assets as previews and hands them to the adapter, while setDataForPhotoSelection
 * and setNotification supply what the selection dialog needs. Taps come back from the adapter
 * through groupPhotosCallback: a single photo goes to showFullImage, the all-photos action to
 * openPhotoSelection. getLayout lets subclasses swap the layout that init inflates.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.activeandroid.Model;
import com.brivora.shoto.AlbumViewActivityNew;
import com.brivora.shoto.R;
import com.brivora.shoto.SingleImageActivity;
import com.brivora.shoto.TripViewActivityNew;
import com.brivora.shoto.adapters.lists.GroupPhotosAdapter;
import com.brivora.shoto.interfaces.ActivityElementSwapPhotosCallback;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.GroupPhotosCallback;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.views.dialogs.photoSelection.PhotoSelectionDialog;
import com.brivora.shoto.views.layoutManagers.BaseGridlayoutManager;
import com.brivora.shoto.views.listElements.GridItemDecoration;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.List;

public class GroupedPhotosView extends LinearLayout {

    BaseTextView photosCount;
    List<AssetInterface> assetInterfaces;
    /**
     * The first three assets of the last setAssets call; null where fewer were given.
     */
    AssetInterface asset1, asset2, asset3;
    boolean isTrip;
    String targetId;
    BaseRecyclerView recyclerView;
    GroupPhotosAdapter adapter;

    AlbumInterface album;
    boolean fromRequest;
    ActivityElementSwapPhotosCallback callback;

    Notification notification;

    /**
     * Default handler routing adapter taps back into this view; setGroupPhotosCallback replaces
     * it, after which these routes are no longer used.
     */
    GroupPhotosCallback groupPhotosCallback = new GroupPhotosCallback() {
        @Override
        public void onOpenAsset(AssetInterface asset) {
            showFullImage(asset);
        }

        @Override
        public void onOpenAllAssets() {
            openPhotoSelection();
        }

        @Override
        public void onOpenAssetWithUrl(String url) {
            // Nothing
        }
    };

    public GroupedPhotosView(Context context) {
        super(context);
        init(context);
    }

    public GroupedPhotosView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected void init(Context context) {
        LayoutInflater.from(context).inflate(getLayout(), this, true);
        setOrientation(VERTICAL);

        photosCount = (BaseTextView) findViewById(R.id.photosCount);
        recyclerView = (BaseRecyclerView) findViewById(R.id.recyclerView);

        // Column count comes from Util.getNumberOfGridColumns, and the decoration adds Util's cell
        // padding between cells.
        BaseGridlayoutManager layoutManager = new BaseGridlayoutManager(getContext(), Util.getNumberOfGridColumns());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new GroupPhotosAdapter();
        adapter.setGroupPhotosCallback(groupPhotosCallback);
        recyclerView.addItemDecoration(new GridItemDecoration(Util.getCellPadding(), true));
        recyclerView.setAdapter(adapter);

        // Thumbnails start at the size for zero margins; callers can call setupPhotosView again
        // with their own margins.
        setupPhotosView(0);
        resetElement();
        // Blocks focus for every child, so the grid and its cells never take focus.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * Always returns true; its only effect is clearing the from-request flag.
     */
    public Boolean resetElement() {
        fromRequest = false;
        return true;
    }

    public void setGroupPhotosCallback(GroupPhotosCallback groupPhotosCallback) {
        // The adapter is updated too, since it holds its own reference to the callback.
        this.groupPhotosCallback = groupPhotosCallback;
        adapter.setGroupPhotosCallback(this.groupPhotosCallback);
    }

    public void setupPhotosView(int margins) {
        // Square thumbnails: the one width from Util is used for both sides.
        int size = Util.getPhotoThumbWidth(margins);
        adapter.setDimensions(size, size);
    }

    protected void showFullImage(AssetInterface asset) {
        if (asset == null) {
            return;
        }

        Intent intent = new Intent(getContext(), SingleImageActivity.class);
        // The viewer gets the non-null previews in order; if setAssets received two assets, the
        // list is asset1 and asset2.
        List<AssetInterface> assetIds = new ArrayList<>();
        if (asset1 != null) {
            assetIds.add(asset1);
        }

        if (asset2 != null) {
            assetIds.add(asset2);
        }

        if (asset3 != null) {
            assetIds.add(asset3);
        }
        // The list travels through GlobalCache rather than the intent; the intent only carries the
        // id of the photo to open first.
        GlobalCache.getInstance().setSingleImageViewAssets(assetIds);
        intent.putExtra(States.extras.currentPhotoId.value(), asset.getAssetId());
        intent.putExtra(States.extras.fromRouting.value(), true);
        getContext().startActivity(intent);
    }

    protected void openAlbumActivity(Context context, boolean fromAlbumButton, boolean fromAlbumCover) {
        // The target id goes to the trip screen under the trip key or to the album screen under
        // the album key; both get the same two source flags and smart share turned on.
        if (isTrip) {
            Intent intent = new Intent(context, TripViewActivityNew.class);
            intent.putExtra(States.extras.tripId.value(), targetId);
            intent.putExtra("fromAMButton", fromAlbumButton);
            intent.putExtra("fromAMCover", fromAlbumCover);
            intent.putExtra(States.extras.enableSmartShare.value(), true);
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(context, AlbumViewActivityNew.class);
            intent.putExtra(States.extras.albumId.value(), targetId);
            intent.putExtra("fromAMButton", fromAlbumButton);
            intent.putExtra("fromAMCover", fromAlbumCover);
            intent.putExtra(States.extras.enableSmartShare.value(), true);
            context.startActivity(intent);
        }
    }

    public void setAssets(String targetId, boolean isTrip, List<AssetInterface> assetInterfaces, int shoto_album_count_val, int trip_album_count_val) {
        this.targetId = targetId;
        this.isTrip = isTrip;

        // Cleared before the empty check, so a null or empty list leaves no previews from an
        // earlier call; the adapter and count label keep their previous content in that case.
        asset1 = asset2 = asset3 = null;
        if (assetInterfaces == null || assetInterfaces.isEmpty()) {
            return;
        }

        if (photosCount != null) {
            // The count is the sum of both totals, e.g. 12 and 3 give "15", placed into the
            // photos_found text under the "count" name.
            photosCount.setText(new DynamicLabel("", Util.getString(R.string.photos_found), new DynamicLabel.Context("count", Integer.toString(shoto_album_count_val + trip_album_count_val))).getBody());
        }

        List<AssetInterface> newAssets = new ArrayList<>();
        if (assetInterfaces.size() > 0) {
            asset1 = assetInterfaces.get(0);
            newAssets.add(asset1);
        }

        if (assetInterfaces.size() > 1) {
            asset2 = assetInterfaces.get(1);
            newAssets.add(asset2);
        }

        if (assetInterfaces.size() > 2) {
            asset3 = assetInterfaces.get(2);
            newAssets.add(asset3);
        }

        // The adapter gets at most three previews but the full total, e.g. 5 assets with totals 12
        // and 3 give three previews and a total of 15.
        adapter.setData(newAssets, shoto_album_count_val + trip_album_count_val);
    }

    /**
     * Must be called before the all-photos tap; otherwise the dialog gets a null album and null
     * assets, and fromRequest stays false.
     */
    public void setDataForPhotoSelection(AlbumInterface albumInterface,
                                         List<AssetInterface> assets,
                                         boolean fromRequest,
                                         ActivityElementSwapPhotosCallback callback) {
        this.album = albumInterface;
        this.assetInterfaces = assets;
        this.callback = callback;
        this.fromRequest = fromRequest;
    }

    private void openPhotoSelection() {
        List<Model> selectedFriends = new ArrayList<>();
        // Without a callback the dialog opens with no friends selected.
        if (callback != null) {
            selectedFriends.addAll(callback.getSelectedFriends());
        }

        PhotoSelectionDialog dl = new PhotoSelectionDialog(getContext(), album, fromRequest);
        dl.setAssetInterfaces(assetInterfaces);
        if (notification != null) {
            dl.setNotificationKind(notification.getKind());
        }
        dl.setSelectedFriends(selectedFriends);
        // Select-all is off, so the dialog opens without every photo picked.
        dl.setSelectedAllPhotos(false);

        dl.slideUpManually();

        // Analytics run only when a notification was set. Type maps swappable_journal and
        // photosAdded to the share-and-get label, face_tagged_photos to view-and-share and any
        // other kind to an empty string; Status is "Shared" once the notification's action is
        // complete.
        if (notification != null) {
            String action = "";
            if (notification.kind(States.notificationType.swappable_journal).booleanValue()) {
                action = Util.getString(R.string.share_and_get);
            } else if (notification.kind(States.notificationType.face_tagged_photos).booleanValue()) {
                action = Util.getString(R.string.view_and_share);
            } else if (notification.kind(States.notificationType.photosAdded).booleanValue()) {
                action = Util.getString(R.string.share_and_get);
            }
            EventProperties props = new EventProperties();
            props.put("Type", action);
            props.put("Status", notification.isActionComplete() ? "Shared" : Util.getString(R.string.unshared));
            AnalyticsLib.track("photoviewwindowopened", props);
        }
    }

    public void setNotification(Notification notification) {
        // Read by openPhotoSelection for the dialog's notification kind and for analytics; null
        // skips both.
        this.notification = notification;
    }

    protected int getLayout() {
        return R.layout.view_grouped_photos;
    }
}
