/*
 * Drives a full-screen share dialog. It styles the dialog window and loads contacts, friends,
 * shareable apps and the assets to share on background executors. It then builds a small share
 * sheet and a big contact-picker view and animates between them. doYourJob is the entry point, and
 * the views exist only after the loading tasks reach showScreen, either directly or through
 * getSharedFriendsOfThisAlbum. screenStack records the open screens and drives back navigation,
 * while selectedList is one list instance shared by the controller and both views. Two settings
 * controllers edit the Shoto and third-party share settings, which are read from the trip, the
 * album or defaults and saved on a settings executor.
 */
package com.brivora.shoto.feature.smartShare;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.brivora.shoto.R;
import com.brivora.shoto.feature.smartShare.model.AppShareSettings;
import com.brivora.shoto.feature.smartShare.model.SmartShareSettings;
import com.brivora.shoto.feature.smartShare.settings.AppShareSettingsController;
import com.brivora.shoto.feature.smartShare.settings.SettingsController;
import com.brivora.shoto.feature.smartShare.settings.SmartShareSettingsController;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumShareEvent;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.LongQueue;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.queues.executors.SmartSettingsExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.threads.workers.ContactsImporter;
import com.brivora.shoto.views.dialogs.sharing.PhotosShareDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Set envelope, sharing options and array headers before calling doYourJob. The background load
 * started there reads envelope, sharingOptions and arrayHeaders, and showScreen reads envelope
 * again.
 */
public class SmartShareController {
    /**
     * These values are pushed onto screenStack and compared with the literals 0 and 1 in
     * getCurrentViews, so they must stay 0 and 1.
     */
    protected final int SCREEN_TYPE_SMALL = 0;
    protected final int SCREEN_TYPE_BIG = 1;
    protected PhotosShareDialog dialog;
    protected Context context;
    protected SmartShareBigViewForController smartShareBigView;
    protected SmartShareSmallView smartShareSmallView;
    CoordinatorLayout layout;
    String[] assetIds;
    AlbumInterface album;
    /**
     * Set by the presenter callback during loading. showScreen uses it to pick the first screen,
     * and slideDownForDismiss uses it to pick the view it animates away.
     */
    protected int screenType = SCREEN_TYPE_SMALL;
    /**
     * Device height in pixels. Animations use it as the off-screen Y position below the bottom
     * edge.
     */
    protected int containerHeight = 0;
    /**
     * Stays false for the card, journal and memory-album types. For other types it is true only
     * when assetIds holds at least one id.
     */
    protected boolean photosSetOnly = false;
    /**
     * Navigation stack whose last element is the top screen. Each screen type is added at most
     * once because of the contains checks.
     */
    ArrayList<Integer> screenStack;
    /**
     * Passed to presenter.prepareList only when dialogType equals 2. The two invite types
     * overwrite it in the background task.
     */
    protected int[] arrayHeaders = new int[]{2, 0, 1};
    private SmartSharePresenter presenter;
    String TAG = this.getClass().getSimpleName();
    /**
     * Filled by the background load. The big view receives the whole list, while the small view
     * receives only its Model entries.
     */
    List<Object> dataList = new ArrayList<Object>();
    List<AlbumInterface> albums;
    /**
     * Replaced on the loader thread by getSharedFriendsOfThisAlbum. If it stays empty, showScreen
     * dismisses the dialog unless the type is smart invite or an envelope is set.
     */
    List<AssetInterface> assetInterfaces = new ArrayList<AssetInterface>();
    /**
     * Set once a share starts, and reported in the AlbumShareEvent posted on dismissal.
     */
    private boolean shared = false;
    /**
     * Stays null until common friends are computed. It is also left null when no assets are found.
     */
    private Set<String> alreadySharedFriendIds = null;
    /**
     * Set true as the last step of the background load. The first small-view slide that reads it
     * resets it to false.
     */
    private boolean handleUIScreenOne = false;
    private String backupPath = "";
    /**
     * The default of 2 selects the first branch of the list preparation in
     * makeApiCallToShowScreen.
     */
    private int dialogType = 2;
    /**
     * The same instance is handed to both views' constructors, so selections made in either view
     * show up here. Its emptiness picks the screen-one animations.
     */
    private List<Object> selectedList = new ArrayList<>();
    private List<Model> excludedItems = new ArrayList<>();
    /**
     * Loaded in setupLayout from the trip, the album or the defaults, and then given to the views
     * in showScreen.
     */
    private HashMap<SmartShareSettings, Boolean> shotoShareSettings = null;
    private HashMap<AppShareSettings, Boolean> appShareSettings = null;
    private SmartShareSettingsController smartSettingsController;
    private AppShareSettingsController appSettingsController;

    private boolean forceDisableAdvShare = false;
    /**
     * Shared by both settings controllers. While a settings panel is expanded, app-tile clicks in
     * the small view are disabled. On collapse, clicks are re-enabled and the current screen views
     * fade back in, undoing the fade-out done before the panel opened.
     */
    private SettingsController.DialogExpandListener dialogExpandListener = new SettingsController.DialogExpandListener() {
        @Override
        public void onPreExpand() {}

        @Override
        public void onExpanded() {
            if (smartShareSmallView != null)
                smartShareSmallView.toggleAppsAdapterClick(false);
        }

        @Override
        public void onPreCollapsed() {
        }

        @Override
        public void onCollapsed() {
            if (smartShareSmallView != null)
                smartShareSmallView.toggleAppsAdapterClick(true);
            animateViewsAlpha(getCurrentViews(), true, () -> {

            });
        }
    };
    /**
     * May be null, so every use below checks it first.
     */
    private PhotosShareDialog.PhotoShareDialogListener photoShareDialogListener;
    SharingOptions sharingOptions;

    /**
     * Implemented in setListeners for the small view. Only closeDialog and showScreenSecond act
     * there.
     */
    public interface IShareControllerListener {
        public void closeDialog();

        public void showScreenFirst();

        public void showScreenSecond(List<Object> selectedList);

    }

    private boolean disableAlbumSmartShare;

    Envelope envelope;
    /**
     * Dialog types for which the views get no tag listener, so tagging never links the two views.
     */
    private List<Integer> excludeAdvanceShareTypes;

    /**
     * Only stores the flags and measures the screen. Nothing is shown until doYourJob runs.
     */
    public SmartShareController(PhotosShareDialog dialog, boolean forceDisableAdvShare, boolean disableAlbumSmartShare, PhotosShareDialog.PhotoShareDialogListener photoShareDialogListener) {
        this.dialog = dialog;
        this.disableAlbumSmartShare = disableAlbumSmartShare;
        this.forceDisableAdvShare = forceDisableAdvShare;
        context = dialog.getContext();
        containerHeight = Util.deviceDimensions().y;
        this.photoShareDialogListener = photoShareDialogListener;
        this.shared = false;
        excludeAdvanceShareTypes = new ArrayList<>();
        excludeAdvanceShareTypes.add(PhotosShareDialog.TYPE_INVITED_ALBUM);
        excludeAdvanceShareTypes.add(PhotosShareDialog.TYPE_SMART_EVENT_INVITE);
    }


    public void setSharingOptions(SharingOptions sharingOptions) {
        this.sharingOptions = sharingOptions;
    }

    /**
     * Example for photosSetOnly: with a type outside card, journal and memory album, three asset
     * ids give true and null ids give false. For the three excluded types the field keeps its
     * previous value.
     */
    public void doYourJob(String[] assetIds, AlbumInterface album, String backupPath, int dialogType) {
        this.assetIds = assetIds;
        this.album = album;
        this.backupPath = backupPath;
        this.dialogType = dialogType;
        if (dialogType != PhotosShareDialog.TYPE_GENERIC_CARD && dialogType != PhotosShareDialog.TYPE_JOURNAL && dialogType != PhotosShareDialog.TYPE_MEMORY_ALBUM)
            photosSetOnly = assetIds != null && assetIds.length > 0;
        // onStart requests a window feature, and Android requires that before content is set. It
        // must therefore come before setupLayout, which calls setContentView.
        onStart();
        setupLayout();
    }


    //create all parents
    private void setupLayout() {
        layout = new CoordinatorLayout(dialog.getContext());
        screenStack = new ArrayList<>();
        // Starts the background load right away. The views it eventually builds are attached to
        // the layout created just above.
        makeApiCallToShowScreen();
        dialog.setContentView(layout);

        boolean saveShotoSettings;

        // A trip-group album reads its settings from the underlying trip and a plain Album reads
        // them from itself. Anything else, including null, gets the default settings with saving
        // switched off.
        if (album instanceof TripGroupDecorator) {
            Trip trip = ((TripGroupDecorator) album).getTrip();
            shotoShareSettings = trip.getSmartShareSettings();
            appShareSettings = trip.getAppShareSettings();
            saveShotoSettings = trip.getSaveShotoSettings();
        } else if (album instanceof Album) {
            shotoShareSettings = ((Album) album).getSmartShareSettings();
            appShareSettings = ((Album) album).getAppShareSettings();
            saveShotoSettings = ((Album) album).getSaveShotoSettings();
        } else {
            shotoShareSettings = SmartShareSettings.getDefault();
            appShareSettings = AppShareSettings.getDefault();
            saveShotoSettings = false;
        }

        smartSettingsController = new SmartShareSettingsController(layout, disableAlbumSmartShare);
        smartSettingsController.setShareSettings(shotoShareSettings);
        smartSettingsController.setAlbumInterface(album);
        smartSettingsController.setPrimaryDataViews(true);

        // The views are created later in showScreen, so either may still be unset when edits
        // arrive here.
        smartSettingsController.setDataListener(shotoShareSettings -> {
            Util.let(smartShareSmallView, view -> view.setSmartSettings(shotoShareSettings));
            Util.let(smartShareBigView, view -> view.setSmartSettings(shotoShareSettings));
        });

        this.smartSettingsController.setListener(dialogExpandListener);
        // Starts the save checkbox in the state stored on the trip or album.
        this.smartSettingsController.toggleCheckSave(saveShotoSettings);
        this.smartSettingsController.setActionListener(new SettingsController.ActionListener() {
            @Override
            public void onShotoShareDoneClicked(HashMap<SmartShareSettings, Boolean> export, boolean shouldSave) {
                new VoidTask() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        if (shouldSave) {
                            if (album instanceof TripGroupDecorator) {
                                Trip trip = ((TripGroupDecorator) album).getTrip();
                                trip.saveShotoShareSettings(export);
                                trip.toggleSaveShotoSettings(true);
                                presenter.updateTripPrivacy(trip, export);
                            } else if (album instanceof Album) {
                                ((Album) album).saveShotoShareSettings(export);
                                ((Album) album).toggleSaveShotoSettings(true);
                                presenter.updateAlbumPrivacy(((Album) album), export);
                            }

                        } else {
                            if (album instanceof TripGroupDecorator) {
                                Trip trip = ((TripGroupDecorator) album).getTrip();
                                trip.toggleSaveShotoSettings(false);
                            } else if (album instanceof Album) {
                                ((Album) album).toggleSaveShotoSettings(false);
                            }
                        }

                        return null;
                    }
                }.executeOnExecutor(SmartSettingsExecutor.getExecutor());
            }

            // This controller's app-share results are ignored.
            @Override
            public void onAppShareDoneClicked(HashMap<AppShareSettings, Boolean> export, boolean shouldSave) {
            }
        });
        appSettingsController = new AppShareSettingsController(layout, disableAlbumSmartShare);
        appSettingsController.setShareSettings(appShareSettings);
        appSettingsController.setPrimaryDataViews(true);

        // Only the small view receives app-share settings. The big view is never given them.
        appSettingsController.setDataListener(appShareSettings -> {
            Util.let(smartShareSmallView, view -> view.setAppSettings(appShareSettings));
        });
        this.appSettingsController.setListener(dialogExpandListener);
        this.appSettingsController.setActionListener(new SettingsController.ActionListener() {
            @Override
            public void onShotoShareDoneClicked(HashMap<SmartShareSettings, Boolean> export, boolean shouldSave) {
            }

            @Override
            public void onAppShareDoneClicked(HashMap<AppShareSettings, Boolean> export, boolean shouldSave) {
                new VoidTask() {
                    @Override
                    protected Void doInBackground(Void... params) {

                        if (shouldSave) {
                            if (album instanceof TripGroupDecorator) {
                                Trip trip = ((TripGroupDecorator) album).getTrip();
                                trip.saveAppShareSettings(export);
                            } else if (album instanceof Album) {
                                ((Album) album).saveAppShareSettings(export);
                            }
                        }

                        return null;
                    }
                }.executeOnExecutor(SmartSettingsExecutor.getExecutor());
            }
        });
    }

    /**
     * Fades the current screen views out over 100 ms and opens the panel only once that fade ends.
     * The analytics event and listener callback fire immediately.
     */
    private void showAppShareSettingsDialog(HashMap<AppShareSettings, Boolean> export) {
        animateViewsAlpha(getCurrentViews(), false, () -> {
            appSettingsController.showDialog(null, export);
        });
        AnalyticsLib.track("SS_ThirdPartySmartSettings");
        if (photoShareDialogListener != null) {
            photoShareDialogListener.onAdvanceSettingsScreenOpened(true, false);
        }
    }

    private void showSmartShareSettingsDialog(HashMap<SmartShareSettings, Boolean> export) {
        animateViewsAlpha(getCurrentViews(), false, () -> {
            smartSettingsController.showDialog(export, null);
        });
        AnalyticsLib.track("SS_ShotoSettings");
        if (photoShareDialogListener != null) {
            photoShareDialogListener.onAdvanceSettingsScreenOpened(false, true);
        }
    }

    /**
     * Builds one alpha animator per view and plays them together. Showing fades from 0 to 1 in 30
     * ms and hiding fades from 1 to 0 in 100 ms. onEnd runs once, when the whole set ends.
     */
    private void animateViewsAlpha(final List<View> animateViews, final boolean show, final Util.Consumer0 onEnd) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (onEnd != null) {
                    onEnd.apply();
                }
            }
        });
        animatorSet.setDuration(show ? 30 : 100);
        List<Animator> list = new ArrayList<>();
        for (View animate : animateViews) {
            list.add(ObjectAnimator.ofFloat(animate, "alpha", show ? 0.f : 1.f, show ? 1.f : 0.f));
        }
        animatorSet.playTogether(new ArrayList<>(list));
        animatorSet.start();
    }

    /**
     * Needs a non-empty screenStack, because get(size - 1) on an empty list throws
     * IndexOutOfBoundsException. The small view is always included, and the big view is added when
     * the top is 1.
     */
    private List<View> getCurrentViews() {
        int screenIndex = screenStack.get(screenStack.size() - 1);
        List<View> currentViews = new ArrayList<>(Collections.singletonList(smartShareSmallView));
        switch (screenIndex) {
            case 0:
                break;
            case 1:
                currentViews.add(smartShareBigView);
                break;
        }
        return currentViews;
    }

    /**
     * Fades the view in, then slides it up. A small view with a selection slides to its
     * translateDownHeight, or to llRoot's height when handleUIScreenOne is set. A small view with
     * no selection reuses an earlier translation if one exists (not -1). Otherwise it uses the Y
     * slide below.
     */
    private void slideUpScreenUp(final View v, final long duration, final boolean isFullScreen) {
        if (v == null)
            return;

        // for set screen instant alpha will change to 1 so it will not look bonding effect.
        v.setAlpha(0f);
        v.animate().alpha(1f).setDuration(duration).start();
        if (v instanceof SmartShareSmallView) {
            final SmartShareSmallView smallView = (SmartShareSmallView) v;
            smallView.refreshData();
            if (!selectedList.isEmpty()) {
                smallView.latestTranslationHeight = smallView.translateDownHeight();
                smallView.postDelayed(() -> {
                    if (handleUIScreenOne) {
                        handleUIScreenOne = false;
                        smallView.latestTranslationHeight = smartShareSmallView.llRoot.getHeight();
                    }
                    smallView.animate().translationY(smallView.latestTranslationHeight).setDuration(300).start();
                }, 100);
                return;
            } else if (smallView.latestTranslationHeight != -1) {
                smallView.postDelayed(() -> smallView.animate().translationY(smallView.latestTranslationHeight).setDuration(300).start(), 100);
                return;
            }
        } else if (v instanceof SmartShareBigView) {
            SmartShareBigView bigView = (SmartShareBigView) v;
            bigView.refreshData();
        }
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Example: with containerHeight 2000, a non-full-screen view slides from Y 2000 to
                // 1000, and a full-screen one slides to 0.
                float startY = isFullScreen ? 0 : containerHeight / 2;
                float endY = containerHeight;

                // On the first small-view slide after loading, the top of the slide is set so that
                // llRoot sits at the bottom. With containerHeight 2000 and llRoot 600 px tall, the
                // view stops at 1400. View state 1 forces the halfway point instead.
                if (handleUIScreenOne) {
                    if (v instanceof SmartShareSmallView) {
                        // Y axis change according to screen stuff view
                        startY = containerHeight - smartShareSmallView.llRoot.getHeight();
                        startY = smartShareSmallView.getViewState() == 1 ? containerHeight / 2 : startY;
                        handleUIScreenOne = false;
                    }
                }
                ObjectAnimator yAxisAnim = ObjectAnimator.ofFloat(v, "Y", endY, startY);
                yAxisAnim.setTarget(v);
                yAxisAnim.setDuration(duration);
                yAxisAnim.setInterpolator(new DecelerateInterpolator());
                yAxisAnim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Once the big view has arrived, its search field takes focus and the soft
                        // keyboard is requested for it.
                        if (v instanceof SmartShareBigView) {
                            SmartShareBigView bigView = (SmartShareBigView) v;
                            bigView.getEtSearch().requestFocus();
                            InputMethodManager inputMethodManager = (InputMethodManager)
                                    context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.showSoftInput(bigView.getEtSearch(), InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                });
                yAxisAnim.start();
            }
        }, 100);
    }

    /**
     * Does nothing if no screen is open. Before the slide, a big view moves the small view
     * off-screen, while any other view fades out. After 100 ms, the view slides to the bottom with
     * an overshoot.
     */
    private void slideDownScreen(final View v, final long duration) {
        if (screenStack.size() == 0) return;
        if (v instanceof SmartShareBigView) smartShareSmallView.setY(containerHeight);
        else {
            v.setAlpha(1f);
            v.animate().alpha(0f).setDuration(duration).start();
        }
        v.postDelayed(new Runnable() {

            @Override
            public void run() {
                ObjectAnimator yAxisAnim = ObjectAnimator.ofFloat(v, "Y", v.getY(), containerHeight);
                yAxisAnim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // An empty stack at the end of the slide means nothing is left to show.
                        // When the big view leaves, the small view returns in its selected or
                        // default layout.
                        if (screenStack.isEmpty())
                            dialog.dismiss();
                        if (v instanceof SmartShareBigView) {
                            if (!selectedList.isEmpty()) {
                                showSmartShareScreenOneSelected(smartShareSmallView, 300);
                                smartShareSmallView.refreshData();
                            } else {
                                slideUpScreenUp(smartShareSmallView, 300, false);
                            }
                        }

                    }
                });
                yAxisAnim.setTarget(v);
                yAxisAnim.setDuration(duration);
                yAxisAnim.setInterpolator(new AnticipateOvershootInterpolator());
                yAxisAnim.start();
            }
        }, 100);
    }

    /**
     * Runs at the end of showScreen, because the small view must exist before its listener can be
     * set.
     */
    private void setListeners() {
        smartShareSmallView.setIShareControllerListener(new IShareControllerListener() {
            @Override
            public void closeDialog() {
                SmartShareController.this.slideDownForDismiss();
            }

            @Override
            public void showScreenFirst() {
            }

            @Override
            public void showScreenSecond(List<Object> selectedList) {
                SmartShareController.this.showScreenTwoFromScreenOne();
            }
        });
        // BACK is handled on ACTION_UP only. An open Shoto settings panel closes first, then an
        // open app settings panel; either case returns false. Otherwise the back press pops a
        // screen. Every other key event, including BACK's ACTION_DOWN, returns true.
        dialog.setOnKeyListener((DialogInterface dialog, int keyCode, KeyEvent event) -> {
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                if (SmartShareController.this.smartSettingsController.isShowing()) {
                    SmartShareController.this.smartSettingsController.hideDialog();
                    return false;
                }

                if (SmartShareController.this.appSettingsController.isShowing()) {
                    SmartShareController.this.appSettingsController.hideDialog();
                    return false;
                }

                onBackPress();
            }
            return true;
        });
        // Taps that reach the layout itself act as a back press.
        layout.setOnClickListener(v -> onBackPress());
    }


    /**
     * Runs on the dialog loader executor. It gathers the photos and videos for assetIds in the
     * album and the friends common to their albums. It then collects the active albums holding
     * those assets, or just the album itself when no ids were given. onPostExecute calls
     * showScreen even after the early return for no assets.
     */
    private void getSharedFriendsOfThisAlbum() {
        new VoidTask() {
            @Override
            protected Void doInBackground(Void... voids) {
                List<String> excludedAlbumIds = new ArrayList<>();
                List<Album> excludedAlbums = new ArrayList<>();
                assetInterfaces = new ArrayList<>();
                List<Photo> photos = ModelUtil.getPhotos(assetIds, album);
                List<Video> videos = ModelUtil.getVideos(assetIds, album);
                assetInterfaces.addAll(photos);
                assetInterfaces.addAll(videos);
                // A set, so assets from the same album give each album id only once.
                Set<String> albumIds = new HashSet<>();
                if (assetInterfaces.isEmpty()) {
                    return null;
                }
                for (AssetInterface assetInterface : assetInterfaces) {
                    albumIds.add(assetInterface.getAlbumId());
                }

                Set<String> commonFriendOtherIds = Album.getCommonFriends(albumIds, assetInterfaces);
                alreadySharedFriendIds = commonFriendOtherIds;

                // On the first load showScreen has not run yet. In that case the ids reach the
                // view through alreadySharedFriendIds instead.
                if (smartShareSmallView != null)
                    smartShareSmallView.setAlreadySharedFriendIds(commonFriendOtherIds);

                albums = new ArrayList<>();

                // Given explicit asset ids, the albums come from a query over the collected album
                // ids restricted to Status = 'active'. Otherwise the one album passed in is used.
                if (assetIds != null && assetIds.length > 0) {
                    List<Album> albumList = ModelUtil.searchIn(Album.class, "AlbumId", "Status = 'active'", new ModelUtil.ParamsList(albumIds));
                    albums.addAll(albumList);
                } else if (album != null) {
                    albums.clear();
                    albums.add(album);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                showScreen();
            }
        }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    public void setAssetIds(String[] assetIds) {
        this.assetIds = assetIds;
    }

    /**
     * Example: for TYPE_SMART_EVENT_INVITE, getSharedFriendsOfThisAlbum never runs, so
     * assetInterfaces stays empty. The screen then opens only if an envelope was set; otherwise it
     * toasts and dismisses.
     */
    private void showScreen() {
        if (dialogType != PhotosShareDialog.TYPE_SMART_INVITE && dialog != null && assetInterfaces.isEmpty() && envelope == null) {
            ToastUtil.makeShortToast(Util.getString(R.string.photos_videos_not_present));
            dialog.dismiss();
            return;
        }
        // selectedList is passed by reference, so the controller sees every selection the view
        // makes.
        smartShareSmallView = new SmartShareSmallView(dialog.getContext(), dialog.getShareFacePhotoWithLink(), backupPath, dialogType, selectedList, disableAlbumSmartShare, forceDisableAdvShare);
        smartShareSmallView.setAlpha(0);
        smartShareSmallView.setAssetIds(assetIds);
        smartShareSmallView.setAssetInterfaces(assetInterfaces);
        smartShareSmallView.setAlbumInterfaces(albums);
        smartShareSmallView.setSmartSettings(shotoShareSettings);
        smartShareSmallView.setAppSettings(appShareSettings);
        smartShareSmallView.setAlbumInterface(album);
        smartShareSmallView.setPhotosSetOnly(photosSetOnly);
        smartShareSmallView.setContainerHeight(containerHeight);
        smartShareSmallView.setEnvelope(envelope);
        if (alreadySharedFriendIds != null)
            smartShareSmallView.setAlreadySharedFriendIds(alreadySharedFriendIds);
        // for showin photo tagging screen.
        if (!excludeAdvanceShareTypes.contains(dialogType))
            smartShareSmallView.setTagListener(id -> smartShareBigView.setTagItem(id, true));


        // Entries that are not Model instances are dropped for the small view. The big view
        // receives the full dataList further down.
        List<Object> items = new ArrayList<>();
        for (Object obj : dataList) {
            if (obj instanceof Model) {
                items.add(obj);
            }
        }
        smartShareSmallView.updateList(items);
        smartShareSmallView.toggleRvApps();
        smartShareSmallView.setIListener(new BaseSmartShareBigView.IListener() {
            @Override
            public void onBackPressed() {
                onBackPress();
            }

            // Marks the share, so the dismissal event reports it, and then goes back. With only
            // screen one on the stack, that back press dismisses the dialog. The public share
            // settings are saved on the settings executor unless they are null or album smart
            // share is disabled.
            @Override
            public void onShareStarted(List<Object> list, HashMap<SmartShareSettings, Boolean> shareSettings) {
                if (photoShareDialogListener != null)
                    photoShareDialogListener.shareStarted(list);
                shared = true;
                onBackPress();

                new VoidTask() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        if (shareSettings != null && !disableAlbumSmartShare) {
                            if (album instanceof Album) {
                                ((Album) album).setPulicShareSettings(shareSettings);
                            } else if (album instanceof TripGroupDecorator) {
                                ((TripGroupDecorator) album).getTrip().setPulicShareSettings(shareSettings);
                            }
                        }

                        return null;
                    }
                }.executeOnExecutor(SmartSettingsExecutor.getExecutor());
            }

            @Override
            public void onSmartShareSettingsCalled(HashMap<SmartShareSettings, Boolean> export) {
                showSmartShareSettingsDialog(export);
            }

            @Override
            public void onAppShareSettingsCalled(HashMap<AppShareSettings, Boolean> export) {
                showAppShareSettingsDialog(export);
            }
        });
        prepareSmartShareBigView();
        smartShareBigView.setIListener(new BaseSmartShareBigView.IListener() {
            @Override
            public void onBackPressed() {
                onBackPress();
            }

            @Override
            public void onShareStarted(List<Object> list, HashMap<SmartShareSettings, Boolean> shareSettings) {
                if (photoShareDialogListener != null)
                    photoShareDialogListener.shareStarted(list);
                shared = true;
                // Clearing the stack first makes the back press below dismiss the whole dialog
                // rather than return to screen one.
                screenStack.clear();
                onBackPress();

                new VoidTask() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        if (shareSettings != null && !disableAlbumSmartShare) {
                            if (album instanceof Album) {
                                ((Album) album).setPulicShareSettings(shareSettings);
                            } else if (album instanceof TripGroupDecorator) {
                                ((TripGroupDecorator) album).getTrip().setPulicShareSettings(shareSettings);
                            }
                        }

                        return null;
                    }
                }.executeOnExecutor(SmartSettingsExecutor.getExecutor());


            }

            @Override
            public void onSmartShareSettingsCalled(HashMap<SmartShareSettings, Boolean> export) {
                showSmartShareSettingsDialog(export);
            }

            @Override
            public void onAppShareSettingsCalled(HashMap<AppShareSettings, Boolean> export) {
                showAppShareSettingsDialog(export);
            }
        });

        // The big view receives the same dataList, selectedList and excludedItems instances the
        // controller holds.
        smartShareBigView.setSmartSettings(shotoShareSettings);
        smartShareBigView.setSmartShareSmallViewCallback(smartShareSmallView);
        smartShareBigView.setBigViewPositionList(dataList);
        smartShareBigView.setDialogType(dialogType);
        smartShareBigView.setExcludedItems(excludedItems);
        smartShareBigView.init();
        smartShareBigView.updateViewOnce();
        smartShareBigView.setAssetInterfaces(assetInterfaces);
        smartShareBigView.setAlbumInterfaces(albums);
        // for showing photo tagging screen.
        if (!excludeAdvanceShareTypes.contains(dialogType))
            smartShareBigView.setTagListener(id -> smartShareSmallView.setTagItem(id, true));

        // screenType was set by the presenter during loading and defaults to the small screen.
        if (screenType != SCREEN_TYPE_BIG)
            showScreenOne();
        else
            this.showScreenTwo();
        setListeners();
    }

    private void showScreenOne() {
        smartShareSmallView.setAssetInterfaces(assetInterfaces);
        smartShareSmallView.setAssetIds(assetIds);
        smartShareSmallView.appsAdapter.setAssetInterfaces(assetInterfaces);
        layout.addView(smartShareSmallView);
        // Guarded so repeated calls never push the small screen twice.
        if (!screenStack.contains(SCREEN_TYPE_SMALL)) {
            screenStack.add(SCREEN_TYPE_SMALL);
        }

        // for handling gui on screen one.
        if (!selectedList.isEmpty()) {
            smartShareSmallView.viewState = 3;
            showSmartShareScreenOneSelected(smartShareSmallView, 300);
        } else {
            smartShareSmallView.viewState = 1;
            showSmartShareScreenOneDefaultNew(smartShareSmallView, 300);
        }

        smartShareSmallView.refreshData();
    }

    /**
     * for show slide up effect when home tile data is already in selected list..
     */
    private void showSmartShareScreenOneSelected(SmartShareSmallView smartShareSmallView, long duration) {
        smartShareSmallView.setAlpha(0f);
        smartShareSmallView.animate().alpha(1f).setDuration(duration).setStartDelay(120).start();
        smartShareSmallView.postDelayed(() -> {
            float homeStart = containerHeight;
            float endY = containerHeight - (Util.dpToPx(10) + Util.dpToPx(60) + Util.dpToPx(35) + Util.dpToPx(100)
                    + Util.dpToPx(100));
            ObjectAnimator animator = ObjectAnimator.ofFloat(smartShareSmallView, "Y", homeStart, endY);
            animator.setTarget(smartShareSmallView);
            animator.setDuration(duration);
            animator.setInterpolator(new AccelerateInterpolator());
            animator.start();

        }, 100);
    }

    /**
     * Animates translationY rather than Y, from containerHeight to containerHeight minus 440 dp
     * (10 + 60 + 70 + 200 + 100). At 2 px per dp with containerHeight 2000, that gives 2000 - 880
     * = 1120.
     */
    private void showSmartShareScreenOneDefaultNew(SmartShareSmallView smallView, long duration) {
        smallView.setAlpha(0f);
        smallView.setTranslationY(containerHeight);
        smallView.animate().translationY(containerHeight - (Util.dpToPx(10) + Util.dpToPx(60) + Util.dpToPx(35) * 2 + Util.dpToPx(100) * 2 + Util.dpToPx(100)))
                .alpha(1f).setDuration(duration).setStartDelay(100).start();
    }

    /**
     * Used when the presenter chose the big screen first. The big view is detached from any
     * previous parent before it is added, because adding a view that still has a parent throws
     * IllegalStateException.
     */
    private void showScreenTwo() {
        slideDownScreen(smartShareSmallView, 500);
        if (smartShareBigView.getParent() != null)
            ((ViewGroup) smartShareBigView.getParent()).removeView(smartShareBigView);
        layout.addView(smartShareBigView);
        if (!screenStack.contains(SCREEN_TYPE_BIG)) {
            screenStack.add(SCREEN_TYPE_BIG);
        }
        slideUpScreenUp(smartShareBigView, 300, true);
        smartShareBigView.getAllContactsAdapter().notifyDataSetChanged();

    }

    /**
     * Starts the big view invisible and one container height down, so the slide below brings it
     * into place from the bottom edge.
     */
    private void showScreenTwoFromScreenOne() {
        if (smartShareBigView.getParent() != null)
            ((ViewGroup) smartShareBigView.getParent()).removeView(smartShareBigView);
        smartShareBigView.setAlpha(0);
        smartShareBigView.setTranslationY(containerHeight);
        layout.addView(smartShareBigView);
        if (!screenStack.contains(SCREEN_TYPE_BIG)) {
            screenStack.add(SCREEN_TYPE_BIG);
        }
        slideUpScreenTwo(smartShareBigView, 500, true);
        smartShareBigView.updateAdapters();
        smartShareBigView.getAllContactsAdapter().notifyDataSetChanged();
    }

    /**
     * Fades in and moves translationY to 0 after a 150 ms delay. When the move ends, the search
     * field gets focus, the data refreshes and the keyboard is requested.
     */
    private void slideUpScreenTwo(final SmartShareBigViewForController v,
                                  int duration, boolean isFullScreen) {
        smartShareBigView.setAlpha(0);
        v.animate().alpha(1).setDuration(duration).setStartDelay(150).start();
        v.animate().translationY(0).setDuration(duration).setStartDelay(150)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        v.getEtSearch().requestFocus();
                        v.refreshData();
                        InputMethodManager inputMethodManager = (InputMethodManager)
                                context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(v.getEtSearch(), 0);
                    }
                }).setInterpolator(new DecelerateInterpolator()).start();
    }

    /**
     * With zero or one screen open, back dismisses the dialog. Otherwise the top is popped.
     * Example: stack [0, 1] pops 1, leaves [0] and slides the big view away.
     */
    private void onBackPress() {
        if (screenStack.size() == 1 || screenStack.isEmpty()) {
            slideDownForDismiss();
            return;
        }
        int popedScreen = screenStack.get(screenStack.size() - 1);
        screenStack.remove(screenStack.size() - 1);

        switch (popedScreen) {
            case SCREEN_TYPE_BIG:
                slideDownScreenTwo(300);
                break;
            default:
                slideDownScreen(smartShareSmallView, 500);
                break;
        }
    }

    /**
     * Moves the big view down by one container height from its current position. When that ends,
     * the small view refreshes and replays its select-all animation.
     */
    private void slideDownScreenTwo(int duration) {
        if (screenStack.size() == 0) return;
        smartShareBigView.animate().translationYBy(containerHeight).setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (screenStack.isEmpty())
                            dialog.dismiss();
                        smartShareSmallView.refreshData();
                        smartShareSmallView.handleAnimationOnSelectAllBtnClick(true);
                    }
                }).start();
    }

    /**
     * Requesting no title must precede setContentView. The window is stretched to match its parent
     * in both directions and backed by the drop_shadow4 color.
     */
    public void onStart() {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(dialog.getContext().getResources().getColor(R.color.drop_shadow4)));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
    }

    public void setAlbum(AlbumInterface album) {
        this.album = album;
    }

    /**
     * Creates the presenter before the load starts, because the background task calls it. Its
     * callbacks set screenType and forward member changes to the dialog listener.
     */
    private void makeApiCallToShowScreen() {
        this.presenter = new SmartSharePresenter(dialogType);
        this.presenter.setiListener(new SmartSharePresenter.IListener() {
            @Override
            public void showScreen(String screenTag) {
                // Only the tag "screen_1" selects the small screen. Any other tag selects the big
                // one.
                if (screenTag.equals("screen_1")) {
                    screenType = SCREEN_TYPE_SMALL;
                } else {
                    screenType = SCREEN_TYPE_BIG;
                }

            }

            @Override
            public void onAddMembersInEvent(boolean addMembers) {
                if (photoShareDialogListener != null) {
                    photoShareDialogListener.onMembersAddedInEvent(dialog, addMembers);
                }
            }

            @Override
            public void onInviteSent() {

            }
        });
        new VoidTask() {
            @Override
            protected Void doInBackground(Void... params) {
                // Queues a contacts import on the long queue whenever any Contact row already
                // exists.
                if (new Select().from(Contact.class).orderBy("UPPER(Name) ASC").exists()) {
                    LongQueue.getInstance().enqueueTask(new ContactsImporter());
                }
                // Excluded items are handed to the presenter before any list is prepared from it.
                excludedItems = prepareExcludedItems();
                presenter.setExcludedItems(excludedItems);
                // Type 2 uses the current arrayHeaders, and smart invite uses {1}. Event invite
                // uses {0, 1} with only active friends. Every other type takes just the frequent
                // contacts.
                if (dialogType == 2) {
                    dataList.addAll(presenter.prepareList(arrayHeaders));
                } else if (dialogType == PhotosShareDialog.TYPE_SMART_INVITE) {
                    arrayHeaders = new int[]{1};
                    dataList.addAll(presenter.prepareList(arrayHeaders));
                } else if (dialogType == PhotosShareDialog.TYPE_SMART_EVENT_INVITE) {
                    arrayHeaders = new int[]{0, 1};
                    presenter.fetchOnlyActiveFriends = true;
                    dataList.addAll(presenter.prepareList(arrayHeaders));
                } else {
                    dataList.addAll(presenter.getFrequentContacts());
                }
                // appsList belongs to the SmartShareSmallView class, so this clear and refill
                // replaces the app list seen by every instance.
                SmartShareSmallView.appsList.clear();
                if (sharingOptions != null) {
                    SmartShareSmallView.appsList.addAll(presenter.getShareAbleApps(context, sharingOptions));
                } else {
                    SmartShareSmallView.appsList.addAll(presenter.getShareAbleApps(context));
                }
                // Set last, so the flag is true only once every list above has been filled.
                handleUIScreenOne = true;
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Both invite types skip the asset and common-friend lookup and build the screens
                // right away.
                if (dialogType == PhotosShareDialog.TYPE_SMART_INVITE || dialogType == PhotosShareDialog.TYPE_SMART_EVENT_INVITE) {
                    showScreen();
                } else {
                    getSharedFriendsOfThisAlbum();
                }

            }

        }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    /**
     * Posts the AlbumShareEvent before animating, with the shared flag as it stands. The view is
     * picked by screenType, not by screenStack. It moves 20 dp below the bottom over 200 ms, and
     * the dialog is dismissed when that move ends.
     */
    public void slideDownForDismiss() {
        // to give information to other callbacks.
        EventBus.getDefault().post(new AlbumShareEvent(album, false, shared));
        View currentView = screenType == SCREEN_TYPE_BIG ? smartShareBigView : smartShareSmallView;

        currentView.animate().translationY(containerHeight + Util.dpToPx(20))
                .setDuration(200).setInterpolator(new AccelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        dialog.dismiss();
                    }
                }).start();
    }

    /**
     * Protected so subclasses can supply another big view. The event-invite type gets an event
     * view that also receives the envelope.
     */
    protected void prepareSmartShareBigView() {

        if (dialogType == PhotosShareDialog.TYPE_SMART_EVENT_INVITE) {
            smartShareBigView = new SmartShareBigViewForEvent(dialog.getContext(), false, selectedList, disableAlbumSmartShare);
            ((SmartShareBigViewForEvent) smartShareBigView).setEnvelope(envelope);
        } else {
            smartShareBigView = new SmartShareBigViewForController(dialog.getContext(), false, selectedList, disableAlbumSmartShare, forceDisableAdvShare);
        }
    }

    /**
     * Runs on the loader thread. It returns the friends whose OtherId appears in the envelope's
     * ids, or an empty list when no envelope is set.
     */
    protected List<Model> prepareExcludedItems() {
        List<Model> excludedItems = new ArrayList<>();
        if (envelope != null) {
            Set<String> envelopeIds = JsonUtil.toSet(envelope.getOtherIds());
            excludedItems.addAll(ModelUtil.searchIn(Friend.class, "OtherId", new ModelUtil.ParamsList(envelopeIds)));
        }
        return excludedItems;
    }

    /**
     * Must be set before doYourJob to affect the excluded friends and the empty-asset check in
     * showScreen.
     */
    public void setEnvelope(Envelope envelope) {
        this.envelope = envelope;
    }

    /**
     * Takes effect only for dialog type 2, and only when set before doYourJob starts the load.
     */
    public void setArrayHeaders(int[] arrayHeaders) {
        this.arrayHeaders = arrayHeaders;
    }
}
