/*
 * Shows a friend's or contact's photos and videos in a sectioned grid, with a wallpaper download
 * card for when there is nothing else to show. onCreateView builds the views and the grid. onStart
 * reads the friend, user and contact ids from the arguments and calls getData, which runs database
 * queries on a background executor, gathers the assets, sorts them by date and hands them to the
 * adapter on the UI thread. The host gets results through FriendProfileCallbacks and drives
 * selection, sharing, select-all and reloads through the AllPhotosFriendProfileFragmentListener
 * methods. A long press followed by a drag selects ranges through DragTouchListener_1, and the
 * album map built by each load is what handleShare checks.
 */
package com.brivora.shoto.adapters.fragments.friendProfile;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.google.android.material.appbar.AppBarLayout;
import com.brivora.shoto.R;
import com.brivora.shoto.SingleImageActivity;
import com.brivora.shoto.UserProfileViewActivity;
import com.brivora.shoto.adapters.lists.AssetTimelineAdapter;
import com.brivora.shoto.adapters.lists.GroupPhotosUrlAdapter;
import com.brivora.shoto.adapters.lists.albums.AlbumViewSectionedPhotosAdapter;
import com.brivora.shoto.adapters.lists.data.PhotoAdapterData;
import com.brivora.shoto.feature.drag.DragTouchListener_1;
import com.brivora.shoto.fragments.AbstractFragment;
import com.brivora.shoto.interfaces.AllPhotosFriendProfileFragmentListener;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.GroupPhotosCallback;
import com.brivora.shoto.interfaces.ReceivedPhotoOnClickInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SoundHelper;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.split.Split;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.SortUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.presenter.workers.WallpaperDownloadUtil;
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.BaseLoadingScreen;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.buttons.SpinnerButton;
import com.brivora.shoto.views.dialogs.sharing.PhotosShareDialog;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.images.ToggleGalleryPhotoView;
import com.brivora.shoto.views.images.ToggleGalleryVideoView;
import com.brivora.shoto.views.listElements.GridItemDecoration;
import com.brivora.shoto.views.textViews.SFProSemiBoldTextView;
import com.brivora.shoto.views.textViews.SFProSemiRegularTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public class FriendProfileAllPhotosFragment extends AbstractFragment implements AllPhotosFriendProfileFragmentListener {


    /**
     * Starts at the small image size, but setupRecyclerView replaces both values with a square
     * thumbnail width before they reach the adapter.
     */
    protected int ITEM_WIDTH = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getWidth();
    protected int ITEM_HEIGHT = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getHeight();
    protected BaseLoadingScreen filterCenteredLoadingScreen;
    BaseRecyclerView photoView;
    GroupPhotosUrlAdapter wallpaperAdapter;
    protected SpinnerButton btnDownload;
    protected View emptyViewWrapper;
    SFProSemiBoldTextView emptyViewTitleText;
    SFProSemiRegularTextView emptyViewDetailsText;
    /**
     * Set by setAssets to the first three wallpaper urls and reset to null at the start of every
     * call.
     */
    String assetUrl1, assetUrl2, assetUrl3;
    FriendProfileCallbacks listener;
    private View rootView = null;
    private BaseRecyclerView recyclerView;
    private AlbumViewSectionedPhotosAdapter adapter;
    private VoidTask getFriendTask;
    /**
     * Replaced as a whole by each finished load in onPostExecute; getAllPhotosList returns it, and
     * handleShare falls back to it when nothing is selected.
     */
    private List<AssetInterface> assetsData = new ArrayList<>();
    private List<String> albumsIdsInvited = new ArrayList<>();
    /**
     * Maps an album id to friend ids; it is cleared and refilled only when the load finds a
     * recommended share for the friend's albums.
     */
    private HashArrayList<String, String> sharedAlbumIdToFriendIdsHash = new HashArrayList<>();
    /**
     * Maps an album id to its Album for every album the loaded assets belong to; it is cleared at
     * the start of each load and read by getAlbum.
     */
    private HashMap<String, Album> albumsHash = new HashMap<>();
    private View wallpaperLayout;
    String friendId, userId, contactId;
    Friend friend;
    Contact contact;
    DragTouchListener_1 dtl;
    /**
     * Becomes true after the first enableDrag call, so later calls do not attach a second touch
     * listener or replace the click listener.
     */
    boolean handleDragFlag = false;

    /**
     * Implemented by the host context and picked up in onAttach; every call through it in this
     * class is guarded by a null check.
     */
    public interface FriendProfileCallbacks {
        boolean getEditableFilter();

        void invalidateMenu();

        void toggleViewPager(boolean show);

        void showEmptyView(boolean show);

        void stopLoading();

        void updateAllPhotosAreReceived(boolean allPhotosAreReceived);

        void onAssetsSelected(Set<AssetInterface> tempSelectedList);

        void onFilesHide();

        void onFilesDeleted();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.all_photos_friend_profile_fragment, container, false);
        setupViews();
        setupRecyclerView();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        initControls();
    }

    /**
     * listener stays null when the context does not implement the callbacks, and the fragment then
     * works without reporting state to its host.
     */
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof FriendProfileCallbacks)
            listener = (FriendProfileCallbacks) context;

        // Registers this fragment with the profile activity, so the activity can call the
        // selection, sharing and reload methods below.
        if (context instanceof UserProfileViewActivity)
            ((UserProfileViewActivity) context).setAllPhotosListener(this);
    }

    public void setEditable(boolean editable) {
        if (this.adapter != null) {
            this.adapter.setEditable(editable);
        }
    }

    public boolean isEditable() {
        if (this.adapter != null) {
            return this.adapter.isEditable();
        }

        return false;
    }

    /**
     * Returns true when the back press was used to leave edit mode, and false so the caller can
     * handle it otherwise.
     */
    public boolean onBackPressed() {
        if (isEditable()) {
            setEditable(false);
            return true;
        }

        return false;
    }

    /**
     * Runs on every onStart, so each return to the fragment reloads its data; an id missing from
     * the arguments becomes null, and without arguments the fields keep their earlier values.
     */
    private void initControls() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            friendId = arguments.getString(States.extras.friendId.value(), null);
            userId = arguments.getString(States.extras.userId.value(), null);
            contactId = arguments.getString(States.extras.contactId.value(), null);

        }
        getData();
    }

    /**
     * The empty view and the wallpaper card both start hidden; onPostExecute and showEmptyView
     * reveal them once the data is known.
     */
    protected void setupViews() {
        this.centeredLoadingScreen = rootView.findViewById(R.id.loadingScreen);
        this.emptyViewWrapper = rootView.findViewById(R.id.emptyViewWrapper);
        this.emptyViewWrapper.setVisibility(View.GONE);
        this.wallpaperLayout = rootView.findViewById(R.id.wallpaperLayout);
        this.wallpaperLayout.setVisibility(View.GONE);
        this.emptyViewTitleText = rootView.findViewById(R.id.emptyViewTitleText);
        this.emptyViewDetailsText = rootView.findViewById(R.id.emptyViewDetailsText);
        photoView = rootView.findViewById(R.id.photoView);
        setupWallpaperPhotosView();
        btnDownload = rootView.findViewById(R.id.btnDownload);
        btnDownload.setTextSize(16);
        btnDownload.setText(Util.getString(R.string.download_s));

        btnDownload.setBackgroundResource(R.drawable.button_blue_gradient_rounded);
        btnDownload.stopLoading();
        btnDownload.activate();
        // The button's tag is the wallpaper notification id that onPostExecute stores when it
        // shows the wallpaper card.
        btnDownload.setOnClickListener(v -> {
            AnalyticsLib.track("friendprofile_downloadwallpaper ");
            btnDownload.startLoading();
            SoundHelper.getInstance().playTap();
            new WallpaperDownloadUtil().downloadWallpapers(getActivity().getApplicationContext(), v.getTag().toString(), new WallpaperDownloadUtil.WallpaperDownloaderCallback() {
                @Override
                public void onDownloadComplete() {
                    // Saving this flag before reloading makes the next getData task read true, so
                    // that task skips the wallpaper notification lookup.
                    PreferencesUtil.setFriendProfileDownloadShown(true);
                    // View changes are posted through ThreadUtil.postToUiThread, so this callback
                    // does not have to arrive on the UI thread.
                    ThreadUtil.postToUiThread(() -> {
                        btnDownload.stopLoading();
                        // Hides the wallpaper card and then reloads, so the grid can show what the
                        // download added.
                        refreshWallpaperUI();
                        getData();
                    });
                }

                @Override
                public void onError() {
                    // The toast is raised directly, and only the button reset is posted to the UI
                    // thread.
                    ToastUtil.makeShortToast(Util.getString(R.string.shoto_download_error));
                    ThreadUtil.postToUiThread(() -> btnDownload.stopLoading());
                }
            }, null);
        });

    }

    protected void refreshWallpaperUI() {
        wallpaperLayout.setVisibility(View.GONE);
    }

    /**
     * Sets up a wallpaper preview grid with the same column count as the main grid; tapping a
     * single url or the whole set opens SingleImageActivity, and taps on an asset are ignored.
     */
    protected void setupWallpaperPhotosView() {
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), Util.getNumberOfGridColumns());

        photoView.setLayoutManager(gridLayoutManager);
        wallpaperAdapter = new GroupPhotosUrlAdapter();
        wallpaperAdapter.setGroupPhotosCallback(new GroupPhotosCallback() {
            @Override
            public void onOpenAsset(AssetInterface asset) {
            }

            @Override
            public void onOpenAssetWithUrl(String url) {
                openPhotos();
            }

            @Override
            public void onOpenAllAssets() {
                openPhotos();
            }
        });
        photoView.setAdapter(wallpaperAdapter);
        // Cells are square, sized from the thumbnail width with a 15dp argument, while the main
        // grid uses 20dp.
        int cellWidth = Util.getPhotoThumbWidth(Util.dpToPx(15));
        wallpaperAdapter.setDimensions(cellWidth, cellWidth);
        int cell_gutter_width = Util.getCellPadding();
        photoView.addItemDecoration(new GridItemDecoration(cell_gutter_width, true));
    }

    /**
     * Starts SingleImageActivity with only the fromRouting flag set, so no asset or url from this
     * fragment is passed to it.
     */
    protected void openPhotos() {

        Intent intent = new Intent(getContext(), SingleImageActivity.class);
        intent.putExtra(States.extras.fromRouting.value(), true);
        getContext().startActivity(intent);

    }

    /**
     * Builds the main sectioned grid; the span lookup goes through getCustomSpanSize, so header
     * rows can take the full width while asset cells take one column.
     */
    protected void setupRecyclerView() {
        recyclerView = rootView.findViewById(R.id.recyclerViewFriendProfile);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), Util.getNumberOfGridColumns());
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                return getCustomSpanSize(i);
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        // With no item animator, data changes redraw the grid without animation.
        recyclerView.setItemAnimator(null);
        recyclerView.setClipToPadding(false);
        adapter = new AlbumViewSectionedPhotosAdapter();
        recyclerView.setAdapter(adapter);

        int cell_gutter_width = Util.getCellPadding();
        recyclerView.addItemDecoration(new GridItemDecoration(cell_gutter_width, true));

        // Cells are square: the height copies the width computed from the thumbnail size.
        ITEM_WIDTH = Util.getPhotoThumbWidth(Util.dpToPx(20));
        ITEM_HEIGHT = ITEM_WIDTH;

        adapter.setDimentions(ITEM_WIDTH, ITEM_HEIGHT);

        // Whenever the adapter's data changes, its current selection is sent to onAssetsSelected
        // on the UI thread, which passes it on to the host.
        adapter.setOnDataChangedListener(() -> ThreadUtil.postToUiThread(() -> onAssetsSelected(adapter.getSelectedList()))

        );
        // Must come after the adapter is created, because handleDrag sets the adapter's click
        // listener and range selection.
        enableDrag();
    }

    protected void enableDrag() {
        if (!handleDragFlag) {
            handleDrag();
            handleDragFlag = true;
        }
    }

    /**
     * Casts the activity to UserProfileViewActivity, so the fragment must be hosted by it or the
     * cast throws; when the app bar reference or its target is null it returns before attaching
     * the drag, click or offset listeners.
     */
    public void handleDrag() {
        WeakReference<AppBarLayout> appBarLayout1 = ((UserProfileViewActivity) getActivity()).getAppBar();
        if (appBarLayout1 == null) {
            return;
        }
        if (appBarLayout1.get() == null) {
            return;
        }

        final AppBarLayout appBarLayout = appBarLayout1.get();
        // Each drag change selects or clears the adapter range from start to end in one call.
        dtl = new DragTouchListener_1().withSelectListener(new DragTouchListener_1.OnDragSelectListener() {
            @Override
            public void onSelectChange(int start, int end, boolean isSelected) {
                adapter.selectRange(start, end, isSelected);
            }
        });
        dtl.setAppBarLayout(appBarLayout);
        recyclerView.addOnItemTouchListener(dtl);

        adapter.setClickListener(new AssetTimelineAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                sendSingleTapEvent();
            }

            @Override
            public boolean onItemLongClick(View view, int position, RecyclerView.ViewHolder viewHolder) {
                sendLongPressEvent();
                if (listener != null && (listener.getEditableFilter())) {
                    adapter.setEditable(true);
                    listener.invalidateMenu();
                    listener.toggleViewPager(false);
                }
                if (viewHolder != null) {
                    AlbumViewSectionedPhotosAdapter.ViewHolder vh =
                            (AlbumViewSectionedPhotosAdapter.ViewHolder) viewHolder;
                    ToggleGalleryPhotoView image = vh.getImage();
                    ToggleGalleryVideoView video = vh.getVideo();

                    if (image != null || video != null) {
                        // position indexes the adapter's position list, and only entries that are
                        // assets are toggled, so header rows are skipped.
                        Object object = adapter.getPositionList().get(position);
                        if (object instanceof AssetInterface) {
                            AssetInterface assetInterface = (AssetInterface) object;
                            if (assetInterface != null) {
                                // The photo view takes priority; the video view is toggled only
                                // when the holder has no photo view.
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


                    // Starting the drag at the pressed position lets a following drag extend the
                    // selection from this cell.
                    dtl.startDragSelection(position);
                }

                AnalyticsLib.track("longpressphotoselection", new EventProperties("source", "All photos tab"));
                return false;
            }
        });

        AppBarLayout.Behavior behaviour = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).getBehavior();

        if (behaviour != null) {
            ValueAnimator valueAnimator = ValueAnimator.ofInt();
            valueAnimator.setInterpolator(new DecelerateInterpolator());
            valueAnimator.setIntValues(0, 900);
            valueAnimator.setDuration(400).setStartDelay(2000);
            valueAnimator.start();
        }
        // verticalOffset is 0 when the bar is fully expanded and minus the total scroll range when
        // it is fully collapsed; only the fully collapsed state reports false. For example, with a
        // range of 300, an offset of -300 gives false and -150 gives true.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout1, int verticalOffset) {
                if (Math.abs(verticalOffset) == appBarLayout1.getTotalScrollRange()) {
                    dtl.setAppBarExpanded(false);
                    // Collapsed
                } else if (verticalOffset == 0) {
                    dtl.setAppBarExpanded(true);
                    // Expanded
                } else {
                    dtl.setAppBarExpanded(true);
                    // Somewhere
                }
            }
        });
    }

    /**
     * Empty hook called on each long press before selection starts; subclasses can override it.
     */
    protected void sendLongPressEvent() {

    }

    /**
     * Empty hook called on each single tap; subclasses can override it.
     */
    protected void sendSingleTapEvent() {

    }

    /**
     * Returns a span for each position of the main grid. For example, with 4 columns a full-width
     * row returns 4 and an asset cell returns 1.
     */
    protected int getCustomSpanSize(int i) {

        int type = adapter.getItemViewType(i);
        // view types 3 and 100 span the whole row
        if (type == 3
                || type == 100)
            return Util.getNumberOfGridColumns();
        else
            return 1;
    }

    /**
     * Each call creates and starts a new background task and stores it in getFriendTask.
     * doInBackground resolves the friend or contact, gathers shared and owned assets and sorts
     * them, and onPostExecute updates the views on the UI thread.
     */
    protected void getData() {
        getFriendTask = new VoidTask() {

            // Per-category counts that doInBackground fills; totalPhotoCount is their sum and
            // decides between the grid, the wallpaper card and the empty view.
            int totalPhotoCount = 0;
            int receivedPhotos = 0;
            int receivedVideos = 0;
            int sharedPhotos = 0;
            int sharedVideos = 0;
            List<Photo> photosData = null;
            List<Video> videosData = null;
            //using an arraylist to keep an ordered list of categories
            List<Object> photosSortKeys = new ArrayList<>();
            // Assets grouped by the keys SortUtil.sortDataByDate adds to photosSortKeys, in the
            // order of those keys.
            HashArrayList<Object, AssetInterface> sortedPhotosList;
            boolean isFriend = false;
            boolean showReceived = true;
            // Read once when the task is created, so a flag saved after a download takes effect on
            // the next getData call.
            boolean isFriendProfileDownloadShown = PreferencesUtil.isFriendProfileDownloadShown();
            Notification wall_notification;
            boolean hasWallpaperNotification = false;
            List<String> wallpapers = new ArrayList<>();
            // Each load fills its own list, which replaces the fragment's list on the UI thread.
            List<AssetInterface> assetsData = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... params) {

                // These lists are reset first so repeated loads do not stack up entries.
                assetsData.clear();
                albumsHash.clear();
                wallpapers.clear();

                // A user id without a friend id is looked up by other id first and then as a
                // temporary event friend; a friend id is looked up directly. friend is a fragment
                // field, so with neither id it keeps its earlier value.
                if (friendId == null && userId != null) {
                    friend = Friend.searchByOtherId(userId);

                    if (friend == null) {
                        friend = PreferencesUtil.getTemporaryEventFriend(userId);
                    }
                } else if (friendId != null)
                    friend = Friend.searchById(friendId);

                // A contact is looked up only when no friend was found and a contact id is
                // present.
                if ((friend == null) && (!TextUtils.isEmpty(contactId)))
                    contact = Contact.searchById(contactId);


                if (friend != null) {
                    isFriend = friend.status(States.status.active);

                    // Until a download has been shown, this picks the newest wallpaper
                    // notification for the current user; the card applies only if no
                    // wallpaper_downloaded notification exists.
                    if (!isFriendProfileDownloadShown) {
                        wall_notification = new Select().from(Notification.class).where("SubjectId = ? AND Kind = ?", Constants.user_id(), States.notificationType.wallpaper.value()).orderBy("CreatedAt DESC").executeSingle();
                        boolean isDownloadedExists = new Select().from(Notification.class).where("SubjectId = ? AND Kind = ?", Constants.user_id(), States.notificationType.wallpaper_downloaded.value()).exists();

                        hasWallpaperNotification = wall_notification != null && !isDownloadedExists;
                    }

                    if (hasWallpaperNotification) {
                        // The notification's items are read as a JSON list of wallpaper urls.
                        wallpapers = JsonUtil.toList(wall_notification.getItems());

                    }


                    List<String> shareItems, shareViewItems;
                    // Reads the PhotoIds and VideoIds columns of active shares from the current
                    // user to this friend; each value is a JSON array of ids.
                    shareItems = ModelUtil.search(Share.class, "PhotoIds", "Status = ? AND UserId = ? AND OtherId = ?", new String[]{States.status.active.value(), Constants.user_id(), friend.otherId});
                    shareViewItems = ModelUtil.search(Share.class, "VideoIds", "Status = ? AND UserId = ? AND OtherId = ?", new String[]{States.status.active.value(), Constants.user_id(), friend.otherId});

                    Set<String> sharedPhotoIds = new HashSet<>();
                    Set<String> sharedVideoIds = new HashSet<>();

                    // The sets merge ids across shares without duplicates: shares holding
                    // ["a","b"] and ["b","c"] give {a, b, c}. A row that does not parse as JSON is
                    // skipped.
                    for (String sharePhotoIdsJSON : shareItems) {
                        try {
                            JSONArray objects = new JSONArray(sharePhotoIdsJSON);
                            sharedPhotoIds.addAll(JsonUtil.toSet(objects));
                        } catch (Exception ex) {
                        }

                    }

                    // A video row that fails to parse is reported to ExceptionHandler and skipped,
                    // while a failing photo row above is skipped without a report.
                    for (String shareVideoIdsJSON : shareViewItems) {
                        try {
                            JSONArray objects = new JSONArray(shareVideoIdsJSON);
                            sharedVideoIds.addAll(JsonUtil.toSet(objects));

                        } catch (Exception e) {
                            ExceptionHandler.sendException(e);
                        }
                    }

                    assetsData.clear();


                    ModelUtil.ParamsList whereInPhotos = new ModelUtil.ParamsList(sharedPhotoIds);
                    ModelUtil.ParamsList whereInVideos = new ModelUtil.ParamsList(sharedVideoIds);

                    // Only shared ids whose photo or video is still active become assets; their
                    // counts are kept as the shared totals.
                    List<Photo> sahredPhotosData = ModelUtil.searchIn(Photo.class, "PhotoId", "Status = 'active'", whereInPhotos);
                    List<Video> sharedVideosData = ModelUtil.searchIn(Video.class, "VideoId", "Status = 'active'", whereInVideos);
                    assetsData.addAll(sahredPhotosData);
                    assetsData.addAll(sharedVideosData);
                    sharedPhotos = sahredPhotosData.size();
                    sharedVideos = sharedVideosData.size();

                    From q = new Select().from(Photo.class);

                    // The friend's own active photos that belong to an album (AlbumId neither null
                    // nor empty), newest first; a null result becomes an empty list so the size
                    // calls below are valid.
                    photosData = q.where("UserId = ? AND Status = ? AND AlbumId NOT NULL AND AlbumId != ''", friend.otherId, States.status.active.value()).orderBy("StartedAt DESC").execute();
                    if (photosData == null) {
                        photosData = new ArrayList<>();
                    }

                    q = new Select().from(Video.class);

                    videosData = q.where("UserId = ? AND Status = ? AND AlbumId NOT NULL AND AlbumId != ''", friend.otherId, States.status.active.value()).orderBy("StartedAt DESC").execute();
                    if (videosData == null) {
                        videosData = new ArrayList<>();
                    }
                    assetsData.addAll(photosData);
                    assetsData.addAll(videosData);
                    // Collects the distinct album ids of every asset gathered so far, shared ones
                    // included, to load their albums in one query.
                    Set<String> ids = new HashSet<>();
                    AssetInterface assetInterface;

                    for (Iterator<AssetInterface> iterator = assetsData.iterator(); iterator.hasNext(); ) {
                        assetInterface = iterator.next();
                        ids.add(assetInterface.getAlbumId());
                    }

                    List<Album> albums = ModelUtil.searchIn(Album.class, "AlbumId", new ModelUtil.ParamsList(ids));

                    // The invited-album check runs unless the Split variable equals 1; the default
                    // of 0 turns the check on when the variable is unset.
                    boolean checkInvitedAlbums = Split.getInstance().getVariable("number:show_received_photos_before_share", Integer.valueOf(0)).intValue() != 1;

                    showReceived = true;
                    albumsIdsInvited.clear();

                    // Every loaded album goes into albumsHash, and invited ones are added to
                    // albumsIdsInvited only once.
                    for (Album album : albums) {
                        if (album.invited() && !albumsIdsInvited.contains(album.albumId)) {
                            albumsIdsInvited.add(album.albumId);
                        }

                        albumsHash.put(album.albumId, album);
                    }

                    // Finds albums among the collected ids that are not invited, are active and
                    // hold an active photo or video of the current user; if a recommended share of
                    // any of them from the user to this friend exists, the share map is rebuilt
                    // and showReceived becomes false.
                    if (checkInvitedAlbums) {
                        List<String> albumIdsShared;


                        // This local userId shadows the fragment field and holds the signed-in
                        // user's id.
                        String userId = Constants.user_id();

                        String conditionPhotos = "EXISTS (SELECT Id FROM Photo WHERE Photo.AlbumId = Album.AlbumId AND Photo.Network != 6 AND Photo.Status = 'active' AND Photo.UserId = '" + userId + "')";
                        String conditionVideos = "EXISTS (SELECT Id FROM Video WHERE Video.AlbumId = Album.AlbumId AND Video.Network != 6 AND Video.Status = 'active' AND Video.UserId = '" + userId + "')";


                        albumIdsShared = ModelUtil.getColumnIn(Album.class, "AlbumId",
                                "(Invited IS NULL OR Invited = 0) AND Album.Status = 'active' AND (" + conditionPhotos + " OR " + conditionVideos + ")",
                                new ModelUtil.ParamsList(ids));

                        boolean isAlbumInvited = new Select().from(Share.class).where("AlbumId IN(" + ModelUtil.makeSafeQuery(albumIdsShared.toArray(new String[albumIdsShared.size()])) + ") AND UserId = ? AND OtherId = ? AND Status = ?", Constants.user_id(), friend.otherId, States.status.recommended.value()).exists();
                        if (isAlbumInvited) {
                            // This local friendId shadows the fragment field and holds the
                            // friend's other id.
                            String friendId = friend.otherId;
                            String statusRecommended = States.status.active.value();
                            List<Share> shares = ModelUtil.searchIn(Share.class, "AlbumId", "OtherId = '" + friendId + "' AND Status = '" + statusRecommended + "'", new ModelUtil.ParamsList(albumIdsShared));
                            sharedAlbumIdToFriendIdsHash.clear();
                            for (Share share : shares) {
                                sharedAlbumIdToFriendIdsHash.put(share.albumId, share.otherId);
                            }
                            showReceived = false;
                        }
                    }

                    // The received counts are the friend's own album assets loaded above.
                    receivedPhotos = photosData.size();
                    receivedVideos = videosData.size();


                } else {
                    // A contact without a friend shows only what the user shared with the system
                    // friend linked to that contact, so the received counts stay 0.
                    if (contact != null) {
                        Friend f = new Select().from(Friend.class).where("Status = 'system' AND ContactId = ?", contact.contactId).executeSingle();
                        if (f != null) {
                            List<String> shareItems, shareViewItems;
                            shareItems = ModelUtil.search(Share.class, "PhotoIds", "Status = ? AND UserId = ? AND OtherId = ?", new String[]{States.status.active.value(), Constants.user_id(), f.otherId});
                            shareViewItems = ModelUtil.search(Share.class, "VideoIds", "Status = ? AND UserId = ? AND OtherId = ?", new String[]{States.status.active.value(), Constants.user_id(), f.otherId});

                            Set<String> sharedPhotoIds = new HashSet<>();
                            Set<String> sharedVideoIds = new HashSet<>();

                            for (String sharePhotoIdsJSON : shareItems) {
                                try {
                                    JSONArray objects = new JSONArray(sharePhotoIdsJSON);
                                    sharedPhotoIds.addAll(JsonUtil.toSet(objects));
                                } catch (Exception ex) {
                                }

                            }

                            for (String shareVideoIdsJSON : shareViewItems) {
                                try {
                                    JSONArray objects = new JSONArray(shareVideoIdsJSON);
                                    sharedVideoIds.addAll(JsonUtil.toSet(objects));

                                } catch (Exception e) {
                                }
                            }


                            List<Photo> sharedPhotos = ModelUtil.searchIn(Photo.class, "PhotoId", "Status = 'active'", new ModelUtil.ParamsList(sharedPhotoIds));
                            List<Video> sharedVideos = ModelUtil.searchIn(Video.class, "VideoId", "Status = 'active'", new ModelUtil.ParamsList(sharedVideoIds));

                            assetsData.addAll(sharedPhotos);
                            assetsData.addAll(sharedVideos);


                            this.sharedPhotos = sharedPhotos.size();
                            this.sharedVideos = sharedVideos.size();

                        }

                    }
                }

                // Groups all gathered assets by date and fills photosSortKeys with the order of
                // the groups.
                sortedPhotosList = SortUtil.sortDataByDate(assetsData, photosSortKeys);

                // Runs on the background thread. The host is told every photo is received only
                // when there are more than one received item and no shared ones: 2 received and 0
                // shared sends true, 1 received sends nothing, and false is never sent.
                if (listener != null) {
                    if ((receivedPhotos + receivedVideos > 1) && (sharedPhotos + sharedVideos == 0))
                        listener.updateAllPhotosAreReceived(true);
                }

                // For example, 3 received photos, 1 received video and 2 shared photos give a
                // total of 6.
                totalPhotoCount = receivedPhotos + receivedVideos + sharedPhotos + sharedVideos;

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The list built by this load replaces the fragment's list only here on the UI
                // thread, so getAllPhotosList and handleShare see complete results.
                FriendProfileAllPhotosFragment.this.assetsData = assetsData;

                // The wallpaper card appears only when a wallpaper notification is pending and no
                // assets were found; its urls fill the preview grid, and the notification id goes
                // on the download button's tag.
                if (hasWallpaperNotification && totalPhotoCount == 0) {

                    AnalyticsLib.track("friendprofile_opened", new EventProperties("View", "Empty view with wallpaper card"));
                    wallpaperLayout.setVisibility(View.VISIBLE);
                    setAssets(wallpapers, 3);
                    btnDownload.setTag(wall_notification.getNotificationId());
                }


                // With assets present the empty view is hidden and the adapter gets the sorted
                // groups, the group order, all assets and the shared count as its myPhotos value.
                if (totalPhotoCount > 0) {

                    AnalyticsLib.track("friendprofile_opened", new EventProperties("View", "All photos/Activity view"));
                    showEmptyView(false);
                    ReceivedPhotoOnClickInterface receivedPhotoOnClickInterface = new ReceivedPhotoOnClickInterface() {
                        @Override
                        public void hiddenPhotoOnClick(AssetInterface ai) {

                        }

                        @Override
                        public void handleSwapClick(String albumId, String friendId) {

                        }
                    };

                    if (listener != null)
                        listener.showEmptyView(false);


                    PhotoAdapterData data = new PhotoAdapterData();
                    data.setAssetHash(sortedPhotosList);
                    data.setOrderedCategories(photosSortKeys);
                    data.setMyPhotos(sharedPhotos + sharedVideos);
                    data.setType(AlbumViewSectionedPhotosAdapter.StringHeaderType.lastAdded.value());
                    data.setAllAssets(assetsData);

                    adapter.setData(null, data);

                } else {
                    // With no assets the empty view is shown, and it can appear together with the
                    // wallpaper card.
                    showEmptyView(true);
                }

                if (listener != null)
                    listener.stopLoading();
                // Clearing the reference marks that no load is running, so onDestroy has nothing
                // to cancel.
                getFriendTask = null;
            }
        };

        // Runs the load on the FullViewLoaderExecutor pool rather than the calling thread.
        getFriendTask.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
    }

    /**
     * Resets the three url fields, then stores up to the first three urls in them; the adapter
     * still receives the whole list with the given size. For example, five urls fill all three
     * fields, and all five go to the adapter.
     */
    public void setAssets(List<String> urls, int size) {
        assetUrl1 = assetUrl2 = assetUrl3 = null;
        if (urls == null || urls.isEmpty()) {
            return;
        }
        List<String> currentWallpaperUrl = new ArrayList<>();

        if (urls.size() > 0) {
            assetUrl1 = urls.get(0);
            currentWallpaperUrl.add(assetUrl1);
        }
        if (urls.size() > 1) {
            assetUrl2 = urls.get(1);
            currentWallpaperUrl.add(assetUrl2);
        }

        if (urls.size() > 2) {
            assetUrl3 = urls.get(2);
            currentWallpaperUrl.add(assetUrl3);
        }

        wallpaperAdapter.setData(urls, size, false, false);

    }

    @Override
    public void onAssetsSelected(Set<AssetInterface> tempSelectedList) {

        if (listener != null)
            listener.onAssetsSelected(tempSelectedList);
    }

    /**
     * Hiding files changes what the grid may show, so the whole load runs again.
     */
    @Override
    public void onFilesHide() {
        loadData();
    }

    /**
     * Deleted files are dropped by running the whole load again.
     */
    @Override
    public void onFilesDeleted() {
        loadData();
    }

    /**
     * Filtering is not used by this fragment; the call does nothing.
     */
    @Override
    public void setFilter(int filterPosition) {

    }

    @Override
    public Set<AssetInterface> getSelectedList() {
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

    /**
     * Returns the list from the last finished load, which is empty before the first load
     * completes.
     */
    @Override
    public List<AssetInterface> getAllPhotosList() {
        return assetsData;
    }

    /**
     * With no selection, every loaded asset is added to the adapter's selected set. The user's own
     * assets are always shared; others are shared only if their album is in albumsHash with
     * friendsOf privacy, and type changes from 2 to 18 when any such album is invited. For
     * example, three selected items (one own, one in a friendsOf album, one in neither) give ids
     * [own, second, null] and a count of 2.
     */
    @Override
    public void handleShare() {
        Set<AssetInterface> selectedSet = getSelectedList();
        if (selectedSet != null) {
            if (selectedSet.isEmpty()) {
                selectedSet.clear();
                selectedSet.addAll(assetsData);
            }
            String[] photoIds = new String[selectedSet.size()];
            int keysValidForSharing = 0, item = 0;
            int type = 2;
            for (AssetInterface ai : selectedSet) {

                if (ai.isUsers()) {
                    photoIds[item++] = ai.getAssetId();
                    keysValidForSharing++;
                    continue;
                }
                Album album = getAlbum(ai.getAlbumId());
                if (album != null) {
                    if (album.privacy(States.privacy.friendsOf)) {
                        photoIds[item++] = ai.getAssetId();
                        keysValidForSharing++;
                        if (album.invited) {
                            type = 18;
                        }
                    }
                }
            }
            // The dialog opens when at least one asset qualified; otherwise a toast explains why
            // nothing was shared.
            if (keysValidForSharing > 0) {
                openShareDialog(photoIds, type);
            } else {
                if (selectedSet.size() == 0) {
                    ToastUtil.makeShortToast(Util.getString(R.string.no_photo_to_share_message));
                } else {
                    ToastUtil.makeShortToast(Util.getString(R.string.user_profile_all_share_error));
                }

            }
        }
    }

    @Override
    public void selectAllPhotos(boolean selectAll) {
        adapter.setSelectAll(selectAll);
    }

    /**
     * Posts getData to the UI thread, so the hide and delete callbacks start the load the same way
     * from any thread.
     */
    private void loadData() {
        ThreadUtil.postToUiThread(() -> getData());
    }


    /**
     * Returns null for an album that the last load did not read, and handleShare then treats that
     * asset as not shareable.
     */
    private Album getAlbum(String albumId) {
        return this.albumsHash.get(albumId);
    }

    /**
     * Opens the share dialog for the given ids and type and records an analytics event once
     * sharing starts; the other dialog callbacks do nothing.
     */
    protected void openShareDialog(String[] photoIds, int type) {

        final PhotosShareDialog shareDialog = new PhotosShareDialog(getActivity(), null, photoIds, type, new PhotosShareDialog.PhotoShareDialogListener() {
            @Override
            public void shareStarted(List<Object> conversations) {

                AnalyticsLib.track("photosshared", new EventProperties("Tab", Util.getString(R.string.friend_profile)));
            }

            @Override
            public void onAdvanceSettingsScreenOpened(boolean hasInstagramFriend, boolean isFriendsOf) {
            }

            @Override
            public void onMembersAddedInEvent(PhotosShareDialog photosShareDialog, boolean success) {

            }
        });
        shareDialog.slideUp();
    }


    /**
     * Cancels a load that is still running, so its onPostExecute does not touch the views after
     * the fragment is destroyed.
     */
    public void onDestroy() {
        super.onDestroy();
        if (getFriendTask != null)
            getFriendTask.cancel(true);
    }

    /**
     * Shows or hides only this fragment's empty view; the host's empty view is updated separately
     * through the listener.
     */
    public void showEmptyView(boolean b) {
        emptyViewWrapper.setVisibility(b ? View.VISIBLE : View.GONE);
    }
}
