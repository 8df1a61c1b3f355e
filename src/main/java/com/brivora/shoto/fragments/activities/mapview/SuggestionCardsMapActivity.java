/*
 * Shows suggestion cards as clustered thumbnail markers on a map and as a horizontal card pager
 * below it. onCreate builds the views and requests the map. onMapReady starts an intro flyover,
 * shown while a stored counter is below MAX_TIMES_ANIMATION_CAN_RUN, and a background load of the
 * oldest notification date. After that load, getData asks AlbumMatchData for a two-day window, and
 * loadNextPage moves the window back two days at a time until handleNoResults sees it pass the
 * oldest notification. Each page is deduplicated, given thumbnails, merged by location into parent
 * cards and added to the cluster manager; pages that arrive before the intro ends wait in
 * pendingMapViewModels. EventBus events about shares and face tags find cards through the id
 * indexes, and dismissCardAfterActionTaken removes them from the shared lists, maps and markers.
 */
package com.brivora.shoto.fragments.activities.mapview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IntDef;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.activeandroid.util.Timer;
import com.airbnb.lottie.LottieAnimationView;
import com.facebook.CallbackManager;
import com.fenchtose.tooltip.Tooltip;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;
import com.brivora.shoto.AbstractAppCompatActivity;
import com.brivora.shoto.HallOfFacesActivity;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.data.AlbumMatchData;
import com.brivora.shoto.feature.bottomShare.MapsBottomSheetFragment;
import com.brivora.shoto.interfaces.AlbumMatchDataActivityCallback;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.ReverseMap;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.controllers.RequestDataController;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumSwapEvent;
import com.brivora.shoto.lib.eventbus.events.FaceTaggedPhotosUpdatedEvent;
import com.brivora.shoto.lib.eventbus.events.RemoveRequestPhotosEvent;
import com.brivora.shoto.lib.eventbus.events.ShareUpdatedEvent;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.maps.suggestions.ActionTakenOnCard;
import com.brivora.shoto.maps.suggestions.FriendRenderer;
import com.brivora.shoto.maps.suggestions.GetLocationAddress;
import com.brivora.shoto.maps.suggestions.MapFilterManager;
import com.brivora.shoto.maps.suggestions.MapSuggestionTooltip;
import com.brivora.shoto.maps.suggestions.SuggestionsAllDataListProvider;
import com.brivora.shoto.maps.suggestions.SuggestionsMapPresenter;
import com.brivora.shoto.maps.suggestions.ThumbnailProvider;
import com.brivora.shoto.maps.suggestions.ThumbnailProviderTagAndShare;
import com.brivora.shoto.maps.suggestions.clickHandler.ClusterClickHandler;
import com.brivora.shoto.maps.suggestions.infoWindow.InfoWindowPresenter;
import com.brivora.shoto.maps.suggestions.infoWindow.MapInfoWindowAdapter;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.pojo.FaceTagPermissionCard;
import com.brivora.shoto.pojo.InviteCard;
import com.brivora.shoto.presenter.MapViewAnalyticsPresenter;
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor;
import com.brivora.shoto.threads.queues.executors.MapThumbnailExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.BaseRecyclerViewPager;
import com.brivora.shoto.views.MyShimmerLayout;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuggestionCardsMapActivity extends AbstractAppCompatActivity
        implements OnMapReadyCallback, View.OnClickListener, ClusterManager.OnClusterClickListener<MapViewDataModel>,
        ClusterManager.OnClusterInfoWindowClickListener<MapViewDataModel>,
        ClusterManager.OnClusterItemClickListener<MapViewDataModel>,
        ClusterManager.OnClusterItemInfoWindowClickListener<MapViewDataModel>, AlbumMatchDataActivityCallback,
        ClusterClickHandler.ClusterClickHandlerCallback, GoogleMap.CancelableCallback {

    /**
     * Preference key counting intro flyover runs; playInitialAnimation reads it and
     * animateMapRandomly increments it.
     */
    public static final String INITIAL_ANIM_PREF = "initial_anim_pref";
    public static final String TOOLTIP_DISPLAYED_BLUE_FRND_THUMB = "tooltip_displayed_blue_frnd_thumb";
    public static final String TOOLTIP_DISPLAYED_ORANGE_FRND_THUMB = "tooltip_displayed_orange_frnd_thumb";
    public static final String TOOLTIP_DISPLAYED_RED_FRND_THUMB = "tooltip_displayed_red_frnd_thumb";
    /**
     * The only tooltip key this class reads and writes, in showTooltipBelowLocationBar, so that
     * tooltip is offered once per stored preferences.
     */
    public static final String TOOLTIP_DISPLAYED_LOCATION_BAR = "tooltip_displayed_location_bar";
    public static final String TOOLTIP_DISPLAYED_GROUP_FRND_THUMB = "tooltip_displayed_group_frnd_thumb";
    /**
     * The intro flyover and first-card centering use zoom 5; recentering home, a picked place and
     * leaving Hall of Faces use FINAL_ZOOM_LEVEL 10.
     */
    private final float INITIAL_ZOOM_LEVEL = 5;
    private final float START_ZOOM_LEVEL = 5;
    private final float FINAL_ZOOM_LEVEL = 10;
    /**
     * Compared with the stored INITIAL_ANIM_PREF count, so the flyover plays while the count is 0,
     * 1 or 2.
     */
    private final int MAX_TIMES_ANIMATION_CAN_RUN = 3;
    private BaseRecyclerViewPager recyclerViewPager;
    private MapViewCardsPagerAdapter viewPagerCardsAdapter;
    private ImageView imgReCenterToHomeLocation, imgHallOfFaces, imgOpenCloseBottomSheet;
    private LinearLayout linTopLocationBar, linBottomHomeLocationView, linLocationBar, linCountBar;
    private RelativeLayout container;
    /**
     * Master list of top-level cards on the map; cards merged at one location live in their
     * parent's getMapViewDataModelList, and location-less cards are kept out of it.
     */
    private ArrayList<MapViewDataModel> mapViewDataModelArrayList = new ArrayList<>();
    /**
     * List handed to the cluster manager when a time filter is applied; processItemsInBg keeps
     * location-less cards at its tail.
     */
    private ArrayList<MapViewDataModel> filteredMapViewDataModelArrayList = new ArrayList<>();
    /**
     * Backing list of the pager; the adapter gets this same instance, so it is cleared and
     * refilled in place rather than replaced.
     */
    private ArrayList<MapViewDataModel> recyclerViewDataList = new ArrayList<>();
    private AlbumMatchData albumMatchData;
    private GoogleMap mapView;
    private TextView txtLocation, txtCountPhotos;
    private MarkerManager markerManager;
    private ClusterManager<MapViewDataModel> mClusterManager;
    private LottieAnimationView lottieAnimationView;
    private SharedPreferences sharedPreferences;
    private LatLng latestCardLatLng, latestCardLatLngForHoleFaces;
    private MyShimmerLayout shimmerLayout;
    private LinearLayout llLocation;
    private FaceTagPermissionCard faceTagPermissionCard = new FaceTagPermissionCard();
    private InviteCard inviteCard = new InviteCard();
    private CallbackManager callbackManager;
    private CountDownTimer timer;
    /**
     * Position 1 is the default filter: the filter button shows the clock icon for 1 and the tick
     * icon for any other position.
     */
    private int timeFilterPos = 1;
    /**
     * Set from the bottom sheet; 0 means no filtering, and the full master list is copied into the
     * filtered list.
     */
    private long filterMillis = -1;
    /**
     * fromShareGetViewG is true while the pager holds the cards listed from the count bar;
     * scrolling that pager then does not move the marker highlight.
     */
    private boolean isNoCardsAvailable = false, isInitialAnimCompleted = false, isForHoleOfFaces = false,
            fromShareGetViewG = false;
    private Marker hallOfFacesMarker = null;
    /**
     * isAllowTagCardDisplayed stays false while the start-up permission card is up, so the first
     * map tap or back press only records it. isScrolled is set by onScrolled and cleared on each
     * idle state.
     */
    private boolean isAllowTagCardDisplayed = false, isScrolled = false;
    /**
     * Model-to-marker maps that can also be read backwards; FriendRenderer fills them
     * (setupRenderer passes them in), and highlighting, dismissal and performCluster read them.
     */
    private ReverseMap<MapViewDataModel, Marker> mapViewDataModelMarkerMap = new ReverseMap<>();
    private ReverseMap<List<MapViewDataModel>, Marker> mapViewDataModelListMarkerMap = new ReverseMap<>();
    private ClusterClickHandler clusterClickHandler = new ClusterClickHandler(this);
    ThumbnailProviderTagAndShare thumbnailProviderTagAndShare = new ThumbnailProviderTagAndShare();
    SuggestionsMapPresenter suggestionsMapPresenter = new SuggestionsMapPresenter(thumbnailProviderTagAndShare);
    BitmapMapViewMapper bitmapMapViewMapper = new BitmapMapViewMapper();
    List<MapViewDataModel> mapViewDataModelListByLocation = new ArrayList<>();
    List<VoidTask> tasks = new ArrayList<>();
    InfoWindowPresenter presenter = new InfoWindowPresenter();
    MapFilterManager mapFilterManager = new MapFilterManager();
    /**
     * Indexes from album id and notification id to the card on screen. Event handlers look cards
     * up here, and entries are removed on dismissal, so a missing entry means the card is already
     * gone.
     */
    HashMap<String, MapViewDataModel> albumIdMapViewModelList = new HashMap<>();
    HashMap<String, MapViewDataModel> notificationIdMapViewModelList = new HashMap<>();
    ActionTakenOnCard actionTakenOnCard = new ActionTakenOnCard();
    long activityStartTime = System.nanoTime();
    /**
     * Becomes true on the second onDataSet call; the provider callback uses it to route the first
     * page to manageFirstDataList and later pages to handlePagination.
     */
    boolean calledMoreThanOnce = false;
    /**
     * Reference point for distanceComparator; setOrigin moves it to the first card's position
     * during the first load.
     */
    Location origin = new Location("Origin");
    /**
     * Built off the UI thread in asyncLoadFirstTimeData before setupRenderer hands it to
     * FriendRenderer.
     */
    Bitmap tempBitmap;
    SuggestionsAllDataListProvider suggestionsAllDataListProvider;
    /**
     * lastNotificationDate is createdAt of the oldest stored Notification; notificationStartedAt
     * is the start of the current request window. Both are ISO strings compared as text in
     * handleNoResults.
     */
    String lastNotificationDate, notificationStartedAt;
    ThumbnailProvider thumbnailProvider = new ThumbnailProvider();
    FriendRenderer friendRenderer;
    /**
     * Placeholder cards with id -1; handleHighLightItemOnScroll and addItemsForNormalMapView skip
     * id -1, so they never get a marker highlight or a nudge.
     */
    MapViewDataModel facePermissionModel = new MapViewDataModel(-1, null, faceTagPermissionCard,
            null, false), inviteCardModel = new MapViewDataModel(-1, null,
            inviteCard, null, false);
    /**
     * Stays true until doAfterFirstPageDataIsPrepared runs once with a non-empty master list;
     * setOrigin only moves the origin while it is true.
     */
    boolean IsLoadingFirstTimeData = true;
    /**
     * emptyLocationModels holds cards without a LatLng, reachable only through Hall of Faces;
     * pendingMapViewModels holds cards that became ready before the intro animation completed.
     */
    List<MapViewDataModel> emptyLocationModels = new ArrayList<>(), pendingMapViewModels = new ArrayList<>();
    /**
     * Cards merged into a parent; later pages drop these so a child never returns as a top-level
     * card.
     */
    Set<MapViewDataModel> sameLocationModels = new HashSet<>();
    /**
     * Set once handleNoResults stops paging; showShimmer and onLottieAnimationCompleted check it.
     */
    boolean paginationEnded = false;
    Bitmap currentSelectedBitmap = null;
    private MapViewDataModel selectedMapViewDataModel;
    /**
     * selectedMapViewDataModel is the card being highlighted now; oldSelectedMapViewModel is the
     * one whose marker must be restored on the next highlight.
     */
    MapViewDataModel oldSelectedMapViewModel;
    private Tooltip tooltip;
    private View tipShadow;
    /**
     * Ids already seen per card type. They persist across pages, so removeDuplicates drops a card
     * whose id appeared on any earlier page.
     */
    Set<String> shareAndGetAlbumIds = new HashSet<>(), tagAndShareAlbumIds = new HashSet<>(),
            viewAndShareNotificationIds = new HashSet<>(), requestPhotosNotificationIds = new HashSet<>();
    /**
     * Set false for a cluster-click zoom; pages that arrive meanwhile skip performCluster and add
     * to clusterSkippedCount until onFinish or onCancel re-enables clustering.
     */
    Boolean canCluster = true;
    int clusterSkippedCount = 0;
    MapViewAnalyticsPresenter mapViewAnalyticsPresenter = new MapViewAnalyticsPresenter();
    String TAG = "NOOB";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion_cards_map);
        initControls();
        // Registration is undone in onBackPressed just before the activity finishes.
        EventBus.getDefault().register(this);
    }

    /**
     * Views are built before getMapAsync so that onMapReady can touch the pager and the bars.
     */
    private void initControls() {
        callbackManager = CallbackManager.Factory.create();
        sharedPreferences = PreferencesUtil.getPreferences();
        albumMatchData = new AlbumMatchData();
        // Makes onDataSet and onEmptyDataSet arrive on this activity.
        albumMatchData.setCallback(this);
        albumMatchData.skipSendingEvents(false);
        initViews();
        // Translucent status bar from API 19 on, so the map draws under it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window w = getWindow();
            w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView);
        // Setup continues in onMapReady once the map exists.
        mapFragment.getMapAsync(this);
    }

    private void initViews() {
        container = findViewById(R.id.container);
        lottieAnimationView = findViewById(R.id.lottie);
        lottieAnimationView.setVisibility(View.VISIBLE);
        // Built while mapView is still null; initMapManagers replaces it with one bound to the
        // ready map and the MarkerManager.
        mClusterManager = new ClusterManager<MapViewDataModel>(this, mapView);
        linTopLocationBar = findViewById(R.id.linTopLocationBar);
        linTopLocationBar.setVisibility(View.GONE);
        linBottomHomeLocationView = findViewById(R.id.linBottomHomeLocationView);
        linBottomHomeLocationView.setVisibility(View.GONE);
        linLocationBar = findViewById(R.id.linLocationBar);
        linLocationBar.setOnClickListener(this);
        linCountBar = findViewById(R.id.linCountBar);
        linCountBar.setOnClickListener(this);
        txtCountPhotos = findViewById(R.id.txtCountPhotos);
        // Placeholder text until handleShareGetPhotos writes the photo count; any camera move puts
        // it back.
        txtCountPhotos.setText(getString(R.string.seraching_for_more_photos));
        txtLocation = findViewById(R.id.txtLocation);
        imgReCenterToHomeLocation = findViewById(R.id.imgReCenterToHomeLocation);
        imgReCenterToHomeLocation.setOnClickListener(this);
        imgHallOfFaces = findViewById(R.id.imgHallOfFaces);
        imgHallOfFaces.setOnClickListener(this);
        imgOpenCloseBottomSheet = findViewById(R.id.imgOpenCloseBottomSheet);
        imgOpenCloseBottomSheet.setOnClickListener(this);
        imgOpenCloseBottomSheet.setImageResource(R.drawable.ic_clock_white_icon);
        imgOpenCloseBottomSheet.setVisibility(View.GONE);
        tipShadow = findViewById(R.id.tipShadow);
        tipShadow.setVisibility(View.GONE);
        llLocation = findViewById(R.id.ll_location);
        shimmerLayout = findViewById(R.id.shimmer);
        recyclerViewPager = findViewById(R.id.recyclerViewPager);
        // Hidden until a card list is shown; removeHighLightThumb and dismissCardFromRecyclerView
        // hide it again.
        recyclerViewPager.setVisibility(View.GONE);
        setupRecyclerView();
    }

    /**
     * The adapter wraps recyclerViewDataList, so later changes only need
     * setMapViewDataModelArrayList and a notify call.
     */
    private void setupRecyclerView() {
        RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(
                getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerViewPager.setLayoutManager(linearLayoutManager);
        viewPagerCardsAdapter = new MapViewCardsPagerAdapter(this, recyclerViewDataList);
        recyclerViewPager.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, final int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Reacts only when the pager settles and holds more than one card.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && viewPagerCardsAdapter.getItemCount() > 1) {
                    final int position = ((RecyclerViewPager) recyclerView).getCurrentPosition();
                    // Highlights the settled card unless it is the first or last one and no scroll
                    // happened. With 4 cards and isScrolled false, positions 0 and 3 are skipped
                    // while 1 and 2 are highlighted; with isScrolled true all four are.
                    if ((position != 0 || isScrolled) && (position != viewPagerCardsAdapter.getItemCount() - 1 || isScrolled)) {
                        GlobalCache.getInstance().setSwipedAMFeedCards(true);
                        // The global flag records that a card was swiped before the highlight
                        // check.
                        if (!fromShareGetViewG) {
                            handleHighLightItemOnScroll(position);
                        }
                    }
                    // Reset so the next idle state needs a fresh scroll to count.
                    isScrolled = false;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Any dx other than exactly 10, including 0 and negative values, sets the flag.
                if (dx > 10) {
                    isScrolled = true;
                } else if (dx < 10) {
                    isScrolled = true;
                }

            }
        });
        viewPagerCardsAdapter.setCallbackManager(callbackManager);
        recyclerViewPager.setAdapter(viewPagerCardsAdapter);
    }

    /**
     * Moves the marker highlight to the card at the pager position. A merged child has no marker
     * of its own, so its parent's LatLng is the camera target; id -1 placeholder cards get no
     * highlight.
     */
    private void handleHighLightItemOnScroll(int position) {
        MapViewDataModel mapViewDataModel = viewPagerCardsAdapter.getMapViewDataModelArrayList().get(position);
        LatLng currentLatLng = mapViewDataModel.getLatLng();
        // Returns before highlighting when this card is already selected, so a repeated idle does
        // not animate again.
        if (mapViewDataModel == selectedMapViewDataModel)
            return;
        if (mapViewDataModel.getParentModel() != null && mapViewDataModel.getParentModel().getLatLng() != null) {
            currentLatLng = mapViewDataModel.getParentModel().getLatLng();
        }
        if (mapViewDataModel.getId() != -1) {
            highlightMarker(mapViewDataModel, true, currentLatLng);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        long startTime = System.nanoTime();
        mapView = googleMap;
        mapView.setBuildingsEnabled(false);
        mapView.setIndoorEnabled(false);
        mapView.setTrafficEnabled(false);
        mapView.getUiSettings().setZoomControlsEnabled(false);
        mapView.getUiSettings().setMapToolbarEnabled(false);
        mapView.setOnMapClickListener(latLng -> {
            // While the start-up permission card is showing, the first tap only marks it as seen;
            // later taps close the pager and remove the highlight.
            if (!isNoCardsAvailable) {
                if (recyclerViewPager.getVisibility() == View.VISIBLE && !isAllowTagCardDisplayed) {
                    isAllowTagCardDisplayed = true;
                    linTopLocationBar.setVisibility(View.GONE);
                    imgOpenCloseBottomSheet.setVisibility(View.GONE);
                    linBottomHomeLocationView.setVisibility(View.GONE);
                    recyclerViewPager.setVisibility(View.VISIBLE);
                } else {
                    removeHighLightThumb();
                }
            }
        });
        playInitialAnimation();
        // Data that arrives before the animation ends is queued in pendingMapViewModels and
        // flushed by onLottieAnimationCompleted.
        asyncLoadFirstTimeData();
    }

    /**
     * Adds the Hall of Faces marker once, until hallOfFacesMarker is reset to null. It sits in its
     * own MarkerManager collection so its click goes to loadHallOfFaces, not the cluster manager;
     * markerManager must already exist from initMapManagers.
     */
    private void markerOfHallOfFaces() {
        if (hallOfFacesMarker == null) {
            imgHallOfFaces.setVisibility(View.VISIBLE);
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(new LatLng(-4.320948, 55.6964068));
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_headquater_icon)));
            Random random = new Random();
            // random.nextInt(1) returns 0, so the first name is "43"; if a collection by that name
            // exists, another name between 13 and 1033 is drawn.
            String randString = (43 + random.nextInt(1)) + "";
            if (markerManager.getCollection(randString) != null) {
                randString = (13 + random.nextInt(1021)) + "";
                hallOfFacesMarker = markerManager.newCollection(randString).addMarker(markerOptions);
            } else {
                hallOfFacesMarker = markerManager.newCollection(randString).addMarker(markerOptions);
            }
            markerManager.getCollection(randString).setOnMarkerClickListener(marker -> {
                AnalyticsLib.track("MV_HallOfFacesIcon_Tapped", new EventProperties("Type", "Orange icon"));
                loadHallOfFaces();
                // Returning true consumes the click, so the map does not run its default
                // marker-click handling.
                return true;
            });
        }
    }

    /**
     * Restores the highlighted marker, empties the pager and shows the bars whatever the pager's
     * state; removeHighLightThumb only calls it when the pager is visible.
     */
    private void removeHighLightThumbNew() {
        removeHighLightFromMarker();
        recyclerViewDataList.clear();
        viewPagerCardsAdapter.setMapViewDataModelArrayList(recyclerViewDataList);
        viewPagerCardsAdapter.notifyDataSetChanged();
        recyclerViewPager.setVisibility(View.GONE);
        linTopLocationBar.setVisibility(View.VISIBLE);
        imgOpenCloseBottomSheet.setVisibility(View.VISIBLE);
        linBottomHomeLocationView.setVisibility(View.VISIBLE);
    }

    /**
     * In Hall of Faces mode the filter button stays hidden and the marker reference is kept.
     */
    private void removeHighLightThumb() {
        if (recyclerViewPager.getVisibility() == View.VISIBLE) {
            recyclerViewPager.setVisibility(View.GONE);
            linTopLocationBar.setVisibility(View.VISIBLE);
            if (!isForHoleOfFaces)
                imgOpenCloseBottomSheet.setVisibility(View.VISIBLE);
            linBottomHomeLocationView.setVisibility(View.VISIBLE);
            fromShareGetViewG = false;
            if (!isForHoleOfFaces)
                hallOfFacesMarker = null;
            removeHighLightThumbNew();
        }
    }

    /**
     * With a stored count below 3, the Lottie loader plays and the camera flies over; otherwise
     * the camera goes to home and completion runs at once. latestCardLatLng gets a fallback
     * because later camera moves need a value.
     */
    private void playInitialAnimation() {
        if (sharedPreferences.getInt(INITIAL_ANIM_PREF, 0) < MAX_TIMES_ANIMATION_CAN_RUN) {
            handleLottiAnimation();
            animateMapRandomly();
        } else {
            reCenterToHomeLocation(INITIAL_ZOOM_LEVEL);
            if (latestCardLatLng == null) {
                latestCardLatLng = new LatLng(28.7041, 77.1025); //delhi's lat long instead
            }
            onLottieAnimationCompleted();
        }
    }

    /**
     * Reached from the Lottie end listener or directly from playInitialAnimation. Stops the
     * flyover timer and marks the intro done. If paging already ended, it shows the invite card
     * when isNoCardsAvailable is set and otherwise flushes the queued cards; if paging is still
     * running, it shows the shimmer.
     */
    private void onLottieAnimationCompleted() {
        if (timer != null) {
            timer.cancel();
        }
        isInitialAnimCompleted = true;
        handleViewsVisibility();
        if (paginationEnded) {
            if (isNoCardsAvailable) {
                handleInviteCardView();
            } else {
                updateUiAfterNextPageIsLoaded(pendingMapViewModels);
            }
        } else {
            showShimmer();
        }

        showTooltipBelowLocationBar();
        // From here on a map tap or back press closes the pager instead of being absorbed.
        isAllowTagCardDisplayed = true;

    }

    private void showTooltipBelowLocationBar() {
        // The flag is saved right away, so the tooltip is offered at most once per stored
        // preferences.
        if (!sharedPreferences.getBoolean(TOOLTIP_DISPLAYED_LOCATION_BAR, false)) {
            showToolTip(0, null);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(TOOLTIP_DISPLAYED_LOCATION_BAR, true);
            editor.apply();
        }
    }

    /**
     * The end listener triggers onLottieAnimationCompleted; this path runs only while the flyover
     * count is below the limit.
     */
    private void handleLottiAnimation() {
        lottieAnimationView.setAnimation(R.raw.map_loader);
        lottieAnimationView.setProgress(0);
        lottieAnimationView.setBackground(getResources().getDrawable(R.drawable.map_animation_bg));
        lottieAnimationView.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                onLottieAnimationCompleted();
            }
        });
        lottieAnimationView.playAnimation();
    }

    /**
     * Builds a tooltip only when an anchor view is given; its dismiss listener hides the shadow
     * and clears the field so another tooltip can be built later.
     */
    private void showToolTip(int type, View view) {
        if (view != null)
            tooltip = getTipBuilder(type, view).withListener(() -> {
                if (tooltip != null) {
                    tooltip.dismiss();
                    tipShadow.setVisibility(View.GONE);
                    tooltip = null;
                }
            }).show();
    }

    /**
     * MapSuggestionTooltip gets the current tooltip, the shadow view and the count bar along with
     * the anchor.
     */
    protected Tooltip.Builder getTipBuilder(int type, View view) {
        return new MapSuggestionTooltip().provideToolTip(type, view, linCountBar, this, container, tooltip, tipShadow);
    }

    private void handleViewsVisibility() {
        lottieAnimationView.setVisibility(View.GONE);
        linTopLocationBar.setVisibility(View.VISIBLE);
        linBottomHomeLocationView.setVisibility(View.VISIBLE);
        imgOpenCloseBottomSheet.setVisibility(View.VISIBLE);
    }

    /**
     * Five flyover stops on latestCardLatLng's latitude, at longitude offsets 0.6, 0.45, 0.30,
     * 0.15 and 0, ending on the card itself. At the fallback longitude 77.1025 the first stop is
     * 77.7025.
     */
    private ArrayList<LatLng> getDummyLatLngList() {
        ArrayList<LatLng> dummyLatLngsList = new ArrayList<>();
        if (latestCardLatLng == null) {
            latestCardLatLng = new LatLng(28.7041, 77.1025); //delhi's lat long instead
        }
        dummyLatLngsList.add(new LatLng(latestCardLatLng.latitude, latestCardLatLng.longitude + 0.6));
        dummyLatLngsList.add(new LatLng(latestCardLatLng.latitude, latestCardLatLng.longitude + 0.45));
        dummyLatLngsList.add(new LatLng(latestCardLatLng.latitude, latestCardLatLng.longitude + 0.30));
        dummyLatLngsList.add(new LatLng(latestCardLatLng.latitude, latestCardLatLng.longitude + 0.15));
        dummyLatLngsList.add(latestCardLatLng);
        return dummyLatLngsList;
    }

    /**
     * A 20-second timer with 2.5-second ticks fires about eight times, and the pose bound means
     * only the first five move the camera. The stop list is rebuilt on each tick from the current
     * latestCardLatLng.
     */
    private void animateMapRandomly() {
        timer = new CountDownTimer(20000, 2500) {
            // Index of the next stop; it grows only when a camera move is issued, up to the list
            // size of 5.
            int pose = 0;

            @Override
            public void onTick(long mils) {
                ArrayList<LatLng> dummyLatLngsList = getDummyLatLngList();
                if (dummyLatLngsList.size() > pose) {
                    mapView.animateCamera(CameraUpdateFactory.newLatLngZoom(dummyLatLngsList.get(pose),
                            START_ZOOM_LEVEL));
                    pose++;
                }
            }

            @Override
            public void onFinish() {
                // Hides the loader when the timer runs out; onLottieAnimationCompleted may already
                // have done this and cancelled the timer.
                lottieAnimationView.setVisibility(View.GONE);
            }
        };
        timer.start();
        // The run count goes up when the flyover starts, not when it ends.
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(INITIAL_ANIM_PREF, sharedPreferences.getInt(INITIAL_ANIM_PREF, 0) + 1);
        editor.apply();
    }

    /**
     * Needs the ready map. Camera idle re-clusters through mClusterManager, marker clicks go
     * through markerManager to its collections (the cluster manager's and the Hall of Faces one),
     * and any camera movement resets the count text to the searching message.
     */
    private void initMapManagers() {
        markerManager = new MarkerManager(mapView);
        mClusterManager = new ClusterManager<MapViewDataModel>(this, mapView, markerManager);
        mapView.setOnCameraIdleListener(mClusterManager);
        mapView.setOnMarkerClickListener(markerManager);
        mapView.setOnCameraMoveStartedListener(i -> {
            txtCountPhotos.setText(getString(R.string.seraching_for_more_photos));
        });
        mapView.setOnCameraMoveListener(() -> {
            txtCountPhotos.setText(getString(R.string.seraching_for_more_photos));
        });
        // Tapping an info window closes it and hides the bars, like a card tap.
        mapView.setOnInfoWindowClickListener(marker -> {
            marker.hideInfoWindow();
            handleClusterItemClick();
        });
        mClusterManager.setOnClusterClickListener(this);
        mClusterManager.setOnClusterInfoWindowClickListener(this);
        mClusterManager.setOnClusterItemClickListener(this);
        mClusterManager.setOnClusterItemInfoWindowClickListener(this);
        // The adapter reads the model-to-marker map to find which card a marker's window belongs
        // to.
        mapView.setInfoWindowAdapter(new MapInfoWindowAdapter(mapViewDataModelMarkerMap));
    }


    /**
     * After 50 ms, centers the camera at zoom 5 on the item, or on latestCardLatLng when the item
     * has no LatLng; in Hall of Faces mode with the pager hidden, it uses
     * latestCardLatLngForHoleFaces when set. The shimmer starts at once, without the delay.
     */
    private void handleAnimationForFirstItem(MapViewDataModel mapViewDataModelItem, boolean shouldRunCenterAnimation, boolean isDirectReturn) {
        new Handler().postDelayed(() -> runOnUiThread(() -> {
                    if (shouldRunCenterAnimation) {

                        if (mapViewDataModelItem != null && mapViewDataModelItem.getLatLng() != null) {
                            if (recyclerViewPager.getVisibility() != View.VISIBLE && !isDirectReturn) {
                                mapView.animateCamera(CameraUpdateFactory.newLatLngZoom(mapViewDataModelItem.getLatLng(), START_ZOOM_LEVEL));
                            } else {
                                mapView.animateCamera(CameraUpdateFactory.newLatLngZoom(mapViewDataModelItem.getLatLng(), START_ZOOM_LEVEL));
                            }
                        } else {
                            if (recyclerViewPager.getVisibility() != View.VISIBLE && !isDirectReturn) {
                                if (isForHoleOfFaces && latestCardLatLngForHoleFaces != null) {
                                    mapView.animateCamera(CameraUpdateFactory.newLatLngZoom(latestCardLatLngForHoleFaces, START_ZOOM_LEVEL));
                                } else {
                                    mapView.animateCamera(CameraUpdateFactory.newLatLngZoom(latestCardLatLng, START_ZOOM_LEVEL));
                                }
                            } else {
                                mapView.animateCamera(CameraUpdateFactory.newLatLngZoom(latestCardLatLng, START_ZOOM_LEVEL));
                            }
                        }
                    }
                }),
                50);

        showShimmer();
    }

    private void showShimmer() {
        // isShimmerStarted keeps repeated calls from restarting the shimmer, and nothing starts
        // after paging ended; the location label hides while it runs.
        if (!paginationEnded && !shimmerLayout.isShimmerStarted) {
            shimmerLayout.setVisibility(View.VISIBLE);
            shimmerLayout.startShimmerAnimation();
            llLocation.setVisibility(View.GONE);
        }
    }

    /**
     * The animator serves as a 3-second timer whose values are not read. At its end the shimmer
     * stops, the camera zooms to 10 and the filter button appears if any card is on the map.
     */
    private void runShimmerValueAnimator() {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 2);
        valueAnimator.setDuration(3000);

        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                stopShimmer();
                mapView.animateCamera(CameraUpdateFactory.zoomTo(FINAL_ZOOM_LEVEL));
                if (mapViewDataModelArrayList.size() > 0) {
                    imgOpenCloseBottomSheet.setVisibility(View.VISIBLE);
                }
            }
        });
        valueAnimator.start();
    }

    private void stopShimmer() {
        shimmerLayout.stopShimmerAnimation();
        shimmerLayout.setVisibility(View.GONE);
        llLocation.setVisibility(View.VISIBLE);
    }

    /**
     * Runs once, from doAfterFirstPageDataIsPrepared; markerOfHallOfFaces needs initMapManagers to
     * have run before it.
     */
    private void setTextDataWhenListIsLoadedFirstTime() {
        txtCountPhotos.setText(getString(R.string.seraching_for_more_photos));
        handleLocationBar();
        markerOfHallOfFaces();
        addFaceGroupPermissionCardOnStart();
    }

    /**
     * Moves the request window back: the old start becomes the new end and the new start is two
     * days earlier. A window starting at noon on day 10 is followed by noon day 8 to noon day 10.
     */
    private void loadNextPage() {
        String end = notificationStartedAt;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(TimeUtil.stringToDate(notificationStartedAt));
        calendar.add(Calendar.DAY_OF_WEEK, -2);
        notificationStartedAt = TimeUtil.getISODate(calendar.getTime());
        albumMatchData.setDateRange(notificationStartedAt, end);
        // The task is kept in tasks so clearAllBgTasks can cancel it on exit.
        VoidTask loadDataTask = albumMatchData.executeTaskNew(FullViewLoaderExecutor.getExecutor());
        if (loadDataTask != null) {
            tasks.add(loadDataTask);
        }
    }

    /**
     * Sorts by ascending straight-line distance in metres from origin; a card without a LatLng
     * compares equal to every other card. origin is read when comparing, so moving it changes
     * later sorts.
     */
    private Comparator<MapViewDataModel> distanceComparator(Location origin) {
        return (o1, o2) -> {
            if (o1.getLatLng() != null && o2.getLatLng() != null) {

                Location l1 = new Location("o1");
                l1.setLatitude(o1.getLatLng().latitude);
                l1.setLongitude(o1.getLatLng().longitude);

                Location l2 = new Location("o2");
                l2.setLatitude(o2.getLatLng().latitude);
                l2.setLongitude(o2.getLatLng().longitude);

                return Float.compare(origin.distanceTo(l1), origin.distanceTo(l2));
            }
            return 0;
        };
    }

    /**
     * Reverse-geocodes the centre of the visible region off the UI thread and writes the result
     * into the location bar.
     */
    private void handleLocationBar() {
        LatLngBounds visibleAreaBounds = mapView.getProjection().getVisibleRegion().latLngBounds;
        if (visibleAreaBounds != null) {
            LatLng centerPoint = visibleAreaBounds.getCenter();
            if (centerPoint != null) {
                new GetLocationAddress(s -> txtLocation.setText(s)).execute(centerPoint);
            }
        }
    }

    /**
     * Only hides the bars; callers make the pager visible themselves.
     */
    private void showBottomSuggestionCards() {
        linTopLocationBar.setVisibility(View.GONE);
        imgOpenCloseBottomSheet.setVisibility(View.GONE);
        linBottomHomeLocationView.setVisibility(View.GONE);
    }

    private void handleClusterItemClick() {
        fromShareGetViewG = false;
        showBottomSuggestionCards();
    }

    private void handleShareGetPhotos(List<MapViewDataModel> items) {
        // Writes a count only after the renderer has put at least one marker in either marker map;
        // the presenter builds the text from the visible map and whether paging ended.
        if (mapViewDataModelMarkerMap.size() > 0 || mapViewDataModelListMarkerMap.size() > 0) {
            String photoCountText = suggestionsMapPresenter.handleShareGetPhotos(paginationEnded, mapView, items);
            txtCountPhotos.setText(photoCountText);
        }
    }

    /**
     * In Hall of Faces mode nothing is nudged and an empty list is returned.
     */
    private ArrayList<MapViewDataModel> setDifferentLatLongToItems() {
        if (isForHoleOfFaces) {
            return new ArrayList<>();
        }
        return addItemsForNormalMapView();
    }

    /**
     * Moves a card that shares exact coordinates with another so their markers do not overlap. The
     * offset is the text "0.01" followed by i+j+5 (latitude) or i+j+7 (longitude). For i=0 and j=1
     * that gives 0.016 and 0.018; for i=2 and j=5, 0.0112 and 0.0114.
     */
    private ArrayList<MapViewDataModel> addItemsForNormalMapView() {
        long startTime = System.nanoTime();
        ArrayList<MapViewDataModel> newMapViewDataModelArrayList = new ArrayList<>();
        for (int i = 0; i < mapViewDataModelArrayList.size(); i++) {
            MapViewDataModel mapViewDataModel = mapViewDataModelArrayList.get(i);
            // Location-less cards and id -1 placeholders are skipped and left out of the returned
            // list.
            if (mapViewDataModel.getLatLng() == null || mapViewDataModel.getId() == -1) {
                continue;
            }
            for (int j = 0; j < mapViewDataModelArrayList.size(); j++) {
                if (j != i) {
                    MapViewDataModel tempMapViewDataModel = mapViewDataModelArrayList.get(j);
                    LatLng tempItemLatLng = mapViewDataModel.getLatLng();
                    LatLng tempLatLngItemForCheck = tempMapViewDataModel.getLatLng();
                    if (tempLatLngItemForCheck != null && tempItemLatLng.latitude == tempLatLngItemForCheck.latitude &&
                            tempItemLatLng.longitude == tempLatLngItemForCheck.longitude) {
                        double latitude = tempItemLatLng.latitude + Double.parseDouble("0.01" + (i + j + 5));
                        double longitude = tempItemLatLng.longitude + Double.parseDouble("0.01" + (i + j + 7));
                        // The model is changed in place, so the master list itself gets the nudged
                        // position; a later pass compares against the new coordinates.
                        mapViewDataModel.setLatLng(new LatLng(latitude, longitude));
                    }
                }
            }
            newMapViewDataModelArrayList.add(mapViewDataModel);
        }
        long endTime = System.nanoTime();
        return newMapViewDataModelArrayList;
    }

    @Override
    public boolean onClusterClick(Cluster<MapViewDataModel> cluster) {

        AnalyticsLib.track("MV_GroupThumbnail_Tapped", new EventProperties("Type", "Separate locations"));
        fromShareGetViewG = false;
        removeHighLightThumbNew();
        ArrayList<MapViewDataModel> clusterItems = (ArrayList<MapViewDataModel>) cluster.getItems();
        if (suggestionsMapPresenter.getMaxZoomOnce().get()) {
            canCluster = false;
        }
        clusterClickHandler.onClusterClick(clusterItems, mapView, suggestionsMapPresenter.getMaxZoomOnce().get() ? this : null, true, mapView.getCameraPosition().zoom);
        suggestionsMapPresenter.getMaxZoomOnce().set(false);
        // Returning true consumes the click, so the cluster manager does not run its default zoom.
        return true;
    }


    @Override
    public void onClusterInfoWindowClick(Cluster<MapViewDataModel> cluster) {

    }

    @Override
    public boolean onClusterItemClick(MapViewDataModel mapViewDataModel) {
        fromShareGetViewG = false;
        if (!presenter.canShowInfoWindow(mapViewDataModel)) {
            highlightMarker(mapViewDataModel, false, null);
            boolean isGroupAvailable = mapViewDataModel.getMapViewDataModelList() != null &&
                    mapViewDataModel.getMapViewDataModelList().size() > 0;
            recyclerViewDataList.clear();
            recyclerViewDataList.add(0, mapViewDataModel);
            mapViewAnalyticsPresenter.tapOnThumbnail(mapViewDataModel, "MV_SingleThumbnail_Tapped");
            if (isGroupAvailable) {
                AnalyticsLib.track("MV_GroupThumbnail_Tapped", new EventProperties("Type", "Same location"));
                // Debug toast, shown through ToastUtil's debug helper.
                ToastUtil.showToastDebug(this, "Ios Group");
                recyclerViewDataList.addAll(mapViewDataModel.getMapViewDataModelList());
            }
            addFaceGroupPermissionCard(recyclerViewDataList, false);
            viewPagerCardsAdapter.setMapViewDataModelArrayList(recyclerViewDataList);
            // Jumps to the first card before the refresh, so the tapped card is the one showing.
            recyclerViewPager.scrollToPosition(0);
            viewPagerCardsAdapter.notifyDataSetChanged();
            recyclerViewPager.setVisibility(View.VISIBLE);
            linTopLocationBar.setVisibility(View.GONE);
            imgOpenCloseBottomSheet.setVisibility(View.GONE);
            linBottomHomeLocationView.setVisibility(View.GONE);
        }
        return false;
    }

    @Override
    public void onClusterItemInfoWindowClick(MapViewDataModel mapViewDataModel) {

    }

    /**
     * Restores the normal icon of the previously highlighted marker. It prefers the old selection
     * and falls back to the current one, and a child uses its parent's marker and bitmaps. Both
     * selections are cleared at the end, so the next highlight starts with no marker to restore.
     */
    private void removeHighLightFromMarker() {
        MapViewDataModel markerWithItsBitmapModel = null;
        if (oldSelectedMapViewModel != null || selectedMapViewDataModel != null) {
            markerWithItsBitmapModel = oldSelectedMapViewModel != null ? oldSelectedMapViewModel : selectedMapViewDataModel;
        } else {
            return;
        }
        Marker oldMarker = null;
        if (oldSelectedMapViewModel != null) {
            oldMarker = mapViewDataModelMarkerMap.get(oldSelectedMapViewModel);
        } else {
            oldMarker = mapViewDataModelMarkerMap.get(selectedMapViewDataModel);
        }
        if (oldMarker == null && markerWithItsBitmapModel.getParentModel() != null) {
            oldMarker = mapViewDataModelMarkerMap.get(markerWithItsBitmapModel.getParentModel());
        }

        if (markerWithItsBitmapModel.getParentModel() != null) {
            markerWithItsBitmapModel = markerWithItsBitmapModel.getParentModel();
        }
        List<Bitmap> tempSelectedBitmaps;
        if (markerWithItsBitmapModel != null) {
            tempSelectedBitmaps = bitmapMapViewMapper.getMapOfBitmaps().get(markerWithItsBitmapModel);
        } else {
            tempSelectedBitmaps = null;
        }
        Bitmap myBitmap = null;
        if (tempSelectedBitmaps != null && tempSelectedBitmaps.size() > 0) {
            // A three-entry bitmap list uses entry 2; any other non-empty list uses entry 0.
            myBitmap = tempSelectedBitmaps.size() == 3 ? tempSelectedBitmaps.get(2) : tempSelectedBitmaps.get(0);
        }

        if (oldMarker != null && myBitmap != null) {
            // A parent with children gets a freshly rendered group bitmap; a single card gets its
            // badge drawn onto the cached bitmap.
            if ((markerWithItsBitmapModel.getMapViewDataModelList() != null &&
                    !markerWithItsBitmapModel.getMapViewDataModelList().isEmpty())) {

                List<MapViewDataModel> tempNewModelList = new ArrayList<>();
                tempNewModelList.add(markerWithItsBitmapModel);
                myBitmap = friendRenderer.getClusterBitmap(tempNewModelList);
            } else {
                Canvas canvas = new Canvas(myBitmap);
                Bitmap bitmap = thumbnailProvider.provideBitmapWithCount(friendRenderer.getBadgeCount(markerWithItsBitmapModel));
                // The badge sits at the top right, 2 dp in from the edge: on a 100-px thumbnail
                // with a 30-px badge it starts at 70 px minus that inset.
                canvas.drawBitmap(bitmap, myBitmap.getWidth() - bitmap.getWidth() - Util.dpToPx(2), 0, null);
            }
        }

        clusterClickHandler.setOldMarkerBitmap(oldMarker, myBitmap);
        oldSelectedMapViewModel = null;
        selectedMapViewDataModel = null;
    }

    /**
     * Records the new selection and finds its marker, using the parent's marker for a merged
     * child. It works out the bitmap to restore on the previous marker: a group bitmap when the
     * previous card was a parent or a child, otherwise its first cached bitmap.
     * clusterClickHandler then swaps the icons and may animate to currentLatLng.
     */
    private void highlightMarker(MapViewDataModel mapViewDataModel, boolean isAnimate, LatLng currentLatLng) {
        selectedMapViewDataModel = mapViewDataModel;
        Marker oldMarker = null;
        if (oldSelectedMapViewModel != null) {
            oldMarker = mapViewDataModelMarkerMap.get(oldSelectedMapViewModel);
        }
        if (oldMarker == null && oldSelectedMapViewModel != null) {
            oldMarker = mapViewDataModelMarkerMap.get(oldSelectedMapViewModel.getParentModel());
        }
        boolean needToChangeOldBitmap = (oldSelectedMapViewModel != null && (oldSelectedMapViewModel.getMapViewDataModelList() != null || oldSelectedMapViewModel.getParentModel() != null));
        Marker marker = mapViewDataModelMarkerMap.get(mapViewDataModel);
        if (marker == null && mapViewDataModel.getParentModel() != null) {
            marker = mapViewDataModelMarkerMap.get(mapViewDataModel.getParentModel());
            // The child shares its parent's marker, so there is no separate old marker to restore.
            oldMarker = null;
        }

        if (marker != null) {

            List<Bitmap> tempSelectedBitmaps = oldSelectedMapViewModel != null ? bitmapMapViewMapper.getMapOfBitmaps().get(oldSelectedMapViewModel) : null;
            Bitmap temp = null;
            if (tempSelectedBitmaps != null && tempSelectedBitmaps.size() > 0) {
                temp = tempSelectedBitmaps.get(0);
            }

            if (needToChangeOldBitmap) {
                List<MapViewDataModel> tempNewModelList = new ArrayList<>();
                if (oldSelectedMapViewModel.getParentModel() != null) {
                    tempNewModelList.add(oldSelectedMapViewModel.getParentModel());
                    temp = friendRenderer.getClusterBitmap(tempNewModelList);
                    // When the previous card was a child of the card now chosen, both use one
                    // marker, so it must not be reset to normal.
                    oldMarker = oldSelectedMapViewModel.getParentModel() == mapViewDataModel ? null : oldMarker;
                } else if (oldSelectedMapViewModel.getMapViewDataModelList() != null) {
                    tempNewModelList.add(oldSelectedMapViewModel);
                    temp = friendRenderer.getClusterBitmap(tempNewModelList);
                }
            }
            clusterClickHandler.onClusterItemClick(mapViewDataModel, marker, oldMarker, temp, mapView, isAnimate, currentLatLng);
        }
        // Updated even when no marker was found, so the next call restores from this card.
        oldSelectedMapViewModel = mapViewDataModel;


    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgHallOfFaces:
                AnalyticsLib.track("MV_HallOfFacesIcon_Tapped", new EventProperties("Type", "Blue icon"));
                loadHallOfFaces();
                break;

            case R.id.imgReCenterToHomeLocation:
                AnalyticsLib.track("MV_HomeLocationIcon_Tapped");
                reCenterToHomeLocation(FINAL_ZOOM_LEVEL);
                break;

            case R.id.imgOpenCloseBottomSheet:
                AnalyticsLib.track("MV_Filter_Tapped");
                handleTimeFilterView();
                break;

            case R.id.linLocationBar:
                // The location bar does nothing in Hall of Faces mode.
                if (!isForHoleOfFaces)
                    changeLocation();
                break;

            case R.id.linCountBar:
                AnalyticsLib.track("MV_ShareGetText_Tapped");
                // Collects every merged child first, then every top-level card;
                // showSuggestionCardsBasedOnLocation then keeps the ones in view.
                ArrayList<MapViewDataModel> totalPhotosCardsOrEmptyClickedPosition = new ArrayList<>();
                for (MapViewDataModel mapViewDataModel : mapViewDataModelArrayList) {
                    if (mapViewDataModel.getMapViewDataModelList() != null && mapViewDataModel.getMapViewDataModelList().size() > 0) {
                        totalPhotosCardsOrEmptyClickedPosition.addAll(mapViewDataModel.getMapViewDataModelList());
                    }
                }
                totalPhotosCardsOrEmptyClickedPosition.addAll(mapViewDataModelArrayList);
                showSuggestionCardsBasedOnLocation(totalPhotosCardsOrEmptyClickedPosition);

                break;


        }
    }

    /**
     * Opens Hall of Faces with the location-less cards and the notification index; a toast appears
     * when there are none.
     */
    private void openHallOfFaces() {
        if (emptyLocationModels.size() > 0) {
            HallOfFacesActivity.Companion.launchHallOfFaces(this, emptyLocationModels, notificationIdMapViewModelList);
        } else {
            Toast.makeText(this, Util.getString(R.string.no_cards_in_hall_of_faces), Toast.LENGTH_SHORT).show();
        }
    }

    private void changeLocation() {
        AnalyticsLib.track("MV_LocationBar_tapped");
        Intent intent = new Intent(SuggestionCardsMapActivity.this, ChangeLocationActivity.class);
        // Request code 101 is matched in onActivityResult.
        startActivityForResult(intent, 101);
    }

    /**
     * Keeps only cards inside the visible region and orders them by date; a sort failure is
     * reported and the unsorted list is used. The permission card may be appended. If no card is
     * in view the pager is left as it was.
     */
    private void showSuggestionCardsBasedOnLocation(List<MapViewDataModel> items) {
        if (items.size() == 0) {
            return;
        }

        List<MapViewDataModel> copiedMapViewDataModelArrayList = new ArrayList<>(items);

        //filting markers based on its visible region
        LatLngBounds visibleAreaBounds = mapView.getProjection().getVisibleRegion().latLngBounds;
        List<MapViewDataModel> potentialPhotosInVisibleRegion = new ArrayList<>();
        for (int i = 0; i < copiedMapViewDataModelArrayList.size(); i++) {
            LatLng markerLatLng = copiedMapViewDataModelArrayList.get(i).getLatLng();
            if (markerLatLng != null && visibleAreaBounds.contains(markerLatLng)) {
                potentialPhotosInVisibleRegion.add(copiedMapViewDataModelArrayList.get(i));
            }
        }

        //sorting filtered markers based on its dates
        if (potentialPhotosInVisibleRegion.size() > 0) {
            try {
                suggestionsMapPresenter.sortSuggestionCardsBasedOnDate(potentialPhotosInVisibleRegion);
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
            }
        }

        List<MapViewDataModel> newClickList = new ArrayList<>(potentialPhotosInVisibleRegion);

        //loading filtered markers in recyclerview and showing it on screen
        if (newClickList.size() > 0) {
            // Stops pager scrolling from moving the marker highlight for this list.
            fromShareGetViewG = true;
            addFaceGroupPermissionCard(newClickList, false);
            recyclerViewDataList.clear();
            recyclerViewDataList.addAll(newClickList);
            viewPagerCardsAdapter.setMapViewDataModelArrayList(recyclerViewDataList);
            viewPagerCardsAdapter.notifyDataSetChanged();
            recyclerViewPager.setVisibility(View.VISIBLE);
            imgOpenCloseBottomSheet.setVisibility(View.GONE);
        }
    }


    /**
     * Leaves Hall of Faces mode first. The stored home location keeps "location" as [longitude,
     * latitude], so [77.1, 28.7] becomes LatLng(28.7, 77.1). The camera moves only when "city" is
     * non-empty; otherwise a toast asks for a home location, and parse errors are reported.
     */
    private void reCenterToHomeLocation(final float zoomLevel) {

        if (isForHoleOfFaces) {
            removeHallOfFacesView();
        }
        JSONObject homeLocationJsonObject = PreferencesUtil.getHomeLocation();
        if (homeLocationJsonObject != null) {
            JSONArray location = JsonUtil.safeJsonArray(homeLocationJsonObject, "location");
            String city = JsonUtil.safeJsonString(homeLocationJsonObject, "city");
            try {
                LatLng latLng = new LatLng(location.getDouble(1), location.getDouble(0));
                if (!TextUtils.isEmpty(city)) {
                    mapView.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
                } else {
                    Toast.makeText(SuggestionCardsMapActivity.this,
                            Util.getString(R.string.enter_home_location), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                ExceptionHandler.sendException(e);
            }
        } else {
            Toast.makeText(SuggestionCardsMapActivity.this,
                    Util.getString(R.string.enter_home_location), Toast.LENGTH_SHORT).show();
        }
    }

    private void loadHallOfFaces() {
        openHallOfFaces();
    }

    /**
     * The sheet's callback stores the new position and duration, swaps the button icon and
     * rebuilds the filtered list. When the list is non-empty it replaces the cluster items,
     * re-renders visible groups and pans to the first filtered card; when empty, the map is left
     * as it was and a toast is shown.
     */
    private void handleTimeFilterView() {
        MapsBottomSheetFragment mapsBottomSheetFragment = new MapsBottomSheetFragment();
        mapsBottomSheetFragment.setSelectedPos(timeFilterPos);
        mapsBottomSheetFragment.setTimerValueChangeCallable((millis, newTimeFilterPosition) -> {
            filterMillis = millis;
            timeFilterPos = newTimeFilterPosition;
            if (timeFilterPos != 1) {
                imgOpenCloseBottomSheet.setImageResource(R.drawable.ic_tick_white_icon);
            } else {
                imgOpenCloseBottomSheet.setImageResource(R.drawable.ic_clock_white_icon);
            }

            AnalyticsLib.track("MV_Filter_Applied");
            filteredMapViewDataModelArrayList.clear();
            if (filterMillis == 0) {
                filteredMapViewDataModelArrayList.addAll(mapViewDataModelArrayList);
            } else {
                filteredMapViewDataModelArrayList.addAll(mapFilterManager.filterDataModel(filterMillis, mapViewDataModelArrayList));
            }
            if (filteredMapViewDataModelArrayList.size() > 0) {
                mClusterManager.clearItems();
                mClusterManager.addItems(filteredMapViewDataModelArrayList);
                performCluster();
                mapView.animateCamera(CameraUpdateFactory.newLatLng(filteredMapViewDataModelArrayList.get(0).getLatLng()));
            } else {
                Toast.makeText(this, Util.getString(R.string.no_search_result_found), Toast.LENGTH_SHORT).show();
            }
        });
        mapsBottomSheetFragment.show(getSupportFragmentManager(), mapsBottomSheetFragment.getTag());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101 && resultCode == RESULT_OK) {
            data.getStringExtra("place_name");
            LatLng place_lat_lng = data.getParcelableExtra("place_lat_lng");
            mapView.animateCamera(CameraUpdateFactory.newLatLngZoom(place_lat_lng, FINAL_ZOOM_LEVEL));
            AnalyticsLib.track("MV_LocationUpdated");
        }
    }

    @Override
    public void onDataSet(List<Model> albumData, List<Model> otherData, List<Notification> requestData,
                          List<Album> tagAndShareData, List<Album> shareAndGetData,
                          List<Notification> requestPhotos, List<String> faceAlbumList) {
        long startTime = System.nanoTime();
        if (suggestionsAllDataListProvider == null) {
            suggestionsAllDataListProvider = new SuggestionsAllDataListProvider((foundFaces, albumsInLocation, cards) -> {

                long endTime = System.nanoTime();
                if (calledMoreThanOnce) {
                    handlePagination(cards, false);
                } else {
                    //for first time
                    manageFirstDataList(cards);
                }
            });
        } else {
            calledMoreThanOnce = true;
        }
        suggestionsAllDataListProvider.provideAllDataList(requestData, tagAndShareData, shareAndGetData, requestPhotos);
    }

    /**
     * compareTo on ISO strings follows time order, so a result of 0 or less means the window
     * already starts at or before the oldest notification. Then paging ends: the invite card
     * appears if no card was found and the intro is done, queued cards are flushed, and the
     * shimmer stops. Otherwise the next older window is requested.
     */
    private void handleNoResults() {
        // Without any stored notification there is nothing older to page through.
        if (lastNotificationDate == null || notificationStartedAt.compareTo(lastNotificationDate) <= 0) {
            if (mapViewDataModelArrayList.size() == 0) {
                if (isInitialAnimCompleted) {
                    handleInviteCardView();
                }
            } else {
                if (pendingMapViewModels.size() != 0) {
                    updateUiAfterNextPageIsLoaded(pendingMapViewModels);
                }
            }
            paginationEnded = true;
            Toast.makeText(Util.getAnyContext(), "ALL cards loaded", Toast.LENGTH_SHORT).show();
            printTotalCards();
            stopShimmer();
        } else {
            loadNextPage();
        }
    }

    /**
     * Processes one page off the UI thread and then requests the next page. In onPreExecute, an
     * empty page after the first one is treated as possibly the end of the data: handleNoResults
     * then requests the next page or ends paging, and no further page is requested here.
     */
    private void handlePagination(final List<MapViewDataModel> items, final boolean isFirstTime) {
        // Taken now, as processing removes items from the list in place.
        final boolean noResults = !isFirstTime && items.size() == 0;
        VoidTask task = new VoidTask() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (noResults) {
                    handleNoResults();
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                processItemsInBg(items);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // UI updates are skipped while the master list is still empty, but a non-empty
                // page still requests the next window.
                if (mapViewDataModelArrayList.size() > 0) {
                    if (isFirstTime) {
                        ToastUtil.showToastDebug(SuggestionCardsMapActivity.this, "First Data loaded");
                        updateUiAfterFirstPageIsLoaded();
                    } else {
                        ToastUtil.showToastDebug(SuggestionCardsMapActivity.this, "Second Data loaded");
                        // Gets the list after processItemsInBg removed duplicates, merged children
                        // and location-less cards from it.
                        updateUiAfterNextPageIsLoaded(items);
                    }
                }
                if (!noResults) {
                    loadNextPage();
                }
            }
        };
        // Runs on MapThumbnailExecutor and is tracked so it can be cancelled on exit.
        task.executeOnExecutor(MapThumbnailExecutor.getExecutor());
        tasks.add(task);
    }

    /**
     * Returns the cards whose id was already recorded for their type, and records the new ids.
     * Within one page the first occurrence is kept. SHARE_GET and TAG_SHARE key on album id,
     * VIEW_SHARE and REQUEST_PHOTOS on notification id; UNKNOWN cards are never returned.
     */
    private List<MapViewDataModel> removeDuplicates(List<MapViewDataModel> items) {
        List<MapViewDataModel> duplicatesToBeRemoved = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            MapViewDataModel mapViewDataModel = items.get(i);
            if (mapViewDataModel.getSuggestionCardType() == SuggestionsCardType.SHARE_GET) {
                String albumId = ((Album) mapViewDataModel.getObject()).albumId;
                if (shareAndGetAlbumIds.contains(albumId)) {
                    duplicatesToBeRemoved.add(mapViewDataModel);
                } else {
                    shareAndGetAlbumIds.add(albumId);
                }
            } else if (mapViewDataModel.getSuggestionCardType() == SuggestionsCardType.VIEW_SHARE) {
                String notificationId = ((Notification) mapViewDataModel.getObject()).notificationId;
                if (viewAndShareNotificationIds.contains(notificationId)) {
                    duplicatesToBeRemoved.add(mapViewDataModel);
                } else {
                    viewAndShareNotificationIds.add(notificationId);
                }
            } else if (mapViewDataModel.getSuggestionCardType() == SuggestionsCardType.REQUEST_PHOTOS) {
                String notificationId = ((Notification) mapViewDataModel.getObject()).notificationId;
                if (requestPhotosNotificationIds.contains(notificationId)) {
                    duplicatesToBeRemoved.add(mapViewDataModel);
                } else {
                    requestPhotosNotificationIds.add(notificationId);
                }
            } else if (mapViewDataModel.getSuggestionCardType() == SuggestionsCardType.TAG_SHARE) {
                String albumId = ((Album) mapViewDataModel.getObject()).albumId;
                if (tagAndShareAlbumIds.contains(albumId)) {
                    duplicatesToBeRemoved.add(mapViewDataModel);
                } else {
                    tagAndShareAlbumIds.add(albumId);
                }
            }
        }
        return duplicatesToBeRemoved;
    }

    /**
     * Runs on a background executor; from the indexing on it runs on the UI thread. The order
     * matters: duplicates and already-merged children are dropped before any thumbnail is built.
     * Cards are indexed by id before empty-location cards are split off, so event lookups still
     * find Hall of Faces cards. The date sort must precede merging so that parents are chosen in
     * date order.
     */
    private void processItemsInBg(List<MapViewDataModel> items) {

        for (MapViewDataModel mapViewDataModel : items) {
            if (mapViewDataModel.getObject() instanceof Notification) {
                Notification notification = (Notification) mapViewDataModel.getObject();
                if (notification.notificationId.equals("5cc81f92faf8ac0864000072")) {
                    System.out.println("11");
                } else if (notification.notificationId.equals("5cc81f6ffaf8ac086400004b")) {
                    System.out.println("12");
                }
            }
        }

        items.removeAll(removeDuplicates(items));
        items.removeAll(sameLocationModels);
        // Thumbnails go into bitmapMapViewMapper here, off the UI thread, before the renderer
        // draws these cards.
        loadBitmapsOfModel(items);
        // The maps and lists below are read by the UI thread, so they change there. Posted before
        // doInBackground returns, this runs before onPostExecute.
        runOnUiThread(() -> {
            // Associate the notification with the mapviewmodel
            for (MapViewDataModel mapViewDataModel : items) {
                if (mapViewDataModel.getObject() instanceof Notification) {
                    Notification notification = (Notification) mapViewDataModel.getObject();
                    // Any card not holding a Notification is cast to Album.
                    notificationIdMapViewModelList.put(notification.notificationId, mapViewDataModel);
                } else {
                    Album album = (Album) mapViewDataModel.getObject();
                    albumIdMapViewModelList.put(album.getAlbumId(), mapViewDataModel);
                }
            }

            for (MapViewDataModel mapViewDataModel : items) {
                if (mapViewDataModel.getLatLng() == null) {
                    emptyLocationModels.add(mapViewDataModel);
                }
            }

            // Location-less cards leave the page list, so they are not merged, nudged or put on
            // the map.
            items.removeAll(emptyLocationModels);

            suggestionsMapPresenter.sortSuggestionCardsBasedOnDate(items);


            // Merges the page into itself and attaches page cards to existing top-level cards,
            // then adds the surviving page cards to the master list.
            mergeCardsInMainListAndFilterLocalList(items);

            setDifferentLatLongToItems();
            mapViewDataModelArrayList.removeAll(emptyLocationModels);

            // Runs before this page is sorted, so the first page's origin is the first card's
            // position.
            setOrigin();
            mapViewDataModelListByLocation.addAll(items);
            Collections.sort(mapViewDataModelListByLocation, distanceComparator(origin));
            // Removing and re-adding emptyLocationModels keeps every location-less card at the
            // tail of the filtered list, each once.
            filteredMapViewDataModelArrayList.addAll(items);
            filteredMapViewDataModelArrayList.removeAll(emptyLocationModels);
            filteredMapViewDataModelArrayList.addAll(emptyLocationModels);
        });

    }

    /**
     * Before the intro is done, the page only joins the queue. Afterwards, queued cards and then
     * this page go to the cluster manager; groups re-render unless clustering is paused, when the
     * skip is counted; the first-page setup runs if it has not; and the count text is refreshed.
     */
    private void updateUiAfterNextPageIsLoaded(List<MapViewDataModel> items) {
        if (isInitialAnimCompleted) {
            mClusterManager.addItems(pendingMapViewModels);
            // When items is pendingMapViewModels itself, clearing here leaves the second addItems
            // with nothing, so each queued card is added once.
            pendingMapViewModels.clear();
            mClusterManager.addItems(items);
            if (canCluster) {
                performCluster();
                clusterSkippedCount = 0;
            } else {
                clusterSkippedCount = ++clusterSkippedCount;
            }
            doAfterFirstPageDataIsPrepared();
            handleShareGetPhotos(mapViewDataModelArrayList);
        } else {
            pendingMapViewModels.addAll(items);
        }
    }

    /**
     * Adds the whole master list; before the intro is done it is queued for
     * onLottieAnimationCompleted instead.
     */
    private void updateUiAfterFirstPageIsLoaded() {
        if (isInitialAnimCompleted) {
            if (mapViewDataModelArrayList.size() > 0) {
                mClusterManager.addItems(mapViewDataModelArrayList);
                performCluster();
                doAfterFirstPageDataIsPrepared();
                handleShareGetPhotos(mapViewDataModelArrayList);
            }
        } else {
            pendingMapViewModels.addAll(mapViewDataModelArrayList);
        }
    }

    /**
     * Runs once: fills the location bar, adds the Hall of Faces marker and the start-up permission
     * card, centers on the first card and starts the 3-second shimmer timer.
     */
    private void doAfterFirstPageDataIsPrepared() {
        if (IsLoadingFirstTimeData && mapViewDataModelArrayList.size() > 0) {
            IsLoadingFirstTimeData = false;
            setTextDataWhenListIsLoadedFirstTime();
            handleAnimationForFirstItem(mapViewDataModelArrayList.get(0), true, false);
            runShimmerValueAnimator();
        }
    }

    /**
     * Only during the first load, and only when the first top-level card has a position; the list
     * already gathered is sorted again around the new origin.
     */
    private void setOrigin() {
        if (IsLoadingFirstTimeData) {
            if (mapViewDataModelArrayList.size() > 0) {
                if (mapViewDataModelArrayList.get(0).getLatLng() != null) {
                    origin.setLongitude(mapViewDataModelArrayList.get(0).getLatLng().longitude);
                    origin.setLatitude(mapViewDataModelArrayList.get(0).getLatLng().latitude);
                    Collections.sort(mapViewDataModelListByLocation, distanceComparator(origin));
                }

            }

        }
    }

    /**
     * In both branches the page cards end up in the master list once. With an empty master list,
     * [a,b] is added, removed and added again, giving [a,b]; otherwise removeAll keeps a card from
     * appearing twice.
     */
    private List<MapViewDataModel> mergeCardsInMainListAndFilterLocalList(List<MapViewDataModel> clickList) {
        if (mapViewDataModelArrayList.size() > 0) {
            mergeList(clickList, clickList);

            mergeList(mapViewDataModelArrayList, clickList);
        } else {
            mergeList(clickList, clickList);
            addItemOnMapModel(clickList);
        }

        mapViewDataModelArrayList.removeAll(clickList);
        addItemOnMapModel(clickList);

        return clickList;
    }

    /**
     * Each card in listA absorbs every other card in listB that the presenter says should merge:
     * the child is attached to the parent, marked with it, recorded in sameLocationModels and
     * removed from listB. With both lists [p,c1,c2] all mergeable, p takes c1 and c2 and the list
     * becomes [p].
     */
    private void mergeList(List<MapViewDataModel> listA, List<MapViewDataModel> listB) {
        for (int i = 0; i < listA.size(); i++) {
            for (int j = 0; j < listB.size(); ) {
                MapViewDataModel mapViewDataModel = listA.get(i);
                MapViewDataModel otherMapViewDataModel = listB.get(j);
                if (mapViewDataModel != otherMapViewDataModel && suggestionsMapPresenter.shouldMergeTwoItems(mapViewDataModel, otherMapViewDataModel)) {
                    mapViewDataModel.addNearByModelItem(otherMapViewDataModel);
                    otherMapViewDataModel.setParentModel(mapViewDataModel);
                    sameLocationModels.add(otherMapViewDataModel);
                    listB.remove(otherMapViewDataModel);
                } else {
                    // j moves on only when nothing was removed, because a removal shifts the next
                    // card into slot j.
                    j++;
                }
            }
        }
    }

    /**
     * The renderer shares the bitmap cache and both marker maps; its callbacks refresh the count
     * text and the location bar, and drop oldSelectedMapViewModel before a re-render, since its
     * marker may be replaced.
     */
    private FriendRenderer setupRenderer() {
        return new FriendRenderer(this, mapView, mClusterManager, txtCountPhotos,
                bitmapMapViewMapper, tempBitmap, new FriendRenderer.FriendRendererCallback() {
            @Override
            public void handleShareGetPhotosOfActivity() {
                handleShareGetPhotos(mapViewDataModelArrayList);
            }

            @Override
            public void handleLocationBarOfActivity() {
                handleLocationBar();
            }

            @Override
            public void onBeforeClusterRenderer() {
                oldSelectedMapViewModel = null;
            }
        }, mapViewDataModelMarkerMap, mapViewDataModelListMarkerMap);
    }

    /**
     * Locks on the activity; each card gets a list of small bitmaps, with and without border,
     * stored by model.
     */
    private synchronized void loadBitmapsOfModel(List<MapViewDataModel> items) {
        for (MapViewDataModel mapViewDataModel : items) {
            List<Bitmap> tempBitmap = thumbnailProvider.provideThumbnail(mapViewDataModel,
                    ThumbnailProvider.Companion.getSMALL_THUMBNAIL_SIZE_DP(),
                    ThumbnailProvider.Companion.getSMALL_THUMBNAIL_SIZE_WITH_BORDER_DP(), false);
            bitmapMapViewMapper.addBitmap(mapViewDataModel, tempBitmap);
        }

    }

    //in async for first time
    private void asyncLoadFirstTimeData() {
        // In the background: the createdAt of the oldest Notification and the temporary marker
        // bitmap. Then, on the UI thread, the first window is requested and the managers and
        // renderer are built, after tempBitmap exists.
        VoidTask task = new VoidTask() {
            @Override
            protected Void doInBackground(Void... voids) {
                Notification notification = new Select().from(Notification.class).orderBy("CreatedAt ASC").limit(1).executeSingle();
                if (notification != null) {
                    lastNotificationDate = notification.createdAt;
                }
                tempBitmap = suggestionsMapPresenter.createTempBitmap();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                getData();
                initMapManagers();
                friendRenderer = setupRenderer();
                mClusterManager.setRenderer(friendRenderer);
            }
        };
        task.executeOnExecutor(MapThumbnailExecutor.getExecutor());
        tasks.add(task);
    }

    /**
     * An empty first page goes straight to handleNoResults, which pages back or ends. Otherwise
     * the bars and tooltip are shown if the intro is done, the newest card location is recorded
     * and the page is processed.
     */
    private void manageFirstDataList(ArrayList<MapViewDataModel> items) {
        if (items.size() == 0) {
            handleNoResults();
            return;
        } else {
            if (isInitialAnimCompleted) {
                runOnUiThread(() -> {
                    linTopLocationBar.setVisibility(View.VISIBLE);
                    imgOpenCloseBottomSheet.setVisibility(View.VISIBLE);
                    linBottomHomeLocationView.setVisibility(View.VISIBLE);
                    recyclerViewPager.setVisibility(View.GONE);
                    showTooltipBelowLocationBar();
                });
            }
            processLocationData(items);
            handlePagination(items, true);
        }
    }

    /**
     * Clears the map and the master list, puts in the invite card (plus the permission card when a
     * face setting is off) and shows the pager over the master list itself.
     */
    private void handleInviteCardView() {
        mapViewDataModelArrayList.clear();
        removeHoleOfFaceMarker();
        clearMapView();
        if (!isForHoleOfFaces) {
            hallOfFacesMarker = null;
        }
        addItemOnMapModel(inviteCardModel);
        boolean isGroupFacesSettingEnabled = PreferencesUtil.getGroupFacesSetting();
        boolean isSuggestNamesSettingEnabled = PreferencesUtil.getSuggestNamesSetting();
        if (!(isGroupFacesSettingEnabled && isSuggestNamesSettingEnabled)) {
            addItemOnMapModel(facePermissionModel);
        }
        linTopLocationBar.setVisibility(View.GONE);
        imgOpenCloseBottomSheet.setVisibility(View.GONE);
        linBottomHomeLocationView.setVisibility(View.GONE);
        recyclerViewPager.setVisibility(View.VISIBLE);
        viewPagerCardsAdapter.setMapViewDataModelArrayList(mapViewDataModelArrayList);

    }

    /**
     * Clears the map and the master list, keeps only a new permission card when a setting is off,
     * and rebuilds the pager with a new layout manager and an adapter over the master list.
     */
    private void handleAllowTagCardViewOnStart() {
        mapViewDataModelArrayList.clear();
        removeHoleOfFaceMarker();
        clearMapView();
        if (!isForHoleOfFaces) {
            hallOfFacesMarker = null;
        }
        boolean isGroupFacesSettingEnabled = PreferencesUtil.getGroupFacesSetting();
        boolean isSuggestNamesSettingEnabled = PreferencesUtil.getSuggestNamesSetting();
        if (!(isGroupFacesSettingEnabled && isSuggestNamesSettingEnabled)) {
            addItemOnMapModel(new MapViewDataModel(-1, null, faceTagPermissionCard,
                    null, false));
        }
        linTopLocationBar.setVisibility(View.GONE);
        imgOpenCloseBottomSheet.setVisibility(View.GONE);
        linBottomHomeLocationView.setVisibility(View.GONE);
        recyclerViewPager.setVisibility(View.VISIBLE);
        LinearLayoutManager recyclerViewLinearLayoutManager =
                new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerViewPager.setLayoutManager(recyclerViewLinearLayoutManager);
        viewPagerCardsAdapter = new MapViewCardsPagerAdapter(this, mapViewDataModelArrayList);
        viewPagerCardsAdapter.setCallbackManager(callbackManager);
        recyclerViewPager.setAdapter(viewPagerCardsAdapter);

    }

    /**
     * latestCardLatLng is set from a page only while it is still null; the permission-card check
     * is posted to the UI thread once the intro is done.
     */
    private void processLocationData(List<MapViewDataModel> items) {
        long startNanoTime = System.nanoTime();
        if (latestCardLatLng == null) {
            latestCardLatLng = suggestionsMapPresenter.getLatestLatLongCard(items);
        }

        if (isInitialAnimCompleted) {
            runOnUiThread(this::showTagCardOnStart);

        }
        long endNanoTime = System.nanoTime();
        Timer.convertNanoMil(endNanoTime - startNanoTime);
    }

    /**
     * The start-up permission card appears only while a face setting is off and it has not been
     * shown; otherwise the flag is simply set.
     */
    private void showTagCardOnStart() {
        boolean isGroupFacesSettingEnabled = PreferencesUtil.getGroupFacesSetting();
        boolean isSuggestNamesSettingEnabled = PreferencesUtil.getSuggestNamesSetting();
        if (!(isGroupFacesSettingEnabled && isSuggestNamesSettingEnabled) && !isAllowTagCardDisplayed) {
            handleAllowTagCardViewOnStart();
        } else {
            isAllowTagCardDisplayed = true;
        }
    }

    /**
     * Collects the ids from the unrequested and requested share hashes, plus the request-again
     * hash when requestAgain allows, and loads Friend rows whose OtherId matches. A missing cached
     * trip counts as a private trip, and the set removes repeated ids.
     */
    protected List<Friend> getFriends(Album album) {
        Trip trip = getTrip(album);
        boolean hasPrivateTrip = trip == null;
        RequestDataController requestDataController = new RequestDataController(album, hasPrivateTrip);
        Set<String> friendIdSet = new HashSet<>();
        friendIdSet.addAll(requestDataController.getUnrequestedFriendsShareHash().keySet());
        friendIdSet.addAll(requestDataController.getRequestedFriendsShareHash().keySet());
        if (requestDataController.requestAgain()) {
            friendIdSet.addAll(requestDataController.getRequestAgainFriendsShareHash().keySet());
        }
        return ModelUtil.searchIn(Friend.class, "OtherId", new ModelUtil.ParamsList(friendIdSet));
    }

    protected Trip getTrip(Album album) {
        if (album == null) return null;
        return GlobalCache.getInstance().getTripForAlbum(album.albumId);
    }

    @Override
    public void onEmptyDataSet() {
        handleNoResults();
    }

    /**
     * The first window runs from two days before now until now; loadNextPage then steps back from
     * its start.
     */
    protected void getData() {

        long startTime = System.nanoTime();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.DAY_OF_WEEK, -2);
        notificationStartedAt = TimeUtil.getISODate(calendar.getTime());
        String now = TimeUtil.getISODate();
        albumMatchData.setDateRange(notificationStartedAt, now);
        VoidTask task = albumMatchData.executeTaskNew(FullViewLoaderExecutor.getExecutor());
        if (task != null) {
            tasks.add(task);
        }
    }

    private void printTotalCards() {
    }

    /**
     * False when no user id is stored.
     */
    protected Boolean isSelf(String other_id) {
        return (Constants.user_id() != null && Constants.user_id().equals(other_id));
    }

    /**
     * With the pager open: the first press after the start-up permission card only marks it, and
     * later presses close the pager. With the pager closed: Hall of Faces mode is left, or else
     * tasks are cancelled and the activity finishes and unregisters.
     */
    @Override
    public void onBackPressed() {
        if (isNoCardsAvailable) {
            clearAllBgTasks(tasks);
            clusterClickHandler.onBackPressed();
            super.onBackPressed();
            EventBus.getDefault().unregister(SuggestionCardsMapActivity.this);
        } else {
            if (recyclerViewPager.getVisibility() == View.VISIBLE) {
                if (!isAllowTagCardDisplayed) {
                    isAllowTagCardDisplayed = true;
                    linTopLocationBar.setVisibility(View.GONE);
                    imgOpenCloseBottomSheet.setVisibility(View.GONE);
                    linBottomHomeLocationView.setVisibility(View.GONE);
                    recyclerViewPager.setVisibility(View.VISIBLE);
                } else {
                    clusterClickHandler.onBackPressed();
                    removeHighLightThumbNew();
                }

            } else {
                if (isForHoleOfFaces) {
                    removeHallOfFacesView();
                } else {
                    clearAllBgTasks(tasks);
                    clusterClickHandler.onBackPressed();
                    super.onBackPressed();
                    EventBus.getDefault().unregister(SuggestionCardsMapActivity.this);
                }
            }

        }

    }

    /**
     * Restores the filter button, returns the camera to the newest card at zoom 10 and clears
     * every marker and cluster item.
     */
    private void removeHallOfFacesView() {
        imgOpenCloseBottomSheet.setVisibility(View.VISIBLE);
        hallOfFacesMarker = null;
        mapView.animateCamera(CameraUpdateFactory.zoomTo(FINAL_ZOOM_LEVEL));
        mapView.animateCamera(CameraUpdateFactory.newLatLngZoom(latestCardLatLng, FINAL_ZOOM_LEVEL));
        isForHoleOfFaces = false;
        latestCardLatLngForHoleFaces = null;
        removeHoleOfFaceMarker();
        clearMapView();
    }

    private void clearMapView() {
        // clear removes every map marker, the Hall of Faces one included; the cluster manager's
        // items are dropped too.
        mapView.clear();
        mClusterManager.clearItems();
    }

    /**
     * @param shared - If the post data required was opened for share/get or request.
     */
    private void handleActionTakenOnCard(final MapViewDataModel mapViewDataModel, boolean shared) {
        // Lookups that find no card pass null here and stop.
        if (mapViewDataModel == null) {
            return;
        }

        ThreadUtil.postToUiThread(() -> {
            // Events are checked where they are posted, so two in quick succession (one per share
            // row) can both reach here; the second finds the card already dismissed.
            if (!albumIdMapViewModelList.containsValue(mapViewDataModel)
                    && !notificationIdMapViewModelList.containsValue(mapViewDataModel)) {
                return;
            }
            VoidTask task = new VoidTask() {
                boolean shouldContactGoMap = false, shouldContactGoHallOfFace = false;

                @Override
                protected void onPreExecute() {
                    // && binds tighter than ||, so a card with isForEmptyLocation false takes the
                    // map path even when absent from the master list; a card can take both paths.
                    shouldContactGoMap = !isForHoleOfFaces && mapViewDataModelArrayList.contains(mapViewDataModel) ||
                            !mapViewDataModel.isForEmptyLocation();
                    shouldContactGoHallOfFace = emptyLocationModels.contains(mapViewDataModel) ||
                            mapViewDataModel.isForEmptyLocation();
                    if (shouldContactGoMap) {
                        dismissCardAfterActionTaken(mapViewDataModel);
                    }
                    if (shouldContactGoHallOfFace) {
                        removeCardFromHallOfFaces(mapViewDataModel);
                    }
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    if (shared) {
                        mapViewAnalyticsPresenter.shareCardWithIdFilled(mapViewDataModel);
                    }
                    if (mapViewDataModel.getSuggestionCardType() == SuggestionsCardType.REQUEST_PHOTOS) {
                        mapViewAnalyticsPresenter.requestCardWithIdFilled(mapViewDataModel, mapViewDataModel.getParentModel(), true);
                    }
                    actionTakenOnCard.handleActionTakenOnAlbum(mapViewDataModel.getId(), mapViewDataModel.getSuggestionCardType());
                    return null;
                }
            };
            task.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
            tasks.add(task);
        });
    }

    /**
     * Drops the card from the location-less list and its id index; the map is untouched.
     */
    final void removeCardFromHallOfFaces(MapViewDataModel model) {
        emptyLocationModels.remove(model);
        if (model.getObject() instanceof Notification) {
            notificationIdMapViewModelList.remove(((Notification) model.getObject()).notificationId);
        } else if (model.getObject() instanceof Album) {
            albumIdMapViewModelList.remove(((Album) model.getObject()).getAlbumId());
        }
    }

    /**
     * A child leaves its parent's group and the pager, and the next card is highlighted. A parent
     * with children promotes its first child, which takes over the rest, its marker and its list
     * slot, and is highlighted after 500 ms. A single card loses its tagged marker. After that the
     * card leaves the filtered list, the distance list, the bitmap cache and the pager.
     */
    final void dismissCardAfterActionTaken(MapViewDataModel mapViewDataModel) {
        Object object = mapViewDataModel.getObject();
        if (object instanceof Album) {
            Album album = (Album) object;
            albumIdMapViewModelList.remove(album.albumId);
        } else if (object instanceof Notification) {
            Notification notification = (Notification) object;
            notificationIdMapViewModelList.remove(notification.notificationId);
        }

        boolean shouldHighlightInLineModel = true;
        if (mapViewDataModel.getParentModel() != null) {
            if (mapViewDataModel.getParentModel().getMapViewDataModelList() != null) {
                mapViewDataModel.getParentModel().getMapViewDataModelList().remove(mapViewDataModel);
                int currPos = recyclerViewDataList.indexOf(mapViewDataModel);
                recyclerViewDataList.remove(mapViewDataModel);
                viewPagerCardsAdapter.notifyDataSetChanged();
                performCluster();
                // A card the pager does not list has no next card to highlight.
                if (currPos != -1) {
                    highlightNextInLineModel(currPos);
                }
            }
        } else {
            if (mapViewDataModel.getMapViewDataModelList() != null && mapViewDataModel.getMapViewDataModelList().size() > 0) {
                int currPos = mapViewDataModelArrayList.indexOf(mapViewDataModel);
                MapViewDataModel newParent = mapViewDataModel.getMapViewDataModelList().get(0);
                // With children [c1,c2,c3], c1 becomes the parent of [c2,c3]; with only [c1], c1
                // stands alone and the old list is left as it is.
                if (mapViewDataModel.getMapViewDataModelList().size() != 1) {
                    mapViewDataModel.getMapViewDataModelList().remove(0);
                    for (MapViewDataModel newChild : mapViewDataModel.getMapViewDataModelList()) {
                        newChild.setParentModel(newParent);
                    }
                    newParent.addNearByModelList(mapViewDataModel.getMapViewDataModelList());
                }
                newParent.setParentModel(null);
                // Inserted at the old parent's index, which shifts the old parent one place on, so
                // its later removal leaves c1 in its slot.
                addItemOnMapModel(currPos, newParent);
                mClusterManager.addItem(newParent);
                Marker previousChildMarker = mapViewDataModelMarkerMap.get(mapViewDataModel);
                mapViewDataModelMarkerMap.remove(mapViewDataModel);
                mapViewDataModelMarkerMap.put(newParent, previousChildMarker);
                shouldHighlightInLineModel = false;
                ThreadUtil.postToUiThreadDelayed(() -> {
                    highlightMarker(newParent, true, null);
                }, 500L);
            } else {

                Marker previousGroupMarker = mapViewDataModelMarkerMap.get(mapViewDataModel);
                if (previousGroupMarker != null) {
                    Object tags = previousGroupMarker.getTag();
                    if (tags != null) {
                        previousGroupMarker.remove();
                    }
                }
                mapViewDataModelMarkerMap.remove(mapViewDataModel);
            }

            mapViewDataModelArrayList.remove(mapViewDataModel);
            mClusterManager.removeItem(mapViewDataModel);
            performCluster();
        }

        filteredMapViewDataModelArrayList.remove(mapViewDataModel);
        mapViewDataModelListByLocation.remove(mapViewDataModel);
        bitmapMapViewMapper.removeModel(mapViewDataModel);

        dismissCardFromRecyclerView(mapViewDataModel, shouldHighlightInLineModel);
    }

    /**
     * Acts only while the pager is visible. If the dismissed card was the only one, the pager
     * closes. A request-photos notification card stays, with its badge reset to "0" and its
     * thumbnail redrawn. Any other card is removed and the next card may be highlighted.
     */
    private void dismissCardFromRecyclerView(final MapViewDataModel mapViewDataModel, boolean shouldHighlightInLineModel) {
        if (recyclerViewPager.getVisibility() == View.VISIBLE) {
            oldSelectedMapViewModel = null;
            if (viewPagerCardsAdapter.getMapViewDataModelArrayList().contains(mapViewDataModel)) {
                if (viewPagerCardsAdapter.getMapViewDataModelArrayList().size() == 1
                        && viewPagerCardsAdapter.getMapViewDataModelArrayList().get(0) == mapViewDataModel) {
                    linTopLocationBar.setVisibility(View.VISIBLE);
                    imgOpenCloseBottomSheet.setVisibility(View.VISIBLE);
                    linBottomHomeLocationView.setVisibility(View.VISIBLE);
                    recyclerViewDataList.clear();
                    viewPagerCardsAdapter.setMapViewDataModelArrayList(recyclerViewDataList);
                    viewPagerCardsAdapter.notifyDataSetChanged();
                    recyclerViewPager.setVisibility(View.GONE);
                } else {
                    boolean shouldReEvaluateBadgeCount = mapViewDataModel.getObject() instanceof Notification
                            && (mapViewDataModel.getSuggestionCardType() == SuggestionsCardType.REQUEST_PHOTOS);
                    if (shouldReEvaluateBadgeCount) {
                        updateBadgeCount(mapViewDataModel, 0);
                        renderSmallThumbnail(mapViewDataModel);
                    } else {
                        int currPos = viewPagerCardsAdapter.getMapViewDataModelArrayList().indexOf(mapViewDataModel);
                        viewPagerCardsAdapter.getMapViewDataModelArrayList().remove(mapViewDataModel);
                        viewPagerCardsAdapter.notifyItemRemoved(currPos);
                        if (shouldHighlightInLineModel) {
                            highlightNextInLineModel(currPos);
                        }
                    }
                }


            }
        }
    }

    /**
     * Picks the card that moved into the removed slot, or the one before it if the last was
     * removed: removing index 2 of 3 leaves size 2, so index 1 is used. A child is highlighted
     * through its parent.
     */
    private void highlightNextInLineModel(int currPos) {
        if (currPos >= recyclerViewDataList.size()) {
            currPos -= 1;
        }
        MapViewDataModel nextInlineModel = recyclerViewDataList.get(currPos);
        if (nextInlineModel.getParentModel() == null) {
            highlightMarker(nextInlineModel, true, null);
        } else {
            highlightMarker(nextInlineModel.getParentModel(), true, null);
        }
    }

    private void updateBadgeCount(MapViewDataModel mapViewDataModel, int decrement) {
        // Writes the given number as the badge text.
        mapViewDataModel.setBadgeCountText(String.valueOf(decrement));
    }

    /**
     * Draws the badge at the top right of the first cached bitmap, with no inset, and sets it as
     * the icon only for a tagged marker.
     */
    private void renderSmallThumbnail(MapViewDataModel mapViewDataModel) {
        List<Bitmap> tempSelectedBitmaps = bitmapMapViewMapper.getMapOfBitmaps().get(mapViewDataModel);
        if (tempSelectedBitmaps != null && tempSelectedBitmaps.size() > 0) {
            Bitmap myBitmap = tempSelectedBitmaps.get(0);
            Canvas canvas = new Canvas(myBitmap);
            Bitmap bitmap = thumbnailProvider.provideBitmapWithCount(clusterClickHandler.getBadgeCount(mapViewDataModel, false));
            canvas.drawBitmap(bitmap, myBitmap.getWidth() - bitmap.getWidth(), 0, null);
            final Marker marker = mapViewDataModelMarkerMap.get(mapViewDataModel);
            if (marker != null && marker.getTag() != null) {
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(myBitmap));
            }
        }
    }

    /**
     * Appends the shared permission placeholder when forced, or when the list is non-empty and
     * does not already end with it, and only while a face setting is off.
     */
    private void addFaceGroupPermissionCard(List<MapViewDataModel> clickList, boolean shouldAdd) {
        if (shouldAdd ||
                (clickList.size() > 0 && clickList.get(clickList.size() - 1) != facePermissionModel)) {
            boolean isGroupFacesSettingEnabled = PreferencesUtil.getGroupFacesSetting();
            boolean isSuggestNamesSettingEnabled = PreferencesUtil.getSuggestNamesSetting();
            if (!(isGroupFacesSettingEnabled && isSuggestNamesSettingEnabled)) {
                clickList.add(facePermissionModel);
            }
        }
    }

    /**
     * Starts the pager with only the permission card; if the settings leave it out, the pager
     * stays as it was.
     */
    private void addFaceGroupPermissionCardOnStart() {
        recyclerViewDataList.clear();
        addFaceGroupPermissionCard(recyclerViewDataList, true);
        if (recyclerViewDataList.size() > 0) {
            viewPagerCardsAdapter.setMapViewDataModelArrayList(recyclerViewDataList);
            viewPagerCardsAdapter.notifyDataSetChanged();
            recyclerViewPager.setVisibility(View.VISIBLE);

        }
        imgOpenCloseBottomSheet.setVisibility(View.GONE);
    }

    private void addItemOnMapModel(MapViewDataModel mapViewDataModel) {
        mapViewDataModelArrayList.add(mapViewDataModel);
    }

    private void addItemOnMapModel(int currPos, MapViewDataModel mapViewDataModel) {
        mapViewDataModelArrayList.add(currPos, mapViewDataModel);
    }

    private void addItemOnMapModel(List<MapViewDataModel> mapViewDataModelList) {
        mapViewDataModelArrayList.addAll(mapViewDataModelList);
    }

    private void removeHoleOfFaceMarker() {

    }

    /**
     * Highlights whichever merged child the set yields first; HashSet order is not fixed.
     */
    private void manualZoomToModel(int location) {
        if (sameLocationModels.size() > 0) {
            MapViewDataModel model = sameLocationModels.iterator().next();
            highlightMarker(model, true, null);
        }
    }

    @Override
    public void onFinish() {
        ThreadUtil.postToUiThreadDelayed(() -> {
            canCluster = true;
            if (clusterSkippedCount > 0) {
                performCluster();
            }
        }, 5000L);
    }

    @Override
    public void onCancel() {
        ThreadUtil.postToUiThreadDelayed(() -> {
            canCluster = true;
            if (clusterSkippedCount > 0) {
                performCluster();
            }
        }, 5000L);
    }

    @Override
    public void onRefreshAwaited() {

    }


    /**
     * Re-renders every tagged group marker inside the visible region with its current card list,
     * so group thumbnails match cards added or dismissed.
     */
    private void performCluster() {
        ArrayList<Marker> markerList = new ArrayList<>();
        for (Marker marker : mapViewDataModelListMarkerMap.values()) {
            if (marker != null && marker.getTag() != null) {
                final LatLng markerPosition = marker.getPosition();
                LatLngBounds visibleAreaBounds = mapView.getProjection().getVisibleRegion().latLngBounds;
                if (markerPosition != null && visibleAreaBounds.contains(markerPosition)) {
                    markerList.add(marker);
                }
            }
        }
        for (Marker marker : markerList) {
            List<MapViewDataModel> mapViewDataModels = mapViewDataModelListMarkerMap.getKey(marker);
            if (mapViewDataModels != null && marker != null) {
                friendRenderer.forceRenderClusterItems(mapViewDataModels, marker);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the tracked background tasks.
        clearAllBgTasks(tasks);
        clusterClickHandler.onBackPressed();
    }

    @Override
    public void onBitmapSelected(Bitmap bitmap) {
        currentSelectedBitmap = bitmap;
    }

    /**
     * Dismisses the card of an album whose share changed, if that album is still shown.
     */
    public void onEvent(ShareUpdatedEvent event) {
        if (albumIdMapViewModelList.containsKey(event.getAlbumId())) {
            handleActionTakenOnCard(albumIdMapViewModelList.get(event.getAlbumId()), true);
        }
    }

    public void onEvent(AlbumSwapEvent event) {
        if (albumIdMapViewModelList.containsKey(event.getAlbum().getAlbumId())) {
            handleActionTakenOnCard(albumIdMapViewModelList.get(event.getAlbum().getAlbumId()), true);
        }
    }

    /**
     * Only status 0 dismisses the notification's card.
     */
    public void onEvent(FaceTaggedPhotosUpdatedEvent event) {
        if (event.getStatus() == 0 &&
                notificationIdMapViewModelList.containsKey(event.getNotificationId())) {
            handleActionTakenOnCard(notificationIdMapViewModelList.get(event.getNotificationId()), true);
        }
    }

    /**
     * A false state with a notification dismisses its card without share analytics; a true state
     * with no notification only records analytics.
     */
    public void onRequestPhotosAndFaceTagActionTaken(Notification notification, boolean actionState) {
        if (!actionState) {
            if (notification != null) {
                handleActionTakenOnCard(notificationIdMapViewModelList.get(notification.notificationId), false);
            }
        } else if (notification == null) {
            AnalyticsLib.track("Photos friends allowed", new EventProperties("Type", "Map View Card"));
        }
    }

    /**
     * Removes only from the Hall of Faces list and id index; the map is left as it is.
     */
    public void onEvent(RemoveRequestPhotosEvent event) {
        if (emptyLocationModels.contains(event.getMapViewDataModel())) {
            removeCardFromHallOfFaces(event.getMapViewDataModel());
        }
    }

    /**
     * Source-retained int constants for card types; removeDuplicates does not filter UNKNOWN (-1)
     * cards.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({SuggestionsCardType.VIEW_SHARE, SuggestionsCardType.REQUEST_PHOTOS, SuggestionsCardType.TAG_SHARE,
            SuggestionsCardType.SHARE_GET, SuggestionsCardType.UNKNOWN})
    public @interface SuggestionsCardType {
        int UNKNOWN = -1;
        int VIEW_SHARE = 0;
        int REQUEST_PHOTOS = 1;
        int TAG_SHARE = 2;
        int SHARE_GET = 3;
    }


}
