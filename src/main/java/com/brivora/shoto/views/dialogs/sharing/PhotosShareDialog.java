/*
 * Builds the friend-sharing dialog for an album, a trip or a list of asset ids. Each constructor
 * picks one of two paths: a smart-share path that hands the work to SmartShareController, or a
 * classic layout built here. On the classic path, setupDefault creates the shared collections and
 * setupViews wires the views and calls getData. getData's background task loads assets, selection,
 * recommended contacts and albums, then starts getFriends to fill the requested and main friend
 * lists. Tapping a friend calls onRequest, which copies the selection into a sharing task chosen
 * by dialogType, while bus events received between onStart and onStop record the result that
 * dismiss reports.
 */
package com.brivora.shoto.views.dialogs.sharing;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.brivora.shoto.R;
import com.brivora.shoto.SingleImageActivity;
import com.brivora.shoto.adapters.lists.friends.RequestAnyOtherFriendAdapter;
import com.brivora.shoto.feature.smartShare.SharingOptions;
import com.brivora.shoto.feature.smartShare.SmartShareController;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.ListDataChangedInterface;
import com.brivora.shoto.interfaces.RequestAnyOtherFriendOptionClicked;
import com.brivora.shoto.lib.CalculatedConstants;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.SoundHelper;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.controllers.MultiAlbumShareController;
import com.brivora.shoto.lib.controllers.ShareAndRequestController;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumFacesSwapEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumShareEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumViewersChangedEvent;
import com.brivora.shoto.lib.eventbus.events.ElementRequestedEvent;
import com.brivora.shoto.lib.eventbus.events.SwapDialogAssetsSelectedEvent;
import com.brivora.shoto.lib.eventbus.events.TripSharedEvent;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.PermissionUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.queues.executors.ShareAndRequestTaskExecutor;
import com.brivora.shoto.threads.tasks.JournalSharingTask;
import com.brivora.shoto.threads.tasks.MultiAlbumSharingTask;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.CenteredLoadingScreen;
import com.brivora.shoto.views.PhotosShareElementFriend;
import com.brivora.shoto.views.ShareExternalView;
import com.brivora.shoto.views.dialogs.AbstractAppCompatDialog;
import com.brivora.shoto.views.dialogs.PhotoChooserDialog;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.images.BorderedToggleVideoView;
import com.brivora.shoto.views.images.FramedCoverView;
import com.brivora.shoto.views.textViews.AlphaBaseText;
import com.brivora.shoto.views.textViews.BaseEditText;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class PhotosShareDialog extends AbstractAppCompatDialog implements ListDataChangedInterface, PhotosShareElementFriend.OnRequestListener {

    /**
     * Dialog type values. Each one decides the layout path in isSmartShare, the title in
     * getTitleRes, the preselected friends in setSelectedFriends and the sharing task built in
     * onRequest.
     */
    public static final int TYPE_CONTRIBUTORS = 1;
    public static final int TYPE_VIEWER = 2;
    /**
     * TYPE_DEFAULT has the same value as TYPE_VIEWER. So a viewer dialog also counts as smart
     * share in isSmartShare, and at tap time it takes the multi-album branch of onRequest.
     */
    public static final int TYPE_DEFAULT = 2;
    public static final int TYPE_SWAP = 5;
    public static final int TYPE_ANY_OTHER = 3;
    public static final int TYPE_INVITE_TO_APP = 4;
    public static final int TYPE_ADD_MEMBER = 11;
    public static final int TYPE_ADD_MEMBER_OLD = 12;
    public static final int TYPE_DONE = 13;
    public static final int TYPE_JOURNAL = 6;
    public static final int TYPE_MEMORY_ALBUM = 7;
    public static final int TYPE_GENERIC_CARD = 8;
    public static final int TYPE_SMART_INVITE = 9;
    public static final int TYPE_SMART_INVITE_AND_FRIENDS = 10;
    public static final int TYPE_SMART_SHARE_SETTINGS = 16;
    public static final int TYPE_APP_SHARE_SETTINGS = 17;
    public static final int TYPE_INVITED_ALBUM = 18;
    public static final int TYPE_SMART_EVENT_INVITE = 14;
    public static final int TYPE_SMART_INVITE_AND_FRIENDS_WITH_MOVED = 15;

    /**
     * Source-only marker for the int dialog types, placed on the parameter of the showFriends
     * constructor; it declares no members.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PhotosShareDialogType {

    }

    RelativeLayout container;
    ShareExternalView shareExternalView;
    AlphaBaseText editButton;
    BaseRecyclerView reqFriendsList;
    RequestAnyOtherFriendAdapter reqFriendsListAdapter;
    ScrollView scrollView;
    ImageView cancelImageView;
    BaseTextView dialogTitle;
    FramedCoverView coverImage;
    List<AlbumInterface> albums;
    List<AssetInterface> assets;
    List<Contact> recommendedContact;
    /**
     * Assets currently chosen for sharing. getData fills it with every loaded asset, the edit
     * button hands it to PhotoChooserDialog through GlobalCache, and onRequest copies it into each
     * sharing task.
     */
    SetNotifier<AssetInterface> selectedAssets;
    CenteredLoadingScreen centeredLoadingScreen;
    /**
     * Guards getFriends so only one friend query runs at a time; it is read and written only
     * through the synchronized accessors below.
     */
    AtomicBoolean currentlyFetching;
    /**
     * Search text last typed. getFriends captures it when a task is created and compares it with
     * the captured copy when that task ends.
     */
    String friendFilter;
    BaseEditText searchView;
    LinearLayout coverWrapper, reqFriendsWrapper;
    /**
     * Loaded assets grouped by album id, handed to the multi-album and journal sharing tasks so
     * they know which album each asset belongs to.
     */
    HashArrayList<String, AssetInterface> assetsHash;
    View topBar, header;
    BaseRecyclerView friendRecyclerView;
    RequestAnyOtherFriendAdapter requestAnyOtherFriendAdapter;
    /**
     * OtherIds of friends shown in the separate requested list; getFriends removes these friends
     * from the main list so nobody appears in both.
     */
    List<String> reqFriendIds = new ArrayList<>();
    /**
     * Asset drawn on the cover. It comes from the album's or trip's cover photo; if that is null,
     * getData falls back to the first loaded asset, and after editing it may be replaced by the
     * first selected asset.
     */
    AssetInterface coverAsset = null;
    /**
     * Ids of photos or videos to share. When non-empty they take priority over album for loading
     * assets, counting, the cover date and friend preselection.
     */
    String[] assetIds;
    AlbumInterface album;
    /**
     * Forwarded unchanged to SmartShareController.doYourJob; it stays empty unless the backupPath
     * constructor is used.
     */
    String backupPath = "";
    boolean disableAlbumSmartShare = false;
    boolean forceDisableAdvShare = false;

    /**
     * Every public constructor reaches this one. Its body runs after the field initializers, so
     * each starts from the default type, no notification id and cleared result flags before
     * choosing a layout.
     */
    private PhotosShareDialog(Context context) {
        super(context, 0);
        singlePhotoSharing = false;
        dialogType = TYPE_DEFAULT;
        notificationId = null;
        success = false;
        allSwapped = false;
        shareFacePhotoWithLink = false;
    }

    /**
     * isSmartShare also stores the type in dialogType. A smart type builds the
     * SmartShareController layout; any other type builds the classic layout from getLayout and
     * then sets up its views.
     */
    public PhotosShareDialog(Context context, AlbumInterface album, int dialogType) {
        this(context);
        this.album = album;
        if (isSmartShare(dialogType))
            setSmartShareLayout();
        else {
            setupDefault(getLayout());
            setupViews(dialogType);
        }
    }

    /**
     * Same as the album constructor but keeps a listener, which only the no-argument
     * setSmartShareLayout passes on to SmartShareController.
     */
    public PhotosShareDialog(Context context, AlbumInterface album, int dialogType, PhotoShareDialogListener listener) {
        this(context);
        this.album = album;
        this.photoShareDialogListener = listener;
        if (isSmartShare(dialogType))
            setSmartShareLayout();
        else {
            setupDefault(getLayout());
            setupViews(dialogType);
        }
    }

    /**
     * The envelope reaches SmartShareController only when the type is a smart-share type; album
     * stays null with this constructor.
     */
    public PhotosShareDialog(Context context, Envelope envelope, int dialogType, PhotoShareDialogListener listener) {
        this(context);
        this.envelope = envelope;
        this.photoShareDialogListener = listener;
        if (isSmartShare(dialogType))
            setSmartShareLayout();
        else {
            setupDefault(getLayout());
            setupViews(dialogType);
        }
    }

    /**
     * The options go to the setSmartShareLayout overload that applies them to the controller; that
     * overload gives the controller no dialog listener.
     */
    public PhotosShareDialog(Context context, AlbumInterface album, int dialogType, SharingOptions sharingOptions) {
        this(context);
        this.sharingOptions = sharingOptions;
        this.album = album;
        if (isSmartShare(dialogType))
            setSmartShareLayout(sharingOptions);
        else {
            setupDefault(getLayout());
            setupViews(dialogType);
        }
    }

    /**
     * The smart layout is used only when the type is a smart-share type and smartShare is true.
     * Otherwise the classic layout is built, even for a smart type.
     */
    public PhotosShareDialog(Context context, AlbumInterface album, int dialogType, boolean smartShare, PhotoShareDialogListener photoShareDialogListener) {
        this(context);
        this.album = album;
        this.photoShareDialogListener = photoShareDialogListener;
        if (isSmartShare(dialogType) && smartShare) {
            setSmartShareLayout();
        } else {
            setupDefault(getLayout());
            setupViews(dialogType);
        }
    }

    /**
     * Wraps a non-null trip in TripGroupDecorator so the dialog can treat it as an AlbumInterface;
     * a null trip gives a null album.
     */
    public PhotosShareDialog(Context context, Trip trip, int dialogType) {
        this(context, trip != null ? new TripGroupDecorator(trip) : null, dialogType);
    }

    /**
     * Wraps the trip the same way as the constructor above, then delegates to the asset-id
     * constructor taking the same argument order.
     */
    public PhotosShareDialog(Context context, Trip trip, String[] assetIds, int dialogType, boolean singlePhotoSharing) {
        this(context, trip != null ? new TripGroupDecorator(trip) : null, assetIds, dialogType, singlePhotoSharing);
    }

    /**
     * With ids present, getData loads exactly those photos and videos instead of the album's
     * contents. The album still decides the trip or album title wording and is given to
     * ShareAndRequestController.
     */
    public PhotosShareDialog(Context context, AlbumInterface album, String[] assetIds, int dialogType, PhotoShareDialogListener albumShareDialogListener) {
        this(context);
        this.assetIds = assetIds;
        this.album = album;
        this.photoShareDialogListener = albumShareDialogListener;
        if (isSmartShare(dialogType))
            setSmartShareLayout();
        else {
            setupDefault(getLayout());
            setupViews(dialogType);
        }
    }

    /**
     * The two flags are stored before setSmartShareLayout runs, because that method passes them
     * straight into SmartShareController's constructor.
     */
    public PhotosShareDialog(Context context, AlbumInterface album, String[] assetIds, int dialogType, PhotoShareDialogListener photoShareDialogListener, boolean disableAlbumSmartShare, boolean forceDisableAdvShare) {
        this(context);
        this.assetIds = assetIds;
        this.album = album;
        this.disableAlbumSmartShare = disableAlbumSmartShare;
        this.forceDisableAdvShare = forceDisableAdvShare;
        this.photoShareDialogListener = photoShareDialogListener;
        if (isSmartShare(dialogType))
            setSmartShareLayout();
        else {
            setupDefault(getLayout());
            setupViews(dialogType);
        }
    }

    public PhotosShareDialog(Context context, AlbumInterface album, String[] assetIds, int dialogType, PhotoShareDialogListener photoShareDialogListener, boolean disableAlbumSmartShare) {
        this(context);
        this.assetIds = assetIds;
        this.album = album;
        this.disableAlbumSmartShare = disableAlbumSmartShare;
        this.photoShareDialogListener = photoShareDialogListener;
        if (isSmartShare(dialogType))
            setSmartShareLayout();
        else {
            setupDefault(getLayout());
            setupViews(dialogType);
        }
    }

    public PhotosShareDialog(Context context, AlbumInterface album, String[] assetIds, int dialogType) {
        this(context);
        this.assetIds = assetIds;
        this.album = album;
        this.photoShareDialogListener = null;
        if (isSmartShare(dialogType))
            setSmartShareLayout();
        else {
            setupDefault(getLayout());
            setupViews(dialogType);
        }
    }

    public PhotosShareDialog(Context context, AlbumInterface album, String[] assetIds, int dialogType, boolean disableAlbumSmartShare, PhotoShareDialogListener photoShareDialogListener) {
        this(context);
        this.assetIds = assetIds;
        this.album = album;
        this.photoShareDialogListener = photoShareDialogListener;
        this.disableAlbumSmartShare = disableAlbumSmartShare;
        if (isSmartShare(dialogType))
            setSmartShareLayout();
        else {
            setupDefault(getLayout());
            setupViews(dialogType);
        }
    }

    public PhotosShareDialog(Context context, AlbumInterface album, String[] assetIds, int dialogType, boolean disableAlbumSmartShare) {
        this(context);
        this.assetIds = assetIds;
        this.disableAlbumSmartShare = disableAlbumSmartShare;
        this.album = album;
        if (isSmartShare(dialogType))
            setSmartShareLayout();
        else {
            setupDefault(getLayout());
            setupViews(dialogType);
        }
    }

    public PhotosShareDialog(Context context, AlbumInterface album, String[] assetIds, int dialogType, SharingOptions sharingOptions) {
        this(context);
        this.sharingOptions = sharingOptions;
        this.assetIds = assetIds;
        this.album = album;
        if (isSmartShare(dialogType))
            setSmartShareLayout(sharingOptions);
        else {
            setupDefault(getLayout());
            setupViews(dialogType);
        }
    }

    /**
     * The only constructor that sets backupPath, which the smart-share path forwards to doYourJob.
     */
    public PhotosShareDialog(Context context, AlbumInterface album, String[] assetIds, int dialogType, SharingOptions sharingOptions, String backupPath) {
        this(context);
        this.sharingOptions = sharingOptions;
        this.assetIds = assetIds;
        this.backupPath = backupPath;
        this.album = album;
        if (isSmartShare(dialogType))
            setSmartShareLayout(sharingOptions);
        else {
            setupDefault(getLayout());
            setupViews(dialogType);
        }
    }

    /**
     * Always builds the classic layout and never calls isSmartShare. With showFriends false,
     * getFriends skips the main friend query, so only the requested list and recommended contacts
     * can appear.
     */
    public PhotosShareDialog(Context context, @PhotosShareDialogType int dialogType, boolean showFriends) {
        this(context);
        Boolean showFriends1 = showFriends;
        this.showFriends = showFriends1;
        setupDefault(getLayout());
        setupViews(dialogType);
    }

    // Also stores the given type as the current dialog type
    private boolean isSmartShare(int type) {
        this.dialogType = type;
        // Smart-share types are 2 (default and viewer), 6, 7, 8, 9, 14 and 18. For example
        // TYPE_SWAP, value 5, returns false and gets the classic layout.
        return (type == TYPE_DEFAULT || type == TYPE_JOURNAL || type == TYPE_MEMORY_ALBUM || type == TYPE_GENERIC_CARD
                || type == TYPE_SMART_INVITE || type == TYPE_INVITED_ALBUM || type == TYPE_SMART_EVENT_INVITE);
    }

    public void setSinglePhotoSharing(boolean singlePhotoSharing) {
        this.singlePhotoSharing = singlePhotoSharing;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    /**
     * Replaces the requested ids. getFriends reads this list on its background thread to build the
     * top list and to exclude those friends from the main list.
     */
    public void setFriendIdsRequested(List<String> reqFriendIds) {
        this.reqFriendIds = reqFriendIds;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The onEvent handlers receive events only between this registration and the
        // unregistration in onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void setupDefault(int layout) {
        super.setupDefault(layout);
        // The classic layout is shown without dimming the window behind it.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // These collections must exist before setupViews and getData run, since both read
        // selectedAssets and assets. The constructors call this method only on the classic path.
        assets = new ArrayList<>();
        selectedAssets = new SetNotifier<>();
        recommendedContact = new ArrayList<>();
        friendFilter = "";
        currentlyFetching = new AtomicBoolean(false);
        albums = new ArrayList<>();
        assetsHash = new HashArrayList<>();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Reuses isSmartShare for the test; it reassigns dialogType to its own current value, so
        // only the comparison matters. Non-smart dialogs then post album, allSwapped and success
        // in an AlbumShareEvent after super.dismiss.
        if (!isSmartShare(dialogType))
            EventBus.getDefault().post(new AlbumShareEvent(album, allSwapped, success));
    }

    private void setupViews(int type) {
        dialogType = type;
        // Runs on every dismissal of this dialog, whatever caused it, and records the same
        // analytics event each time.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                AnalyticsLib.track("Share within Shoto - Cancel Share");
            }
        });
        container = findViewById(R.id.container);
        setupLoadingScreen();
        coverImage = findViewById(R.id.coverImage);
        singlePhoto = findViewById(R.id.singlePhoto);
        // The single-asset view is prepared without its toggle; getData later decides whether it
        // or the cover is shown.
        singlePhoto.hideToggler();
        // Builds both friend lists and their adapters before getData, whose follow-up call to
        // getFriends fills them.
        setupFriendRecyclerView();

        scrollView = findViewById(R.id.scrollView);
        coverWrapper = findViewById(R.id.coverWrapper);
        reqFriendsWrapper = findViewById(R.id.reqFriendsWrapper);

        cancelImageView = findViewById(R.id.cancelImageView);
        cancelImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDialog();
            }
        });

        dialogTitle = findViewById(R.id.dialogTitle);
        dialogTitle.setText(getTitleRes());

        shareExternalView = findViewById(R.id.shareExternalView);
        // With several asset ids, the external share view also gets the album; with exactly one id
        // it gets null for the album; with no ids it is set up from the album alone.
        if (assetIds != null && assetIds.length > 0) {
            shareExternalView.setData(assetIds.length > 1 ? album : null, assetIds, dialogType, selectedAssets);
        } else if (album != null)
            shareExternalView.setData(album, dialogType, selectedAssets);

        topBar = findViewById(R.id.topBar);
        header = findViewById(R.id.header);
        searchView = findViewById(R.id.searchView);
        searchView.setFocusHandlersSingleLine(getContext(), new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                if (focused) {
                    // Scrolls down by the combined heights of the cover and requested-friends
                    // sections, bringing the search box and the list beneath it into view.
                    scrollView.smoothScrollTo(CalculatedConstants.getInstance().getStatusBarHeight() + (int) scrollView.getX(),
                            coverWrapper.getMeasuredHeight() + reqFriendsWrapper.getMeasuredHeight());
                    // One-shot listener: the first touch on the list after focusing hides the
                    // keyboard and removes itself. It returns true, so that touch is consumed.
                    friendRecyclerView.setOnTouchListener((View touchedView, MotionEvent motionEvent) -> {
                        searchView.hideKeyboard(touchedView.getContext());
                        friendRecyclerView.setOnTouchListener(null);
                        return true;
                    });
                }
            }
        });
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                AnalyticsLib.track("Share within Shoto - Searched for friends");
                // Every keystroke refilters. Overlapping queries are handled by the fetching guard
                // and the filter comparison in getFriends.
                filterFriends(charSequence.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        editButton = findViewById(R.id.edit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Publishes the full asset list and this dialog's selection set through
                // GlobalCache, and gives the chooser the current selection count. Both cache
                // entries are set back to null when the chooser is dismissed.
                GlobalCache.getInstance().setAllAssets(assets);
                GlobalCache.getInstance().setSelectedAssets(selectedAssets);
                PhotoChooserDialog photoChooserDialog = new PhotoChooserDialog(getContext(), selectedAssets.size());
                photoChooserDialog.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // The refresh is posted, so it runs after the cache entries below are
                        // cleared. It reads only this dialog's selectedAssets, never the cache.
                        ThreadUtil.postToUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Keeps the cover if that asset is still selected. Otherwise it
                                // shows whichever asset the selection set yields first, or the
                                // default photo when nothing is selected.
                                if (selectedAssets.contains(coverAsset)) {
                                    coverImage.loadAsset(coverAsset);
                                } else {
                                    AssetInterface firstAsset = null;
                                    if (selectedAssets != null && !selectedAssets.isEmpty()) {
                                        firstAsset = selectedAssets.iterator().next();
                                    }
                                    if (firstAsset != null) {
                                        coverImage.loadAsset(firstAsset);
                                    } else coverImage.loadDefaultPhoto();
                                }
                                dialogTitle.setText(getTitleRes());
                                // Recounts from the current selection. For example, with 3 photos
                                // and 1 video left, the subtitle shows those two counts with the
                                // date from getUnformattedDate.
                                int photoCount = 0, videoCount = 0;
                                for (AssetInterface asset : selectedAssets) {
                                    if (asset instanceof Photo) photoCount++;
                                    else if (asset instanceof Video) videoCount++;
                                }
                                coverImage.setCoverSubtitle(Util.getAssetCountsTextWithDate(getUnformattedDate(), photoCount, videoCount));
                            }
                        });
                        GlobalCache.getInstance().setAllAssets(null);
                        GlobalCache.getInstance().setSelectedAssets(null);
                    }
                });
                photoChooserDialog.show();
            }
        });
        // Started last, because its onPostExecute writes to the views found above.
        getData();
    }

    /**
     * Title resource for the classic layout. Types without a case, such as TYPE_ADD_MEMBER or
     * TYPE_DONE, get 0.
     */
    private int getTitleRes() {
        switch (dialogType) {
            default:
                return 0;
            case TYPE_ANY_OTHER:
                return R.string.share_photos;
            case TYPE_INVITE_TO_APP:
            case TYPE_SMART_EVENT_INVITE:
                return R.string.invite_app_friends;
            case TYPE_SWAP:
            case TYPE_CONTRIBUTORS:
                // Swap and contributor dialogs use the trip wording when the album is a wrapped
                // trip, and the album wording otherwise.
                return album instanceof TripGroupDecorator ? R.string.swap_trip : R.string.swap_album;
            case TYPE_VIEWER:
            case TYPE_JOURNAL:
            case TYPE_MEMORY_ALBUM:
            case TYPE_GENERIC_CARD:
                return album instanceof TripGroupDecorator ? R.string.share_trip : R.string.share_album;
        }
    }

    private void setupFriendRecyclerView() {
        reqFriendsList = findViewById(R.id.reqFriendsList);
        reqFriendsList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // Shared by both friend lists. A request is refused with a toast when no asset is
        // selected, except in invite-to-app dialogs, which may proceed with an empty selection.
        RequestAnyOtherFriendOptionClicked clickListener = new RequestAnyOtherFriendOptionClicked() {
            @Override
            public boolean shouldProceed() {
                if (selectedAssets.isEmpty() && dialogType != TYPE_INVITE_TO_APP) {
                    ThreadUtil.postToUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.makeShortToast(Util.getString(R.string.select_photos_to_share));
                        }
                    });
                    return false;
                }
                return true;
            }
        };
        // Two adapters back the requested list and the main list. getFriends fills each one
        // separately, and the event handlers remove a failed friend from both.
        reqFriendsListAdapter = new RequestAnyOtherFriendAdapter(this, clickListener, dialogType);
        reqFriendsList.setAdapter(reqFriendsListAdapter);
        friendRecyclerView = findViewById(R.id.friendsList);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) friendRecyclerView.getLayoutParams();
        // Sets the main list's layout height to the full device height in pixels.
        layoutParams.height = Util.deviceDimensions().y;
        friendRecyclerView.setLayoutParams(layoutParams);
        friendRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        requestAnyOtherFriendAdapter = new RequestAnyOtherFriendAdapter(this, clickListener, dialogType);
        friendRecyclerView.setAdapter(requestAnyOtherFriendAdapter);
    }

    private void setupLoadingScreen() {
        centeredLoadingScreen = (CenteredLoadingScreen) findViewById(R.id.loadingScreen);
        centeredLoadingScreen.setBackgroundResource(R.drawable.rounded_lt_gray_background_4dp);
        // The spinner stays up until the first friend query completes in getFriends.
        centeredLoadingScreen.startLoading();
    }

    protected Boolean shouldRefresh() {
        return !getCurrentlyFetching();
    }

    /**
     * Atomic value behind synchronized accessors. shouldRefresh returns true only while no friend
     * query is in flight.
     */
    protected synchronized Boolean getCurrentlyFetching() {
        return this.currentlyFetching.get();
    }

    protected synchronized void setCurrentlyFetching(Boolean isFetching) {
        this.currentlyFetching.set(isFetching);
    }

    protected void getFriends() {
        // Example: typing a, ab and abc quickly starts a query for a, while the calls for ab and
        // abc return at once. When the a query ends the filter differs, so one more query runs,
        // for abc.
        if (shouldRefresh()) {
            setCurrentlyFetching(true);
            new VoidTask() {
                List<Friend> friends, allFriends = null, requestedFriends;
                // Captured when the task object is created on the calling thread. The background
                // query uses this copy, not the field, which may change while it runs.
                String fetchedFilter = friendFilter;

                @Override
                protected Void doInBackground(Void... voids) {
                    if (isCancelled()) return null;
                    // Main list query: every friend whose status is not hidden, ordered by name. A
                    // filter narrows it to names containing the text, bound as a LIKE parameter
                    // with % on both sides.
                    if (showFriends) {
                        String sharableWhere = "Status != '" + States.status.hidden.value() + "'";
                        if (!TextUtils.isEmpty(fetchedFilter)) {
                            allFriends = new Select().all().from(Friend.class).where(sharableWhere + " AND Name LIKE ?", "%" + fetchedFilter + "%").orderBy("Name ASC").execute();
                        } else {
                            allFriends = new Select().all().from(Friend.class).where(sharableWhere).orderBy("Name ASC").execute();
                        }
                    }
                    requestedFriends = new ArrayList<>();
                    // The requested list ignores the search filter. It holds the non-hidden
                    // friends whose OtherId is in reqFriendIds, ordered by Friend.sort.
                    if (!reqFriendIds.isEmpty()) {
                        String hideReqFriends = "Status != '" + States.status.hidden.value() + "'";
                        requestedFriends = ModelUtil.searchIn(Friend.class, "OtherId",
                                hideReqFriends,
                                new ModelUtil.ParamsList(reqFriendIds));
                        Friend.sort(requestedFriends);
                    }
                    friends = new ArrayList<>();
                    if (allFriends != null) {
                        for (Friend friend : allFriends) {
                            // Drops friends whose name is invalid and any friend already shown in
                            // the requested list.
                            if (!friend.invalidName() && !reqFriendIds.contains(friend.otherId)) {
                                friends.add(friend);
                            }
                        }
                    }
                    // Preselects friends in the main adapter. For asset-id sharing these are the
                    // friends Album.getCommonFriends returns for the assets' albums; otherwise
                    // setSelectedFriends picks by dialog type. The first call comes from getData
                    // after assets are loaded.
                    if (assetIds != null && assetIds.length > 0) {
                        Set<String> albumIds = new SetNotifier<>();
                        for (AssetInterface asset : assets) {
                            if (!TextUtils.isEmpty(asset.getAlbumId()))
                                albumIds.add(asset.getAlbumId());
                        }
                        Set<String> commonFriendIds = Album.getCommonFriends(albumIds, assets);
                        requestAnyOtherFriendAdapter.setSelectedFriendIdList(commonFriendIds);
                    } else if (album != null) {
                        setSelectedFriends();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    if (isCancelled()) return;
                    super.onPostExecute(aVoid);
                    // && binds tighter than ||, so the bar shows when there are more than 10
                    // friends, or whenever the current filter is non-empty. It therefore stays
                    // visible while a search has narrowed the list to few or no rows.
                    boolean showSearchBar = friends != null && friends.size() > 10 || !TextUtils.isEmpty(friendFilter);
                    requestAnyOtherFriendAdapter.setData(friends, recommendedContact);
                    showSearchBar(showSearchBar);
                    if (!requestedFriends.isEmpty()) {
                        reqFriendsWrapper.setVisibility(View.VISIBLE);
                        reqFriendsListAdapter.setData(requestedFriends, new ArrayList<Contact>());
                    } else {
                        reqFriendsWrapper.setVisibility(View.GONE);
                    }
                    friendRecyclerView.setAdapter(requestAnyOtherFriendAdapter);
                    int height = Util.deviceDimensions().y;
                    // When the rows would not fill the screen, the list gets a minimum height:
                    // device height minus the status bar, top bar, header and search box. Example:
                    // with height 2000 and dpToPx(60) at 180, integer division gives 11, so 10
                    // friends get that minimum and 11 reset it to 0.
                    if (friends != null && friends.size() < height / Util.dpToPx(60)) {
                        height = height - (CalculatedConstants.getInstance().getStatusBarHeight() + topBar.getMeasuredHeight() + header.getMeasuredHeight() + searchView.getMeasuredHeight());
                        friendRecyclerView.setMinimumHeight(height);
                    } else friendRecyclerView.setMinimumHeight(0);
                    // An empty friend result while friends were queried prompts for contact
                    // permissions if they are not granted. allFriends is null when showFriends is
                    // false, so that case never prompts.
                    if (allFriends != null && allFriends.size() < 1) {
                        if (!PermissionUtil.isPermissionsGranted(getContext(), PermissionUtil.getPermissionsContact())) {
                            String message = Util.getString(R.string.permission_contact_denied_message) + " " + Util.getString(R.string.permission_settings_page_choose_permission);
                            PermissionUtil.showPermissionsAlertDialog(getContext(), message);
                        }
                    }
                    // Cleared only here, after the UI is updated. Requests made meanwhile are
                    // skipped, and a fetch is repeated if the filter changed in the meantime.
                    setCurrentlyFetching(false);
                    // Stops the spinner started in setupLoadingScreen.
                    centeredLoadingScreen.stopLoading();
                    if (!TextUtils.equals(fetchedFilter, friendFilter)) {
                        getFriends();
                    }
                }
            }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
        }
    }

    protected void filterFriends(String filter) {
        // Stores the filter first, so a running task sees the change when it ends. Then it posts
        // getFriends to the UI thread, where the fetching guard is checked.
        friendFilter = filter;
        ThreadUtil.postToUiThread(this::getFriends);
    }

    /**
     * allPhotosSelected is true while at least one asset is selected. showFriends turns the main
     * friend query on or off. singlePhotoSharing switches getData to the single-thumbnail layout
     * and is passed to multi-album sharing. hasShownToast is set when a matching share or viewer
     * event arrives.
     */
    Boolean allPhotosSelected = true, showFriends = true, singlePhotoSharing = false, hasShownToast = false;
    /**
     * Current type, written by isSmartShare and setupViews. It is read for the title,
     * preselection, onRequest, the swap check in the event handlers and dismiss.
     */
    int dialogType = TYPE_DEFAULT;
    String notificationId = null;
    /**
     * Result of the last matching trip-share or viewer event, reported together with allSwapped in
     * the AlbumShareEvent posted from dismiss.
     */
    private boolean success;
    private boolean allSwapped = false;
    private boolean shareFacePhotoWithLink = false;
    SharingOptions sharingOptions;
    PhotoShareDialogListener photoShareDialogListener;
    protected Envelope envelope;

    /**
     * Callback for the smart-share flow; this class only hands it to SmartShareController.
     */
    public interface PhotoShareDialogListener {
        void shareStarted(List<Object> validatingPhotos);

        void onMembersAddedInEvent(PhotosShareDialog photosShareDialog, boolean success);

        void onAdvanceSettingsScreenOpened(boolean value, boolean paidFeatureDisabled);
    }

    /**
     * Thumbnail view for one asset, shown in place of the cover when singlePhotoSharing is set.
     */
    BorderedToggleVideoView singlePhoto;

    /**
     * Runs its queries on DialogLoaderExecutor and applies the results on the UI thread in
     * onPostExecute, ending with a call to getFriends.
     */
    protected void getData() {
        new VoidTask() {
            int photoCount = 0, videoCount = 0;
            String coverTitle = "";

            @Override
            protected Void doInBackground(Void... voids) {
                if (isCancelled()) return null;
                if (albums == null) {
                    albums = new ArrayList<>();
                }
                List<Photo> photos = null;
                List<Video> videos = null;
                // Asset ids take precedence: the photos and videos are looked up by id alone,
                // without the album, status and user conditions used below.
                if (assetIds != null && assetIds.length > 0) {
                    photos = ModelUtil.searchIn(Photo.class, "PhotoId", new ModelUtil.ParamsList(assetIds));
                    videos = ModelUtil.searchIn(Video.class, "VideoId", new ModelUtil.ParamsList(assetIds));
                } else if (album != null) {
                    // A plain album loads only active assets owned by the current user, with its
                    // cover taken from getCoverPhoto2.
                    if (album instanceof Album) {
                        coverAsset = ((Album) album).getCoverPhoto2();
                        photos = new Select().from(Photo.class)
                                .where("AlbumId = ? AND Status = ? AND UserId = ?", ((Album) album).albumId, States.status.active.value(), Constants.user_id()).execute();
                        videos = new Select().from(Video.class)
                                .where("AlbumId = ? AND Status = ? AND UserId = ?", ((Album) album).albumId, States.status.active.value(), Constants.user_id()).execute();
                    } else if (album instanceof TripGroupDecorator) {
                        // A trip loads the same kind of assets across every album id of the trip,
                        // with the trip's cover photo.
                        coverAsset = ((TripGroupDecorator) album).getCoverPhoto();
                        photos = ModelUtil.searchIn(Photo.class, "AlbumId", "Status = '" + States.status.active.value() + "' AND " +
                                        "UserId = '" + Constants.user_id() + "'",
                                new ModelUtil.ParamsList(((TripGroupDecorator) album).getAlbumIds()));
                        videos = ModelUtil.searchIn(Video.class, "AlbumId", "Status = '" + States.status.active.value() + "' AND " +
                                        "UserId = '" + Constants.user_id() + "'",
                                new ModelUtil.ParamsList(((TripGroupDecorator) album).getAlbumIds()));
                    }
                }
                // Null results become empty lists so the code below can add and count without null
                // checks.
                if (photos == null) {
                    photos = new ArrayList<>();
                }
                if (videos == null) {
                    videos = new ArrayList<>();
                }
                // Photos are added before videos, so with no cover the fallback below picks the
                // first photo, or the first video when there are no photos.
                assets = new ArrayList<>();
                assets.addAll(photos);
                assets.addAll(videos);
                // For asset ids the counts come from the loaded rows; for an album they come from
                // the album's stored totals.
                if (assetIds != null && assetIds.length > 0) {
                    photoCount = photos.size();
                    videoCount = videos.size();
                } else if (album != null) {
                    photoCount = album.getPhotoCount();
                    videoCount = album.getVideoCount();
                }
                if (coverAsset == null && !assets.isEmpty())
                    coverAsset = assets.get(0);
                // The selection is reset to every loaded asset each time this runs, with this
                // dialog registered as the set's callback.
                selectedAssets.clear();
                selectedAssets.setCallback(PhotosShareDialog.this);
                selectedAssets.addAll(assets);
                allPhotosSelected = true;
                // Recommended contacts are ordered by name and filtered by Contact.validName.
                // getFriends passes them to the main adapter together with the friends.
                List<Contact> contacts = new Select().from(Contact.class)
                        .where("Recommended = 1")
                        .orderBy("Name ASC")
                        .execute();
                recommendedContact = new ArrayList<>();
                if (contacts != null) {
                    for (Contact contact : contacts) {
                        if (Contact.validName(contact.name)) {
                            recommendedContact.add(contact);
                        }
                    }
                }
                // Groups assets by album id and collects those ids. Null or empty ids are not
                // filtered out here.
                assetsHash.clear();
                Set<String> albumIds = new HashSet<>();
                for (AssetInterface asset : assets) {
                    albumIds.add(asset.getAlbumId());
                    assetsHash.put(asset.getAlbumId(), asset);
                }
                // For asset ids, the active albums among those ids become the album list, and the
                // first one's title becomes the cover title. The local list shadows the field,
                // hence the qualified name.
                if (assetIds != null && assetIds.length > 0) {
                    List<Album> albums = ModelUtil.searchIn(Album.class, "AlbumId", "Status = 'active'", new ModelUtil.ParamsList(albumIds));
                    coverTitle = !albums.isEmpty() ? albums.get(0).getTitle() : "";
                    PhotosShareDialog.this.albums.addAll(albums);
                } else if (album != null) {
                    PhotosShareDialog.this.albums.clear();
                    PhotosShareDialog.this.albums.add(album);
                    coverTitle = album.getTitle();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (isCancelled()) return;
                super.onPostExecute(aVoid);
                // With assets present, the cover shows the cover asset, title and counts with
                // date. The count-based dialog title is used only for asset-id sharing without an
                // album.
                if (!assets.isEmpty()) {
                    if (album == null) {
                        if (assetIds != null && assetIds.length > 0) {
                            dialogTitle.setText(Util.getString(R.string.share) + " " + Util.getAssetsText(photoCount, videoCount));
                        }
                    }
                    if (coverAsset != null) {
                        coverImage.loadAsset(coverAsset);
                    }
                    coverImage.setCoverTitle(coverTitle);
                    coverImage.setCoverSubtitle(Util.getAssetCountsTextWithDate(getUnformattedDate(), photoCount, videoCount));
                } else {
                    // With no assets: hides the expand control if the layout has one, the
                    // single-asset view and two dividers.
                    View expand = findViewById(R.id.expand);
                    if (expand != null)
                        expand.setVisibility(View.GONE);
                    singlePhoto.setVisibility(View.GONE);
                    findViewById(R.id.divider2).setVisibility(View.GONE);
                    findViewById(R.id.divider3).setVisibility(View.GONE);
                }
                // Single sharing replaces the cover with a thumbnail of the first asset. The title
                // becomes the share word plus photo or video, and the video icon is hidden for a
                // photo.
                if (singlePhotoSharing) {
                    editButton.setVisibility(View.GONE);
                    singlePhoto.setVisibility(View.VISIBLE);
                    coverImage.setVisibility(View.GONE);
                    singlePhoto.clearView();
                    AssetInterface firstAsset = null;
                    if (assets != null && !assets.isEmpty()) {
                        firstAsset = assets.get(0);
                    }
                    if (firstAsset != null) {
                        String sharePhoto = Util.getString(R.string.share);
                        singlePhoto.loadAsset(firstAsset, BaseImageView.size.thumbnail);
                        if (firstAsset instanceof Photo) {
                            sharePhoto += " " + Util.getString(R.string.photo_c);
                            singlePhoto.hideVideoIcon();
                        } else sharePhoto += " " + Util.getString(R.string.video_c);
                        dialogTitle.setText(sharePhoto);
                    }
                }
                // Resets the filter and loads friends only now, because the preselection in
                // getFriends reads assets.
                PhotosShareDialog.this.friendFilter = "";
                getFriends();
            }
        }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    /**
     * Date for the cover subtitle: empty for asset-id sharing, otherwise the album's date or the
     * trip's start. When the album is another kind or absent, the current ISO date is used.
     */
    protected String getUnformattedDate() {
        return (assetIds != null && assetIds.length > 0 ? "" : album != null ? (album instanceof Album ? ((Album) album).getUnformattedDate() :
                album instanceof TripGroupDecorator ? ((TripGroupDecorator) album).getTrip().startedAt : TimeUtil.getISODate()) : TimeUtil.getISODate());

    }

    private void showSearchBar(boolean show) {
        searchView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Album preselection: contributors for contributor and any-other dialogs, invited friends for
     * viewer, swap, journal, memory and card dialogs. Any other type preselects nobody.
     */
    private void setSelectedFriends() {
        switch (dialogType) {
            case TYPE_CONTRIBUTORS:
            case TYPE_ANY_OTHER:
                requestAnyOtherFriendAdapter.setSelectedFriendIdList(album.contributors());
                break;
            case TYPE_VIEWER:
            case TYPE_SWAP:
            case TYPE_JOURNAL:
            case TYPE_MEMORY_ALBUM:
            case TYPE_GENERIC_CARD:
                requestAnyOtherFriendAdapter.setSelectedFriendIdList(album.getInvitedList());
                break;
        }
    }

    public void closeDialog() {
        dismiss();
    }

    /**
     * Callback from the selection set; the work is posted to the UI thread.
     */
    @Override
    public void dataChanged() {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                int selectedAssetCount = selectedAssets.size();
                // With 0 selected this becomes false. The event carries the count, for example 4
                // after deselecting one of 5 assets.
                allPhotosSelected = selectedAssetCount != 0;
                EventBus.getDefault().post(new SwapDialogAssetsSelectedEvent(selectedAssetCount));
            }
        });
    }

    /**
     * Returns the wrapped trip for a trip dialog and null for any other album.
     */
    protected Trip getTrip(AlbumInterface album) {
        if (album instanceof TripGroupDecorator) return ((TripGroupDecorator) album).getTrip();
        return null;
    }

    /**
     * Shares the current selection with one tapped friend or contact. The selection is copied into
     * a new list, so later edits to the set do not change the list the task holds.
     */
    @Override
    public void onRequest(final Model friend) {
        SoundHelper.getInstance().playTap();
        switch (dialogType) {
            // Memory, viewer (and so default) and generic-card dialogs can share across several
            // albums. The card name is the memory or generic-card notification type, or empty for
            // viewer, and the trip flag is set when the first album resolves to a trip.
            case TYPE_MEMORY_ALBUM:
            case TYPE_VIEWER:
            case TYPE_GENERIC_CARD:
                MultiAlbumSharingTask task = null;
                Set<Model> friends = new HashSet<>();
                friends.add(friend);
                MultiAlbumShareController multiAlbumShareController = new MultiAlbumShareController();
                multiAlbumShareController.setAlbums(albums);
                multiAlbumShareController.setSelectedAssets(new ArrayList<>(selectedAssets));
                multiAlbumShareController.setAssetsHash(assetsHash);
                multiAlbumShareController.setSelectedPeople(friends);
                multiAlbumShareController.setFromRequest(false);
                multiAlbumShareController.setCardName(dialogType == TYPE_MEMORY_ALBUM ? States.notificationType.photosMemory.value() : (dialogType == TYPE_GENERIC_CARD ? States.notificationType.genericCard.value() : ""));
                multiAlbumShareController.setSinglePhotoSharing(singlePhotoSharing);
                if (albums != null && !albums.isEmpty()) {
                    Trip trip = Util.getTrip(albums.get(0));
                    if (trip != null) {
                        multiAlbumShareController.setTrip(true);
                    }
                }
                task = new MultiAlbumSharingTask(getContext(), multiAlbumShareController);
                task.executeOnExecutor(ShareAndRequestTaskExecutor.getExecutor());
                break;
            // Journal dialogs use JournalSharingTask, which also receives the notificationId set
            // through setNotificationId.
            case TYPE_JOURNAL:
                JournalSharingTask journalSharingTask = new JournalSharingTask();
                journalSharingTask.setData(getContext(), albums, new ArrayList<>(selectedAssets), assetsHash, notificationId, true, friend);
                journalSharingTask.executeOnExecutor(ShareAndRequestTaskExecutor.getExecutor());
                break;
            // Every other type, such as contributors, swap and any-other, goes through
            // ShareAndRequestController. It is marked as a request, with uploading on and
            // single-photo sharing off.
            default:
                ShareAndRequestController shareAndRequestController = new ShareAndRequestController(album);
                shareAndRequestController.setSelectedAssets(new ArrayList<>(selectedAssets));
                Set<Model> friendList = new HashSet<>();
                friendList.add(friend);
                shareAndRequestController.setSelectedPeople(friendList);
                shareAndRequestController.setFromRequest(true);
                shareAndRequestController.setSinglePhotoSharing(false);
                shareAndRequestController.setShouldUpload(true);
                shareAndRequestController.submit(getContext());
                break;
        }
        AnalyticsLib.track("Share within Shoto - Friends Selected");
    }

    /**
     * True only when the dialog holds a plain Album with this id; a trip, a null album or a null
     * id gives false. The local variable shadows the field.
     */
    protected Boolean albumMatches(String albumId) {
        if (album != null && album instanceof Album) {
            Album album = (Album) this.album;
            return albumId != null && album != null && album.albumId.equals(albumId);
        }
        return false;
    }

    /**
     * Same check for a wrapped trip's tripId. A plain album, a null trip or a null id gives false.
     */
    protected Boolean tripMatches(String tripId) {
        if (album != null && album instanceof TripGroupDecorator) {
            Trip trip = ((TripGroupDecorator) album).getTrip();
            return tripId != null && trip != null && trip.tripId.equals(tripId);
        }
        return false;
    }

    /**
     * Builds the snackbar text from the swapped or shared template. It fills user with the friend
     * or contact first name, empty for any other model, and assets with the counts of the current
     * selection, for example 2 photos and 1 video.
     */
    protected void showSuccessMessage(boolean swapped, Model model) {
        String friendName = model instanceof Friend ? ((Friend) model).getFirstName() :
                model instanceof Contact ? ((Contact) model).getFirstName() : "";
        DynamicLabel.Context context = new DynamicLabel.Context();
        context.put("user", friendName);
        String messageFormat = swapped ? Util.getString(R.string.done_card_snackbar_message_swapped) :
                Util.getString(R.string.done_card_snackbar_message_shared);
        int photoCount = 0, videoCount = 0;
        if (selectedAssets != null) {
            for (AssetInterface asset : selectedAssets) {
                if (asset instanceof Photo) photoCount++;
                else if (asset instanceof Video) videoCount++;
            }
        }
        context.put("assets", Util.getAssetsText_C(photoCount, videoCount));
        DynamicLabel dynamicLabel = new DynamicLabel("", messageFormat, context);
        final String message = dynamicLabel.getBody();
        // The dismiss action adds no handling of its own.
        Util.showInfoSnackbar(container, message, R.string.dismiss, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    /**
     * Handles only results for this dialog's trip. The success flag is updated on every match; a
     * success with a model shows the snackbar, and a failure with a model removes that friend from
     * both lists.
     */
    public void onEvent(TripSharedEvent event) {
        if (tripMatches(event.getTrip().tripId)) {
            hasShownToast = true;
            success = event.getSuccess();
            Model model = event.getModel();
            if (model != null && event.getSuccess()) {
                boolean swapped = dialogType == TYPE_SWAP;
                showSuccessMessage(swapped, event.getModel());
            } else if (model != null) {
                reqFriendsListAdapter.removeModel(model);
                requestAnyOtherFriendAdapter.removeModel(model);
            }
        }
    }

    /**
     * Same handling as the trip handler, for viewer changes on this dialog's plain album.
     */
    public void onEvent(AlbumViewersChangedEvent event) {
        if (albumMatches(event.getAlbum().albumId)) {
            hasShownToast = true;
            success = event.getSuccess();
            Model model = event.getModel();
            if (model != null && event.getSuccess()) {
                boolean swapped = dialogType == TYPE_SWAP;
                showSuccessMessage(swapped, event.getModel());
            } else if (model != null) {
                reqFriendsListAdapter.removeModel(model);
                requestAnyOtherFriendAdapter.removeModel(model);
            }
        }
    }

    /**
     * Only swap dialogs react here. They post AlbumFacesSwapEvent for the element, then show the
     * snackbar or remove the friend as above, with swapped always true in this branch. Unlike the
     * other handlers, this one leaves success and hasShownToast unchanged.
     */
    public void onEvent(ElementRequestedEvent event) {
        if (tripMatches(event.getElementId()) || albumMatches(event.getElementId()))
            if (dialogType == TYPE_SWAP) {
                EventBus.getDefault().post(new AlbumFacesSwapEvent(event.getElementId()));
                Model model = event.getModel();
                if (model != null && event.getSuccess()) {
                    boolean swapped = dialogType == TYPE_SWAP;
                    showSuccessMessage(swapped, event.getModel());
                } else if (model != null) {
                    reqFriendsListAdapter.removeModel(model);
                    requestAnyOtherFriendAdapter.removeModel(model);
                }
            }
    }

    /**
     * In SingleImageActivity, the window keeps its size when the keyboard opens. The controller
     * gets the options but no dialog listener, and setDialogType is called before doYourJob
     * receives the dialogType field.
     */
    private void setSmartShareLayout(SharingOptions sharingOptions) {
        if (getContext() instanceof SingleImageActivity) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
        SmartShareController smartShareController = new SmartShareController(this, forceDisableAdvShare, disableAlbumSmartShare, null);
        smartShareController.setSharingOptions(sharingOptions);
        setDialogType(PhotosShareDialog.TYPE_CONTRIBUTORS);
        smartShareController.doYourJob(assetIds, album, backupPath, dialogType);
    }

    /**
     * Used by the constructors without options: passes the listener and envelope, and for smart
     * invites sets the headers array to {1} before doYourJob.
     */
    protected void setSmartShareLayout() {
        if (getContext() instanceof SingleImageActivity) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
        SmartShareController smartShareController = new SmartShareController(this, forceDisableAdvShare, disableAlbumSmartShare, photoShareDialogListener);
        if (dialogType == TYPE_SMART_INVITE) {
            smartShareController.setArrayHeaders(new int[]{1});
        }
        smartShareController.setEnvelope(envelope);
        setDialogType(PhotosShareDialog.TYPE_CONTRIBUTORS);
        smartShareController.doYourJob(assetIds, album, backupPath, dialogType);
    }


    /**
     * Starts false, set in the private constructor; changed only through the setter below.
     */
    public boolean getShareFacePhotoWithLink() {
        return shareFacePhotoWithLink;
    }

    public void setShareFacePhotoWithLink(boolean shareFacePhotoWithLink) {
        this.shareFacePhotoWithLink = shareFacePhotoWithLink;
    }

    /**
     * Classic layout resource. Subclasses can override it, and every classic-path constructor
     * passes it to setupDefault.
     */
    protected int getLayout() {
        return R.layout.dialog_photos_share;
    }

}
