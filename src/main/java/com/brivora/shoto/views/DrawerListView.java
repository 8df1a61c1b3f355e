/*
 * Builds the scrollable side drawer that shows the user's avatar, editable name, home city,
 * photo/video/album/hidden counts and a Discover Features switch. init inflates the layout, wires
 * every row and loads stored values. setCounts then queries the database and the hidden folder on
 * a background executor and writes the numbers back in onPostExecute. Many event bus events funnel
 * into setCounts through ThreadUtil.postToUiThread, while the name and home events refresh their
 * own labels. Tapping the hidden row starts verification with this view as the
 * HiddenPhotosVerificationCallback, and a successful result opens HiddenPhotosActivity with an
 * authenticated flag.
 */
package com.brivora.shoto.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.appcompat.widget.SwitchCompat;

import com.facebook.appevents.AppEventsLogger;
import com.brivora.shoto.HiddenPhotosActivity;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.data.NotificationData;
import com.brivora.shoto.interfaces.HiddenPhotosVerificationCallback;
import com.brivora.shoto.interfaces.ScrollViewTouchEventCallback;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumCreatedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumPhotosChangedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumStatusEvent;
import com.brivora.shoto.lib.eventbus.events.AssetsDeletedEvent;
import com.brivora.shoto.lib.eventbus.events.AssetsHideEvent;
import com.brivora.shoto.lib.eventbus.events.AssetsUnhideEvent;
import com.brivora.shoto.lib.eventbus.events.FacesDeletedEvent;
import com.brivora.shoto.lib.eventbus.events.FacesHiddenEvent;
import com.brivora.shoto.lib.eventbus.events.FacesUnhiddenEvent;
import com.brivora.shoto.lib.eventbus.events.FeedDataFetchedEvent;
import com.brivora.shoto.lib.eventbus.events.FriendsDeletedEvent;
import com.brivora.shoto.lib.eventbus.events.FriendsHiddenEvent;
import com.brivora.shoto.lib.eventbus.events.FriendsUnhiddenEvent;
import com.brivora.shoto.lib.eventbus.events.HiddenAssetsDeletedEvent;
import com.brivora.shoto.lib.eventbus.events.HomeLocationUpdatedEvent;
import com.brivora.shoto.lib.eventbus.events.ListItemRemovedEvent;
import com.brivora.shoto.lib.eventbus.events.TimelineViewsOpenEvent;
import com.brivora.shoto.lib.eventbus.events.TripStatusEvent;
import com.brivora.shoto.lib.eventbus.events.UserNameChangedEvent;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.HideUtil;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.PermissionUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.StringUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.executors.ListAdapterExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.buttons.AlphaImageButton;
import com.brivora.shoto.views.dialogs.ProfilePhotoSelectorDialog;
import com.brivora.shoto.views.dialogs.location.HomeLocationPickerDialog;
import com.brivora.shoto.views.images.ProfileAvatarIconView;
import com.brivora.shoto.views.textViews.BaseEditText;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.io.File;

import org.json.JSONObject;

public class DrawerListView extends ScrollView implements ScrollViewTouchEventCallback, HiddenPhotosVerificationCallback {

    AlphaImageButton editAvatar;
    ProfileAvatarIconView avatar;
    BaseEditText userName;
    BaseTextView userHome;
    BaseTextView photoCount, videoCount, albumCount, hiddenCount;
    ProfilePhotoSelectorDialog avatarDialog;
    /**
     * Sum of active photos and videos, written by the background step of setCounts; it stays zero
     * until the first count finishes.
     */
    int totalPhotos;
    View hiddenWrapper;
    SwitchCompat switchTutorials;
    BaseTextView txtTutorials;
    RelativeLayout rlDiscoverFeatures;
    /**
     * Constructor context, used only for the name field's focus handler; the rest of the class
     * calls getContext().
     */
    Context context;

    /**
     * Red dot beside the Discover row; toggleDiscoverViewRedDot looks it up again if it is still
     * null.
     */
    RelativeLayout rlDiscoverDot;

    /**
     * All three constructors store the context and run init, so a drawer built in code or inflated
     * from XML is wired the same way.
     */
    public DrawerListView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public DrawerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public DrawerListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    /**
     * Public entry for outside callers; it runs the same asynchronous refresh as setCounts.
     */
    public void refreshCounts() {
        setCounts();
    }

    protected void inflateView() {
        // The layout is inflated with a null parent and added as the ScrollView's single child.
        // FOCUS_BEFORE_DESCENDANTS offers focus to the ScrollView itself before its children.
        addView(LayoutInflater.from(getContext()).inflate(R.layout.drawer_view, null));
        setFocusableInTouchMode(true);
        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
    }

    private void init() {

        // Must run first, because every findViewById below depends on the inflated layout.
        inflateView();

        // Looked up before setupDiscover, which reads it to set the dot's initial visibility.
        rlDiscoverDot = findViewById(R.id.rl_red_dot);

        editAvatar = findViewById(R.id.editAvatar);
        avatar = findViewById(R.id.avatarIcon);
        setupAvatar();

        userName = (BaseEditText) findViewById(R.id.userName);
        // The name is saved only when the field loses focus, not on each keystroke.
        userName.setFocusHandlersSingleLine(context, new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    PreferencesUtil.updateName(userName.getText().toString());
                }
            }
        });
        // The listener reacts only to focus changes, so filling in the stored name here saves
        // nothing.
        userName.setText(PreferencesUtil.getName());

        userHome = (BaseTextView) findViewById(R.id.userHome);
        userHome.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openHomePicker();
            }
        });

        photoCount = (BaseTextView) findViewById(R.id.photoCount);
        videoCount = (BaseTextView) findViewById(R.id.videoCount);
        albumCount = (BaseTextView) findViewById(R.id.albumCount);
        hiddenCount = (BaseTextView) findViewById(R.id.hiddenCount);

        // The photos and videos rows post the same timeline value, and the albums row posts a
        // different one.
        findViewById(R.id.photosWrapper).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new TimelineViewsOpenEvent(1));
            }
        });

        findViewById(R.id.videosWrapper).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new TimelineViewsOpenEvent(1));
            }
        });

        findViewById(R.id.albumsWrapper).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new TimelineViewsOpenEvent(2));
            }
        });

        hiddenWrapper = findViewById(R.id.hiddenWrapper);
        hiddenWrapper.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openHidden();
            }
        });

        // Depends on rlDiscoverDot, which was found above.
        setupDiscover();

        // Fills the drawer from stored data; the numbers appear later because setCounts finishes
        // on a background executor.
        setAvatar();
        setCounts();
        setHome();
        txtTutorials = (BaseTextView) findViewById(R.id.txtTutorials);

        // From here on the bus delivers to the onEvent handlers below, until onDetachedFromWindow
        // unregisters.
        EventBus.getDefault().register(this);
    }


    private void setupDiscover() {
        switchTutorials = (SwitchCompat) findViewById(R.id.switchTutorials);
        txtTutorials = (BaseTextView) findViewById(R.id.txtTutorials);
        // The red dot shows at start-up only when both flags are true.
        boolean discoverItems = PreferencesUtil.getShowDiscoverItems();
        boolean discoverItemsRedDot = PreferencesUtil.getShowDiscoverItemsRedDot();
        rlDiscoverDot.setVisibility(discoverItems && discoverItemsRedDot ? VISIBLE : GONE);
        // touches on the switch are routed through the row's click handler
        switchTutorials.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    rlDiscoverFeatures.performClick();
                }
                // Returning true consumes every touch, so the switch never flips itself; only the
                // delayed toggle from the row changes it.
                return true;
            }
        });

        // The switch is checked before the listener is attached, so restoring the saved value does
        // not run handleSwitchTutorialsCheckChange.
        switchTutorials.setChecked(discoverItems);
        switchTutorials.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                handleSwitchTutorialsCheckChange(isChecked);
            }
        });
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // toggle() fires the checked-change listener, which saves the new value and posts
                // the matching event.
                switchTutorials.toggle();
            }
        };
        rlDiscoverFeatures = findViewById(R.id.rl_discover_features);
        // repeated taps within the delay only toggle the switch once
        rlDiscoverFeatures.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.removeCallbacks(runnable);
                // Each tap cancels the pending toggle and posts it again. For example, taps at 0
                // ms and 300 ms produce a single toggle at about 800 ms.
                handler.postDelayed(runnable, 500);
            }
        });

        // The label shows the stored viewed count out of five; for example, a count of 2 gives
        // "Discover Features (2/5)".
        String viewedSteps = "(" + PreferencesUtil.getShowDiscoverItemsCount() + "/5)";
        String discover = "Discover Features " + viewedSteps;
        txtTutorials.setText(discover);
    }

    /**
     * Saves the switch state. Turning it off posts removal of a notification item stamped with the
     * current ISO date; turning it on posts a FeedDataFetchedEvent.
     */
    private void handleSwitchTutorialsCheckChange(boolean isChecked) {
        PreferencesUtil.setShowDiscoverItem(isChecked);

        if (!isChecked) {
            EventBus.getDefault().post(new ListItemRemovedEvent(new NotificationData(40, TimeUtil.getISODate()), true));

        } else {
            EventBus.getDefault().post(new FeedDataFetchedEvent(true));
        }
    }

    //region avatar
    protected void setupAvatar() {
        // Clicks go through the edit button rather than the avatar icon.
        avatar.removeClickListener();
        editAvatar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PermissionUtil.isPermissionsGranted(getContext(), PermissionUtil.getPermissionsStorage())) {
                    showAvatarSelector();
                } else {
                    // The context is cast to Activity, so the drawer must be hosted by an
                    // Activity. The permission result is delivered to that Activity, not to this
                    // view.
                    PermissionUtil.requestStoragePermissions((Activity) getContext(), PermissionUtil.REQUEST_STORAGE);
                }

            }
        });
    }

    public void setAvatar() {
        avatar.setFriend(null, true);
    }

    private void showAvatarSelector() {
        if (avatarDialog != null) {
            avatarDialog = null;
        }
        // Constructing the dialog is all this method does; any earlier instance is dropped first.
        avatarDialog = new ProfilePhotoSelectorDialog(getContext());
    }
    //endregion

    //region counts
    public void setCounts() {

        // Database and file reads run in doInBackground on the list adapter executor; the labels
        // are written in onPostExecute.
        new VoidTask() {

            // Fields of the anonymous task carry the results from the background step to
            // onPostExecute.
            int countPhoto, countVideo, countAlbums, hiddenAssets;

            @Override
            protected Void doInBackground(Void... params) {

                // Only active photos and videos of the current user are counted.
                countPhoto = ModelUtil.getCount(Photo.class, "UserId = ? AND Status = ?", new String[]{Constants.user_id(), States.status.active.value()});
                countVideo = ModelUtil.getCount(Video.class, "UserId = ? AND Status = ?", new String[]{Constants.user_id(), States.status.active.value()});
                // An album counts when it has at least one active photo or video of the current
                // user whose Network is not 6.
                countAlbums = ModelUtil.getCount(Album.class,
                        "EXISTS(SELECT Id FROM Photo WHERE Photo.AlbumId = Album.AlbumId AND Photo.Network != 6 AND Photo.Status = ? AND Photo.UserId = ?) OR EXISTS(SELECT Id FROM Video WHERE Video.AlbumId = Album.AlbumId AND Video.Network != 6 AND Video.Status = ? AND Video.UserId = ?)",
                        new String[]{States.status.active.value(), Constants.user_id(), States.status.active.value(), Constants.user_id()});

                // Hidden total = non-empty regular files in the hidden folder + photo and video
                // rows with status hidden and a UserId other than the current user's.
                hiddenAssets = 0;
                String sHiddenFolderPath = HideUtil.getHiddenPhotosFolderPath();
                File hiddenFolder = new File(sHiddenFolderPath);
                if (hiddenFolder.exists()) {

                    File[] hiddenFolderFiles = hiddenFolder.listFiles();
                    // A missing folder, a null listing or an empty listing leaves the file part at
                    // zero.
                    if (hiddenFolderFiles != null && hiddenFolderFiles.length > 0) {

                        for (File hiddenPhoto : hiddenFolderFiles) {

                            if (hiddenPhoto.isFile()) {

                                // Zero-byte files and subfolders are not counted.
                                if (hiddenPhoto.length() > 0) {
                                    hiddenAssets++;
                                }
                            }
                        }
                    }
                }

                // Only the size of each result list is used.
                int backupHiddenPhotosCount = ModelUtil.search(Photo.class, "PhotoId", "Status = 'hidden' AND UserId != ?", new String[]{Constants.user_id()}).size();
                int backupHiddenVideosCount = ModelUtil.search(Video.class, "VideoId", "Status = 'hidden' AND UserId != ?", new String[]{Constants.user_id()}).size();

                hiddenAssets += backupHiddenPhotosCount;
                hiddenAssets += backupHiddenVideosCount;

                // For example, 120 photos and 8 videos give 128.
                totalPhotos = countPhoto + countVideo;

                // The app event is logged only when at least one hidden item exists; a logging
                // failure is reported and does not stop the count.
                if (hiddenAssets > 0) {
                    try {
                        AppEventsLogger logger = AppEventsLogger.newLogger(CustomApplication.getContext());
                        logger.logEvent("Have hidden photos");
                    } catch (Exception e) {
                        ExceptionHandler.sendException(e);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // When both the photo and album counts are zero, all four labels keep their
                // previous text, even if videos or hidden items exist.
                if ((countPhoto != 0 || countAlbums != 0)) {
                    photoCount.setText("" + countPhoto);
                    videoCount.setText("" + countVideo);
                    albumCount.setText("" + countAlbums);
                    hiddenCount.setText("" + hiddenAssets);
                }
            }

        }.executeOnExecutor(ListAdapterExecutor.getExecutor());
    }
    //endregion

    //region home
    protected void setHome() {
        // Shows the stored city. A missing location or an empty city falls back to the dynamic
        // label, with the set-home string as its default.
        JSONObject home = PreferencesUtil.getHomeLocation();
        String homeString = home != null ? JsonUtil.safeJsonString(home, "city") : "";
        if (homeString.isEmpty()) {
            homeString = new DynamicLabel("label:user:home:set:title", Util.getString(R.string.user_profile_set_home)).getBody();
        }
        userHome.setText(homeString);
    }

    protected void openHomePicker() {
        // Opens the picker only; this view refreshes the label when a HomeLocationUpdatedEvent
        // arrives.
        new HomeLocationPickerDialog(getContext()).slideUp();
    }
    //endregion


    //region hidden posts
    private void openHidden() {
        // Passes this view as the verification callback, so the three verification methods below
        // receive the outcome.
        Util.openHidden(getContext(), this, true);
    }

    public void setCheckStateOfTutorial(boolean flag) {
        // If the state changes, this goes through the checked-change listener, so it also saves
        // the preference and posts the event.
        switchTutorials.setChecked(flag);
    }

    public boolean getCheckStateOfTutorial() {
        return switchTutorials.isChecked();
    }

    /**
     * Uses the same label format as setupDiscover; for example, 4 gives "Discover Features (4/5)".
     */
    public void setTutorialsViewedCount(int count) {
        String viewedSteps = "(" + count + "/5)";
        String discover = "Discover Features " + viewedSteps;
        txtTutorials.setText(discover);
    }

    /**
     * Showing the dot clears the stored flag, so a later call hides it unless the flag is set
     * again. A call with isClicked true always hides the dot.
     */
    public void toggleDiscoverViewRedDot(boolean isClicked) {
        if (rlDiscoverDot == null) {
            rlDiscoverDot = findViewById(R.id.rl_red_dot);
        }
        if (PreferencesUtil.getShowDiscoverItemsRedDot() && !isClicked) {
            rlDiscoverDot.setVisibility(VISIBLE);
            PreferencesUtil.setDiscoverItemsRedDot(false);
        } else {
            rlDiscoverDot.setVisibility(GONE);
        }
    }

    @Override
    public void onVerificationSuccess() {
        Intent hiddenView = new Intent(getContext(), HiddenPhotosActivity.class);
        hiddenView.putExtra("authenticated", true);
        getContext().startActivity(hiddenView);
    }

    @Override
    public void onVerificationExited() {


    }

    @Override
    public void onVerificationError() {

    }
    //endregion

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters before detaching, so bus events stop reaching a detached drawer.
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }


    //region EventBus
    public void onEvent(HomeLocationUpdatedEvent event) {
        // Re-reads the home location from preferences; the event's own data is not used.
        setHome();
    }

    public void onEvent(final UserNameChangedEvent event) {
        // Events for other user ids are ignored.
        if (event.getUserId().equals(Constants.user_id())) {
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    userName.setText(PreferencesUtil.getName());
                    if (PreferencesUtil.getAvatarId().isEmpty()) {//show initials when no avatar is set
                        avatar.setTitle(StringUtil.getInitials(PreferencesUtil.getName()));
                    }
                }
            });
        }
    }

    //region albums changed
    public void onEvent(AlbumCreatedEvent event) {
        // The album, trip, hide, unhide, delete, friend and face handlers all post setCounts to
        // the UI thread without reading the event contents.
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                setCounts();
            }
        });
    }

    public void onEvent(AlbumPhotosChangedEvent event) {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                setCounts();
            }
        });
    }

    public void onEvent(AlbumStatusEvent event) {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                setCounts();
            }
        });
    }

    public void onEvent(TripStatusEvent event) {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                setCounts();
            }
        });
    }
    //endregion

    //region hide/unhide

    public void onEvent(AssetsUnhideEvent event) {
        // Hiding and unhiding change the hidden total as well as the visible photo and video
        // counts.
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                setCounts();
            }
        });
    }

    public void onEvent(AssetsHideEvent event) {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                setCounts();
            }
        });
    }

    public void onEvent(AssetsDeletedEvent event) {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                setCounts();
            }
        });
    }

    public void onEvent(HiddenAssetsDeletedEvent event) {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                setCounts();
            }
        });
    }

    public void onEvent(FriendsUnhiddenEvent event) {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                setCounts();
            }
        });
    }

    public void onEvent(FriendsHiddenEvent event) {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                setCounts();
            }
        });
    }

    public void onEvent(FriendsDeletedEvent event) {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                setCounts();
            }
        });
    }

    public void onEvent(FacesUnhiddenEvent event) {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                setCounts();
            }
        });
    }

    public void onEvent(FacesHiddenEvent event) {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                setCounts();
            }
        });
    }

    public void onEvent(FacesDeletedEvent event) {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                setCounts();
            }
        });
    }
    //endregion

    //endregion
}
