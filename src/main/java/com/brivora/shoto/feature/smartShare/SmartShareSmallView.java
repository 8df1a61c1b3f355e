/*
 * A share panel shown inside a dialog. It lists contacts to pick in a horizontal row and target
 * apps in a four-column grid. Once contacts are picked it also shows a row of smart-share tags.
 * Three touch handlers share the coordinate fields x1, y1, yTop and yTop1 and drag the whole view
 * vertically; on release the dialog either closes or the panel slides back up. viewState,
 * viewStateMovt and the selectedList instance held by both the view and its contact adapter decide
 * which controls are visible and whether drags are allowed. Picked contacts go to the presenter or
 * Util by dialog type, and app taps go through processAppSharing.
 */
package com.brivora.shoto.feature.smartShare;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.ColorRes;
import androidx.annotation.IntDef;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.activeandroid.Model;
import com.fenchtose.tooltip.Tooltip;
import com.fenchtose.tooltip.TooltipAnimation;
import com.brivora.shoto.R;
import com.brivora.shoto.feature.smartShare.model.AppShareSettings;
import com.brivora.shoto.feature.smartShare.model.SmartShareSettings;
import com.brivora.shoto.feature.smartShare.model.SmartShareType;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.SmartShareSmallViewCallback;
import com.brivora.shoto.interfaces.TaskCallbacks;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.ContactImporterFinished;
import com.brivora.shoto.lib.util.InviteUtil;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.SupportUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.dialogs.sharing.PhotosShareDialog;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.tag.TagModel;
import com.brivora.shoto.views.tag.TagView;
import com.brivora.shoto.views.textViews.BaseTextView;
import com.brivora.shoto.views.toolTips.TooltipDoubleView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Bottom share panel; all wiring happens in the constructor through init(), so the setters below
 * only change data read later at share time.
 */
public class SmartShareSmallView extends BaseShareView implements SmartShareSmallViewCallback {

    public static final int DEFAULT_SHARE = 0;
    public static final int INVITE_SHARE = 1;

    @IntDef({DEFAULT_SHARE, INVITE_SHARE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ShareType {
    }

    /**
     * Direction of the last drag step; it is read on ACTION_UP to choose between closing the
     * dialog and sliding back up.
     */
    public static final int VIEW_MOVING_UP = 0;
    public static final int VIEW_MOVING_DOWN = 1;
    public static final int VIEW_MOVING_IDLE = 2;

    @IntDef({VIEW_MOVING_UP, VIEW_MOVING_DOWN, VIEW_MOVING_IDLE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ViewMovementState {
    }

    /**
     * Panel states. STATE_COLLAPSED_SHARE and STATE_SETTINGS make the root touch listener consume
     * events without moving; drags only translate the view in STATE_COLLAPSED or STATE_EXPANDED.
     */
    public static final int STATE_EXPANDED = 0;
    public static final int STATE_COLLAPSED = 1;
    public static final int STATE_MOVING = 2;
    public static final int STATE_COLLAPSED_SHARE = 3;
    public static final int STATE_SETTINGS = 4;

    @IntDef({STATE_EXPANDED, STATE_COLLAPSED, STATE_MOVING, STATE_COLLAPSED_SHARE, STATE_SETTINGS})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ViewState {
    }

    /**
     * Static, so every instance shares one list; init hands this same list to AppsAdapter, so it
     * should be filled before construction or the adapter notified afterwards.
     */
    public static ArrayList<Apps> appsList = new ArrayList<>();

    protected Context context;
    protected BaseRecyclerView rvApps;
    protected ShareRecyclerView rvContacts;
    protected AppCompatImageView imageCircle;
    protected FrameLayout tvShareOtherAppsContainer;
    protected BaseTextView tvSearch;
    protected LinearLayout llContacts;
    protected LinearLayout llTvSearchContainer;
    protected View v;
    protected BaseTextView tvFreqContacts;
    protected BaseTextView btnShare;
    protected AppCompatButton btnSelectAll;
    protected NestedScrollView nestedScrollView;
    protected SmartShareSmallHorizontalAdapter smartShareSmallHorizontalAdapter;
    /**
     * Starts as STATE_COLLAPSED in init and becomes STATE_EXPANDED only when a slide-up animation
     * ends or the selection empties outside share mode.
     */
    protected @ViewState
    int viewState;
    @ViewMovementState
    int viewStateMovt;
    protected ViewGroup llRoot;
    protected AppsAdapter appsAdapter;
    protected List<AssetInterface> assetInterfaces = new ArrayList<>();
    protected List<AlbumInterface> albumInterfaces = new ArrayList<>();
    protected @ShareType
    int shareType = DEFAULT_SHARE;
    /**
     * Passed through to the invite-code request, and when true the analytics event is "albumshare"
     * or "tripshare".
     */
    protected boolean shareFacePhotoWithLink = false;
    protected BaseSmartShareBigView.IListener iListener;
    protected String[] assetIds;
    protected String backupPath = "";
    protected AlbumInterface albumInterface;
    protected View viewBelowSearch;
    String TAG = getClass().getSimpleName();
    private static final int DEFAULT_LINK_SHARE_TIME = 120;
    /**
     * dyFactor is the distance in pixels a downward drag on the root must cover before release
     * closes the dialog; sumOfDy is accumulated during a gesture and reset on ACTION_UP.
     */
    int containerHeight;
    boolean isTranslatingInRv = false;
    int dyFactor = 400;
    /**
     * topPoint is recomputed on every root touch event; it caps upward drags.
     */
    int sumOfDy = 0;
    int rvAppsScrollRemain = 0;
    int topPoint = 0;
    BaseTextView tvEmptyView;

    private View appSettingsView;
    private View smartSettingsView;
    /**
     * Both maps start from their class defaults and can be replaced by the setters;
     * processAppSharing and the share button read whatever map is current at tap time.
     */
    private HashMap<AppShareSettings, Boolean> appSettings = AppShareSettings.getDefault();
    private HashMap<SmartShareSettings, Boolean> smartSettings = SmartShareSettings.getDefault();

    /**
     * Stays null when advanced share is disabled, which is why every use below checks it.
     */
    protected TagView<SmartShareType> tagView;
    private Util.Consumer1<SmartShareType> tagListener;

    public void setTagListener(Util.Consumer1<SmartShareType> tagListener) {
        this.tagListener = tagListener;
    }

    protected SmartSharePresenter presenter;
    protected TvScrollController tvScrollController;

    /**
     * friendsModel holds the candidate contacts and selectedList the chosen ones. The constructor
     * replaces selectedList with the caller's list, and initContactRecycler gives that same
     * instance to the adapter, so selections from either side are seen by both.
     */
    public List<Object> friendsModel = new ArrayList<>();
    public List<Object> selectedList = new ArrayList<>();

    /**
     * The copy runs only when a different list object arrives. If the shared instance itself were
     * passed, clear() would empty it before addAll could copy anything back.
     */
    @Override
    public void onAllItemUpdatedInSelectedList(List<Object> selectedFriends) {
        if (selectedList != selectedFriends) {
            selectedList.clear();
            selectedList.addAll(selectedFriends);
        }
        smartShareSmallHorizontalAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemRemovedFromSelectedList(List<Object> selectedFriends) {

    }

    @Override
    public void onItemAddedInSelectedList(List<Object> selectedFriends, int index) {

    }

    /**
     * x1 and y1 are the last raw touch point and yTop is the view's Y after the last step. yTop1
     * keeps the Y at ACTION_DOWN so the root handler can measure the whole drag on release.
     */
    float x1, y1, dy, yTop, yTop1;
    public Set<String> alreadySharedFriendIds = new HashSet<>();
    boolean disableAlbumSmartShare = false;

    /**
     * Fields are assigned before init() because init reads them. It builds the presenter from
     * smartShareDialogType, builds the tag list from disableAlbumSmartShare, and gives
     * selectedList to the contact adapter.
     */
    public SmartShareSmallView(Context context, boolean shareFacePhotoWithLink, String backupPath, int smartShareDialogType, List<Object> selectedList, boolean disableAlbumSmartShare, boolean forceDisableAdvShare) {
        super(context);
        this.disableAlbumSmartShare = disableAlbumSmartShare;
        this.forceDisableAdvShare = forceDisableAdvShare;
        this.context = context;
        this.shareFacePhotoWithLink = shareFacePhotoWithLink;
        this.backupPath = backupPath;
        this.smartShareDialogType = smartShareDialogType;
        this.selectedList = selectedList;
        init();
    }

    public void setAppSettings(HashMap<AppShareSettings, Boolean> appSettings) {
        this.appSettings = appSettings;
    }

    /**
     * Only entries whose value is true cause a setTagItem call, so tags that are already checked
     * are not unchecked by a new map.
     */
    public void setSmartSettings(HashMap<SmartShareSettings, Boolean> smartSettings) {
        this.smartSettings = smartSettings;
        updateTags();
    }

    /**
     * Visits entries in HashMap iteration order; with two true entries each one checks its tag in
     * turn.
     */
    private void updateTags() {
        for (Map.Entry<SmartShareSettings, Boolean> entry : smartSettings.entrySet()) {
            if (entry.getValue()) {
                setTagItem(entry.getKey().getType(), true);
            }
        }
    }

    /**
     * The layout depends on isAdvShareDisabled(), and later lookups such as the settings views and
     * tagView exist only in the full layout.
     */
    protected int getLayout() {
        if (isAdvShareDisabled()) {
            return R.layout.smart_share_small_view_event;
        }
        return R.layout.smart_share_small_view;
    }

    /**
     * The order matters. The views must be found before the recyclers and buttons are set up, and
     * btnShare and tvSearch must exist before updateViews changes their texts. Registering on the
     * EventBus lets onEvent receive ContactImporterFinished.
     */
    protected void init() {
        v = LayoutInflater.from(context).inflate(getLayout(), this);
        viewState = STATE_COLLAPSED;
        llRoot = (ViewGroup) v.findViewById(R.id.ll_root);

        imageCircle = (AppCompatImageView) v.findViewById(R.id.image_circle);

        tvShareOtherAppsContainer = (FrameLayout) v.findViewById(R.id.tv_share_other_apps_layout);
        tvEmptyView = v.findViewById(R.id.tv_empty_view);
        llContacts = v.findViewById(R.id.ll_contacts);
        llTvSearchContainer = v.findViewById(R.id.ll_tv_container);
        viewBelowSearch = v.findViewById(R.id.view_below_search);
        nestedScrollView = v.findViewById(R.id.nested_sv);
        tvFreqContacts = v.findViewById(R.id.tv_freq_contacts);
        initContactRecycler(v);
        initAppRecycler(v);
        presenter = new SmartSharePresenter(smartShareDialogType);
        // The presenter gets only a weak reference to this view.
        presenter.setWeakView(new WeakReference<>(this));
        tvScrollController = new TvScrollController(this);
        initShareButton(v);
        initSelectAllButton(v);
        initSearchView(v);

        initSmartShareSettingsView(v);

        updateViews();
        setListeners();
        EventBus.getDefault().register(this);
    }

    /**
     * Tapping the search field opens the second screen with the adapter's selectedList, which is
     * the same list this view holds.
     */
    private void initSearchView(View v) {
        tvSearch = v.findViewById(R.id.tv_search);

        tvSearch.setOnClickListener(view -> {
            if (controllerListener != null) {
                controllerListener.showScreenSecond(smartShareSmallHorizontalAdapter.selectedList);
            }
        });
        // Runs after 200 ms, which gives the field time to be laid out before the scroll
        // controller handles it.
        tvSearch.postDelayed(() -> tvScrollController.handleScroll(tvSearch), 200l);
    }

    /**
     * Toggles the selection. If every friend is already selected the selection is cleared;
     * otherwise it is replaced with all friends. Example: friends [A,B,C] and selected [A] give
     * selected [A,B,C] and the "deselect all" text. An empty friendsModel always counts as fully
     * contained, so the tap clears. refreshData posts its work, while the visibility update after
     * it runs at once.
     */
    private void initSelectAllButton(View v) {
        btnSelectAll = v.findViewById(R.id.btn_select_all);
        btnSelectAll.setOnClickListener(view -> {
            if (selectedList.containsAll(friendsModel)) {
                selectedList.clear();
                refreshData();
                btnSelectAll.setText(Util.getString(R.string.select_all));
            } else {
                selectedList.clear();
                selectedList.addAll(friendsModel);
                refreshData();
                btnSelectAll.setText(Util.getString(R.string.deselect_all));
            }
            handleAnimationOnSelectAllBtnClick();
            AnalyticsLib.track("f_selectall");

        });
    }

    /**
     * An empty selection only shows a toast. Otherwise the selection is filtered with Model.class
     * and sent down a path chosen by smartShareDialogType, and iListener then gets a copy of the
     * filtered list together with the current smartSettings.
     */
    private void initShareButton(View v) {
        btnShare = v.findViewById(R.id.btn_share);
        btnShare.setOnClickListener(view -> {
            if (selectedList.isEmpty()) {
                ToastUtil.makeShortToast(Util.getString(R.string.please_select_atleast_one));
                return;
            }

            List<Model> share = Util.filter(selectedList, Model.class);
            switch (smartShareDialogType) {
                case 9:
                    presenter.sendInvite(share);
                    break;
                case 6:
                    // Groups the assets by album id for the presenter's shareJournal call.
                    HashArrayList<String, AssetInterface> assetsByAlbumId = new HashArrayList<>();
                    for (AssetInterface asset : assetInterfaces) {
                        assetsByAlbumId.put(asset.getAlbumId(), asset);
                    }
                    presenter.shareJournal(getContext(), albumInterfaces, assetInterfaces, assetsByAlbumId, "", true, share);
                    break;
                case 14:
                    // This path passes the unfiltered selectedList, not the Model-filtered list.
                    presenter.addMemberInEvent(envelope, selectedList);
                    break;
                default:
                    Util.shareAssetsToPeople(context, assetInterfaces, albumInterfaces, share,
                            photosSetOnly, smartShareDialogType, smartSettings);
            }
            if (iListener != null) {
                iListener.onShareStarted(new ArrayList<>(share), smartSettings);
            }
        });
    }

    /**
     * Builds a fresh default settings map with every entry of the given type set to true; the
     * smartSettings field is left untouched.
     */
    private HashMap<SmartShareSettings, Boolean> setSettingSelected(SmartShareType selectedType) {
        HashMap<SmartShareSettings, Boolean> settings = SmartShareSettings.getDefault();
        for (HashMap.Entry<SmartShareSettings, Boolean> entry : settings.entrySet()) {
            if (entry.getKey().getType() == selectedType) {
                entry.setValue(true);
            }
        }
        return settings;
    }

    /**
     * Four columns; a tap is routed to processAppSharing, which can be switched off with
     * toggleAppsAdapterClick.
     */
    private void initAppRecycler(View v) {
        appsAdapter = new AppsAdapter(appsList);
        appsAdapter.setAppShareListener((view, appsName) -> processAppSharing(view, appsName));

        rvApps = (BaseRecyclerView) v.findViewById(R.id.rv_apps);
        rvApps.setLayoutManager(new GridLayoutManager(context, 4));
        rvApps.setAdapter(appsAdapter);
        rvApps.setOnTouchListener((v1, event) -> handleRvAppsTouchListener(v1, event));
        appsAdapter.notifyDataSetChanged();
    }


    /**
     * Touch events from both the plain touch listener and the ShareRecyclerView listener feed
     * handleRvTouchListener, so either route can drag the panel.
     */
    private void initContactRecycler(View v) {

        rvContacts = ((ShareRecyclerView) v.findViewById(R.id.rv_contacts));
        smartShareSmallHorizontalAdapter = new SmartShareSmallHorizontalAdapter();
        smartShareSmallHorizontalAdapter.selectedList = selectedList;
        rvContacts.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        rvContacts.setAdapter(smartShareSmallHorizontalAdapter);
        rvContacts.setOnTouchListener((view1, motionEvent) -> handleRvTouchListener(view1, motionEvent));
        rvContacts.setListener(event -> handleRvTouchListener(rvContacts, event));

        // The adapter starts with the current friendsModel; updateList later replaces it.
        // Selection changes reported by the adapter rerun the visibility logic.
        smartShareSmallHorizontalAdapter.setData(friendsModel);
        smartShareSmallHorizontalAdapter.setiListener(items -> handleAnimationOnSelectAllBtnClick());

    }

    /**
     * Runs only when advanced share is enabled; otherwise appSettingsView, smartSettingsView and
     * tagView stay null.
     */
    private void initSmartShareSettingsView(View v) {
        if (!isAdvShareDisabled()) {
            appSettingsView = v.findViewById(R.id.ivAppShareSettings);
            appSettingsView.setOnClickListener(view -> {
                if (iListener != null) {
                    iListener.onAppShareSettingsCalled(appSettings);
                }
            });

            smartSettingsView = v.findViewById(R.id.ivSmartShareSettings);
            smartSettingsView.setOnClickListener(view -> {
                if (iListener != null) {
                    iListener.onSmartShareSettingsCalled(smartSettings);
                }
            });

            tagView = v.findViewById(R.id.tagView);
            // SMART_OPTIONS gets false as its second TagModel argument and the other kept types
            // get true. NONE maps to null, and so does PUBLIC_OPTIONS when disableAlbumSmartShare
            // is set.
            tagView.setData(Util.map(SmartShareType.values(), d -> {
                switch (d) {
                    case SMART_OPTIONS:
                        return new TagModel<>(d, false, d.getRes());
                    case PUBLIC_OPTIONS:
                        if (disableAlbumSmartShare) {
                            return null;
                        } else {
                            return new TagModel<>(d, true, d.getRes());
                        }
                    case NONE:
                        return null;
                }
                return new TagModel<>(d, true, d.getRes());
            }));

            tagView.setListener(new TagView.TagListener<SmartShareType>() {
                @Override
                public void onTagClicked(SmartShareType tag, int index) {
                    if (tagListener != null) {
                        tagListener.apply(tag);
                    }
                    updateData(tagView, smartSettings, false);

                    if (tag == SmartShareType.PUBLIC_OPTIONS) {
                        AnalyticsLib.track("SS_ShotoPublicSettingTapped", new EventProperties("Trigger", "Share dialog"));
                    } else if (tag == SmartShareType.QUALITY_OPTIONS) {
                        AnalyticsLib.track("SS_HighResolutionSettingTapped", new EventProperties("Trigger", "Share dialog"));
                    } else if (tag == SmartShareType.STORY_OPTIONS) {
                        AnalyticsLib.track("SS_StorySettingTapped", new EventProperties("Trigger", "Share dialog"));
                    }
                }

                @Override
                public void onNonClicked(SmartShareType tag) {
                    if (iListener != null) {
                        iListener.onSmartShareSettingsCalled(smartSettings);
                    }
                }

                @Override
                public void onDeselected() {
                    if (tagListener != null) {
                        tagListener.apply(null);
                    }
                    updateData(tagView, smartSettings, false);
                }
            });
            // Checks the tags for settings already enabled, then shows the settings tooltip once
            // per install.
            updateTags();
            showSmartOptionSettingsTooltip();
        }
    }

    /**
     * Parses timeText with TimeUtil.parseDuration.
     */
    @Override
    public long getTime() {
        return TimeUtil.parseDuration(this.timeText);
    }

    /**
     * Does nothing when tagView is null, that is when advanced share is disabled.
     */
    @Override
    public void setTagItem(SmartShareType smartShareType, boolean isSelected) {
        if (tagView != null) {
            tagView.setChecked(smartShareType);
            updateData(tagView, smartSettings, isSelected);
        }
    }

    /**
     * showView makes the view visible and animates the panel up to that view's height over 200 ms.
     * hideView hides it and uses the deprecated expand(), which measures llRoot instead.
     */
    private void showView(View view) {
        view.setVisibility(VISIBLE);
        expand(view, 200l);
    }

    private void hideView(View view) {
        view.setVisibility(GONE);
        expand();
    }

    /**
     * Replaces the reference and the adapter data but does not change visibility; the empty-state
     * views change only through toggleRvApps, for example via refreshData.
     */
    public void updateList(List<Object> items) {
        friendsModel = items;
        smartShareSmallHorizontalAdapter.setData(friendsModel);
    }


    List<Model> getShares() {
        return Share.getAllModel();
    }

    List<Model> getContacts() {
        return Contact.getAllContacts();
    }

    /**
     * Root drag handler. topPoint is the highest Y allowed, which keeps the bottom 24 dp above the
     * screen edge. Example: screen 2000 px, view 800 px and 24 dp = 72 px give topPoint 1128.
     */
    protected void setListeners() {
        setOnTouchListener((v, event) -> {
                    topPoint = Util.deviceDimensions().y - getHeight() - Util.dpToPx(24);
                    // Consumes all events without moving while in share mode or settings.
                    if (viewState == STATE_COLLAPSED_SHARE) {
                        return true;
                    } else if (viewState == STATE_SETTINGS) {

                        return true;
                    }

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        y1 = event.getRawY();
                        yTop = getY();
                        yTop1 = getY();
                    }

                    // Each move adds the step to the saved Y, so a downward step of 30 px from Y
                    // 1128 goes to 1158. Upward steps are clamped to topPoint, and steps whose
                    // result would be below 2 are skipped.
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        if (viewState == STATE_COLLAPSED || viewState == STATE_EXPANDED) {
                            float y2 = event.getRawY();
                            dy = y2 - y1;
                            sumOfDy += dy;
                            if (y2 > y1) {
                                setTranslationY(yTop + Math.abs(dy));
                                viewStateMovt = VIEW_MOVING_DOWN;
                            } else {
                                float finalTranslation = yTop - Math.abs(dy);
                                finalTranslation = finalTranslation <= topPoint ? topPoint : finalTranslation;
                                if (finalTranslation >= 2) {
                                    setTranslationY(finalTranslation);
                                }
                                viewStateMovt = VIEW_MOVING_UP;
                            }
                            y1 = y2;
                            yTop = getY();
                        } else {
                            yTop = getY();
                        }

                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        float y2 = event.getRawY();
                        dy = y2 - yTop;
                        sumOfDy += dy;
                        dy = this.getY() - yTop1;
                        if (viewStateMovt == VIEW_MOVING_DOWN && Math.abs(dy) > dyFactor) {
                            if (controllerListener != null) {
                                controllerListener.closeDialog();
                            }
                        } else {
                            performSlideUpAnimation();
                        }
                        sumOfDy = 0;
                    }
                    return true;
                }
        );

    }

    /**
     * Returns at once if Y is already 0. Otherwise it animates Y over 300 ms to the position where
     * llRoot's bottom sits 24 dp above the screen bottom. viewState is STATE_MOVING during the
     * animation, which blocks drags, and becomes STATE_EXPANDED at the end.
     */
    public void performSlideUpAnimation() {

        float currentYPosition = getY();
        if (currentYPosition == 0) {
            return;
        }


        float newYPosition = translateToHeight(llRoot);

        ObjectAnimator moveAnimator = ObjectAnimator.ofFloat(this, "Y",
                currentYPosition, newYPosition);
        moveAnimator.setTarget(this);
        moveAnimator.setDuration(300);
        moveAnimator.setInterpolator(new DecelerateInterpolator());
        moveAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                viewState = STATE_EXPANDED;
                viewStateMovt = VIEW_MOVING_IDLE;


            }
        });
        moveAnimator.start();
        viewState = STATE_MOVING;
        // Records the target Y; -1 means no target has been computed yet.
        latestTranslationHeight = (int) newYPosition;
    }

    public void setContainerHeight(int height) {
        this.containerHeight = height;
    }

    public void setIShareControllerListener(SmartShareController.IShareControllerListener controllerListener) {
        this.controllerListener = controllerListener;
    }

    private SmartShareController.IShareControllerListener controllerListener;

    /**
     * Goes through ThreadUtil.postToUiThread, so it can be called from an event callback; it
     * redraws the contacts and reruns the visibility logic.
     */
    @Override
    public void refreshData() {
        ThreadUtil.postToUiThread(() -> {
            smartShareSmallHorizontalAdapter.notifyDataSetChanged();
            toggleRvApps();
        });
    }

    /**
     * The invite and the other branches do the same thing. With no friends, the empty view
     * replaces the contacts area and the method returns early, leaving the other controls as they
     * were.
     */
    public void toggleRvApps() {
        if (smartShareDialogType != PhotosShareDialog.TYPE_SMART_INVITE) {
            if (friendsModel.size() == 0) {
                llTvSearchContainer.setVisibility(GONE);
                viewBelowSearch.setVisibility(GONE);
                llContacts.setVisibility(GONE);
                tvEmptyView.setVisibility(VISIBLE);
                return;
            } else {
                llTvSearchContainer.setVisibility(VISIBLE);
                viewBelowSearch.setVisibility(VISIBLE);
                llContacts.setVisibility(VISIBLE);
                tvEmptyView.setVisibility(GONE);
            }
        } else {
            if (friendsModel.size() == 0) {
                llTvSearchContainer.setVisibility(GONE);
                viewBelowSearch.setVisibility(GONE);
                llContacts.setVisibility(GONE);
                tvEmptyView.setVisibility(VISIBLE);
                return;
            } else {
                llTvSearchContainer.setVisibility(VISIBLE);
                viewBelowSearch.setVisibility(VISIBLE);
                llContacts.setVisibility(VISIBLE);
                tvEmptyView.setVisibility(GONE);
            }
        }


        // With nothing selected, the app grid is shown. With a selection, the share button and
        // tags are shown and the state moves to STATE_COLLAPSED_SHARE. This method never moves
        // back out of that state; handleAnimationOnSelectAllBtnClick does that.
        if (selectedList.isEmpty()) {
            if (tagView != null) {
                tagView.setVisibility(GONE);
            }
            btnShare.setVisibility(GONE);
            rvApps.setVisibility(VISIBLE);
            tvShareOtherAppsContainer.setVisibility(VISIBLE);
        } else {
            if (tagView != null) {
                tagView.setVisibility(VISIBLE);
            }
            btnShare.setVisibility(VISIBLE);
            rvApps.setVisibility(GONE);
            tvShareOtherAppsContainer.setVisibility(GONE);
            viewState = STATE_COLLAPSED_SHARE;
            showSmartOptionsTagTooltip();
        }
        toggleSelectAllBtn();
    }

    /**
     * Three cases: leaving share mode with an empty selection goes back to STATE_COLLAPSED without
     * moving; an empty selection otherwise becomes STATE_EXPANDED and re-expands; any selection
     * enters share mode and animates to llRoot's height. The select-all label is updated last.
     */
    protected void handleAnimationOnSelectAllBtnClick() {
        if (viewState == STATE_COLLAPSED_SHARE && selectedList.isEmpty()) {
            rvApps.setVisibility(VISIBLE);
            tvShareOtherAppsContainer.setVisibility(VISIBLE);
            btnShare.setVisibility(GONE);
            if (tagView != null) {
                tagView.setVisibility(GONE);
            }
            viewState = STATE_COLLAPSED;
            return;
        } else if (selectedList.isEmpty()) {
            rvApps.setVisibility(VISIBLE);
            tvShareOtherAppsContainer.setVisibility(VISIBLE);
            btnShare.setVisibility(GONE);
            if (tagView != null) {
                tagView.setVisibility(GONE);
            }
            viewState = STATE_EXPANDED;
            expand();
        } else {
            rvApps.setVisibility(GONE);
            tvShareOtherAppsContainer.setVisibility(GONE);
            btnShare.setVisibility(VISIBLE);
            if (tagView != null) {
                tagView.setVisibility(VISIBLE);
            }
            expand(llRoot, 200l);
            viewState = STATE_COLLAPSED_SHARE;
            showSmartOptionsTagTooltip();
        }
        toggleSelectAllBtn();

    }

    /**
     * Shows "deselect all" only when the selection is non-empty and contains every friend; both
     * the empty case and the partial case show "select all".
     */
    private void toggleSelectAllBtn() {
        if (selectedList.isEmpty()) {
            btnSelectAll.setText(Util.getString(R.string.select_all));

        } else if (selectedList.containsAll(friendsModel)) {
            btnSelectAll.setText(Util.getString(R.string.deselect_all));

        } else {
            btnSelectAll.setText(Util.getString(R.string.select_all));

        }
    }

    /**
     * Same cases as the no-argument version, except it never changes the select-all label and
     * skips expand() when selectAll is true in the empty case.
     */
    protected void handleAnimationOnSelectAllBtnClick(boolean selectAll) {
        if (viewState == STATE_COLLAPSED_SHARE && selectedList.isEmpty()) {
            rvApps.setVisibility(VISIBLE);
            tvShareOtherAppsContainer.setVisibility(VISIBLE);
            btnShare.setVisibility(GONE);
            if (tagView != null) {
                tagView.setVisibility(GONE);
            }
            viewState = STATE_COLLAPSED;
        } else if (selectedList.isEmpty()) {
            rvApps.setVisibility(VISIBLE);
            tvShareOtherAppsContainer.setVisibility(VISIBLE);
            btnShare.setVisibility(GONE);
            if (tagView != null) {
                tagView.setVisibility(GONE);
            }
            if (!selectAll) {
                expand();
            }
            viewState = STATE_EXPANDED;
        } else {
            tvShareOtherAppsContainer.setVisibility(GONE);
            rvApps.setVisibility(GONE);
            btnShare.setVisibility(VISIBLE);
            if (tagView != null) {
                tagView.setVisibility(VISIBLE);
            }
            expand(llRoot, 200l);
            showSmartOptionsTagTooltip();
            viewState = STATE_COLLAPSED_SHARE;
        }
    }

    /**
     * The viewed flag is saved before the 1500 ms delayed show, so a second call in that time
     * cannot schedule another tooltip. The tooltip is anchored on the first tag.
     */
    private void showSmartOptionsTagTooltip() {
        if (!isAdvShareDisabled()) {
            if (tagView != null && !PreferencesUtil.isSmartShareOptionsTagViewed()) {
                PreferencesUtil.setSmartShareOptionsTagViewed();
                postDelayed(() ->
                        showTooltip(tagView.getFirstView(),R.string.smart_share_options_edit_title, R.string.smart_share_options_edit_description), 1500l);
                AnalyticsLib.track("SS_Tooltip", new EventProperties("Type", "Smart Share Third Party"));
            }
        }
    }

    /**
     * Shows once per install, anchored on the smart-settings icon; the flag is saved before the
     * delayed show, as above.
     */
    private void showSmartOptionSettingsTooltip() {
        if (!PreferencesUtil.isSmartShareSettingsOptionsViewed() && !isAdvShareDisabled()) {
            PreferencesUtil.setSmartShareSettingsOptionsViewed();
            postDelayed(() ->
                    showTooltip(smartSettingsView, R.string.smart_share_options_title, R.string.smart_share_options_description), 1500l);
            AnalyticsLib.track("SS_Tooltip", new EventProperties("Type", "Smart Share Shoto"));
        }
    }

    /**
     * Replaces the set reference; the caller's set is kept, not copied.
     */
    public void setAlreadySharedFriendIds(Set<String> friendIds) {
        alreadySharedFriendIds = friendIds;
    }

    public void setAssetInterfaces(List<AssetInterface> assetInterfaces) {
        this.assetInterfaces = assetInterfaces;
    }

    /**
     * Forwards the list to the app adapter and may rewrite smartSettings for an invited album.
     */
    public void setAlbumInterfaces(List<AlbumInterface> albumInterfaces) {
        this.albumInterfaces = albumInterfaces;
        if (appsAdapter != null) {
            appsAdapter.setAlbumInterfaces(albumInterfaces);
        }
        updateSettingsForInvitedAlbum(albumInterfaces);
    }

    public void setAssetIds(String[] assetIds) {
        this.assetIds = assetIds;
    }

    /**
     * A null album still becomes a one-item list; the instanceof check in
     * updateSettingsForInvitedAlbum then skips it.
     */
    public void setAlbumInterface(AlbumInterface albumInterface) {
        this.albumInterface = albumInterface;
        if (appsAdapter != null) {
            appsAdapter.setAlbumInterface(albumInterface);
        }
        List<AlbumInterface> albumInterfaces = new ArrayList<>();
        albumInterfaces.add(albumInterface);
        updateSettingsForInvitedAlbum(albumInterfaces);
    }

    @Override
    public void updateSettingsForInvitedAlbum(List<AlbumInterface> albumInterfaces) {
        if (albumInterfaces == null)
            return;
        for (AlbumInterface albumInterface : albumInterfaces) {
            if (!(albumInterface instanceof Album)) {
                continue;
            }
            Album album = (Album) albumInterface;
            if (!album.invited()) {
                continue;
            }
            if (smartSettings == null)
                continue;
            for (HashMap.Entry<SmartShareSettings, Boolean> entry : smartSettings.entrySet()) {
                entry.setValue(false);
                if (album.privacy(States.privacy.friendsOf) && entry.getKey().getType() == SmartShareType.PUBLIC_OPTIONS) {
                    entry.setValue(true);
                }
            }
            break;
        }
    }

    public void setIListener(BaseSmartShareBigView.IListener iListener) {
        this.iListener = iListener;
    }

    protected boolean photosSetOnly = false;

    public void setPhotosSetOnly(boolean photosSetOnly) {
        this.photosSetOnly = photosSetOnly;
    }

    /**
     * use {@link #expand(View, long)}
     */
    @Deprecated
    public void expand() {
        // Posted after 100 ms so that llRoot has a measured height; it moves the panel so llRoot's
        // bottom sits 24 dp above the screen bottom and saves that value in
        // latestTranslationHeight.
        postDelayed(() -> {
            int translateUpHeight = translateUpHeight();
            animate().translationY(translateUpHeight).setDuration(300)
                    .setInterpolator(new DecelerateInterpolator()).start();
        }, 100l);
    }

    public void expand(View target, long delay) {
        // The delay argument is the animation duration; the start is always posted after a fixed
        // 100 ms. Unlike expand(), this does not update latestTranslationHeight.
        postDelayed(() -> {
            int translateUpHeight = translateToHeight(target);
            animate().translationY(translateUpHeight).setDuration(delay)
                    .setInterpolator(new DecelerateInterpolator()).start();
        }, 100l);
    }

    /**
     * Leaves the search row, the contacts row and 138 dp visible. Example: screen 2000, rows 150
     * and 300, 138 dp = 414 px gives 1136, which is also saved.
     */
    protected int translateDownHeight() {
        return latestTranslationHeight = Util.deviceDimensions().y - (llTvSearchContainer.getHeight()
                + Util.dpToPx(138) + rvContacts.getHeight());

    }

    /**
     * use {@link #translateToHeight(View)}
     */
    @Deprecated
    protected int translateUpHeight() {
        // Same formula as translateToHeight(llRoot), but it also saves the result.
        return latestTranslationHeight = Util.deviceDimensions().y - Util.dpToPx(24) - llRoot.getHeight();
    }

    /**
     * Y at which the target's bottom sits 24 dp above the screen bottom. Example: 2000 - 72 - 600
     * = 1328.
     */
    protected int translateToHeight(View target) {
        return Util.deviceDimensions().y - Util.dpToPx(24) - target.getHeight();
    }

    /**
     * Contact-row drag handler. The angle formula reduces to acos(|dy|/hypotenuse): 0 for a purely
     * vertical step and near 90 for a horizontal one. A drag starts only on a step with no
     * horizontal movement and continues at any nonzero angle once started. A step with no vertical
     * movement gives NaN, which matches neither branch.
     */
    private boolean handleRvTouchListener(View v, MotionEvent event) {
        boolean handled = false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (viewState == STATE_COLLAPSED || viewState == STATE_EXPANDED) {
                y1 = event.getRawY();
                x1 = event.getRawX();
                yTop = getY();
                isTranslatingInRv = false;
            }
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (viewState == STATE_COLLAPSED || viewState == STATE_EXPANDED) {
                float y2 = event.getRawY();
                float x2 = event.getRawX();
                // angle between the swipe direction and the vertical axis
                double angle = Math.abs(y2 - y1);
                angle = Math.sqrt(Math.pow(Math.abs(x2 - x1), 2) + Math.pow(angle, 2));
                angle = Math.toDegrees(Math.acos((Math.pow(Math.abs(y2 - y1), 2) + Math.pow(angle, 2) - Math.pow(Math.abs(x2 - x1), 2)) / (2 * angle * Math.abs(y2 - y1))));

                // Upward steps stop applying once the new position would be 20 dp or less; the
                // direction is still recorded.
                if (angle > 0 && isTranslatingInRv) {
                    isTranslatingInRv = true;
                    dy = y2 - y1;
                    if (y2 > y1) {
                        setTranslationY(yTop + Math.abs(dy));
                        viewStateMovt = VIEW_MOVING_DOWN;
                    } else {
                        float relaitveHeight = yTop - Math.abs(dy);
                        if (!(relaitveHeight <= Util.dpToPx(20))) {
                            setTranslationY(relaitveHeight);
                        }
                        viewStateMovt = VIEW_MOVING_UP;
                    }

                } else if (angle == 0) {
                    isTranslatingInRv = true;
                    dy = y2 - y1;
                    if (y2 > y1) {
                        setTranslationY(yTop + Math.abs(dy));
                        viewStateMovt = VIEW_MOVING_DOWN;
                    } else {
                        float relaitveHeight = yTop - Math.abs(dy);
                        if (!(relaitveHeight <= Util.dpToPx(20))) {
                            setTranslationY(relaitveHeight);
                        }
                        viewStateMovt = VIEW_MOVING_UP;
                    }
                    handled = true;
                }
                y1 = y2;
                x1 = x2;
                yTop = getY();
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (isTranslatingInRv) {
                if (viewState == STATE_COLLAPSED || viewState == STATE_EXPANDED) {
                    if (viewStateMovt == VIEW_MOVING_DOWN) {
                        if (controllerListener != null) {
                            controllerListener.closeDialog();
                        }
                    } else {
                        performSlideUpAnimation();
                    }
                    isTranslatingInRv = false;
                    handled = true;
                }
            }
        }

        return handled;
    }


    /**
     * Same drag logic as handleRvTouchListener, applied to the app grid.
     */
    private boolean handleRvAppsTouchListener(View v, MotionEvent event) {
        boolean handled = false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (viewState == STATE_COLLAPSED || viewState == STATE_EXPANDED) {
                y1 = event.getRawY();
                x1 = event.getRawX();
                yTop = getY();
                isTranslatingInRv = false;
            }
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (viewState == STATE_COLLAPSED || viewState == STATE_EXPANDED) {
                float y2 = event.getRawY();
                float x2 = event.getRawX();
                // angle between the swipe direction and the vertical axis
                double angle = Math.abs(y2 - y1);
                angle = Math.sqrt(Math.pow(Math.abs(x2 - x1), 2) + Math.pow(angle, 2));
                angle = Math.toDegrees(Math.acos((Math.pow(Math.abs(y2 - y1), 2) + Math.pow(angle, 2) - Math.pow(Math.abs(x2 - x1), 2)) / (2 * angle * Math.abs(y2 - y1))));
                if (angle > 0 && isTranslatingInRv) {
                    isTranslatingInRv = true;
                    dy = y2 - y1;
                    if (y2 > y1) {
                        setTranslationY(yTop + Math.abs(dy));
                        viewStateMovt = VIEW_MOVING_DOWN;
                    } else {
                        float relaitveHeight = yTop - Math.abs(dy);
                        if (relaitveHeight <= Util.dpToPx(20)) {
                            LogUtil.controlledLog(TAG, "6666 don't translate");
                        } else {
                            setTranslationY(relaitveHeight);
                        }
                        viewStateMovt = VIEW_MOVING_UP;
                        LogUtil.controlledLog(TAG, "666677 yTop = " + yTop + ", getY = " + getY());
                    }

                } else if (angle == 0) {
                    isTranslatingInRv = true;
                    dy = y2 - y1;
                    if (y2 > y1) {
                        setTranslationY(yTop + Math.abs(dy));
                        viewStateMovt = VIEW_MOVING_DOWN;
                    } else {
                        float relaitveHeight = yTop - Math.abs(dy);
                        if (!(relaitveHeight <= Util.dpToPx(20))) {
                            setTranslationY(relaitveHeight);
                        }
                        viewStateMovt = VIEW_MOVING_UP;
                    }
                    handled = true;
                }
                y1 = y2;
                x1 = x2;
                yTop = getY();
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (isTranslatingInRv) {
                if (viewState == STATE_COLLAPSED || viewState == STATE_EXPANDED) {
                    if (viewStateMovt == VIEW_MOVING_DOWN) {
                        if (controllerListener != null) {
                            controllerListener.closeDialog();
                        }
                    } else {
                        performSlideUpAnimation();
                    }
                    isTranslatingInRv = false;
                    handled = true;
                }
            }
        }

        // Consumes grid events while the panel is not expanded and is moving. viewStateMovt
        // defaults to 0, which is VIEW_MOVING_UP, so grid events are consumed until a slide-up
        // finishes and sets it to idle.
        if (v == rvApps) {
            if (viewState != STATE_EXPANDED && viewStateMovt != VIEW_MOVING_IDLE) {
                handled = true;
            }
        }


        return handled;
    }

    public int getViewState() {
        return viewState;
    }

    public void setViewState(@ViewState int viewState) {
        this.viewState = viewState;
    }

    public int getViewStateMovt() {
        return viewStateMovt;
    }

    public void setViewStateMovt(@ViewMovementState int viewStateMovt) {
        this.viewStateMovt = viewStateMovt;
    }

    public SmartShareController.IShareControllerListener getControllerListener() {
        return controllerListener;
    }

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }

    /**
     * -1 until one of the translate methods or a slide-up stores a target Y.
     */
    protected int latestTranslationHeight = -1;


    /**
     * Swaps only the reference; the adapter keeps its old data, unlike with updateList.
     */
    public void setFriendsModel(List<Object> friendModels) {
        this.friendsModel = friendModels;
    }

    /**
     * For the invite dialog type, the header, search hint and button text change; other types only
     * set the header.
     */
    public void updateViews() {
        if (smartShareDialogType != PhotosShareDialog.TYPE_SMART_INVITE) {
            tvFreqContacts.setText(Util.getString(R.string.frequent_contacts));
        } else {
            tvFreqContacts.setText(Util.getString(R.string.all_contacts));
            tvSearch.setText(Util.getString(R.string.tap_to_search_contacts));
            btnShare.setText(Util.getString(R.string.invite));
        }
    }

    /**
     * Runs only when no friends are loaded yet; it redraws and rechecks visibility but does not
     * load contacts itself.
     */
    public void onEvent(ContactImporterFinished event) {
        if (friendsModel.isEmpty()) {
            refreshData();
        }
    }

    Envelope envelope;

    /**
     * While an envelope is set, app taps share it through shareEvent instead of requesting an
     * invite code.
     */
    public void setEnvelope(Envelope envelope) {
        this.envelope = envelope;
        if (appsAdapter != null) {
            appsAdapter.setEnvelope(envelope);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Ignored while app clicks are disabled. Otherwise the first true entry in the map's iteration
     * order decides the path: RAW leads to generateRaw and every other type to
     * generateNormalShare. With no true entry, the normal share is used.
     */
    private void processAppSharing(View v, Apps appName) {
        if (!appAdapterClickEnabled) {
            return;
        }

        for (HashMap.Entry<AppShareSettings, Boolean> entry : appSettings.entrySet()) {
            if (entry.getValue()) {
                switch (entry.getKey().getType()) {
                    case RAW:
                        generateRaw(v, appName);
                        return;
                    case QUALITY:
                    case TIMED:
                    case PUBLIC:
                        generateNormalShare(v, appName);
                        return;
                    case LINK:
                        generateNormalShare(v, appName);
                        return;
                }
            }
        }

        generateNormalShare(v, appName);
    }

    /**
     * The envelope path takes priority; otherwise the raw photos are shared with the chosen
     * package and backupPath.
     */
    private void generateRaw(View v, Apps appName) {
        if (envelope != null) {
            shareEvent(envelope, appName.getPackageName(), v.getContext());
            return;
        }
        InviteUtil.shareMultipleRawPhotos(appName.getPackageName(), assetInterfaces, appName.getName(), backupPath);
    }

    /**
     * Copies the assets into a HashSet, so duplicates collapse and a null list becomes empty. If
     * albumInterface is null, the first album from the list is stored in the field and reused by
     * later taps.
     */
    private void generateNormalShare(View v, Apps appName) {
        if (envelope != null) {
            shareEvent(envelope, appName.getPackageName(), v.getContext());
            return;
        }

        HashSet<AssetInterface> assetSet = assetInterfaces == null ? new HashSet<>() : new HashSet<>(assetInterfaces);


        if (albumInterface == null && !Util.isEmpty(albumInterfaces)) {
            albumInterface = albumInterfaces.get(0);
        }
        InviteUtil.getInstance().getInviteCode(v.getContext(), appName.getPackageName(), appName.getName(), smartShareDialogType, albumInterface, assetSet, appSettings, new TaskCallbacks() {
            @Override
            public void onStarting() {

            }

            @Override
            public void onStarted() {

            }

            @Override
            public void onStopped() {
                if (iListener != null) {
                    iListener.onShareStarted(Util.filter(selectedList, Model.class), null);
                }
            }
        }, shareFacePhotoWithLink, backupPath, albumInterfaces);
        // The share counts as a trip if any album is a TripGroupDecorator or Util.getTrip finds a
        // trip for it.
        boolean isTrip = false;
        if (albumInterfaces != null) {
            for (AlbumInterface ai : albumInterfaces) {
                if (ai instanceof TripGroupDecorator || Util.getTrip(ai) != null) {
                    isTrip = true;
                    break;
                }
            }
        }
        String apps = appName.getName();
        AnalyticsLib.track("shareonapp", new EventProperties("App name from client", apps));
        EventProperties eventProperties = new EventProperties("medium", apps);

        // Checked in order: invite type first, then shareFacePhotoWithLink, then type 2, then the
        // feed-card types. Only the first match is logged.
        if (this.smartShareDialogType == PhotosShareDialog.TYPE_SMART_INVITE) {
            AnalyticsLib.track("inviteshare", eventProperties);
        } else if (shareFacePhotoWithLink) {
            if (isTrip) {
                AnalyticsLib.track("tripshare", eventProperties);
            } else {
                AnalyticsLib.track("albumshare", eventProperties);
            }
        } else if (this.smartShareDialogType == 2) {
            AnalyticsLib.track("photoshare", eventProperties);
        } else if (this.smartShareDialogType == PhotosShareDialog.TYPE_MEMORY_ALBUM
                || this.smartShareDialogType == PhotosShareDialog.TYPE_GENERIC_CARD
                || this.smartShareDialogType == PhotosShareDialog.TYPE_JOURNAL) {
            String feedCardType = "";
            if (this.smartShareDialogType == PhotosShareDialog.TYPE_MEMORY_ALBUM) {
                feedCardType = States.notificationType.photosMemory.value();

            } else if (this.smartShareDialogType == PhotosShareDialog.TYPE_GENERIC_CARD) {
                feedCardType = States.notificationType.genericCard.value();
            } else if (this.smartShareDialogType == PhotosShareDialog.TYPE_JOURNAL) {
                feedCardType = States.notificationType.journal.value();
            }

            AnalyticsLib.track("feedcardshare", new EventProperties("medium", apps, "feed_card", feedCardType));
        }


        // tracks the first enabled share setting
        for (HashMap.Entry<AppShareSettings, Boolean> entry : appSettings.entrySet()) {
            if (entry.getValue()) {
                switch (entry.getKey().getType()) {
                    case RAW:
                        return;
                    case QUALITY:
                        AnalyticsLib.track("shareonapp", new EventProperties("Share Settings Applied", "High resolution"));
                        return;
                    case TIMED:
                        AnalyticsLib.track("shareonapp", new EventProperties("Share Settings Applied", "Share as story"));
                        return;
                    case PUBLIC:
                        AnalyticsLib.track("shareonapp", new EventProperties("Share Settings Applied", "Public"));
                        return;
                    case LINK:
                        return;
                }
            }
        }
    }

    /**
     * When false, processAppSharing ignores app taps; it is set through toggleAppsAdapterClick.
     */
    boolean appAdapterClickEnabled = true;

    public void toggleAppsAdapterClick(boolean enabled) {
        appAdapterClickEnabled = enabled;
    }

    /**
     * With zero assets, only the envelope link is shared, at once. Otherwise the cover is loaded
     * on DialogLoaderExecutor, and after that the medium-size cover is shared with the link, or
     * just the link if there is no cover. iListener is told on both paths.
     */
    public void shareEvent(Envelope envelope, String packageName, Context context) {
        if (envelope.getAssetCount() == 0) {
            SupportUtil.shareTextToAnyApp(packageName, envelope.generateUrl());
            if (iListener != null) {
                iListener.onShareStarted(Util.filter(selectedList, Model.class), null);
            }
            return;
        }

        new VoidTask() {
            AssetInterface asset = null;

            @Override
            protected Void doInBackground(Void... v) {
                asset = envelope.getCoverPhoto();
                return null;
            }

            @Override
            protected void onPostExecute(Void vVoid) {
                super.onPostExecute(vVoid);
                if (asset != null) {
                    InviteUtil.shareDeeplinkAndFacePhoto(asset.getUrl(BaseImageView.size.medium),
                            asset instanceof Photo, packageName, envelope.generateUrl(), "");
                } else {
                    SupportUtil.shareTextToAnyApp(packageName, envelope.generateUrl());
                }
                if (iListener != null) {
                    iListener.onShareStarted(Util.filter(selectedList, Model.class), null);
                }
            }
        }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    /**
     * Builds a two-line tooltip and adds it to this view's parent, which must be a ViewGroup for
     * the cast.
     */
    private void showTooltip(View anchorView, @StringRes int heading, @StringRes int body) {
        TooltipDoubleView tooltipDoubleView = new TooltipDoubleView(getContext());
        tooltipDoubleView.setTitle(heading);
        tooltipDoubleView.setDescription(body);
        Tooltip.Builder innerBuilder = getTipBuilder(anchorView, tooltipDoubleView, (ViewGroup) getParent(), R.color.tool_tip);
        innerBuilder.show();
    }

    /**
     * The tip is 10 dp by 4 dp in the given color, the tooltip fades in over 300 ms, and it can be
     * dismissed.
     */
    protected Tooltip.Builder getTipBuilder(View anchorView, View theView, ViewGroup parent, @ColorRes int colorRes) {
        return new Tooltip.Builder(getContext())
                .anchor(anchorView, 1)
                .content(theView)
                .into(parent)
                .withTip(new Tooltip.Tip(Util.dpToPx(10), Util.dpToPx(4), Util.getColor(colorRes)))
                .checkForPreDraw(true)
                .autoAdjust(true)
                .animate(new TooltipAnimation(1, 300))
                .cancelable(true);
    }

}
