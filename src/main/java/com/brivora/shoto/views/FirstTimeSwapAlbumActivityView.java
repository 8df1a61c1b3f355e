/*
 * Shows a first-time share-and-get card for one album. The card has a sectioned photo grid whose
 * assets all start selected, a header naming the matched friends, and one action button. The
 * button is active only while at least one asset and at least one friend are selected. Pressing it
 * hands both selections, the album, the smart-share settings and the notification id to a
 * ShareAndRequestController and submits it. Long-pressing a thumbnail turns on editing, toggles
 * that item and starts drag selection. Event-bus events naming this card's album or trip hide the
 * card, and an add-member event replaces the friend selection; setData must run before a share or
 * any of these id checks.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.AssetTimelineAdapter;
import com.brivora.shoto.adapters.lists.albums.AlbumViewSectionedPhotosAdapter;
import com.brivora.shoto.adapters.lists.data.PhotoAdapterData;
import com.brivora.shoto.feature.drag.DragTouchListener_1;
import com.brivora.shoto.feature.smartShare.model.SmartShareSettings;
import com.brivora.shoto.feature.smartShare.model.SmartShareType;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.SoundHelper;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.controllers.ShareAndRequestController;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumViewersChangedEvent;
import com.brivora.shoto.lib.eventbus.events.ElementRequestedEvent;
import com.brivora.shoto.lib.eventbus.events.TripSharedEvent;
import com.brivora.shoto.lib.eventbus.events.addMember.AddMemberEvent;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.views.buttons.SpinnerButton;
import com.brivora.shoto.views.images.ToggleGalleryPhotoView;
import com.brivora.shoto.views.images.ToggleGalleryVideoView;
import com.brivora.shoto.views.layoutManagers.BaseGridlayoutManager;
import com.brivora.shoto.views.listElements.OnlyPhotosGridItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FirstTimeSwapAlbumActivityView extends RelativeLayout {


    /**
     * Smart-share options handed unchanged to the controller on submit; they start from
     * SmartShareSettings defaults and no method here changes them.
     */
    protected HashMap < SmartShareSettings, Boolean > smartSettings = SmartShareSettings.getDefault();
    BaseRecyclerView recyclerView;

    AlbumViewSectionedPhotosAdapter sectionPhotosAdapter;
    View bottomText;
    SpinnerButton actionButton;
    DragTouchListener_1 dtl;
    AlbumInterface album;
    List < AssetInterface > assets;
    List<Model> matchedFriends;
    String timeText = Util.getString(R.string.default_timer);
    public long getTime() {
        return TimeUtil.parseDuration(timeText);
    }
    /**
     * Friends the share goes to. Its callback, set in init, activates the action button only when
     * both this set and the adapter's selected assets are non-empty. setData fills it with every
     * matched friend, and an AddMemberEvent replaces its contents.
     */
    SetNotifier<Model> selectedFriends;

    /**
     * Forwarded to the controller on submit, so it must be set before the button is pressed; it
     * stays null otherwise.
     */
    String notificationId;


    public FirstTimeSwapAlbumActivityView(Context context) {
        super(context);
        init(context);
    }

    public FirstTimeSwapAlbumActivityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected int getLayout() {
        return R.layout.view_first_time_swap_album_activity;
    }

    /**
     * Inflates the layout, then wires the button, the friend set, the grid and the drag handling.
     * The adapter must exist before handleDrag2 runs, because handleDrag2 installs the adapter's
     * click listener. The view registers on the event bus here as well as in onAttachedToWindow.
     */
    protected void init(Context context) {
        LayoutInflater.from(context).inflate(getLayout(), this, true);
        bottomText = findViewById(R.id.bottomText);
        recyclerView = findViewById(R.id.recyclerView);

        actionButton = findViewById(R.id.actionButton);
        actionButton.setTextSize(16);
        actionButton.stopLoading();
        actionButton.activate();
        actionButton.setBackgroundResource(R.drawable.button_blue_gradient);
        actionButton.setText(Util.getString(R.string.share_and_get_photos));
        actionButton.setGravity(Gravity.CENTER);
        // A tap shows the spinner and plays the tap sound before the share runs, and the grid
        // leaves editing mode afterwards.
        actionButton.setOnClickListener(v -> {
            actionButton.startLoading();
            SoundHelper.getInstance().playTap();
            shareAndRequestPhotos();

            if (isEditable()) {
                sectionPhotosAdapter.setEditable(false);
            }
        });

        selectedFriends = new SetNotifier<>();
        selectedFriends.setCallback(() -> {
            // For example, with three friends chosen and no assets selected, the button stays
            // inactive.
            final Set<AssetInterface> assets = sectionPhotosAdapter.getSelectedList();
            if(selectedFriends.size() == 0 || assets.size() == 0){
                actionButton.deactivate();
            }else{
                actionButton.activate();
            }
        });

        // The column count from Util is also the span used for full-width rows in
        // getCustomSpanSize, so the two must stay in step.
        BaseGridlayoutManager layoutManager = new BaseGridlayoutManager(getContext(), Util.getNumberOfGridColumns());
        recyclerView.setLayoutManager(layoutManager);

        sectionPhotosAdapter = new AlbumViewSectionedPhotosAdapter();
        sectionPhotosAdapter.setShouldShowMatchedUsers(true);
        recyclerView.setAdapter(sectionPhotosAdapter);
        recyclerView.addItemDecoration(new OnlyPhotosGridItemDecoration(Util.dpToPx(7)));

        // The adapter reports each toggle here with its new selected state, and that state only
        // picks which analytics event is sent.
        sectionPhotosAdapter.setCallback(this::sendUsersToggleEvent);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                            @Override
                                            public int getSpanSize(int position) {
                                                return getCustomSpanSize(position);
                                            }
                                        }
        );

        // Thumbnails are square; both sides take the width Util.getPhotoThumbWidth derives from a
        // 20 dp argument.
        int tempDimen = Util.getPhotoThumbWidth(Util.dpToPx(20));
        sectionPhotosAdapter.setDimentions(tempDimen, tempDimen);
        // setData later installs its own data-changed listener after this one.
        sectionPhotosAdapter.setOnDataChangedListener(this::onAssetsSelected);

        handleDrag2();
        resetElement();
        setBackgroundColor(Util.getColor(R.color.gray_background));

        EventBus.getDefault().register(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }


    protected void sendUsersToggleEvent(boolean selected) {
        AnalyticsLib.track(selected ? "friendthumbnailselected" : "friendthumbnaildeselected", new EventProperties("type", Util.getString(R.string.share_and_get)));
    }

    /**
     * Reads the adapter's selected assets and treats a null adapter or null list as an empty set.
     * A controller is built and submitted only when both the asset set and the friend set are
     * non-empty. The three analytics events are tracked on every call, including calls that submit
     * nothing.
     */
    protected void shareAndRequestPhotos() {
        Set<AssetInterface> selectedPhotos = sectionPhotosAdapter != null ? sectionPhotosAdapter.getSelectedList() : null;
        if (selectedPhotos == null) { selectedPhotos = new HashSet<>(); }

        if (!selectedPhotos.isEmpty() && !selectedFriends.isEmpty()) {
            ShareAndRequestController shareAndRequestController = new ShareAndRequestController(album);
            shareAndRequestController.setSelectedPeople(selectedFriends);
            // The asset set is copied into a new list for the controller.
            shareAndRequestController.setSelectedAssets(new ArrayList<>(selectedPhotos));

            shareAndRequestController.setFromRequest(true);
            shareAndRequestController.setSinglePhotoSharing(false);
            shareAndRequestController.setShouldUpload(true);
            shareAndRequestController.setSmartShareSettings(smartSettings);
            shareAndRequestController.setNotificationId(notificationId);

            shareAndRequestController.submit(getContext());

            if (isEditable())
                sectionPhotosAdapter.setEditable(false);
        }

        AnalyticsLib.track("expandedcardshared", new EventProperties("type", Util.getString(R.string.share_and_get)));
        AnalyticsLib.track("photosshared", new EventProperties("Tab", Util.getString(R.string.activity)));
        AnalyticsLib.track("Swapped album match", new EventProperties("Suggestion Card", "Expanded card"));
    }

    /**
     * Keeps the list and gives it, together with the selection set, to the adapter so it can show
     * the matched users.
     */
    public void setFriends(List <Model> friends, SetNotifier < Model > selectedFriends) {
        this.matchedFriends = friends;
        sectionPhotosAdapter.setMatchedFriends(friends, selectedFriends);
    }


    /**
     * Maps a grid position to its span from the adapter's view type. For example, with four
     * columns a type 3, 6 or 7 row takes all four, a type 100 row takes three, and any other cell
     * takes one.
     */
    protected int getCustomSpanSize(int position) {
        // full-width rows for section headers, three columns for view type 100
        switch (sectionPhotosAdapter.getItemViewType(position)) {
            case 3:
            case 6:
            case 7:
                return Util.getNumberOfGridColumns();

            case 100:
                return 3;

            default:
                return 1;
        }
    }



    protected boolean isEditable() {
        return sectionPhotosAdapter != null && sectionPhotosAdapter.isEditable();
    }

    protected void onAssetsSelected() {

        ThreadUtil.postToUiThread(() -> {
            Set<AssetInterface> selectedAssets = sectionPhotosAdapter.getSelectedList();
            if (selectedAssets != null) {
                if (isEditable()) {
                    final String selectText = selectedAssets.size() + " " + Util.getString(R.string.selected);
                }
            }
        });
    }


    public Boolean resetElement() {
        return true;
    }

    /**
     * Binds the card to an album. The adapter shows photo ids in reverse order with everything
     * selected, every matched friend joins the selection, and the header copies are built from the
     * two photo counts. matchedFriends must be non-null, because setHeaderDetails calls isEmpty on
     * it.
     */
    public void setData(final AlbumInterface album, List<AssetInterface> assets,SetNotifier<AssetInterface> onSelectedChange, PhotoAdapterData api, List<Model> matchedFriends, int userPhotoCount, int matchPhotoCount) {
        this.album = album;
        this.assets = assets;
        this.matchedFriends = matchedFriends;

        sectionPhotosAdapter.reversePhotoIds(true);

        sectionPhotosAdapter.setData(this.album, api);
        sectionPhotosAdapter.setSelectAll(true);

        // Applies the same rule as the friend-set callback, but runs when the asset selection
        // changes. For example, deselecting the last photo deactivates the button even while
        // friends are chosen.
        sectionPhotosAdapter.setOnDataChangedListener(() -> {
            final Set<AssetInterface> selectedAssets = sectionPhotosAdapter.getSelectedList();
            if(selectedAssets.size() == 0 || selectedFriends.size() == 0){
                actionButton.deactivate();
            }
            else{
                actionButton.activate();
            }
        });

        selectedFriends.addAll(matchedFriends);
        sectionPhotosAdapter.setCounts(userPhotoCount, matchPhotoCount);
        setFriends(matchedFriends, selectedFriends);
        setHeaderDetails(userPhotoCount, matchPhotoCount);
    }

    /**
     * Builds the title, subtitle and message from DynamicLabel placeholders: give and get hold the
     * two counts, date holds the album's formatted range, and user holds the recipient phrase. It
     * needs album and matchedFriends, which setData supplies.
     */
    protected void setHeaderDetails(int userPhotoCount, int matchPhotoCount) {
        DynamicLabel.Context titleContext = new DynamicLabel.Context();
        titleContext.put("give", Integer.toString(userPhotoCount));
        titleContext.put("get", Integer.toString(matchPhotoCount));
        String sortOutText = new DynamicLabel("", Util.getString(R.string.album_activity_first_time_share_and_get_title), titleContext).getBody();
        DynamicLabel.Context subtitleContext = new DynamicLabel.Context();
        subtitleContext.put("date", album.getFormattedDateRange());
        String subText = new DynamicLabel("", Util.getString(R.string.album_activity_first_time_share_and_get_subtitle), subtitleContext).getBody();

        // Builds the recipient phrase. No friends gives an empty phrase, one gives that first
        // name, two give "A & B", and four give the first name, a space, then and_n_other filled
        // with 3.
        String recepients = "";
        if(!matchedFriends.isEmpty()){
            final Model firstFriend = matchedFriends.get(0);
            recepients=getName(firstFriend);

            if(matchedFriends.size() > 1){
                if(matchedFriends.size() == 2){
                    final Model secondFriend = matchedFriends.get(1);
                    recepients+=" & "+getName(secondFriend);
                }
                else{
                    recepients+=" ";
                    recepients+=Util.getString(R.string.and_n_other, new String[]{""+(matchedFriends.size()-1)});
                }
            }
        }
        DynamicLabel.Context messageContext = new DynamicLabel.Context();
        messageContext.put("user", recepients);
        // The message highlights the start and get-back words plus the recipient phrase itself.
        List<String> highlights = new ArrayList<>();
        highlights.add(Util.getString(R.string.start));
        highlights.add(Util.getString(R.string.get_back));
        highlights.add(recepients);
        SpannableString shareOutText = new DynamicLabel("", Util.getString(R.string.album_activity_first_time_share_and_get_message), messageContext).getHighlights(1, highlights);

        sectionPhotosAdapter.setCopies(sortOutText,subText,shareOutText,0);
    }


    /**
     * Returns the first name of a Friend or a Contact, and an empty string for null or any other
     * model type.
     */
    protected String getName(Model user){
        String firstName = "";
        if(user != null) {
            if (user instanceof Friend) {
                firstName = ((Friend) user).getFirstName();
            } else if (user instanceof Contact) {
                firstName = ((Contact) user).getFirstName();
            }
        }
        return firstName;
    }

    /**
     * Wires the selection gestures. The drag listener turns a drag from start to end into a
     * selectRange call with the select flag, a single tap only logs analytics, and a long press
     * starts editing.
     */
    private void handleDrag2() {

        dtl = new DragTouchListener_1().
                withSelectListener((start, end, select) -> {
                    sectionPhotosAdapter.selectRange(start, end, select);
                });

        recyclerView.addOnItemTouchListener(dtl);
        sectionPhotosAdapter.setClickListener(new AssetTimelineAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                sendSinglePressEvents();
                return;
            }

            @Override
            public boolean onItemLongClick(View view, int position, RecyclerView.ViewHolder viewHolder) {
                // Any long press turns editing on, even when the holder is null.
                sectionPhotosAdapter.setEditable(true);

                if (viewHolder != null) {
                    final AlbumViewSectionedPhotosAdapter.ViewHolder vh = (AlbumViewSectionedPhotosAdapter.ViewHolder) viewHolder;
                    ToggleGalleryPhotoView tgpv = vh.getImage();
                    ToggleGalleryVideoView tgvv = vh.getVideo();

                    // Only a cell with a photo or video view is toggled, and a photo view takes
                    // precedence when both exist.
                    if ((tgpv != null) || (tgvv != null)) {
                        int pos = viewHolder.getAdapterPosition();
                        Object data = sectionPhotosAdapter.getPositionList().get(position);

                        if (data instanceof AssetInterface) {
                            AssetInterface asset = (AssetInterface) data;
                            if (asset != null) {
                                if (tgpv != null) {
                                    tgpv.toggle();
                                } else {
                                    tgvv.toggle();
                                }
                            } else {
                                ToastUtil.makeShortToast(Util.getString(R.string.cannot_share_received_photo_video));
                            }
                        }
                    }

                    // Drag selection starts from the long-pressed position, so a following drag
                    // extends the selection from that item.
                    dtl.startDragSelection(position);
                }

                sendLongPressEvents();

                return false;
            }
        });
    }

    protected void sendLongPressEvents() {
        EventProperties eventProperty = new EventProperties();
        eventProperty.put(Util.getString(R.string.source), "Expanded Section" );
        eventProperty.put("Type", Util.getString(R.string.share_and_get));
        AnalyticsLib.track("longpressphotoselection", eventProperty);
    }

    protected void sendSinglePressEvents() {
        EventProperties eventProperty = new EventProperties();
        eventProperty.put(Util.getString(R.string.source), "Album activity tab" );
        eventProperty.put("Type", Util.getString(R.string.share_and_get));
        AnalyticsLib.track("Share within Shoto - Photos Toggled", eventProperty);
    }

    /**
     * Gives the id that the event handlers compare against: albumId for an Album, the trip id for
     * a TripGroupDecorator, and an empty string otherwise.
     */
    private String getElementId() {
        if (album instanceof Album) {
            return ((Album) album).albumId;
        }
        if (album instanceof TripGroupDecorator) {
            return ((TripGroupDecorator) album).getTripId();
        }
        return "";
    }

    /**
     * Maps each of the three smart-share option types to its own analytics event; any other type
     * tracks nothing.
     */
    private void sendAnalyticsOnTagClicked(SmartShareType smartShareType) {
        switch (smartShareType) {
            case SMART_OPTIONS:
                AnalyticsLib.track("SS_StorySettingTapped", new EventProperties("Trigger", "suggestion cards"));
                break;
            case QUALITY_OPTIONS:
                AnalyticsLib.track("SS_HighResolutionSettingTapped", new EventProperties("Trigger", "suggestion cards"));
                break;
            case PUBLIC_OPTIONS:
                AnalyticsLib.track("SS_ShotoPublicSettingTapped", new EventProperties("Trigger", "suggestion cards"));
                break;
        }
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    /**
     * Replaces the whole friend selection with the event's list rather than merging into it.
     */
    public void onEvent(AddMemberEvent addMemberEvent) {
        selectedFriends.clear();
        selectedFriends.addAll(addMemberEvent.getSelectedList());
    }


    /**
     * This handler and the next two hide the card once an event names the same album, element or
     * trip id that getElementId returns. An event whose album, element id or trip is null is
     * ignored.
     */
    public void onEvent(AlbumViewersChangedEvent albumViewersChangedEvent) {
        if (albumViewersChangedEvent.getAlbum() != null && albumViewersChangedEvent.getAlbum().albumId.equals(getElementId())) {
            setVisibility(GONE);

        }
    }

    public void onEvent(ElementRequestedEvent elementRequestedEvent) {
        if (elementRequestedEvent.getElementId() != null && elementRequestedEvent.getElementId().equals(getElementId())) {
            this.setVisibility(GONE);
        }
    }

    public void onEvent(TripSharedEvent tripSharedEvent) {
        if (tripSharedEvent.getTrip() != null && tripSharedEvent.getTrip().tripId.equals(getElementId())) {
            setVisibility(GONE);
        }
    }
}
