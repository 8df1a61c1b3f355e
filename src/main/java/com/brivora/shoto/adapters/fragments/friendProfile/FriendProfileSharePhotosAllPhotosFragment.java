/*
 * Shows the current user's active photos and videos as a grid in date sections, lets the user
 * select some, and shares the selection with one friend. On each start it reads the userId
 * argument. getData then resolves the Friend and loads assets on a background executor, and hands
 * the sorted result to the sectioned adapter on the UI thread. Long-press and drag build the
 * selection, and each change the adapter reports is forwarded to the host through the callbacks
 * listener. handleShare loads the albums of the selected assets off the UI thread, then starts a
 * multi-album sharing task addressed to the resolved friend. Subclasses change where assets come
 * from by overriding loadAssets, and change how they register with the host by overriding
 * setPhotosListener.
 */
package com.brivora.shoto.adapters.fragments.friendProfile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.brivora.shoto.R;
import com.brivora.shoto.UserProfileSharePhotosActivity;
import com.brivora.shoto.adapters.lists.AssetTimelineAdapter;
import com.brivora.shoto.adapters.lists.albums.AlbumViewSectionedPhotosAdapter;
import com.brivora.shoto.adapters.lists.data.PhotoAdapterData;
import com.brivora.shoto.feature.drag.DragTouchListener_1;
import com.brivora.shoto.fragments.AbstractFragment;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AllPhotosFriendProfileFragmentListener;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.controllers.MultiAlbumShareController;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.SortUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor;
import com.brivora.shoto.threads.queues.executors.ShareAndRequestTaskExecutor;
import com.brivora.shoto.threads.tasks.MultiAlbumSharingTask;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.BaseLoadingScreen;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.CenteredLoadingScreen;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.images.ToggleGalleryPhotoView;
import com.brivora.shoto.views.images.ToggleGalleryVideoView;
import com.brivora.shoto.views.listElements.GridItemDecoration;
import com.brivora.shoto.views.textViews.SFProSemiBoldTextView;
import com.brivora.shoto.views.textViews.SFProSemiRegularTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FriendProfileSharePhotosAllPhotosFragment extends AbstractFragment implements AllPhotosFriendProfileFragmentListener {
    protected BaseLoadingScreen filterCenteredLoadingScreen;
    //region ABSTRACT_GRID_COMPONENTS
    protected int ITEM_WIDTH = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getWidth();
    /**
     * Both fields start at the small image size. setupRecyclerView then replaces them with a
     * square size computed from the screen, before passing them to the adapter.
     */
    protected int ITEM_HEIGHT = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getHeight();
    protected BaseRecyclerView recyclerView;
    protected View rootView = null;
    protected View emptyViewWrapper;
    //endregion
    //region GRID_COMPONENTS
    protected AlbumViewSectionedPhotosAdapter adapter;
    /**
     * getData clears this list and loadAssets refills it on the background thread.
     * getAllPhotosList returns this same list instance.
     */
    protected List<AssetInterface> assetsData = new ArrayList<>();
    //endregion
    protected VoidTask getFriendTask;
    /**
     * Set only when the host context implements FriendProfileCallbacks. Every use checks it for
     * null, so a host without these callbacks just gets no notifications.
     */
    FriendProfileAllPhotosFragment.FriendProfileCallbacks listener;
    String userId;
    /**
     * Resolved in getData's background step. When no friend is resolved, loadAssets is skipped and
     * the grid shows its empty state.
     */
    Friend friend;
    DragTouchListener_1 dtl;
    SFProSemiBoldTextView emptyViewTitleText;
    SFProSemiRegularTextView emptyViewDetailsText;
    boolean handleDragFlag = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setupViews and setupRecyclerView both look up children of rootView, so it must be
        // inflated first.
        rootView = inflater.inflate(R.layout.all_photos_friend_profile_fragment, container, false);
        setupViews();
        setupRecyclerView();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, not once per view, so returning to this fragment re-reads the
        // arguments and queries the database again.
        initControls();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FriendProfileAllPhotosFragment.FriendProfileCallbacks) {
            listener = (FriendProfileAllPhotosFragment.FriendProfileCallbacks) context;
        }
        // The base class registers with UserProfileSharePhotosActivity as its all-photos listener;
        // the themes subclass overrides this to register as the themes listener.
        setPhotosListener(context);
    }

    @Override
    public void setFilter(int type) {
        // No filtering in this fragment
    }

    @Override
    public void setEditable(boolean flag) {
        if (adapter != null) {
            adapter.setEditable(flag);
        }
    }

    @Override
    public boolean isEditable() {
        if (adapter != null) {
            return adapter.isEditable();
        }
        return false;
    }


    @Override
    public boolean onBackPressed() {
        // Consumes the back press only to leave edit mode; otherwise it returns false so the host
        // can handle it.
        if (isEditable()) {
            setEditable(false);
            return true;
        } else {
            return false;
        }
    }

    protected void setPhotosListener(Context context) {
        if (context instanceof UserProfileSharePhotosActivity) {
            ((UserProfileSharePhotosActivity) context).setAllPhotosListener(this);
        }
    }

    private void initControls() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            // With no arguments or no userId entry, userId is left as it was, and getData skips
            // the friend lookup when it is null.
            userId = arguments.getString(States.extras.userId.value(), null);
        }
        getData();
    }

    protected void setupViews() {
        //region CENTERED LOADING SCREEN
        centeredLoadingScreen = (CenteredLoadingScreen) rootView.findViewById(R.id.loadingScreen);
        //endregion
        //region EMPTY STATES
        emptyViewWrapper = rootView.findViewById(R.id.emptyViewWrapper);
        // Hidden until getData's result decides between the grid and the empty state.
        emptyViewWrapper.setVisibility(View.GONE);
        emptyViewTitleText = rootView.findViewById(R.id.emptyViewTitleText);
        emptyViewDetailsText = rootView.findViewById(R.id.emptyViewDetailsText);
        //endregion
    }

    protected void setupRecyclerView() {
        // Setup Recycler view component
        recyclerView = (BaseRecyclerView) rootView.findViewById(R.id.recyclerViewFriendProfile);
        GridLayoutManager mGridLayoutManager = new GridLayoutManager(getActivity(), Util.getNumberOfGridColumns());
        mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The lookup is consulted per position, so span sizes follow whatever the adapter
                // currently holds.
                return getCustomSpanSize(position);
            }
        });
        recyclerView.setLayoutManager(mGridLayoutManager);
        // With no item animator, data and selection changes redraw without change animations.
        recyclerView.setItemAnimator(null);
        int left = Util.dpToPx(15), top = Util.dpToPx(15), right = Util.dpToPx(15);
        int bottom = Util.dpToPx(55);
        recyclerView.setPadding(left, top, right, bottom);
        // Turning clipping off lets items scroll through the 15dp padding instead of being cut at
        // it; the last row still ends 55dp above the bottom edge.
        recyclerView.setClipToPadding(false);
        adapter = new AlbumViewSectionedPhotosAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new GridItemDecoration(Util.getCellPadding(), true));

        // Setup Recycler Item dimensions
        ITEM_WIDTH = Util.getPhotoThumbWidth(Util.dpToPx(20));
        ITEM_HEIGHT = ITEM_WIDTH; // will always be square
        // The adapter must get these dimensions after ITEM_WIDTH is computed; the height simply
        // copies the width.
        adapter.setDimentions(ITEM_WIDTH, ITEM_HEIGHT);

        // Whenever the adapter reports a data change, its current selected set is posted to the UI
        // thread and passed on to the host listener.
        adapter.setOnDataChangedListener(() -> ThreadUtil.postToUiThread(() -> onAssetsSelected(adapter.getSelectedList())));
        handleDragFlag = false;
        enableDrag();
    }

    /**
     * handleDrag adds a touch listener and replaces the click listener. The flag limits that to
     * once per created view; setupRecyclerView resets it for each new recycler view and adapter.
     */
    protected void enableDrag() {
        if (!handleDragFlag) {
            handleDrag();
            handleDragFlag = true;
        }
    }

    public void handleDrag() {
        // Drag select logic.
        dtl = new DragTouchListener_1().withSelectListener(new DragTouchListener_1.OnDragSelectListener() {
            @Override
            public void onSelectChange(int start, int end, boolean isSelected) {
                // The drag listener reports a start position, an end position and a selection
                // state, and the adapter applies that state to the whole range.
                adapter.selectRange(start, end, isSelected);
            }
        });
        recyclerView.addOnItemTouchListener(dtl);

        adapter.setClickListener(new AssetTimelineAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // A single tap only calls the empty sendSingleTapEvent hook; it does not toggle
                // selection.
                sendSingleTapEvent();
            }

            @Override
            public boolean onItemLongClick(View view, int position, RecyclerView.ViewHolder holder) {
                sendLongPressEvent();
                // Edit mode is entered only when the host allows editing under its current filter.
                // The host's menu is then invalidated and its view pager toggled off.
                if (listener != null && listener.getEditableFilter()) {
                    adapter.setEditable(true);
                    listener.invalidateMenu();
                    listener.toggleViewPager(false);
                }
                if (holder != null) {
                    AlbumViewSectionedPhotosAdapter.ViewHolder assetHolder = (AlbumViewSectionedPhotosAdapter.ViewHolder) holder;
                    ToggleGalleryPhotoView image = assetHolder.getImage();
                    ToggleGalleryVideoView video = assetHolder.getVideo();
                    // When the holder carries a photo or video view, the entry at this position is
                    // toggled. The photo view wins when both are present.
                    if (image != null || video != null) {
                        Object o = adapter.getPositionList().get(position);
                        if (o instanceof AssetInterface) {
                            AssetInterface ai = (AssetInterface) o;
                            if (ai != null) {
                                if (image != null) {
                                    image.toggle();
                                } else {
                                    video.toggle();
                                }
                            } else {
                                ToastUtil.makeShortToast(Util.getString(R.string.cannot_share_received_photo_video));
                            }
                        }
                    }
                    // Drag selection starts from the pressed position whenever a holder is
                    // supplied, whether or not anything was toggled.
                    dtl.startDragSelection(position);
                }
                AnalyticsLib.track("longpressphotoselection", new EventProperties("source", "All photos tab"));

                // Returning false reports the long click as not consumed.
                return false;
            }
        });
    }

    protected int getCustomSpanSize(int pos) {
        // Header and footer rows span the whole grid width
        int sectionViewType = adapter.getItemViewType(pos);
        // View types 3 and 100 take a full row and every other type takes one cell. With 4
        // columns, a type-3 row fills all 4 cells while assets sit four to a row.
        switch (sectionViewType) {
            case 3:
            case 100: {
                return Util.getNumberOfGridColumns();
            }
        }

        return 1;
    }

    protected void loadAssets() {
        // Both queries select the current user's active rows, newest StartedAt first. Videos are
        // appended after photos, so the combined list is not in one date order before getData
        // sorts it.
        List<Photo> photos = new Select().from(Photo.class)
                .where("UserId = ? AND Status = ?", Constants.user_id(), States.status.active.value())
                .orderBy("StartedAt DESC")
                .execute();
        List<Video> videos = new Select().from(Video.class)
                .where("UserId = ? AND Status = ?", Constants.user_id(), States.status.active.value())
                .orderBy("StartedAt DESC")
                .execute();
        assetsData.addAll(photos);
        assetsData.addAll(videos);
    }

    protected void getData() {
        // The task holds its results in its own fields: doInBackground computes them off the UI
        // thread and onPostExecute hands them to the adapter.
        getFriendTask = new VoidTask() {
            HashArrayList<Object, AssetInterface> sortedPhotosList;
            List<Object> photosSortKeys = new ArrayList<>();
            int totalPhotoCount = 0;
            boolean isFriend = false;

            @Override
            protected Void doInBackground(Void... voids) {
                // Clearing first matters because getData runs on every onStart; without it, each
                // return to the fragment would append the same assets again.
                assetsData.clear();
                if (userId != null) {
                    friend = Friend.searchByOtherId(userId);
                    // Falls back to the temporary event friend stored in preferences when no
                    // Friend row matches the id.
                    if (friend == null) {
                        friend = PreferencesUtil.getTemporaryEventFriend(userId);
                    }
                }

                // Without a friend the sort runs on an empty list, totalPhotoCount stays 0, and
                // the empty view is shown.
                if (friend != null) {
                    isFriend = friend.status(States.status.active);
                    loadAssets();
                }
                // photosSortKeys is passed into the sort and later given to the adapter as its
                // ordered categories.
                sortedPhotosList = SortUtil.sortDataByDate(assetsData, photosSortKeys);
                totalPhotoCount = assetsData.size();

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // getActivity() returns null once the fragment is detached, which can happen
                // before the task finishes. The cast assumes the host is
                // UserProfileSharePhotosActivity.
                if (friend != null && getActivity() != null) {
                    // The button text is the share_with string, a space, then the friend's first
                    // name.
                    String share_with = Util.getString(R.string.share_with) + " " + friend.getFirstName();
                    ((UserProfileSharePhotosActivity) getActivity()).setShareBtnText(share_with);
                }
                // The adapter always gets the new data, even when it holds zero assets.
                if (totalPhotoCount > 0) {
                    showEmptyView(false);
                } else {
                    showEmptyView(true);
                }
                // The adapter receives the sorted hash, its ordered keys, the total count and the
                // unsorted full list, with lastAdded headers.
                PhotoAdapterData photoAdapterData = new PhotoAdapterData();
                photoAdapterData.setAssetHash(sortedPhotosList);
                photoAdapterData.setOrderedCategories(photosSortKeys);
                photoAdapterData.setMyPhotos(totalPhotoCount);
                photoAdapterData.setType(AlbumViewSectionedPhotosAdapter.StringHeaderType.lastAdded.value());
                photoAdapterData.setAllAssets(assetsData);
                adapter.setData(null, photoAdapterData);
                getFriendTask = null;
            }
        };
        // Loading runs on FullViewLoaderExecutor instead of the default AsyncTask executor.
        getFriendTask.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
    }

    /**
     * Empty hooks, called on tap and long press, that subclasses can override to record events.
     */
    protected void sendSingleTapEvent() {

    }

    protected void sendLongPressEvent() {

    }

    @Override
    public void onAssetsSelected(Set<AssetInterface> selected) {
        if (listener != null) {
            listener.onAssetsSelected(selected);
        }
    }

    @Override
    public void onFilesHide() {
        if (listener != null) {
            listener.onFilesHide();
        }
    }

    @Override
    public void onFilesDeleted() {
        if (listener != null) {
            listener.onFilesDeleted();
        }
    }

    @Override
    public Set<AssetInterface> getSelectedList() {
        // These methods call the adapter without a null check, so they require that onCreateView
        // has already run.
        return adapter.getSelectedList();
    }

    @Override
    public void notifyDataSetChanged() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void removeItem(AssetInterface ai) {
        adapter.removeItem(ai);
    }

    @Override
    public List<AssetInterface> getAllPhotosList() {
        // Callers get the live list, so changes to it are seen by this fragment and by the adapter
        // that was given it.
        return assetsData;
    }

    @Override
    public void handleShare() {
        // A null selection and an empty selection both show the same toast. Otherwise a list copy
        // of the set is shared, so later selection changes do not affect it.
        Set<AssetInterface> selectedAssets = getSelectedList();
        if (selectedAssets != null) {
            if (selectedAssets.size() > 0) {
                sharePhotosAsync(new ArrayList<>(selectedAssets));
            } else {
                ToastUtil.makeShortToast(Util.getString(R.string.photos_videos_not_present));
            }
        } else {
            ToastUtil.makeShortToast(Util.getString(R.string.photos_videos_not_present));
        }
    }

    @Override
    public void selectAllPhotos(boolean isSelectAll) {
        // Selecting all also enters edit mode when the host allows it. Passing false only turns
        // edit mode off; setSelectAll is not called.
        if (isSelectAll) {
            adapter.setSelectAll(true);
            if (listener != null && listener.getEditableFilter()) {
                adapter.setEditable(true);
                listener.invalidateMenu();
                listener.toggleViewPager(false);
            }
        } else {
            adapter.setEditable(false);
        }
    }

    protected void sharePhotosAsync(List<AssetInterface> selectedAssets) {
        // For example, three assets from two albums give two distinct album ids and therefore two
        // albums. The database lookup runs on the share executor, and sharing starts back on the
        // UI thread.
        new VoidTask() {
            List<AlbumInterface> albums;

            @Override
            protected Void doInBackground(Void... voids) {
                Set<String> assetsIds = new HashSet<>();
                for (AssetInterface ai : selectedAssets) {
                    assetsIds.add(ai.getAlbumId());
                }
                List<Album> albumsFromDb = ModelUtil.searchIn(Album.class, "AlbumId", new ModelUtil.ParamsList(assetsIds));
                albums = new ArrayList<>();
                albums.addAll(albumsFromDb);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                sharePhotos(selectedAssets, albums);
            }
        }.executeOnExecutor(ShareAndRequestTaskExecutor.getExecutor());
    }

    protected void sharePhotos(List<AssetInterface> assets, List<AlbumInterface> albumInterfaces) {
        // The only recipient is the friend resolved in getData.
        Set<Model> contacts = new HashSet<>();
        contacts.add(friend);
        HashArrayList<String, AssetInterface> ais = new HashArrayList<>();
        for (AssetInterface ai : assets) {
            // Groups the selected assets by album id, so two photos from album A and one from
            // album B give two keys.
            ais.put(ai.getAlbumId(), ai);
        }
        MultiAlbumShareController controller = new MultiAlbumShareController();
        controller.setAlbums(albumInterfaces);
        controller.setSelectedAssets(assets);
        controller.setAssetsHash(ais);
        controller.setSelectedPeople(contacts);
        controller.setFromRequest(false);
        controller.setSinglePhotoSharing(true);
        controller.setPhotosOnly(true);
        // The trip flag is decided by the first album in the list alone, and is left unset when
        // the list is null or empty.
        if (albumInterfaces != null && !albumInterfaces.isEmpty() && Util.getTrip(albumInterfaces.get(0)) != null) {
            controller.setTrip(true);
        }
        new MultiAlbumSharingTask(getContext(), controller).executeOnExecutor(ShareAndRequestTaskExecutor.getExecutor());
    }

    public void showEmptyView(boolean status) {
        // true shows the empty-state wrapper and false removes it from layout.
        emptyViewWrapper.setVisibility(status ? View.VISIBLE : View.GONE);
    }
}
