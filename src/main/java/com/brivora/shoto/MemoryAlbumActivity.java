/*
 * Shows the media attached to one notification as a grid grouped by album, with every item
 * selected at the start, and lets the user share the selection. onCreate builds the selection set
 * and the views, then setupIntent reads the notification id and getPhotos loads and groups the
 * assets on a background executor before handing them to the adapter. Selection changes come back
 * through dataChanged, which enables the share button only while something is selected. The
 * activity finishes once a SingleImageSharedEvent arrives from the event bus.
 */
package com.brivora.shoto;

import android.os.Bundle;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.adapters.lists.albums.AlbumSharePhotosGroupGridAdapter;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.ListDataChangedInterface;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.SingleImageSharedEvent;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.threads.queues.executors.ListElementExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.CenteredLoadingScreen;
import com.brivora.shoto.views.buttons.SpinnerButton;
import com.brivora.shoto.views.dialogs.sharing.PhotosShareDialog;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.images.BlurPhotoView;
import com.brivora.shoto.views.listElements.GridItemDecoration;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemoryAlbumActivity extends AbstractFragmentActivity implements ListDataChangedInterface {

    /**
     * Id from the launch extras; stays null when no extras were passed.
     */
    String notificationId;
    List<AssetInterface> assets;
    /**
     * Items chosen for sharing, handed to the adapter by reference, with this activity registered
     * as its change callback.
     */
    SetNotifier<AssetInterface> selectedAssets;
    CenteredLoadingScreen centeredLoadingScreen;
    BlurPhotoView coverPhoto;
    SpinnerButton spinnerButton;
    BaseTextView description;
    BaseTextView subtitle;

    AlbumSharePhotosGroupGridAdapter adapter;
    RecyclerView recyclerView;

    /**
     * Kept so onEvent can dismiss a dialog that is still showing before the activity finishes.
     */
    PhotosShareDialog shareDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayout());
        // The selection must exist before setupIntent, because the background task in getPhotos
        // clears and fills it.
        this.selectedAssets = new SetNotifier<>();
        this.selectedAssets.setCallback(this);
        // Views and adapter are bound before setupIntent starts loading, since the load's
        // completion writes to coverPhoto, adapter and the loading screen.
        setupViews();
        setupIntent();

        EventBus.getDefault().register(this);
    }

    protected void setupIntent() {
        Bundle extras = getIntent().getExtras();

        if (extras != null) notificationId = extras.getString(States.extras.notificationId.value(), null);

        getPhotos();
    }

    protected void setupViews() {
        centeredLoadingScreen = (CenteredLoadingScreen) findViewById(R.id.loadingScreen);
        recyclerView = (RecyclerView) findViewById(R.id.gridView);
        setupRecyclerView();

        coverPhoto = (BlurPhotoView) findViewById(R.id.coverPhoto);

        spinnerButton = (SpinnerButton) findViewById(R.id.spinnerButton);
        // Starts disabled; dataChanged turns it on only once the selection is non-empty.
        spinnerButton.deactivate();
        spinnerButton.stopLoading();
        spinnerButton.setOnClickListener(view -> sharePhotos());

        this.description = (BaseTextView) findViewById(R.id.description);
        this.subtitle = (BaseTextView) findViewById(R.id.subtitle);

        // Spinner runs until getPhotos finishes and calls stopLoading.
        this.centeredLoadingScreen.startLoading();
        setText();
        assets = new ArrayList<>();
        findViewById(R.id.action_close).setOnClickListener(view -> finish());

    }

    protected void sharePhotos() {
        // A set, so an asset id that appears more than once is passed to the dialog only once.
        Set<String> photoIds = new SetNotifier<>();

        for (AssetInterface asset: selectedAssets) {
            photoIds.add(asset.getAssetId());
        }

        String[] assetIds = photoIds.toArray(new String[photoIds.size()]);

        shareDialog = new PhotosShareDialog(this, null, assetIds, PhotosShareDialog.TYPE_MEMORY_ALBUM, (PhotosShareDialog.PhotoShareDialogListener) null, true);
        shareDialog.slideUp();
    }

    protected void setupRecyclerView() {
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, Util.getNumberOfGridColumns());

        // The lookup reads the adapter field, which is assigned further down; that works because
        // spans are only queried during layout, after setAdapter.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // view type 0 is a section header spanning the whole row
                return ((adapter.getItemViewType(position) == 0) ? Util.getNumberOfGridColumns() : 1);
            }
        });

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addItemDecoration(new GridItemDecoration(Util.getCellPadding(),true));

        adapter = new AlbumSharePhotosGroupGridAdapter();
        int areaWidth = Util.dpToPx(20);
        int basePhotoThumb = Util.getPhotoThumbWidth(areaWidth);
        // Same value for both dimensions, so grid thumbnails are square.
        adapter.setDimentions(basePhotoThumb, basePhotoThumb);

        recyclerView.setAdapter(adapter);
    }

    protected void setText() {

        description.setText(new DynamicLabel("label:memory:album:description", Util.getString(R.string.memory_album_description)).getBody());
        subtitle.setText(new DynamicLabel("label:memory:album:subtitle", Util.getString(R.string.receive_request_friend_photos_subtitle)).getBody());
        spinnerButton.setText(new DynamicLabel("label:memory:album:nextbutton", Util.getString(R.string.memory_album_button_text).toUpperCase()).getBody());

    }

    /**
     * Sorts each album's list in place by getStartedAt, oldest first; album order is left to
     * Album.sortedAlbums.
     */
    protected void sortPhotos(HashArrayList<String, AssetInterface> assets) {
        Iterator it = assets.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<String, List<AssetInterface>> pair = (Map.Entry<String, List<AssetInterface>>) it.next();

            Collections.sort(pair.getValue(), new Comparator<AssetInterface>() {
                @Override
                public int compare(AssetInterface o1, AssetInterface o2) {
                    return o1.getStartedAt().compareTo(o2.getStartedAt());
                }
            });
        }
    }

    @Override
    public void dataChanged() {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                if (!selectedAssets.isEmpty()) spinnerButton.activate();
                else spinnerButton.deactivate();

                // Full refresh so every cell redraws its selected state.
                adapter.notifyDataSetChanged();
            }
        });

    }

    protected void getPhotos() {
        new VoidTask() {
            // Results are held in task fields so onPostExecute can read what doInBackground
            // produced.
            Notification notification;
            List<AssetInterface> tempAssets;
            HashArrayList<String, AssetInterface> assetsTmp;
            List<Album> albums;

            @Override
            protected Void doInBackground(Void... params) {
                notification = Notification.searchById(notificationId);
                // A notification that is not found gives an empty list, which leaves the grid
                // empty and the cover photo unloaded.
                tempAssets = notification != null ? notification.getAssets() : new ArrayList<AssetInterface>();
                assetsTmp  = new HashArrayList<>();
                albums = new ArrayList<>();

                // Clear before refilling, so the selection ends up matching exactly the
                // notification's assets.
                selectedAssets.clear();

                if (!tempAssets.isEmpty()) {
                    Set<String> albumIds = new SetNotifier<>();

                    for (AssetInterface asset: tempAssets) {
                        // Groups assets by album id; for example three assets from album A and one
                        // from B give two keys, with lists of three and one.
                        assetsTmp.put(asset.getAlbumId(), asset);
                        // Every asset starts selected, so sharing right away sends them all.
                        selectedAssets.add(asset);
                        albumIds.add(asset.getAlbumId());
                    }

                    // One lookup for all distinct album ids instead of one query per asset.
                    albums = ModelUtil.searchIn(Album.class, "AlbumId", new ModelUtil.ParamsList(albumIds));

                    sortPhotos(assetsTmp);
                    Album.sortedAlbums(albums);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // Copied into the activity's list on the UI thread; the cover uses the first asset
                // in the notification's own order, which sortPhotos does not touch.
                assets = new ArrayList<>(tempAssets);
                try {
                    if (!assets.isEmpty())
                        coverPhoto.loadAsset(assets.get(0), BaseImageView.size.thumbnail);
                } catch (Exception exception) {
                    ExceptionHandler.sendException(exception);
                    // A failed cover load is reported and replaced with the default image instead
                    // of leaving the view blank.
                    coverPhoto.loadDefaultPhoto();
                }

                adapter.setData(albums, assetsTmp, selectedAssets);
                centeredLoadingScreen.stopLoading();

            }
        }.executeOnExecutor(ListElementExecutor.getExecutor());
    }

    /**
     * Sharing a single image ends this flow: dismiss any open share dialog first, then close the
     * activity.
     */
    public void onEvent(SingleImageSharedEvent event) {
        if (shareDialog != null && shareDialog.isShowing()) {
            shareDialog.dismiss();
        }

        finish();
    }

    protected int getLayout() {
        return R.layout.activity_memory_album;
    }

}
