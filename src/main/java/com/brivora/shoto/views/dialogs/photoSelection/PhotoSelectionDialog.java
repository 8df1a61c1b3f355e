/*
 * A full-screen dialog that shows a grid of photos and videos, lets the user select them by tap,
 * long-press or drag, and shares the selection with chosen people. The constructor only stores the
 * album. onCreate builds the views. Each show() starts getData, which uses the asset list passed
 * in or, when that is empty and a notification id is set, loads assets from the database, then
 * sorts them by date and hands them to the adapter. Selection lives in selectedPhotos,
 * selectedAllPhotos and selectedFriends, which the click, drag, select-all and add-members paths
 * all update. The done button either submits through ShareAndRequestController when friends are
 * chosen, or opens PhotosShareDialog to pick recipients.
 */
package com.brivora.shoto.views.dialogs.photoSelection;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.brivora.shoto.R;
import com.brivora.shoto.SingleImageActivity;
import com.brivora.shoto.adapters.lists.SelectPhotosAdapter;
import com.brivora.shoto.feature.drag.DragTouchListener_1;
import com.brivora.shoto.feature.drag.RvItemClickListener;
import com.brivora.shoto.feature.smartShare.model.SmartShareSettings;
import com.brivora.shoto.feature.smartShare.model.SmartShareType;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.PhotoSelectionDialogCallback;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.controllers.ShareAndRequestController;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.SwapDialogAssetsSelectedEvent;
import com.brivora.shoto.lib.eventbus.events.activities.ToggleEmptyViewForDialogEvent;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.SortUtil;
import com.brivora.shoto.lib.util.StringUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.CenteredLoadingScreen;
import com.brivora.shoto.views.buttons.AlphaBaseButton;
import com.brivora.shoto.views.dialogs.AbstractAppCompatDialog;
import com.brivora.shoto.views.dialogs.AddMembersFromPhotoSelectionDialog;
import com.brivora.shoto.views.dialogs.search.FriendSearchDialog;
import com.brivora.shoto.views.dialogs.sharing.PhotosShareDialog;
import com.brivora.shoto.views.images.BaseAppCompatImageView;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.images.TogglePhotoView;
import com.brivora.shoto.views.images.ToggleVideoView;
import com.brivora.shoto.views.listElements.GridItemDecoration;
import com.brivora.shoto.views.textViews.AlphaBaseText;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
public class PhotoSelectionDialog extends AbstractAppCompatDialog {
    /**
     * Source-only lint annotation for the view-mode constants accepted by setupDialogForViewMode.
     */
    @IntDef({VIEW_MODE_ONLY, VIEW_MODE_AND_SELECT_MODE, SELECT_MODE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PhotoSelectionViewMode {}

    /**
     * Source-only lint annotation for setCardType; the card type picks the analytics "type" on
     * select-all and the share-dialog type in openSmartShare.
     */
    @IntDef({SHARE_AND_GET, TAG_AND_SHARE, VIEW_AND_SHARE, JOURNAL, UNKNOWN})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CardType {}

    /**
     * In openSmartShare, JOURNAL maps to PhotosShareDialog.TYPE_JOURNAL, and SHARE_AND_GET and
     * TAG_AND_SHARE both map to 2. Any other value is passed through as is, so VIEW_AND_SHARE
     * becomes 2 and UNKNOWN becomes 4.
     */
    public static final int SHARE_AND_GET = 0;
    public static final int TAG_AND_SHARE = 1;
    public static final int VIEW_AND_SHARE = 2;
    public static final int JOURNAL = 3;
    public static final int UNKNOWN = 4;

    /**
     * The mode defaults to VIEW_MODE_ONLY; setupDialogForViewMode in this class does nothing with
     * it.
     */
    public static final int VIEW_MODE_ONLY = 0;
    public static final int VIEW_MODE_AND_SELECT_MODE = 1;
    public static final int SELECT_MODE = 2;

    /**
     * Passes theme 0 to the base dialog and only stores state; views are built later in onCreate,
     * and fromRequest is forwarded to the share controller in sharePhotos.
     */
    public PhotoSelectionDialog(Context context, AlbumInterface album, boolean fromRequest) {
        super(context, 0);

        this.album = album;
        this.fromRequest = fromRequest;
    }

    /**
     * Assigned in setupPhotoRecyclerView; handleDrag attaches its touch listener here, so it must
     * run after that setup.
     */
    BaseRecyclerView photoRecyclerView;

    /**
     * Created lazily by getAdapter; setOnClickRecyclerView and the select-all handler use the
     * field directly, so setupPhotoRecyclerView must run first.
     */
    protected SelectPhotosAdapter photoAdapter;
    protected BaseTextView tvSharePhotos;
    protected AlphaBaseText selectAll;
    protected BaseTextView giveTitle;
    protected BaseTextView tvNameCount;
    protected AlphaBaseButton doneButton;
    protected PhotoSelectionDialogCallback photoSelectionDialogCallback;
    /**
     * Read once in setupViews during onCreate, so it must be set before the dialog is first shown.
     */
    protected int photoSelectionViewMode = VIEW_MODE_ONLY;
    protected RelativeLayout rlContainer;

    /**
     * UNKNOWN sends no typed select-all analytics and reaches the default branch in
     * openSmartShare, which passes the raw value 4.
     */
    protected int cardType = PhotoSelectionDialog.UNKNOWN;
    /**
     * The full list shown in the grid; getData may replace it with database results, and
     * select-all copies every element of it into the selection.
     */
    protected List<AssetInterface> assetInterfaces = new ArrayList<>();
    /**
     * Starts as a SetNotifier but is replaced by the adapter's selected set on item clicks and
     * long-presses, and by setSelectedPhotos.
     */
    protected Set<AssetInterface> selectedPhotos = new SetNotifier<>();
    /**
     * Holds Friend or Contact models; when non-empty, the done button shares directly instead of
     * opening the share dialog.
     */
    protected List<Model> selectedFriends = new ArrayList<>();
    protected AlbumInterface album;

    /**
     * Handed unchanged to the add-members dialog.
     */
    protected List<Object> excludedItems = new ArrayList<>();
    /**
     * Used for the title count when it is longer than the loaded list, and as the id list for
     * envelope and shared-photo notifications in getData.
     */
    protected List<String> assetIds = new ArrayList<>();
    protected int smartShareDialogType = 2;
    protected boolean shouldFetchAssetsFromDb = false;
    protected int comingFrom = 4;
    /**
     * Toggled by select-all and recomputed in setSelectedCount. If it is true when data finishes
     * loading, getData preselects every asset.
     */
    protected boolean selectedAllPhotos = false;
    protected boolean isTagShare = false;
    /**
     * When true, dismiss also plays the slide-down animation.
     */
    protected boolean slidedUpManually = false;

    /**
     * A single instance with flag true is posted on item clicks; dismiss posts a separate instance
     * with flag false.
     */
    protected ToggleEmptyViewForDialogEvent emptyViewForDialogEvent = new ToggleEmptyViewForDialogEvent(true);

    /**
     * Set once the add-members dialog opens and read through isAddMemberIsOpened; nothing in this
     * class clears it.
     */
    boolean addMemberIsOpened = false;
    /**
     * An empty string means no kind. It is compared with equals and isEmpty, so it must not be
     * null.
     */
    String notificationKind = "";

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    /**
     * Only used by getData, and only when no asset list was supplied.
     */
    private String notificationId;

    boolean fromRequest = false;

    /**
     * Comes from SwapDialogAssetsSelectedEvent and decides whether the done button is activated.
     */
    int givePhotoCount;
    protected Notification notification;
    int photoColumnsToShow = Util.getNumberOfGridColumns();
    int PADDING = Util.getCellPadding();

    /**
     * Initial thumbnail dimensions; onCreate overwrites both with a square size before the adapter
     * sees them.
     */
    int ITEM_WIDTH = BaseImageView.size.getImageDimensions(BaseImageView.size.thumbnail).getWidth();
    int ITEM_HEIGHT = BaseImageView.size.getImageDimensions(BaseImageView.size.thumbnail).getHeight();

    /**
     * Analytics "Type" property filled by setEventType; it stays empty when the notification kind
     * matches none of its cases.
     */
    String eventTypeVal = "";
    CenteredLoadingScreen centeredLoadingScreen;
    /**
     * Created in handleDrag; a long-press starts a drag selection through it.
     */
    DragTouchListener_1 dtl;
    String timeText = Util.getString(R.string.default_timer);
    private boolean disableDisappearingShare = false;
    /**
     * Default smart-share settings passed to the controller on share.
     */
    private HashMap<SmartShareSettings, Boolean> smartSettings = SmartShareSettings.getDefault();

    /**
     * Returns the same adapter on every call, creating it on first use.
     */
    protected SelectPhotosAdapter getAdapter() {
        if (photoAdapter == null) {
            photoAdapter = new SelectPhotosAdapter();
        }
        return photoAdapter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ITEM_WIDTH = Util.getPhotoThumbWidth(Util.dpToPx(20));
        ITEM_HEIGHT = ITEM_WIDTH;
        setupDefault(getLayout());
        setupViews();
    }

    @Override
    protected void setupDefault(int layout) {
        getWindow().setBackgroundDrawable(new ColorDrawable(Util.getColor(R.color.transparent)));
        setContentView(layout);
        setCancelable(true);
        makeFullScreen();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        EventBus.getDefault().register(this);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void show() {
        super.show();
        getData();
    }

    /**
     * The order matters. The loading screen starts first. The recycler view and adapter come
     * before handleDrag and setOnClickRecyclerView, which use them. giveTitle and tvSharePhotos
     * are looked up before the first updateTitleText, which writes to both.
     */
    protected void setupViews() {
        setupLoadingScreen();
        setupPhotoRecyclerView();
        rlContainer = findViewById(R.id.container);
        selectAll = findViewById(R.id.selectAll);
        tvNameCount = findViewById(R.id.tv_name_count);

        // Toggles between selecting every asset and clearing the selection. It changes the set in
        // place, then refreshes labels and redraws the grid.
        selectAll.setOnClickListener(view -> {
            String analyticsKey;
            if (!selectedAllPhotos) {
                //select all
                selectedAllPhotos = true;
                selectedPhotos.addAll(assetInterfaces);
                AnalyticsLib.track("Share within Shoto - All Toggled");
                analyticsKey = "composewindowselectall";
            } else {
                //deselect
                selectedAllPhotos = false;
                selectedPhotos.clear();
                AnalyticsLib.track("Share within Shoto - None Toggled");
                analyticsKey = "composewindowdeselectall";
            }

            updateTitleText();
            PhotoSelectionDialog.this.setSelectAllText();
            photoAdapter.notifyDataSetChanged();

            // Only the three share card types send the typed event; JOURNAL and UNKNOWN send only
            // the toggle event above.
            switch (cardType) {
                case SHARE_AND_GET:
                    AnalyticsLib.track(analyticsKey, new EventProperties("type", Util.getString(R.string.share_and_get)));
                    break;
                case TAG_AND_SHARE:
                    AnalyticsLib.track(analyticsKey, new EventProperties("type", Util.getString(R.string.tag_and_share)));
                    break;
                case VIEW_AND_SHARE:
                    AnalyticsLib.track(analyticsKey, new EventProperties("type", Util.getString(R.string.view_and_share)));
                    break;
            }
        });

        // Tapping the recipient label opens the add-members dialog.
        tvNameCount.setOnClickListener(v -> {
            handleTvNameOnClick();
        });
        giveTitle = findViewById(R.id.giveTitle);
        tvSharePhotos = findViewById(R.id.tv_share_photos);

        updateTitleText();

        ((BaseAppCompatImageView) findViewById(R.id.backButton)).setOnClickListener((view) -> {
            PhotoSelectionDialog.this.dismiss();
        });

        doneButton = findViewById(R.id.doneButton);

        // The layout may lack a done button, so it is null-checked.
        if (doneButton != null) {
            doneButton.setOnClickListener(view -> {
                                                      // With recipients chosen, the callback is told
                                                      // first, then the share is submitted and the dialog
                                                      // closes. With none chosen, the share dialog opens
                                                      // to pick recipients.
                                                      if (selectedFriends.size() > 0) {
                                                          if (photoSelectionDialogCallback != null) {
                                                              photoSelectionDialogCallback.onDone();
                                                          }
                                                          sharePhotos();

                                                          dismiss();
                                                      } else {
                                                          openSmartShare();
                                                      }
                                                  }
            );

        }

        setupDialogForViewMode(photoSelectionViewMode);
        handleDrag();
        setOnClickRecyclerView();
    }

    /**
     * Opens the add-members dialog. friendSet is a SetNotifier seeded from selectedFriends, and
     * its callback clears and refills the selectedFriends list in place on each change. The final
     * callback replaces the list with the dialog's result and refreshes the count, select-all and
     * name labels.
     */
    protected void handleTvNameOnClick() {
        final AddMembersFromPhotoSelectionDialog addMembersFromPhotoSelectionDialog = new AddMembersFromPhotoSelectionDialog(getContext(),
                                                                                                                             0,
                                                                                                                             new int[]{0, 1});
        addMembersFromPhotoSelectionDialog.setExcludedItems(excludedItems);
        addMembersFromPhotoSelectionDialog.setAlbumInterface(album);
        addMembersFromPhotoSelectionDialog.setAssetInterfaces(assetInterfaces);
        addMembersFromPhotoSelectionDialog.setSmartShareDialogType(PhotosShareDialog.TYPE_DONE);

        SetNotifier<Model> friendSet = new SetNotifier<>();
        friendSet.addAll(selectedFriends);
        friendSet.setCallback(() -> {
            selectedFriends.clear();
            selectedFriends.addAll(friendSet);
        });

        addMembersFromPhotoSelectionDialog.setSelectedFriends(friendSet);
        addMembersFromPhotoSelectionDialog.setComingFrom(FriendSearchDialog.PHOTO_SELECTION_DIALOG);
        addMembersFromPhotoSelectionDialog.slideUp();
        addMembersFromPhotoSelectionDialog.doYourJob();
        addMembersFromPhotoSelectionDialog.setCallback(selectedFriends -> {
            PhotoSelectionDialog.this.selectedFriends = selectedFriends;
            setSelectedCount();
            setSelectAllText();
            setFriendName();
        });

        if (photoSelectionDialogCallback != null) {
            photoSelectionDialogCallback.onAddMemberClicked();
        }

        addMemberIsOpened = true;
        AnalyticsLib.track("Albumsharedpeopleviewnew", new EventProperties(Util.getString(R.string.source), "photocomposewindow"));
    }

    /**
     * The whole adapter asset list goes through GlobalCache rather than the Intent, and only the
     * tapped asset's id travels as an extra. Any exception, such as a position outside the list,
     * is reported and swallowed.
     */
    protected void openFullPhotoScreen(int position) {
        try {
            Intent intent = new Intent(getContext(), SingleImageActivity.class);
            List<AssetInterface> allAssets = photoAdapter.getAllAssets();

            GlobalCache.getInstance().setSingleImageViewAssets(allAssets);
            intent.putExtra(States.extras.currentPhotoId.value(), allAssets.get(position).getAssetId());
            intent.putExtra(States.extras.fromRouting.value(), true);
            intent.putExtra(States.extras.reverse.value(), true);

            getContext().startActivity(intent);
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

    /**
     * Wires tap, selection-tap and long-press handling for grid items.
     */
    protected void setOnClickRecyclerView() {
        photoAdapter.setClickListener(new RvItemClickListener() {
            @Override
            public void onItemClickOnNoSelectedAssets(View view, int position) {
                // Opens the viewer only while nothing is selected.
                if (selectedPhotos.size() == 0) {
                    openFullPhotoScreen(position);
                    EventBus.getDefault().post(emptyViewForDialogEvent);
                }
            }

            @Override
            public void onItemClick(View view, int position) {
                // After this the field refers to the adapter's own selected set, so later changes
                // to either are shared.
                selectedPhotos = photoAdapter.getSelectedAssets();
                setSelectedCount();
                EventBus.getDefault().post(emptyViewForDialogEvent);
                final EventProperties eventProperties1 = new EventProperties();
                eventProperties1.put(Util.getString(R.string.source), "Photo Compose Window");
                eventProperties1.put("Type", eventTypeVal);
                AnalyticsLib.track("Share within Shoto - Photos Toggled", eventProperties1);
            }

            // Long-press toggles the pressed asset only if it belongs to the user; received assets
            // show a toast instead. Whenever a view holder is supplied, it then starts a drag
            // selection from this position. It always returns false.
            @Override
            public boolean onItemLongClick(View view, int position, @Nullable RecyclerView.ViewHolder sharedViewHolder) {
                boolean retval = false;
                if (sharedViewHolder != null) {
                    SelectPhotosAdapter.ViewHolder selectedPhotoHolder = (SelectPhotosAdapter.ViewHolder) sharedViewHolder;

                    TogglePhotoView toggle = selectedPhotoHolder.getToggleImageView();
                    ToggleVideoView toggleVideoView = selectedPhotoHolder.getToggleVideoView();

                    if (toggle != null || toggleVideoView != null) {
                        LogUtil.print("Drag onItemLongClick long press adapter position:" + sharedViewHolder.getAdapterPosition());
                        // This indexes the adapter's position list, and the instanceof check skips
                        // entries there that are not assets.
                        Object asset = photoAdapter.getPositionList().get(position);
                        AssetInterface assetInterface;
                        if (asset instanceof AssetInterface) {
                            assetInterface = (AssetInterface) asset;
                            if (assetInterface != null && assetInterface.isUsers()) {
                                if (toggle != null) {
                                    toggle.toggle();
                                } else {
                                    toggleVideoView.toggle();
                                }
                            } else {
                                ToastUtil.makeShortToast(Util.getString(R.string.cannot_share_received_photo_video));
                            }

                        }
                        selectedPhotos = photoAdapter.getSelectedAssets();
                        setSelectedCount();
                    }

                    dtl.startDragSelection(position);
                }
                EventProperties eventProperties1 = new EventProperties();
                eventProperties1.put(Util.getString(R.string.source), "Photo view window");
                eventProperties1.put("Type", eventTypeVal);
                AnalyticsLib.track("longpressphotoselection", eventProperties1);
                return retval;
            }
        });
    }

    /**
     * Does nothing when no asset is selected. Ids are collected in the set's iteration order. The
     * card type is mapped as in the constants, so for example TAG_AND_SHARE gives 2 and JOURNAL
     * gives TYPE_JOURNAL. Once the share dialog reports that sharing started, onBackPressed closes
     * this dialog.
     */
    protected void openSmartShare() {
        if (photoAdapter.getSelectedAssets() == null || photoAdapter.getSelectedAssets().size() <= 0) return;
        final String[] photoIds = new String[photoAdapter.getSelectedAssets().size()];
        int index = 0;
        for (AssetInterface selectedAsset : photoAdapter.getSelectedAssets()) {
            photoIds[index] = selectedAsset.getAssetId();
            index++;
        }

        final int smartShareDialogTyp;

        int cardTyp = cardType;
        if (cardTyp == PhotoSelectionDialog.JOURNAL) {
            smartShareDialogTyp = PhotosShareDialog.TYPE_JOURNAL;
        } else {
            switch (cardTyp) {
                case PhotoSelectionDialog.TAG_AND_SHARE:
                case PhotoSelectionDialog.SHARE_AND_GET:
                    smartShareDialogTyp = 2;
                    break;
                default:
                    smartShareDialogTyp = cardTyp;
                    break;
            }
        }

        PhotosShareDialog dialog = new PhotosShareDialog(getContext(), album, photoIds, smartShareDialogTyp, new PhotosShareDialog.PhotoShareDialogListener() {
            @Override
            public void shareStarted(final List<Object> receivingFriends) {
                onBackPressed();
            }

            @Override
            public void onAdvanceSettingsScreenOpened(boolean isAdvanceOpenedBeforeShare, boolean isFromRetake) {

            }

            @Override
            public void onMembersAddedInEvent(PhotosShareDialog smartShareDialog, boolean success) {

            }
        }, false, true);

        dialog.slideUp();
    }

    public void setTagShare(boolean tagShare) {
        isTagShare = tagShare;
    }

    /**
     * Copies the selected assets into a new list and the friends into a HashSet, so equal entries
     * in selectedFriends collapse into one. View-and-share is enabled for the VIEW_AND_SHARE card
     * or for the face-tagged and face-reminder notification kinds, and the controller then submits
     * with this dialog's context.
     */
    protected void sharePhotos() {
        ShareAndRequestController controller = new ShareAndRequestController(album);
        controller.setSelectedAssets(new ArrayList<>(selectedPhotos));
        Set<Model> friendSet = new HashSet<>();
        friendSet.addAll(selectedFriends);
        controller.setSelectedPeople(friendSet);
        controller.setFromRequest(fromRequest);
        controller.setSinglePhotoSharing(false);
        controller.setShouldUpload(true);
        controller.setTagShare(isTagShare);
        controller.setSmartShareSettings(smartSettings);

        if (cardType == PhotoSelectionDialog.VIEW_AND_SHARE ||
            notificationKind.equals(States.notificationType.face_tagged_photos.value()) ||
            notificationKind.equals(States.notificationType.facePhotosReminder.value())){
                controller.setViewAndShare(true);
        }

        controller.submit(getContext());
        //track
        String source = Util.getString(R.string.activity);

        AnalyticsLib.track("photosshared", new EventProperties("Tab", source));
    }

    /**
     * With nothing selected, the title shows the larger of the id count and the loaded count, so
     * 12 ids and 10 loaded assets give "12 photos". The done button is made INVISIBLE rather than
     * GONE, so it keeps its layout space.
     */
    protected void updateTitleText() {
        int selectedCount = selectedPhotos.size();
        String msg;
        if (selectedPhotos.size() == 0) {
            msg = (((assetIds.size() >= assetInterfaces.size()) ? assetIds : assetInterfaces).size()) + " " + Util.getString(R.string.photos);
        } else {
            msg = selectedCount + " " + Util.getString(R.string.photos_selected);

        }
        giveTitle.setText(msg);
        if (doneButton != null) {
            if (selectedPhotos.isEmpty()) {
                doneButton.setVisibility(View.INVISIBLE);
            } else {
                doneButton.setVisibility(View.VISIBLE);
            }
        }

        // The subtitle only switches once at least one recipient is chosen.
        if (selectedFriends.isEmpty()) {
            tvSharePhotos.setText(Util.getString(R.string.select_and_share_photos));
        } else {
            tvSharePhotos.setText(Util.getString(R.string.share_photos_with));
        }
    }

    protected void setSelectAllText() {
        if (selectedAllPhotos) {
            selectAll.setText(Util.getString(R.string.deselect_all));
        } else {
            selectAll.setText(Util.getString(R.string.select_all));
        }
    }

    /**
     * Builds the grid with photoColumnsToShow columns and attaches the shared adapter with the
     * square cell size.
     */
    protected void setupPhotoRecyclerView() {
        photoRecyclerView = findViewById(R.id.photoList);
        GridLayoutManager layoutManager = new GridLayoutManager(photoRecyclerView.getContext(), photoColumnsToShow);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            // With setShowHeaders(false) below, items normally span one column, and only view type
            // 3 takes a full row.
            @Override
            public int getSpanSize(int position) {
                // header rows span the whole grid
                return (photoAdapter.getItemViewType(position) == 3) ? photoColumnsToShow : 1;
            }
        });
        photoRecyclerView.setLayoutManager(layoutManager);
        // With no item animator, rebinds after selection changes show no change animation.
        photoRecyclerView.setItemAnimator(null);
        photoRecyclerView.addItemDecoration(new GridItemDecoration(Util.getCellPadding(), true));

        photoAdapter = getAdapter();
        photoAdapter.setShowHeaders(false);
        photoAdapter.setDimentions(ITEM_WIDTH, ITEM_HEIGHT);
        photoRecyclerView.setAdapter(photoAdapter);
    }

    /**
     * Runs the load on DialogLoaderExecutor. A database lookup happens only when no assets were
     * supplied and a notification id is set. Album kinds load the sender's active photos, then
     * videos, from the notification's album, but only if that album is active. Trip kinds query
     * across the trip's album ids. Envelope and shared-photo kinds look up assetIds. The result is
     * then sorted by date, which also fills photosSortKeys.
     */
    protected void getData() {
        new VoidTask() {
            HashArrayList<Object, AssetInterface> arrayList;
            List<Object> photosSortKeys = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... voids) {
                if ((PhotoSelectionDialog.this.assetInterfaces == null || PhotoSelectionDialog.this.assetInterfaces.isEmpty())
                    && !TextUtils.isEmpty(notificationId)) {

                    // This local notification shadows the field, so setFriendName still sees only
                    // what setNotification supplied.
                    Notification notification = Notification.searchById(notificationId);
                    final List<Photo> photos;
                    final List<Video> videos;

                    if (notification.kind(States.notificationType.albumInvite) || notification.kind(States.notificationType.photosAdded)) {
                        album = notification.getAlbum();
                        if (album != null && ((Album) album).status(States.status.active)) {
                            assetInterfaces = new ArrayList<>();
                            photos =
                                    new Select()
                                            .from(Photo.class)
                                            .where("Status = 'active' AND AlbumId = ? AND UserId = ?",
                                                   notification.targetId,
                                                   notification.subjectId
                                            ).execute();

                            assetInterfaces.addAll(photos);

                            videos =
                                    new Select()
                                            .from(Video.class)
                                            .where("Status = 'active' AND AlbumId = ? AND UserId = ?",
                                                   notification.targetId,
                                                   notification.subjectId
                                            )
                                            .execute();

                            assetInterfaces.addAll(videos);
                        } else {
                            // Returning here leaves arrayList null, so onPostExecute keeps the
                            // current selection and hands null to setData.
                            return null;
                        }
                    } else if (notification.kind(States.notificationType.tripPhotosAdded) || notification.kind(States.notificationType.tripInvite)) {
                        Trip trip = notification.getTrip();
                        if (trip == null) return null;
                        assetInterfaces = new ArrayList<>();

                        // The trip's album ids are joined into a comma-separated string and placed
                        // inside the IN clause.
                        String str = StringUtil.toCommaSeparatedString(trip.getAlbumIdsJSON());

                        photos =
                                new Select()
                                        .from(Photo.class)
                                        .where("Status = 'active' AND UserId = ? AND AlbumId IN(" + str + ")",
                                               notification.subjectId)
                                        .execute();
                        assetInterfaces.addAll(photos);

                        videos =
                                new Select()
                                        .from(Video.class)
                                        .where("Status = 'active' AND UserId = ? AND  AlbumId IN(" + str + ")",
                                               notification.subjectId)
                                        .execute();

                        assetInterfaces.addAll(videos);
                    } else if (notification.kind(States.notificationType.envelopePhotosAdded) || notification.kind(States.notificationType.sharedPhoto)) {
                        photos = ModelUtil.searchIn(Photo.class,
                                                    "PhotoId",
                                                    "Status = '" + States.status.active.value() + "'",
                                                    new ModelUtil.ParamsList(assetIds)
                        );
                        videos = ModelUtil.searchIn(Video.class,
                                                    "VideoId",
                                                    "Status = '" + States.status.active.value() + "'",
                                                    new ModelUtil.ParamsList(assetIds)
                        );

                        assetInterfaces.clear();
                        assetInterfaces.addAll(photos);
                        assetInterfaces.addAll(videos);
                        album = notification.getAlbum();

                    }
                }
                arrayList = SortUtil.sortDataByDate(assetInterfaces, photosSortKeys);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (arrayList != null) {
                    if (selectedPhotos == null)
                        selectedPhotos = new SetNotifier<>();

                    selectedPhotos.clear();
                    if (selectedAllPhotos) {
                        selectedPhotos.addAll(assetInterfaces);
                    }
                }
                setSelectedCount();
                setSelectAllText();
                PhotoSelectionDialog.this.centeredLoadingScreen.stopLoading();
                PhotoSelectionDialog.this.photoAdapter.setData(arrayList, photosSortKeys, selectedPhotos);
                setFriendName();
            }
        }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    /**
     * The label uses the first recipient's name from Friend or Contact, or the "you" string for
     * any other model. With no recipients, it shows "you" only for an envelope notification sent
     * by the current user and is otherwise blank. With more than one recipient, the rest are
     * counted, so three friends give the first name plus "2".
     */
    protected void setFriendName() {
        String name1 = "", defaultName = Util.getString(R.string.you);
        String name2 = "";
        if (!selectedFriends.isEmpty()) {
            if (selectedFriends.get(0) instanceof Friend) {
                name1 = ((Friend) selectedFriends.get(0)).getFancyName();
            } else if (selectedFriends.get(0) instanceof Contact) {
                name1 = ((Contact) selectedFriends.get(0)).getFancyName();
            } else {
                name1 = defaultName;
            }
        } else {
            if (notification != null) {
                name1 = "";
                if (notification.kind(States.notificationType.envelopePhotosAdded)) {
                    if (notification.subjectId.equals(Constants.user_id())) {
                        name1 = defaultName;
                    }
                } else if (notification.kind(States.notificationType.tripPhotosAdded)) {

                }
            }
            tvSharePhotos.setText(Util.getString(R.string.select_and_share_photos));
        }

        if (selectedFriends.size() > 1) {
            name2 = String.valueOf(selectedFriends.size() - 1);
            name1 = Util.getString(R.string.compose_window_friends_name, name1,name2);
        }
        tvNameCount.setText(name1);
    }

    /**
     * The spinner started here is stopped in getData's onPostExecute.
     */
    private void setupLoadingScreen() {
        centeredLoadingScreen = findViewById(R.id.loadingScreen);
        centeredLoadingScreen.startLoading();
    }

    /**
     * Refreshes the title, then recomputes the select-all flag with containsAll. Against an empty
     * asset list containsAll is true, so the label reads deselect-all.
     */
    protected void setSelectedCount() {
        updateTitleText();
        selectedAllPhotos = selectedPhotos.containsAll(assetInterfaces);
        setSelectAllText();
    }

    /**
     * Called through EventBus, possibly off the UI thread, so view changes are posted to the UI
     * thread. It returns early when the layout has no done button.
     */
    public void onEvent(SwapDialogAssetsSelectedEvent event) {
        if (doneButton == null) return;
        ThreadUtil.postToUiThread(() -> {
                                      givePhotoCount = event.getSelectedCount();
                                      setSelectedCount();

                                      if (givePhotoCount > 0) {
                                          doneButton.activate();
                                      } else {
                                          doneButton.deactivate();
                                      }
                                  }
        );
    }

    /**
     * Stores the caller's list itself; handleTvNameOnClick later clears and refills that same
     * list.
     */
    public void setSelectedFriends(List<Model> selectedFriends) {
        this.selectedFriends = selectedFriends;
    }

    /**
     * Only affects preselection if set before getData's onPostExecute runs.
     */
    public void setSelectedAllPhotos(boolean selectedAllPhotos) {
        this.selectedAllPhotos = selectedAllPhotos;
    }

    /**
     * A non-empty list here makes getData skip the database lookup.
     */
    public void setAssetInterfaces(List<AssetInterface> assetInterfaces) {
        this.assetInterfaces = assetInterfaces;
    }

    public void setExcludedItems(List<Object> excludedItems) {
        this.excludedItems = excludedItems;
    }

    public void setSelectAll(AlphaBaseText selectAll) {
        this.selectAll = selectAll;
    }

    /**
     * The caller's set is cleared in place when loading finishes, unless select-all is set, in
     * which case it is refilled with every asset.
     */
    public void setSelectedPhotos(Set<AssetInterface> selectedPhotos) {
        this.selectedPhotos = selectedPhotos;
    }

    public void setAlbum(AlbumInterface album) {
        this.album = album;
    }

    public void setSmartShareDialogType(int smartShareDialogType) {
        this.smartShareDialogType = smartShareDialogType;
    }

    public void setFromRequest(boolean fromRequest) {
        this.fromRequest = fromRequest;
    }

    public void setComingFrom(int comingFrom) {
        this.comingFrom = comingFrom;
    }

    public void setPhotoSelectionViewMode(int photoSelectionViewMode) {
        this.photoSelectionViewMode = photoSelectionViewMode;
    }

    public void setPhotoSelectionDialogCallback(PhotoSelectionDialogCallback photoSelectionDialogCallback) {
        this.photoSelectionDialogCallback = photoSelectionDialogCallback;
    }

    public boolean isAddMemberIsOpened() {
        return addMemberIsOpened;
    }

    public void setShouldFetchAssetsFromDb(boolean shouldFetchAssetsFromDb) {
        this.shouldFetchAssetsFromDb = shouldFetchAssetsFromDb;
    }

    /**
     * Drives the title count and the envelope and shared-photo lookup, so it must be set before
     * show.
     */
    public void setAssetIds(List<String> assetIds) {
        this.assetIds = assetIds;
    }


    /**
     * Layout that onCreate inflates through setupDefault; it must contain every view id setupViews
     * looks up.
     */
    public int getLayout() {
        return R.layout.photo_selection_dialog;
    }

    /**
     * Hook called at the end of setupViews; empty here.
     */
    protected void setupDialogForViewMode(@PhotoSelectionViewMode int photoSelectionViewMode) {

    }

    /**
     * Uses an 80dp touch-region offset, negative at the bottom and positive at the top. Each drag
     * selects or deselects the range from start to end, following whether the last position ended
     * up selected.
     */
    protected void handleDrag() {
        dtl = new DragTouchListener_1();
        int offset = (int) Util.convertDpToPixel(80, getContext());
        dtl.setTouchRegionBottomOffset(-offset);
        dtl.setTouchRegionTopOffset(offset);
        dtl.withSelectListener((startPosition, endPosition, lastPositionIsSelected) -> {
            LogUtil.print("DRAG  start:" + startPosition + ",end:" + endPosition + ",isSelected:" + lastPositionIsSelected);
            photoAdapter.selectRange(startPosition, endPosition, lastPositionIsSelected);
        });

        photoRecyclerView.addOnItemTouchListener(dtl);
    }

    /**
     * show() runs first, which also starts a reload, so rlContainer exists before the slide-up
     * animation. The flag makes dismiss animate down.
     */
    public void slideUpManually() {
        show();
        slidedUpManually = true;
        Animation slideUpIn = AnimationUtils.loadAnimation(CustomApplication.getContext(), R.anim.fragment_slide_up);
        rlContainer.startAnimation(slideUpIn);
    }

    /**
     * Called from dismiss after the base dismiss when the dialog was slid up manually.
     */
    public void slideDownManually() {
        Animation slideDownIn = AnimationUtils.loadAnimation(CustomApplication.getContext(), R.anim.fragment_slide_down);
        rlContainer.startAnimation(slideDownIn);
    }

    public int getCardType() {
        return cardType;
    }

    /**
     * The three share card types turn disappearing share off. JOURNAL and UNKNOWN leave the
     * earlier value unchanged rather than resetting it.
     */
    public void setCardType(@CardType int cardType) {
        this.cardType = cardType;

        if (cardType == SHARE_AND_GET || cardType == TAG_AND_SHARE || cardType == VIEW_AND_SHARE)
            setDisableDisappearingShare(true);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (slidedUpManually) {
            slideDownManually();
        }

        ToggleEmptyViewForDialogEvent event = new ToggleEmptyViewForDialogEvent(false);
        event.setQuickDismiss(true);
        EventBus.getDefault().post(event);
    }

    /**
     * Sets the analytics type right away. A null kind would throw in setEventType when isEmpty is
     * called.
     */
    public void setNotificationKind(String notificationKind) {
        this.notificationKind = notificationKind;

        setEventType();
    }

    /**
     * Maps the notification kind to an analytics type string; a kind matching none of the cases
     * leaves the previous value.
     */
    public void setEventType() {
        if (!notificationKind.isEmpty()) {
            if (notificationKind.equals(States.notificationType.swappable_journal.value())) {
                eventTypeVal = Util.getString(R.string.share_and_get);
            } else if (notificationKind.equals(States.notificationType.photosAdded.value())) {
                eventTypeVal = Util.getString(R.string.share_and_get);
            } else if (notificationKind.equals(States.notificationType.face_tagged_photos.value())) {
                eventTypeVal = Util.getString(R.string.view_and_share);
            } else if (notificationKind.equals(States.notificationType.faces_found.value())) {
                eventTypeVal = Util.getString(R.string.tag_and_share);
            }
        }
    }

    public void setNotification(Notification notification) {
        this.notification = notification;
    }

    @Override
    public void cancel() {
        super.cancel();
    }

    public void setDisableDisappearingShare(boolean disableDisappearingShare) {
        this.disableDisappearingShare = disableDisappearingShare;
    }

    /**
     * Sends one analytics event per known smart-share option; other types send nothing.
     */
    private void sendAnalyticsOnTagClicked(SmartShareType smartShareType) {
        String trigger = "view_mode_popup";
        switch (smartShareType) {
            case SMART_OPTIONS:
                AnalyticsLib.track("SS_StorySettingTapped", new EventProperties("Trigger", trigger));
                break;
            case QUALITY_OPTIONS:
                AnalyticsLib.track("SS_HighResolutionSettingTapped", new EventProperties("Trigger", trigger));
                break;
            case PUBLIC_OPTIONS:
                AnalyticsLib.track("SS_ShotoPublicSettingTapped", new EventProperties("Trigger", trigger));
                break;
        }
    }


    @Override
    protected int getGravity() {
        return Gravity.BOTTOM;
    }
}
