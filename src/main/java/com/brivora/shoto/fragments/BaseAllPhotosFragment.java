/*
 * Shows an album's photos in a grid RecyclerView and fills one of three sectioned adapters, chosen
 * by the current filter type. onCreateView inflates the layout, copies album and flag state from
 * the host's BaseAllPhotosModel, creates the presenter, builds the grid and registers on the
 * EventBus. showPhotos runs a background task that sorts the assets with PhotoSorter.
 * handleOnPostFilter then passes the result to the adapter for the filter type, or to the envelope
 * path. It stops the loading screen and may start a received-photos lookup and post
 * OpenAllActivitiesTab events. Subclasses supply the loading hook and the animation and drag steps
 * run at the end of each pass.
 */
package com.brivora.shoto.fragments;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.brivora.shoto.AlbumViewActivityNew;
import com.brivora.shoto.DetailViewActivityNew;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.albums.AlbumViewSectionedContributorsPhotosAdapter;
import com.brivora.shoto.adapters.lists.albums.AlbumViewSectionedPhotosAdapter;
import com.brivora.shoto.adapters.lists.albums.AlbumViewSectionedUserPhotosAdapter;
import com.brivora.shoto.adapters.lists.data.PhotoAdapterData;
import com.brivora.shoto.interfaces.AllPhotosFragmentListener;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.ListDataChangedInterface;
import com.brivora.shoto.interfaces.ReceivedPhotoOnClickInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.controllers.RequestDataController;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.OpenAllActivitiesTab;
import com.brivora.shoto.lib.util.PhotoSorter;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.BaseAllPhotosModel;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.presenter.BaseAllPhotosPresenter;
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.BaseLoadingScreen;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.PhotosShareElementFriend;
import com.brivora.shoto.views.buttons.AlphaIconButton;
import com.brivora.shoto.views.dialogs.PhotosSwapDialog;
import com.brivora.shoto.views.dialogs.sharing.PhotosShareDialog;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.listElements.GridItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses must implement showMemberTextHideAnimation, enableDrag and getData; the first two run
 * at the end of every filter pass on both the album and the envelope paths.
 */
@SuppressWarnings("UnusedDeclaration")
public abstract class BaseAllPhotosFragment extends Fragment implements AllPhotosFragmentListener {

    protected View rootView;
    protected Friend friend;
    RequestDataController requestData;
    /**
     * Start from the small image size, but setupRecyclerView replaces both values with a square
     * size worked out from the screen.
     */
    protected int ITEM_WIDTH = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getWidth();
    protected int ITEM_HEIGHT = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getHeight();
    protected BaseRecyclerView recyclerView;
    protected View emptyViewWrapper;
    protected AlbumViewSectionedPhotosAdapter sectionPhotosAdapter;
    protected AlbumViewSectionedUserPhotosAdapter sectionUserPhotoAdapterAdapter;
    protected AlbumViewSectionedContributorsPhotosAdapter sectionedConributorPhotosAdapter;
    /**
     * Filter type picks the adapter in handleOnPostFilter: -1, 0, 1 and 3 go to the sectioned
     * photos adapter, 2 to the contributors adapter and 4 to the user photos adapter. The model
     * supplies the value and -1 is the default.
     */
    protected int currentFilterType = -1;
    protected AlphaIconButton addFriendsButton;
    protected List<Friend> recommendedFriends;
    /**
     * Boxed flags; the constructor sets every one to false, so conditions such as the notification
     * check in handleOnPostFilter can unbox them even when no model has been copied in.
     */
    protected Boolean hiddenAlbum, markedRead, fromNotification, showShare, showRequest,
            isShareDialogShown, showShareDialog, disableSharing, showContributorTab,
            deeplinkShare, deeplinkRequest;
    protected View container;
    /**
     * Starts empty and is replaced by the model's list in either initDataFromActivity overload;
     * the sorter and the presenter read it on each filter pass.
     */
    List<AssetInterface> assetsData = new ArrayList<>();
    HashArrayList<String, Share> friendsShareHash;
    Map<String, Share> requestedFriendsShareHash;
    HashMap<String, Pair<Integer, Integer>> receivedAssetsMap;
    protected Album album;
    HashArrayList<String, String> sharedAlbumIdToFriendIdsHash;
    Share share;
    SetNotifier<AssetInterface> selectedAssets;
    VoidTask filterTask, receivedPhotosDataTask, getPhotosTask;
    BaseLoadingScreen centeredLoadingScreen;
    ReceivedPhotoOnClickInterface receivedPhotoOnClickInterface;
    BaseAllPhotosPresenter presenter;

    View wallpaperMenu;

    GridLayoutManager layoutManager;
    boolean shouldShowMatchedUsers = false;
    int myAssetCount = 0;
    /**
     * Only cleared inside the filter task; nothing in this class sets it to true.
     */
    boolean isFirstPass = false;
    /**
     * Once true it stays true, and it makes openAllActivities drop any share or request flags
     * handed over later.
     */
    boolean activitiesTabOpened = false;
    List<String> albumsIdsInvited;

    /**
     * False until setupRecyclerView has created the sectioned photos adapter, so it is safe to
     * call before the view exists.
     */
    public boolean isEditable() {
        return sectionPhotosAdapter != null && sectionPhotosAdapter.isEditable();
    }

    BaseAllPhotosModel baseAllPhotosModel;

    /**
     * Fills the Boolean flags and the collections that the model does not replace, so the sorter
     * and the contributors adapter never receive null for them.
     */
    public BaseAllPhotosFragment() {
        hiddenAlbum = markedRead = fromNotification = showShare = showRequest =
                isShareDialogShown = showShareDialog = disableSharing = showContributorTab =
                deeplinkShare = deeplinkRequest = false;

        recommendedFriends = new ArrayList<>();
        receivedAssetsMap = new HashMap<>();
        albumsIdsInvited = new ArrayList<>();
        sharedAlbumIdToFriendIdsHash = new HashArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated first because inflateViews looks up every child view inside
        // rootView.
        rootView = inflater.inflate(getLayout(), container, false);
        // The model state is copied before the grid is set up, so the presenter and the adapters
        // see the host's filter type and flags from the first layout on.
        initDataFromActivity();
        initVars();
        setupViews();

        setListeners();
        // Registered last, once the views exist; onDestroyView removes it.
        EventBus.getDefault().register(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Unregistering together with the view keeps the bus from delivering events to a fragment
        // whose views are gone.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * Returns null for any host other than DetailViewActivityNew, so every caller checks for null
     * before using the menu item.
     */
    public MenuItem getFavouriteMenu() {
        if (!(getActivity() instanceof DetailViewActivityNew)) {
            return null;
        }
        return ((DetailViewActivityNew) getActivity()).getFavouriteMenu();
    }

    protected int getLayout() {
        return R.layout.fragment_base_all_photos;
    }

    /**
     * Reads state only from an AlbumViewActivityNew host. With any other host, the fields keep
     * their constructor defaults and baseAllPhotosModel stays null until the public overload is
     * called. setFilterData and handleOnPostFilter dereference the model, so it must be set before
     * showPhotos.
     */
    private void initDataFromActivity() {
        if (getActivity() instanceof AlbumViewActivityNew) {
            baseAllPhotosModel = ((AlbumViewActivityNew) getActivity()).getBaseAllPhotosModel();
            album = baseAllPhotosModel.getAlbum();
            friend = baseAllPhotosModel.getFriend();
            currentFilterType = baseAllPhotosModel.getCurrentFilterType();
            fromNotification = baseAllPhotosModel.getFromNotification();
            isShareDialogShown = baseAllPhotosModel.isShouldShowMatchedUsers();
            showRequest = baseAllPhotosModel.getShowRequest();
            showShare = baseAllPhotosModel.getShowShare();
            deeplinkShare = baseAllPhotosModel.getDeeplinkShare();
            deeplinkRequest = baseAllPhotosModel.getDeeplinkRequest();
            shouldShowMatchedUsers = baseAllPhotosModel.isShouldShowMatchedUsers();
            assetsData = baseAllPhotosModel.getAssetsData();
            centeredLoadingScreen = (BaseLoadingScreen) baseAllPhotosModel.getCenteredLoadingScreen().get();
            friendsShareHash = baseAllPhotosModel.getFriendsShareHash();
            requestedFriendsShareHash = baseAllPhotosModel.getRequestedFriendsShareHash();
            showReceived = baseAllPhotosModel.getShowReceived();
            sharedAlbumIdToFriendIdsHash = baseAllPhotosModel.getReceivedMap();
            wallpaperMenu = baseAllPhotosModel.getWallpaperMenu();
        }
    }

    /**
     * Same field copy as the private overload, for callers that pass the model in directly instead
     * of through an AlbumViewActivityNew host; it must run before showPhotos.
     */
    public void initDataFromActivity(BaseAllPhotosModel baseAllPhotosModel) {
        this.baseAllPhotosModel = baseAllPhotosModel;
        album = baseAllPhotosModel.getAlbum();
        friend = baseAllPhotosModel.getFriend();
        currentFilterType = baseAllPhotosModel.getCurrentFilterType();
        fromNotification = baseAllPhotosModel.getFromNotification();
        isShareDialogShown = baseAllPhotosModel.isShouldShowMatchedUsers();
        showRequest = baseAllPhotosModel.getShowRequest();
        showShare = baseAllPhotosModel.getShowShare();
        deeplinkShare = baseAllPhotosModel.getDeeplinkShare();
        deeplinkRequest = baseAllPhotosModel.getDeeplinkRequest();
        shouldShowMatchedUsers = baseAllPhotosModel.isShouldShowMatchedUsers();
        centeredLoadingScreen = (BaseLoadingScreen) baseAllPhotosModel.getCenteredLoadingScreen().get();
        assetsData = baseAllPhotosModel.getAssetsData();
        friendsShareHash = baseAllPhotosModel.getFriendsShareHash();
        requestedFriendsShareHash = baseAllPhotosModel.getRequestedFriendsShareHash();
        showReceived = baseAllPhotosModel.getShowReceived();
        sharedAlbumIdToFriendIdsHash = baseAllPhotosModel.getReceivedMap();
        wallpaperMenu = baseAllPhotosModel.getWallpaperMenu();
    }

    /**
     * Registers this fragment as the all-photos listener only when the host is
     * DetailViewActivityNew; other hosts get no callback.
     */
    protected void setListeners() {
        if (getActivity() instanceof DetailViewActivityNew) {
            ((DetailViewActivityNew) getActivity()).setAllPhotosListener(this);
        }
    }

    /**
     * The presenter computes span sizes and adapter data. It must exist before the grid first lays
     * out, because the span lookup calls it on every position.
     */
    protected void initVars() {
        presenter = new BaseAllPhotosPresenter();

    }

    protected void setupViews() {
        // Views are looked up before the grid is built, because setupRecyclerView configures
        // recyclerView.
        inflateViews();
        setupRecyclerView();
        // After a 3000 ms delay, the sectioned photos adapter is asked to redraw all its items on
        // the UI thread.
        ThreadUtil.postToUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                sectionPhotosAdapter.notifyDataSetChanged();
            }
        }, 3000);
    }

    protected void setupRecyclerView() {
        // The column count comes from Util, and the span lookup below decides how many of those
        // columns each position fills.
        layoutManager = new GridLayoutManager(getActivity(), Util.getNumberOfGridColumns());
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(layoutManager);
        // With no item animator, the large data replacements done by setData redraw at once
        // instead of animating each change.
        recyclerView.setItemAnimator(null);

        sectionPhotosAdapter = new AlbumViewSectionedPhotosAdapter();
        sectionUserPhotoAdapterAdapter = new AlbumViewSectionedUserPhotosAdapter();
        sectionedConributorPhotosAdapter = new AlbumViewSectionedContributorsPhotosAdapter();

        // The grid starts with the sectioned photos adapter. The user and contributor adapters are
        // built now so that the filter handlers can give them sizes and data.
        recyclerView.setAdapter(sectionPhotosAdapter);

        recyclerView.addItemDecoration(new GridItemDecoration(Util.getCellPadding(), true));

        // currentFilterType is read on every lookup, so a filter change applies to span sizes from
        // the next layout on.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return presenter.getCustomSpanSize(position, currentFilterType, sectionPhotosAdapter, sectionUserPhotoAdapterAdapter, sectionedConributorPhotosAdapter);
            }
        });

        // Thumb width comes from Util with 20 dp converted to pixels. Setting the height equal to
        // the width makes every cell square in all three adapters.
        ITEM_WIDTH = Util.getPhotoThumbWidth(Util.dpToPx(20));

        ITEM_HEIGHT = ITEM_WIDTH;

        sectionPhotosAdapter.setDimentions(ITEM_WIDTH, ITEM_HEIGHT);
        sectionUserPhotoAdapterAdapter.setDimentions(ITEM_WIDTH, ITEM_HEIGHT);
        sectionedConributorPhotosAdapter.setDimensions(ITEM_WIDTH, ITEM_HEIGHT);

        sectionPhotosAdapter.setOnDataChangedListener(new ListDataChangedInterface() {
            @Override
            public void dataChanged() {
                // Posted to the UI thread, so the menu changes below run there whichever thread
                // fires the callback.
                ThreadUtil.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Set<AssetInterface> selectedList = sectionPhotosAdapter.getSelectedList();
                        // Both menus are hidden first and shown again only for a single selection
                        // in edit mode. Example: two selected items leave both hidden; one non-GIF
                        // Photo that is the user's or downloadable shows both.
                        if (wallpaperMenu != null) {
                            wallpaperMenu.setVisibility(View.GONE);
                        }
                        if (getFavouriteMenu() != null) {
                            getFavouriteMenu().setVisible(false);
                        }
                        if(selectedList != null && isEditable()) {
                            if(selectedList.size() == 1) {
                                AssetInterface ai = selectedList.iterator().next();
                                if (ai != null && ai instanceof Photo) {
                                    // Wallpaper needs a Photo that is not a GIF and that either
                                    // belongs to the user or is downloadable.
                                    if((ai.isUsers() || ai.isDownloadable()) && !((Photo) ai).mediaType(States.mediaType.gif)) {
                                        if (wallpaperMenu != null) {
                                            wallpaperMenu.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                                // The favourite menu appears for any single selected asset, Photo
                                // or not. Its icon is filled when that asset is already a
                                // favourite.
                                if (getFavouriteMenu() != null) {
                                    getFavouriteMenu().setVisible(true);

                                    if (ai != null && ai.isFavourite()) {
                                        getFavouriteMenu().setIcon(R.drawable.shoto_gallery_favourite_blue_filled);
                                    } else {
                                        getFavouriteMenu().setIcon(R.drawable.shoto_gallery_favourite_blue);
                                    }
                                }
                            }
                        }
                        // The selection is always passed on, even when it is null or the menus
                        // stayed hidden.
                        onAssetsSelected(selectedList);
                    }
                });
            }
        });
    }

    protected void inflateViews() {
        container = rootView.findViewById(R.id.container);
        emptyViewWrapper = rootView.findViewById(R.id.emptyViewWrapper);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        addFriendsButton = rootView.findViewById(R.id.addFriendsButton);
    }

    /**
     * Entry point for loading the grid; force lets the filter run without an album.
     */
    public void showPhotos(boolean force) {
        setFilterData(force);
    }

    protected void setFilterData(final boolean force) {

        // Without an album, only a forced call sorts; otherwise nothing is loaded and the loading
        // screen keeps running.
        if (album == null && !force) {
            return;
        }
        filterTask = new VoidTask() {
            // Filled in doInBackground and read in onPostExecute; the key and model lists are
            // passed to the sorter and then to handleOnPostFilter.
            HashArrayList<Object, AssetInterface> sortedPhotosList;
            List<Object> photosSortKeys = new ArrayList<>();
            List<Model> data = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... params) {

                if (isFirstPass) {
                    isFirstPass = false;
                }

                // Runs on the FullViewLoaderExecutor worker and reads the fragment's fields and
                // the model's envelope and trip from there.
                sortedPhotosList = PhotoSorter.getInstance().sortByFilter(currentFilterType,
                        assetsData, photosSortKeys, albumsIdsInvited, sharedAlbumIdToFriendIdsHash,
                        showReceived, album, data, baseAllPhotosModel.getEnvelope(), baseAllPhotosModel.getTrip());
                return null;
            }

            @Override
            protected void onPostExecute(final Void result) {
                // The results go to handleOnPostFilter first; the loading screen held by the model
                // is then stopped only if both the holder and its value are present.
                handleOnPostFilter(sortedPhotosList, photosSortKeys, data);
                if (baseAllPhotosModel.getCenteredLoadingScreen() != null && baseAllPhotosModel.getCenteredLoadingScreen().get() != null) {
                    ((BaseLoadingScreen) baseAllPhotosModel.getCenteredLoadingScreen().get()).stopLoading();
                }
            }
        };
        // Runs on FullViewLoaderExecutor, whose tasks the received-photos lookup also uses.
        filterTask.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
    }

    protected void handleOnPostFilter(HashArrayList<Object, AssetInterface> assetHash, List<Object> sortKeys, List<Model> models) {
        // An envelope sends every filter type down the events path and returns early. That path
        // skips the notification lookup and openAllActivities, and type 2 goes to the user photos
        // adapter instead of the contributors one.
        if(baseAllPhotosModel.getEnvelope() != null) {
            handleFilterOnPostExecuteForEvents(assetHash, sortKeys, baseAllPhotosModel.getEnvelope().envelopeId, models);
            return;
        } else {

            // Filter types -1, 0, 1 and 3 are shown by the sectioned photos adapter
            if (currentFilterType == -1 || currentFilterType == 0
                    || currentFilterType == 1
                    || currentFilterType == 3) {
                // The presenter builds the section data from the sorted hash, the keys,
                // myAssetCount and the full asset list.
                PhotoAdapterData photoAdapterData = presenter.getPhotoAdapterData(assetHash, sortKeys, myAssetCount, assetsData, currentFilterType);
                sectionPhotosAdapter.reversePhotoIds(true);
                // A decorator from the model takes precedence over the album as the adapter's
                // header source.
                if(baseAllPhotosModel.getDecorator() != null) {
                    sectionPhotosAdapter.setData(baseAllPhotosModel.getDecorator(), photoAdapterData);
                } else {
                    sectionPhotosAdapter.setData(album, photoAdapterData);
                }
            } else if (currentFilterType == 2) {
                handleFilterTypePeople(assetHash, sortKeys, models);
            } else if (currentFilterType == 4) {
                handleFilterTypeAlbum(assetHash, sortKeys, models);
            }
        }

        // The received-photos lookup starts only when the screen was opened from a notification,
        // no share dialog, request or share tab is pending, and the album is not an invitation.
        if (fromNotification && !isShareDialogShown && !showRequest && !showShare && !album.invited()) {
            getReceivedPhotosData();
        }

        centeredLoadingScreen.stopLoading();
        // Runs after the adapter has data, so the activities tab opens over a filled grid.
        openAllActivities();

        // Cleared only once the results are applied, so filterTask is non-null while a pass is
        // pending.
        filterTask = null;

        showMemberTextHideAnimation();

        enableDrag();
    }

    protected abstract void showMemberTextHideAnimation();

    protected abstract void enableDrag();

    protected void handleFilterTypePeople(HashArrayList<Object, AssetInterface> assetHash, List<Object> sortKeys, List<Model> models) {
        // Contributor sections receive all share, request, invitation and received-photo state,
        // together with the album's invited flag.
        sectionedConributorPhotosAdapter.reversePhotoIds(true);
        sectionedConributorPhotosAdapter.setData(assetHash, models,
                recommendedFriends, friendsShareHash, requestedFriendsShareHash, showReceived,
                receivedPhotoOnClickInterface, albumsIdsInvited, sharedAlbumIdToFriendIdsHash,
                receivedAssetsMap, album.invited());
        // A non-null model is treated as one Friend and opens a swap dialog for that friend; null
        // opens the share dialog in swap mode. Either dialog uses the model's trip when there is
        // one, otherwise the album.
        sectionedConributorPhotosAdapter.setRequestListener(new PhotosShareElementFriend.OnRequestListener() {
            @Override
            public void onRequest(Model model) {
                if (model != null) {
                    List<Friend> friends = new ArrayList<>();
                    // Cast assumes the request listener is only ever handed Friend models.
                    friends.add((Friend) model);
                    if(baseAllPhotosModel.getTrip() != null) {
                        (new PhotosSwapDialog(getActivity(), baseAllPhotosModel.getTrip(), album, friends)).slideUp();
                    } else {
                        (new PhotosSwapDialog(getActivity(), album, friends)).slideUp();

                    }
                } else {
                    if(baseAllPhotosModel.getTrip() != null) {
                        (new PhotosShareDialog(getActivity(), baseAllPhotosModel.getTrip(), PhotosShareDialog.TYPE_SWAP)).slideUp();
                    } else {
                        (new PhotosShareDialog(getActivity(), album, PhotosShareDialog.TYPE_SWAP)).slideUp();

                    }
                }
            }
        });
    }

    protected void handleFilterTypeAlbum(HashArrayList<Object, AssetInterface> assetHash, List<Object> sortKeys, List<Model> models) {
        // The envelope id is set only when an envelope exists. From handleOnPostFilter this method
        // runs only without one, so no envelope id is set there.
        if(baseAllPhotosModel.getEnvelope() != null) {
            sectionUserPhotoAdapterAdapter.setEnvelopeId(baseAllPhotosModel.getEnvelope().envelopeId);
        }
        // User photo sections keep their ids unreversed, unlike the sectioned photos and
        // contributors adapters on the album path.
        sectionUserPhotoAdapterAdapter.reversePhotoIds(false);
        sectionUserPhotoAdapterAdapter.setData(assetHash, models);
    }

    /**
     * Each flag is cleared before posting, and once the tab opened the flags that the host hands
     * over again on each reload are cleared unread, so a later filter pass does not open the
     * activities tab again. Within each pair, share wins over request. A normal flag and a
     * deeplink flag can both be set, which posts two events.
     */
    private void openAllActivities() {
        // Later passes drop any flags handed in again, so a reload never reopens the tab.
        if (activitiesTabOpened) {
            showShare = showRequest = deeplinkShare = deeplinkRequest = false;
        }
        // Computed before the flags are cleared below, so it records whether any flag was set on
        // this pass or an earlier one.
        activitiesTabOpened = showShare || showRequest || deeplinkShare || deeplinkRequest || activitiesTabOpened;
        if (showShare) {
            showShare = false;
            EventBus.getDefault().post(new OpenAllActivitiesTab());
        } else if (showRequest) {
            showRequest = false;
            EventBus.getDefault().post(new OpenAllActivitiesTab());
        }

        if (deeplinkShare) {
            deeplinkShare = false;
            EventBus.getDefault().post(new OpenAllActivitiesTab());
        } else if (deeplinkRequest) {
            deeplinkRequest = false;
            EventBus.getDefault().post(new OpenAllActivitiesTab());
        }
    }

    /**
     * The events path builds PhotoAdapterData directly instead of through the presenter and passes
     * a null album. Types 2 and 4 both go to the user photos adapter. Any other type updates no
     * adapter, but the loading screen still stops.
     */
    public void handleFilterOnPostExecuteForEvents(HashArrayList<Object, AssetInterface> assetHash, List<Object> sortKeys, String envelopeId, List<Model> models) {
        if (currentFilterType == -1 || currentFilterType == 0
                || currentFilterType == 1 || currentFilterType == 3) {
            PhotoAdapterData photoAdapterData = new PhotoAdapterData();
            // Only type 3 turns reversal off. For -1, 0 and 1 the adapter keeps whatever reversal
            // setting it already had.
            if(currentFilterType == 3) {
                sectionPhotosAdapter.reversePhotoIds(false);
            }
            sectionPhotosAdapter.setEnvelopeId(envelopeId);
            photoAdapterData.setAssetHash(assetHash);
            photoAdapterData.setOrderedCategories(sortKeys);
            // The header type follows getFilterTypeForAdapter, so places, last-added or time
            // headers match the filter.
            photoAdapterData.setType(getFilterTypeForAdapter());
            sectionPhotosAdapter.setData(null, photoAdapterData);
        } else if (currentFilterType == 2 || currentFilterType == 4) {
            sectionUserPhotoAdapterAdapter.setEnvelopeId(envelopeId);
            sectionUserPhotoAdapterAdapter.reversePhotoIds(false);
            sectionUserPhotoAdapterAdapter.setData(assetHash, models);
        }

        centeredLoadingScreen.stopLoading();

        showMemberTextHideAnimation();

        filterTask = null;

        enableDrag();
    }

    /**
     * Maps the filter to a header style: 3 gives place, 0 and -1 give last-added, anything else
     * gives time. From the events path that leaves only type 1 on time.
     */
    int getFilterTypeForAdapter() {
        if(currentFilterType == 3) {
            return AlbumViewSectionedPhotosAdapter.StringHeaderType.place.value();
        }
        if(currentFilterType == 0 || currentFilterType == -1) {
            return AlbumViewSectionedPhotosAdapter.StringHeaderType.lastAdded.value();
        }
        return AlbumViewSectionedPhotosAdapter.StringHeaderType.time.value();
    }

    /**
     * Subclass hook for loading the album's data.
     */
    protected abstract void getData();


    /**
     * Defaults to showing received photos until the model's value is copied in; it is passed to
     * the sorter and to the contributors adapter.
     */
    boolean showReceived = true;

    protected void getReceivedPhotosData() {
        receivedPhotosDataTask = new VoidTask() {

            boolean isAlbumUnRead = false;

            @Override
            protected Void doInBackground(Void... params) {

                // The pair's second value is used as the other-user id of whoever added the latest
                // photos; with no pair, the album stays marked as read.
                Pair<Integer, String> lastPhotos = album.getLastPhotosAdded();
                if (lastPhotos != null) {
                    // Overwrites the fragment's friend field from the background thread with the
                    // contributor that was found.
                    friend = Friend.searchByOtherId(lastPhotos.second);
                    if (friend != null) {
                        // executeSingle returns the first row that matches, or null. Only an
                        // active share between the current user and that friend for this album
                        // counts.
                        share = new Select().from(Share.class)
                                .where("AlbumId = ? AND OtherId = ? AND UserId = ? AND Status = ?"
                                        , album.albumId, friend.otherId, Constants.user_id(), States.status.active.value()).executeSingle();
                        // A known contributor with no active share to this user marks the album as
                        // unread.
                        if (share == null) {
                            isAlbumUnRead = true;
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // Rechecks the notification and pending-dialog flags when the task finishes, so a
                // share or request flag that is set by then suppresses the dialog.
                showShareDialog = isAlbumUnRead && fromNotification && !showShare && !showRequest && !isShareDialogShown;

                receivedPhotosDataTask = null;
            }
        };
        receivedPhotosDataTask.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
    }

    /**
     * Stores the selection holder as given.
     */
    public void setSelectedAssets(SetNotifier<AssetInterface> selectedAssets) {
        this.selectedAssets = selectedAssets;
    }

    /**
     * Replaces the value copied from the model.
     */
    public void setShouldShowMatchedUsers(boolean matchedUsers) {
        this.shouldShowMatchedUsers = matchedUsers;
    }

    /**
     * The three adapter getters return null before onCreateView has built the grid.
     */
    public AlbumViewSectionedPhotosAdapter getSectionPhotosAdapter() {
        return sectionPhotosAdapter;
    }

    public AlbumViewSectionedUserPhotosAdapter getSectionUserPhotoAdapterAdapter() {
        return sectionUserPhotoAdapterAdapter;
    }

    public AlbumViewSectionedContributorsPhotosAdapter getSectionedConributorPhotosAdapter() {
        return sectionedConributorPhotosAdapter;
    }
}
