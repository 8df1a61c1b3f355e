/*
 * Runs a dialog where the user swaps media with friends for either a trip or a single album. A
 * background task loads the user's own active photos and videos, works out which friends to ask,
 * and totals each friend's recommended items. Its UI step then fills in the avatars, the date, the
 * details text and three preview tiles. The selectedAssets and selectedFriends sets start with
 * every item selected, and their change callbacks turn the submit button on or off. Submitting
 * passes both selections to ShareAndRequestController, and results come back as EventBus events
 * that show a snackbar and dismiss the dialog. onCreate must build the views before getData
 * starts, because the task's UI step writes into them.
 */
package com.brivora.shoto.views.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.brivora.shoto.AlbumViewActivityNew;
import com.brivora.shoto.R;
import com.brivora.shoto.TripViewActivityNew;
import com.brivora.shoto.adapters.lists.friends.RequestFriendsListAdapter;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.ListDataChangedInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.controllers.RequestDataController;
import com.brivora.shoto.lib.controllers.ShareAndRequestController;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumSwapEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumViewersChangedEvent;
import com.brivora.shoto.lib.eventbus.events.ElementRequestedEvent;
import com.brivora.shoto.lib.eventbus.events.FriendStateChangedEvent;
import com.brivora.shoto.lib.eventbus.events.SwapDialogAssetsSelectedEvent;
import com.brivora.shoto.lib.eventbus.events.SwapDialogFriendSelectedEvent;
import com.brivora.shoto.lib.eventbus.events.TripSharedEvent;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.StringUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.CenteredLoadingScreen;
import com.brivora.shoto.views.buttons.AlphaBaseButton;
import com.brivora.shoto.views.buttons.AlphaImageButton;
import com.brivora.shoto.views.buttons.SpinnerButton;
import com.brivora.shoto.views.images.AvatarIconView;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.images.CustomVideoView;
import com.brivora.shoto.views.listElements.SpacesItemDecoration;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements ListDataChangedInterface so that selectedAssets can report its changes to this dialog
 * through dataChanged.
 */
public class PhotosSwapDialog extends AbstractDialog implements ListDataChangedInterface {

    /**
     * Created in setupFriendsAdapter; the grid it drives is shown only when the dialog lists zero
     * or several friends.
     */
    RequestFriendsListAdapter friendsAdapter;

    /**
     * The three preview tiles that setAssets fills from the asset selection, or sets to a
     * placeholder image.
     */
    CustomVideoView photo1, photo2, photo3;
    AvatarIconView myAvatar, friendAvatar;
    RelativeLayout friendAvatarWrapper, container, autoSwapWrapper;
    AlphaImageButton addFriendsButton;
    SpinnerButton spinnerButton;
    AlphaBaseButton editButton;
    BaseTextView giveTitle, matchTitle, date, details, friendsDetails, myDetails;
    BaseTextView friendsPhotos, myPhotos;
    BaseRecyclerView friendsRecyclerView;
    CenteredLoadingScreen centeredLoadingScreen;

    TripGroupDecorator decorator;

    /**
     * PADDING is the spacing between cells in the friends grid. The two item sizes start at the
     * thumbnail dimensions, but setupPhotosView replaces them with a third of the screen width.
     */
    int PADDING = Util.getCellPadding();
    int ITEM_WIDTH = BaseImageView.size.getImageDimensions(BaseImageView.size.thumbnail).getWidth();
    int ITEM_HEIGHT = BaseImageView.size.getImageDimensions(BaseImageView.size.thumbnail).getHeight();

    /**
     * The user's own active photos and videos for the trip's albums or for the album, sorted by
     * start time in getData.
     */
    List<AssetInterface> assets;
    /**
     * getPhotosCount is the number of items friends are expected to give; setFriendsDetails
     * recomputes it from the selected friends. givePhotosCount is the size of the asset selection,
     * which the edit flow hands to PhotoChooserDialog.
     */
    int getPhotosCount;
    int givePhotosCount;

    /**
     * Live selections shared with the chooser dialogs through GlobalCache; their callbacks keep
     * the submit button in step with them.
     */
    SetNotifier<AssetInterface> selectedAssets;
    SetNotifier<Model> selectedFriends;

    /**
     * Maps a friend's otherId to the number of recommended photos plus videos; getData replaces it
     * with a new map on every run.
     */
    HashMap<String, Integer> friendsCountHash;

    Trip trip;
    Album album;

    /**
     * The models listed as recipients. setFriendsDetails and getFriendName handle both Friend and
     * Contact entries.
     */
    List<Model> recommendedFriends;

    /**
     * Friends passed in by a constructor. When the list is non-empty, getData uses them instead of
     * asking RequestDataController, and openActivity does not open a screen.
     */
    List<Friend> friends;

    Boolean allPhotosSelected = true;
    Boolean allFriendsSelected = true;
    /**
     * Passed to the controller as setFromRequest when the user submits.
     */
    Boolean shouldRequest = true;
    /**
     * Read in setupViews, so setShowAddFriendsButton has an effect whether it is called before or
     * after the dialog is created.
     */
    Boolean showAddFriendsButton = true;
    /**
     * Makes openActivity act only once.
     */
    Boolean alreadyShownActivity = false;
    /**
     * When true, dismiss skips posting the empty AlbumSwapEvent.
     */
    Boolean success = false;

    /**
     * True when no recommended friend was found; it is passed to FriendChooserDialog and turns on
     * the "whoadd" tracking.
     */
    Boolean anyOtherFriend = false;
    /**
     * Makes showMessageAndDismiss run only once; onCreate resets it.
     */
    Boolean shownSuccessMessage = false;


    /**
     * Registers on EventBus so the onEvent handlers below receive events. It leaves the lists and
     * sets null; every other constructor chains here and then creates them.
     */
    public PhotosSwapDialog(Context context) {
        super(context);
        success = false;
        EventBus.getDefault().register(this);
    }

    /**
     * With no friends list, getData picks candidates through RequestDataController. Tracking is
     * skipped when album is null.
     */
    public PhotosSwapDialog(Context context, Album album) {
        this(context);
        this.album = album;
        this.assets = new ArrayList<>();
        this.getPhotosCount = 0;
        this.givePhotosCount = 0;
        this.selectedAssets = new SetNotifier<>();
        this.selectedFriends = new SetNotifier<>();
        this.friendsCountHash = new HashMap<>();
        if (album != null)
            AnalyticsLib.track("Opened Request and share Screen", new EventProperties("album_id", album.albumId));
    }

    /**
     * friends must not be null because it is iterated here. The tracked property is the JSON array
     * of the friends' otherIds, turned into a string.
     */
    public PhotosSwapDialog(Context context, Album album, List<Friend> friends) {
        this(context);
        this.album = album;
        this.friends = friends;
        this.recommendedFriends = new ArrayList<>();
        this.recommendedFriends.addAll(friends);
        this.assets = new ArrayList<>();
        this.getPhotosCount = 0;
        this.givePhotosCount = 0;
        this.selectedAssets = new SetNotifier<>();
        this.selectedFriends = new SetNotifier<>();
        this.friendsCountHash = new HashMap<>();
        JSONArray friendsId = new JSONArray();
        for (Friend f : friends) {
            friendsId.put(f.otherId);
        }
        AnalyticsLib.track("Opened Request and share Screen", new EventProperties("friends_id", friendsId.toString()));
    }

    /**
     * Whenever trip is non-null, getData, onSubmit and the event handlers use it in place of
     * album.
     */
    public PhotosSwapDialog(Context context, Trip trip, Album album) {
        this(context);
        this.trip = trip;
        this.album = album;
        this.assets = new ArrayList<>();
        this.getPhotosCount = 0;
        this.givePhotosCount = 0;
        this.selectedAssets = new SetNotifier<>();
        this.selectedFriends = new SetNotifier<>();
        this.friendsCountHash = new HashMap<>();
        if (trip != null)
            AnalyticsLib.track("Opened Request and share Screen", new EventProperties("trip_id", trip.tripId));
    }

    /**
     * Combines a trip with preset friends; as in the album-and-friends constructor, the friends
     * are copied into recommendedFriends and their ids are tracked.
     */
    public PhotosSwapDialog(Context context, Trip trip, Album album, List<Friend> friends) {
        this(context);
        this.trip = trip;
        this.album = album;
        this.friends = friends;
        this.recommendedFriends = new ArrayList<>();
        this.recommendedFriends.addAll(friends);
        this.assets = new ArrayList<>();
        this.getPhotosCount = 0;
        this.givePhotosCount = 0;
        this.selectedAssets = new SetNotifier<>();
        this.selectedFriends = new SetNotifier<>();
        this.friendsCountHash = new HashMap<>();
        JSONArray friendsId = new JSONArray();
        for (Friend f : friends) {
            friendsId.put(f.otherId);
        }
        AnalyticsLib.track("Opened Request and share Screen", new EventProperties("friends_id", friendsId.toString()));
    }

    /**
     * Clearing FLAG_DIM_BEHIND leaves the screen behind the dialog undimmed. setupViews must run
     * before getData, because onPostExecute uses the views it finds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shownSuccessMessage = false;
        setupDefault(getLayout());
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setupViews();
        getData();
    }

    /**
     * The width set here is replaced at once by setupPhotosView, which takes the 6 dp of gaps into
     * account.
     */
    protected void setupPhotosAdapter() {
        ITEM_WIDTH = (Util.deviceDimensions().x)/3;
        ITEM_HEIGHT = ITEM_WIDTH;

        photo1 = findViewById(R.id.photo1);
        photo2 = findViewById(R.id.photo2);
        photo3 = findViewById(R.id.photo3);
        if (photo1 != null) photo1.hideVideoIcon();
        if (photo2 != null) photo2.hideVideoIcon();
        if (photo3 != null) photo3.hideVideoIcon();
        setupPhotosView();
    }

    protected void setupPhotosView() {
        int columns = 3;
        // If dpToPx(6) gave 18 px on a screen 1080 px wide, each tile would be (1080 - 18) / 3 =
        // 354 px square.
        int width = Util.dpToPx(columns*2); //six dp.
        ITEM_WIDTH = (Util.deviceDimensions().x-width)/3;
        ITEM_HEIGHT = ITEM_WIDTH;

        // The cast requires each tile to sit in a LinearLayout. New params are made only when a
        // tile has none yet.
        LinearLayout.LayoutParams params = ((LinearLayout.LayoutParams)photo1.getLayoutParams());
        if (params == null) {
            params = new LinearLayout.LayoutParams(ITEM_WIDTH, ITEM_HEIGHT);
        }
        params.width = ITEM_WIDTH;
        params.height = ITEM_HEIGHT;
        photo1.setLayoutParams(params);

        params = ((LinearLayout.LayoutParams)photo2.getLayoutParams());
        if (params == null) {
            params = new LinearLayout.LayoutParams(ITEM_WIDTH, ITEM_HEIGHT);
        }
        params.width = ITEM_WIDTH;
        params.height = ITEM_HEIGHT;
        photo2.setLayoutParams(params);

        params = ((LinearLayout.LayoutParams)photo3.getLayoutParams());
        if (params == null) {
            params = new LinearLayout.LayoutParams(ITEM_WIDTH, ITEM_HEIGHT);
        }
        params.width = ITEM_WIDTH;
        params.height = ITEM_HEIGHT;
        photo3.setLayoutParams(params);
    }

    /**
     * A three-column grid whose cells are spaced by PADDING; setFriendsDetails supplies the data
     * later.
     */
    protected void setupFriendsAdapter() {
        GridLayoutManager manager = new GridLayoutManager(getContext(), 3);
        friendsRecyclerView.setLayoutManager(manager);
        friendsRecyclerView.addItemDecoration(new SpacesItemDecoration(PADDING));
        friendsAdapter = new RequestFriendsListAdapter();
        friendsRecyclerView.setAdapter(friendsAdapter);
    }

    /**
     * Sorts the list in place by first name. The cast fails for any model that is not a Friend,
     * and such an exception, or one from a null name, is reported to ExceptionHandler instead of
     * being thrown to the caller.
     */
    protected void sortFriends(List<Model> friends) {
        try {
            Collections.sort(friends, new Comparator<Model>() {
                public int compare(Model o1, Model o2) {
                    return ((Friend) o1).getFirstName().compareTo(((Friend) o2).getFirstName());
                }
            });
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

    /**
     * Finds every view and wires the buttons. The loading screen keeps spinning until the data
     * task's UI step stops it, and the friends grid stays hidden until setFriendsDetails decides
     * how to show friends.
     */
    protected void setupViews() {

        container = findViewById(R.id.container);
        centeredLoadingScreen = findViewById(R.id.loadingScreen);
        centeredLoadingScreen.setBackgroundResource(R.drawable.rounded_white_background);
        centeredLoadingScreen.startLoading();

        myAvatar = findViewById(R.id.myAvatar);
        friendAvatar = findViewById(R.id.friendAvatar);
        friendAvatarWrapper = findViewById(R.id.friendAvatarWrapper);
        autoSwapWrapper = findViewById(R.id.autoSwapWrapper);

        addFriendsButton = findViewById(R.id.addFriendsButton);
        addFriendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFriendSelector();
            }
        });
        // Honours a setShowAddFriendsButton call made before the views existed.
        if (!showAddFriendsButton) addFriendsButton.setVisibility(View.GONE);

        matchTitle = findViewById(R.id.matchTitle);
        myDetails = findViewById(R.id.myDetails);
        myPhotos = findViewById(R.id.myPhotos);
        date = findViewById(R.id.date);
        details = findViewById(R.id.details);

        giveTitle = findViewById(R.id.giveTitle);
        setupPhotosAdapter();

        friendsRecyclerView = findViewById(R.id.friendsRecyclerView);
        friendsDetails = findViewById(R.id.friendsDetails);
        friendsPhotos = findViewById(R.id.friendsPhotos);
        friendsRecyclerView.setVisibility(View.GONE);
        setupFriendsAdapter();

        editButton = findViewById(R.id.editButton);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsLib.track("editphotos");
                // The chooser reads all assets and the current selection from GlobalCache. When it
                // closes, both entries are set to null again and setAssets redraws the count and
                // the tiles from selectedAssets.
                GlobalCache.getInstance().setAllAssets(assets);
                GlobalCache.getInstance().setSelectedAssets(selectedAssets);

                PhotoChooserDialog chooser = new PhotoChooserDialog(getContext(), givePhotosCount);
                chooser.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // setAssets is posted to the UI thread rather than called directly from
                        // the dismiss listener.
                        ThreadUtil.postToUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setAssets();
                            }
                        });
                        GlobalCache.getInstance().setAllAssets(null);
                        GlobalCache.getInstance().setSelectedAssets(null);
                    }
                });
                chooser.show();
            }
        });

        spinnerButton = findViewById(R.id.spinnerButton);
        spinnerButton.setBackgroundResource(R.drawable.button_blue_gradient);
        spinnerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSubmit();
            }
        });
        // The submit button starts idle and active. The selection callbacks later turn it off
        // whenever either selection is empty.
        spinnerButton.stopLoading();
        spinnerButton.activate();
    }

    /**
     * anyOtherFriend tells the chooser whether any recommended friend was found; "whoadd" is
     * tracked only when none was.
     */
    private void openFriendSelector() {
        //Track.
        if (anyOtherFriend) {
            AnalyticsLib.track("whoadd");
        }
        FriendChooserDialog friendChooserDialog = new FriendChooserDialog(getContext(), anyOtherFriend);
        friendChooserDialog.slideUp();
    }

    /**
     * Fills the swap_screen_date_text template's "date" slot and highlights the date itself in
     * light black.
     */
    protected void setDate(String newDate) {
        List<String> itemsToHighlight = new ArrayList<>();
        DynamicLabel.Context context = new DynamicLabel.Context();
        itemsToHighlight.add(newDate);
        context.put("date", newDate);
        String text = Util.getString(R.string.swap_screen_date_text);
        SpannableString spannableString = new DynamicLabel("dialog:swap:date:text", text, context).getColorHighlights(R.color.light_black_text, itemsToHighlight);
        date.setText(spannableString);
    }

    /**
     * Builds the "assets" phrase from the two flags. With both true it reads photos, then the
     * and_sp_char string between spaces, then videos; with one flag only that word; with neither,
     * the slot is empty. The "you" string, the user text and the place are highlighted.
     */
    protected void setDetails(int stringResId, String user, String place, boolean contributesPhotos, boolean contributesVideos) {
        List<String> itemsToHighlight = new ArrayList<>();
        DynamicLabel.Context context = new DynamicLabel.Context();
        String assets = "";
        assets += (contributesPhotos) ? Util.getString(R.string.photos) : "";
        assets += (contributesPhotos && contributesVideos) ? " " + Util.getString(R.string.and_sp_char) + " " : "";
        assets += (contributesVideos) ? Util.getString(R.string.videos) : "";
        itemsToHighlight.add(Util.getString(R.string.you));
        itemsToHighlight.add(user);
        itemsToHighlight.add(place);
        context.put("user", user);
        context.put("assets", assets);
        context.put("place", place);
        String text = Util.getString(stringResId);
        SpannableString spannableString = new DynamicLabel("dialog:swap:date:text", text, context).getColorHighlights(R.color.light_black_text, itemsToHighlight);
        details.setText(spannableString);
    }

    /**
     * Shows the friend's avatar with clicks turned off and their first name underneath.
     */
    protected void setFriend(Friend friend) {
        friendAvatar.setFriend(friend, false);
        friendAvatar.setClickEnabled(false);
        friendAvatar.removeClickListener();
        friendsDetails.setText(friend.getFirstName());
    }

    /**
     * Contacts have no avatar picture, so the avatar uses the fixed avatar_E colour and shows
     * initials taken from the full name, while the label shows the first name.
     */
    public void setContact(Contact contact) {
        int color = States.avatarColors.avatar_E.color();
        friendAvatar.setDefaultColor(color);
        friendAvatar.setClickEnabled(false);
        friendAvatar.removeClickListener();

        String firstName = contact.getName();
        String initials = StringUtil.getInitials(firstName);
        friendAvatar.setTitle(initials);
        friendsDetails.setText(contact.getFirstName());
    }

    /**
     * Returns an empty string for any model that is neither a Friend nor a Contact.
     */
    public String getFriendName(Model model) {
        if (model instanceof Friend) {
            return ((Friend) model).getFirstName();
        } else if (model instanceof Contact) {
            return ((Contact) model).getFirstName();
        }
        return "";
    }

    /**
     * Uses the trip's first name when there is a trip, otherwise the album name. If reading the
     * trip names throws JSONException, the text falls back to the here_small string.
     */
    protected void setFriendsDetails() {
        List<Model> friends = recommendedFriends;

        //Setup location name.
        String locationName;
        try {
            locationName = (trip != null) ? trip.getNames().get(0).toString() : album.getName();
        } catch (JSONException e) {
            locationName = Util.getString(R.string.here_small);
            ExceptionHandler.sendException(e);
        }

        //Set up get details, and friends details.
        getPhotosCount = 0;
        // Only selected Friend entries count, and a friend missing from friendsCountHash adds 0,
        // so Contacts never raise the total. For example, with A at 4 and B missing from the map,
        // both selected, the total is 4. A total of 0 is shown as "?".
        for (Model model : selectedFriends) {
            if (model instanceof Friend) {
                Integer friendGetCount = friendsCountHash.get(((Friend) model).otherId);
                if (friendGetCount == null) friendGetCount = 0;
                getPhotosCount += friendGetCount;
            }
        }
        String getCount = (getPhotosCount > 0) ? Integer.toString(getPhotosCount) : "?";
        String get = Util.getString(R.string.album_match_swap_popup_get_photos, getCount, "");
        // One friend gets a single avatar. Two friends read as "first and second". Any other size,
        // including zero, shows the grid with "N friends", so an empty list reads "0 friends".
        if (friends.size() == 1) {
            friendsRecyclerView.setVisibility(View.GONE);
            friendAvatarWrapper.setVisibility(View.VISIBLE);
            Model model = friends.get(0);
            if (model instanceof Friend) {
                setFriend((Friend) model);
            } else if (model instanceof Contact) {
                setContact((Contact) model);
            }
            friendsPhotos.setText(get);
            String name = getFriendName(model);
            setDetails(R.string.swap_screen_one_friend_text, name, locationName, true, true);
        } else {
            friendsRecyclerView.setVisibility(View.VISIBLE);
            friendAvatarWrapper.setVisibility(View.GONE);
            // The adapter receives the list, the per-friend counts and the live selection set; its
            // click listener opens the friend selector.
            friendsAdapter.setData(friends, friendsCountHash, selectedFriends, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openFriendSelector();
                }
            });
            String names;
            if (friends.size() == 2) {
                String firstName = getFriendName(friends.get(0));
                String secondName = getFriendName(friends.get(1));
                names = firstName + " " + Util.getString(R.string.and_sp_char) + " " + secondName;
                setDetails(R.string.swap_screen_two_friends_text, names, locationName, true, true);
            } else {
                names = friends.size() + " " + Util.getString(R.string.friends_c);
                setDetails(R.string.swap_screen_many_friends_text, names, locationName, true, true);
            }
            friendsDetails.setText(names);
            friendsPhotos.setText(get);
        }
    }

    /**
     * The give count and the give title both use the size of the asset selection.
     */
    protected void setAssets() {
        givePhotosCount = selectedAssets.size();

        //Set up give details.
        String giveCount = Integer.toString(givePhotosCount);
        String give = Util.getString(R.string.album_match_swap_popup_give_photos, giveCount, "");
        myPhotos.setText(give);
        giveTitle.setText(give);

        int keyCount = Math.min(3, givePhotosCount);
        List<AssetInterface> assets = new ArrayList<>();
        for (AssetInterface superAsset : selectedAssets) {
            if (keyCount == 0) break; else {
                assets.add(superAsset);
            }
        }

        // Each tile n (1 to 3) shows the nth selected asset only when the selection has more than
        // n-1 items; otherwise it clears its asset and shows the placeholder. Video assets get
        // clearView, while photos get the video icon hidden.
        if (!selectedAssets.isEmpty()) {
            AssetInterface superAsset1 = assets.get(0);
            photo1.loadAsset(superAsset1, BaseImageView.size.thumbnail);
            if (superAsset1 instanceof Video) {
                photo1.clearView();
            } else {
                photo1.hideVideoIcon();
            }
        } else {
            photo1.setAsset(null);
            photo1.loadPhotoFromResource(R.drawable.image_place_holder);
            photo1.hideVideoIcon();
        }

        if (selectedAssets.size() > 1) {
            AssetInterface superAsset2 = assets.get(1);
            photo2.loadAsset(superAsset2, BaseImageView.size.thumbnail);
            if (superAsset2 instanceof Video) {
                photo2.clearView();
            } else {
                photo2.hideVideoIcon();
            }
        } else {
            photo2.setAsset(null);
            photo2.loadPhotoFromResource(R.drawable.image_place_holder);
            photo2.hideVideoIcon();
        }

        if (selectedAssets.size() > 2) {
            AssetInterface superAsset3 = assets.get(2);
            photo3.loadAsset(superAsset3, BaseImageView.size.thumbnail);
            if (superAsset3 instanceof Video) {
                photo3.clearView();
            } else {
                photo3.hideVideoIcon();
            }
        } else {
            photo3.setAsset(null);
            photo3.loadPhotoFromResource(R.drawable.image_place_holder);
            photo3.hideVideoIcon();
        }

    }

    /**
     * Runs the loading work on DialogLoaderExecutor and stores the task in dataTask.
     * doInBackground writes the shared fields, and onPostExecute reads them to build the UI.
     */
    protected void getData() {
        dataTask = new VoidTask() {

            RequestDataController requestDataController = null;
            boolean requestAgain = false;

            @Override
            protected Void doInBackground(Void... params) {
                // Counts and the per-friend map are reset first, so a repeated load does not add
                // onto old totals.
                if (isCancelled()) return null;
                givePhotosCount = 0;
                getPhotosCount = 0;
                friendsCountHash = new HashMap<>();
                // In the trip branch, assets come from every album id of the trip and are limited
                // to active items owned by the current user. The decorator built here is the album
                // that onSubmit uses for trips.
                if (trip != null) { //trip.
                    //Get assets.
                    Set<String> albumIds = trip.getAlbumIds();
                    assets.clear();

                    //Populate trip decorator.
                    decorator = new TripGroupDecorator(trip);

                    List<Photo> photos = ModelUtil.searchIn(Photo.class,
                        "AlbumId", "Status = '"+ States.status.active.value() + "' AND UserId = '" + Constants.user_id() + "'", new ModelUtil.ParamsList(albumIds));
                    List<Video> videos = ModelUtil.searchIn(Video.class,
                        "AlbumId", "Status = '"+ States.status.active.value() + "' AND UserId = '" + Constants.user_id() + "'", new ModelUtil.ParamsList(albumIds));

                    assets.addAll(photos);
                    assets.addAll(videos);
                    // With no preset friends, candidates are the friends that the controller
                    // reports as not yet asked. When requestAgain is true, friends from the
                    // request-again shares are merged in by otherId, and a later share replaces an
                    // earlier one with the same id.
                    if (friends == null || friends.isEmpty()) {
                        requestDataController = new RequestDataController(trip);
                        Set<String> friendIds = null;
                        if (requestDataController != null) {
                            requestAgain = requestDataController.requestAgain();
                            Map<String, Share> unrequestedFriendsShareHash = requestDataController.getUnrequestedFriendsShareHash();
                            if (requestAgain) {
                                HashArrayList<String, Share> hash = requestDataController.getRequestAgainFriendsShareHash();
                                for (String friendId : hash.keySet()) {
                                    for (Share share : hash.get(friendId)) {
                                        unrequestedFriendsShareHash.put(share.otherId, share);
                                    }
                                }
                            }
                            friendIds = unrequestedFriendsShareHash.keySet();

                            //Get the friends share hash.
                            HashArrayList<String, Share> friendsShareHash = requestDataController.getFriendsShareHash();
                            //Set of albums processed.
                            Set<String> hashedAlbums = new SetNotifier<>();
                            //For every selected friend..
                            for (String friendId : friendIds) {
                                // hashedAlbums is keyed by otherId joined with albumId, so each
                                // friend-album pair is counted once. For example, a friend with
                                // shares in two albums of 3 photos and 1 video each gets 8, and a
                                // second share for either album is skipped.
                                for (Share share : friendsShareHash.get(friendId)) {
                                    if (hashedAlbums.add(share.otherId+share.albumId)) {
                                        if (!friendsCountHash.containsKey(share.otherId)) {
                                            friendsCountHash.put(share.otherId, 0);
                                        }
                                        int shareCount = share.getRecommendedPhotosCount() + share.getRecommendedVideosCount();
                                        int previous = friendsCountHash.get(share.otherId);
                                        friendsCountHash.put(share.otherId, previous + shareCount);
                                    }
                                }
                            }
                        }
                        //End Filter.
                        if (friendIds == null) friendIds = new SetNotifier<>();
                        //Get list of Friend models.
                        List<Friend> filteredFriends = ModelUtil.searchIn(Friend.class, "OtherId", new ModelUtil.ParamsList(friendIds));

                        recommendedFriends = new ArrayList<>();
                        recommendedFriends.addAll(filteredFriends);
                    } else {
                        //Set filter.
                        Set<String> selectedFriendIds = new SetNotifier<>();
                        for (Friend friend : friends) {
                            selectedFriendIds.add(friend.otherId);
                        }
                        recommendedFriends = new ArrayList<>();
                        recommendedFriends.addAll(friends);
                        String conditions = "OtherId IN(" + ModelUtil.makeQuery(selectedFriendIds.toArray(new String[selectedFriendIds.size()])) + ")";
                        conditions += " AND AlbumId IN(" + ModelUtil.makeQuery(albumIds.toArray(new String[albumIds.size()])) + ")";
                        conditions += " AND CreatedStatus = 'recommended'";
                        List<Share> shares = new Select().from(Share.class).where(conditions).execute();
                        // The id set is emptied and reused as the set of friend-album pairs
                        // already counted.
                        selectedFriendIds.clear();
                        for (Share share : shares) {
                            if (selectedFriendIds.add(share.otherId+share.albumId)) {
                                if (!friendsCountHash.containsKey(share.otherId)) {
                                    friendsCountHash.put(share.otherId, 0);
                                }
                                int shareCount = share.getRecommendedPhotosCount() + share.getRecommendedVideosCount();
                                int previous = friendsCountHash.get(share.otherId);
                                friendsCountHash.put(share.otherId, previous + shareCount);
                            }
                        }
                        //End Filter.
                    }

                    //End Friends Filter.

                } else if (album != null) { //album.
                    //Get assets.
                    assets.clear();

                    // The album branch looks up the same kind of assets as the trip branch, but
                    // for one album and with bound query parameters.
                    String albumId = album.albumId;

                    List<Photo> photos = new Select().from(Photo.class)
                            .where("AlbumId = ? AND Status = ? AND UserId = ?", albumId, States.status.active.value(), Constants.user_id())
                            .execute();
                    List<Video> videos = new Select().from(Video.class)
                            .where("AlbumId = ? AND Status = ? AND UserId = ?", albumId, States.status.active.value(), Constants.user_id())
                            .execute();
                    assets.addAll(photos);
                    assets.addAll(videos);

                    if (friends == null || friends.isEmpty()) {
                        // Unlike the trip branch, each candidate is counted from their single
                        // entry in the unrequested map, so a friend's total is that one share's
                        // recommended photos plus videos. The local set named selectedFriends
                        // hides the field while this runs.
                        requestDataController = new RequestDataController(album, true);
                        Set<String> friendIds = null;
                        if (requestDataController != null) {
                            requestAgain = requestDataController.requestAgain();
                            Map<String, Share> unrequestedFriendsShareHash = requestDataController.getUnrequestedFriendsShareHash();
                            if (requestAgain) {
                                HashArrayList<String, Share> hash = requestDataController.getRequestAgainFriendsShareHash();
                                for (String friendId : hash.keySet()) {
                                    for (Share share : hash.get(friendId)) {
                                        unrequestedFriendsShareHash.put(share.otherId, share);
                                    }
                                }
                            }
                            friendIds = unrequestedFriendsShareHash.keySet();
                            //For every selected friend..
                            Set<String> selectedFriends = new SetNotifier<>();
                            for (String friendId : friendIds) {
                                Share share = unrequestedFriendsShareHash.get(friendId);
                                if (selectedFriends.add(share.otherId)) {
                                    if (!friendsCountHash.containsKey(share.otherId)) {
                                        friendsCountHash.put(share.otherId, 0);
                                    }
                                    int shareCount = share.getRecommendedPhotosCount() + share.getRecommendedVideosCount();
                                    int previous = friendsCountHash.get(share.otherId);
                                    friendsCountHash.put(share.otherId, previous + shareCount);
                                }
                            }
                        }
                        //End Filter.
                        if (friendIds == null) friendIds = new SetNotifier<>();
                        //Get list of Friend models.
                        List<Friend> filteredFriends = ModelUtil.searchIn(Friend.class, "OtherId", new ModelUtil.ParamsList(friendIds));

                        recommendedFriends = new ArrayList<>();
                        recommendedFriends.addAll(filteredFriends);
                    } else {
                        //Set filter.
                        Set<String> selectedFriendIds = new SetNotifier<>();
                        for (Friend friend : friends) {
                            selectedFriendIds.add(friend.otherId);
                        }
                        recommendedFriends = new ArrayList<>();
                        recommendedFriends.addAll(friends);
                        String conditions = "OtherId IN(" + ModelUtil.makeQuery(selectedFriendIds.toArray(new String[selectedFriendIds.size()])) + ")";
                        conditions += " AND AlbumId = ?";
                        conditions += " AND CreatedStatus = 'recommended'";
                        List<Share> shares = new Select().from(Share.class).where(conditions, albumId).execute();
                        selectedFriendIds.clear();
                        for (Share share : shares) {
                            if (selectedFriendIds.add(share.otherId)) {
                                if (!friendsCountHash.containsKey(share.otherId)) {
                                    friendsCountHash.put(share.otherId, 0);
                                }
                                int shareCount = share.getRecommendedPhotosCount() + share.getRecommendedVideosCount();
                                int previous = friendsCountHash.get(share.otherId);
                                friendsCountHash.put(share.otherId, previous + shareCount);
                            }
                        }
                        //End Filter.
                    }
                }
                //Sum counts.
                for (String userId : friendsCountHash.keySet()) {
                    getPhotosCount += friendsCountHash.get(userId);
                }
                //Sort dates.
                Collections.sort(assets, new Comparator<AssetInterface>() {
                    @Override
                    public int compare(AssetInterface o1, AssetInterface o2) {
                        return o1.getStartedAt().compareTo(o2.getStartedAt());
                    }
                });
                //Select all assets.
                selectedAssets.clear();
                selectedAssets.setCallback(PhotosSwapDialog.this);
                selectedAssets.addAll(assets);
                allPhotosSelected = true;

                // Friends are sorted before they are added to the selection.
                sortFriends(recommendedFriends);

                selectedFriends.addAll(recommendedFriends);
                // Uses the same rule for the button as dataChanged, but posts no event.
                selectedFriends.setCallback(new ListDataChangedInterface() {
                    @Override
                    public void dataChanged() {
                        ThreadUtil.postToUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!selectedFriends.isEmpty() && !selectedAssets.isEmpty()) {
                                    spinnerButton.activate();
                                } else {
                                    spinnerButton.deactivate();
                                }
                                allFriendsSelected = (selectedFriends.size()!=0);
                            }
                        });
                    }
                });
                allFriendsSelected = true;

                // Publishes the candidate list and the live friend selection through GlobalCache.
                GlobalCache.getInstance().setAllFriends(recommendedFriends);
                GlobalCache.getInstance().setSelectedFriends(selectedFriends);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (isCancelled()) return;
                super.onPostExecute(aVoid);
                myAvatar.setFriend(null, true);
                myDetails.setText(Util.getString(R.string.you));

                String unformattedDate = (trip!=null) ? trip.startedAt : album.getUnformattedDate();
                String tripDate = TimeUtil.formatDate(TimeUtil.stringToDate(unformattedDate), "dd MMMM yyyy");
                setDate(tripDate);

                setFriendsDetails();
                setAssets();

                // With no assets the dialog shows a toast and closes. This happens after the
                // details and tiles have been filled and before the button text is set.
                if (assets.isEmpty()) {
                    showNoPhotoAlert();
                    return;
                }

                // When friends were found, the button asks for photos. When none were found, the
                // friend selector opens at once and the button offers to share photos instead.
                if (recommendedFriends != null && !recommendedFriends.isEmpty()) {
                    anyOtherFriend = false;
                    spinnerButton.setText(Util.getString(R.string.get_photos_caps));
                } else {
                    anyOtherFriend = true;
                    openFriendSelector();
                    spinnerButton.setText(Util.getString(R.string.share_photos).toUpperCase());
                }

                centeredLoadingScreen.stopLoading();

            }
        };
        dataTask.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    /**
     * Copies the selection into a list and sorts that list by name, leaving the set itself
     * unchanged.
     */
    protected List<Model> getSelectedFriendsList() {
        List<Model> selectedFriendsList = new ArrayList<>();
        selectedFriendsList.addAll(selectedFriends);
        sortFriends(selectedFriendsList);
        return selectedFriendsList;
    }

    /**
     * Closing here goes through dismiss, which posts the unsuccessful AlbumSwapEvent because
     * success is still false.
     */
    protected void showNoPhotoAlert() {
        ToastUtil.makeLongToast(Util.getString(R.string.no_photo_to_share_message));
        dismiss();
    }

    /**
     * Called by selectedAssets when it changes. On the UI thread it enables submit only when both
     * selections are non-empty, and it broadcasts the new asset count.
     */
    @Override
    public void dataChanged() {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                if (!selectedFriends.isEmpty() && !selectedAssets.isEmpty()) {
                    spinnerButton.activate();
                } else {
                    spinnerButton.deactivate();
                }
                allPhotosSelected = (selectedAssets.size()!=0);
                EventBus.getDefault().post(new SwapDialogAssetsSelectedEvent(selectedAssets.size()));
            }
        });
    }

    /**
     * Unless success was set by a successful ElementRequestedEvent or a shown success message, every dismissal posts an
     * AlbumSwapEvent with no friends and false flags.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (!success) {
            EventBus.getDefault().post(new AlbumSwapEvent(album, null, false , false));
        }
    }

    /**
     * With an empty selection on either side, submitting just closes the dialog. Otherwise the
     * button spins and stays disabled until an ElementRequestedEvent, AlbumViewersChangedEvent or
     * TripSharedEvent for this trip or album re-enables it.
     */
    protected void onSubmit() {

        if (!selectedFriends.isEmpty() && !selectedAssets.isEmpty()) {
            spinnerButton.startLoading();
            spinnerButton.setEnabled(false);
            // For a trip, tracking uses trip.albumIds as the id, while the controller gets the
            // decorator built in getData.
            String albumId = (trip != null) ? trip.albumIds : album.albumId;
            //Track.
            AnalyticsLib.track("Swapped album match", new EventProperties("album-id", albumId, "friends", recommendedFriends));
            AlbumInterface albumInterface = (trip == null) ? album : decorator;
            ShareAndRequestController controller = new ShareAndRequestController(albumInterface);
            controller.setSelectedPeople(selectedFriends);
            // The controller receives a new list built from the selected assets, while the friend
            // selection set is passed on as it is.
            controller.setSelectedAssets(new ArrayList<>(selectedAssets));
            controller.setFromRequest(shouldRequest);
            controller.setSinglePhotoSharing(false);
            controller.setShouldUpload(true);
            controller.submit(getContext());
        } else {
            dismiss();
        }
    }

    public void setShouldRequest(Boolean shouldRequest) {
        this.shouldRequest = shouldRequest;
    }

    /**
     * Changes the button right away if the views exist; otherwise setupViews applies the flag
     * later.
     */
    public void setShowAddFriendsButton(Boolean showAddFriendsButton) {
        this.showAddFriendsButton = showAddFriendsButton;
        if (addFriendsButton != null) {
            if (showAddFriendsButton) {
                addFriendsButton.setVisibility(View.VISIBLE);
            } else {
                addFriendsButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the album screen with its contributor tab selected.
     */
    protected void openAlbumActivity(Context context) {
        Intent intent = new Intent(context, AlbumViewActivityNew.class);
        intent.putExtra(States.extras.albumId.value(), album.albumId);
        intent.putExtra(States.extras.showContributorTab.value(), true);
        context.startActivity(intent);
    }

    /**
     * Opens the trip screen with its contributor tab selected.
     */
    protected void openTripActivity(Context context) {
        Intent intent = new Intent(context, TripViewActivityNew.class);
        intent.putExtra(States.extras.tripId.value(), trip.tripId);
        intent.putExtra(States.extras.showContributorTab.value(), true);
        context.startActivity(intent);
    }

    /**
     * Opens the trip screen, or else the album screen, at most once, and only when the dialog was
     * not given preset friends.
     */
    protected void openActivity() {
        if (alreadyShownActivity) return; else {
            alreadyShownActivity = true;
            //Open album/trip.
            if (friends == null || friends.isEmpty()) {
                if (trip != null) {
                    openTripActivity(getContext());
                } else {
                    openAlbumActivity(getContext());
                }
            }
        }

    }

    /**
     * Setting success first stops dismiss from posting the empty swap event. The event posted here
     * carries the sorted recipients and whether they include every recommended friend.
     */
    protected void showMessageAndDismiss() {
        if (shownSuccessMessage) return; else {
            shownSuccessMessage = true;
            success = true;
        }

        //Set up message.
        List<Model> sentFriends = getSelectedFriendsList();
        EventBus.getDefault().post(new AlbumSwapEvent(album, sentFriends, sentFriends.containsAll(recommendedFriends), true));
        String friendsNames = Friend.getNames(selectedFriends);
        DynamicLabel.Context context = new DynamicLabel.Context();
        context.put("user", friendsNames);
        String throughPhotos = Util.getString(R.string.done_card_snackbar_message_swapped);
        // Photos and videos are counted separately for the message; assets that are neither are
        // left out.
        int photosCount = 0, videosCount = 0;
        for (AssetInterface superAsset : selectedAssets) {
            if (superAsset instanceof Photo) {
                photosCount++;
            } else if (superAsset instanceof Video) {
                videosCount++;
            }
        }
        context.put("assets", Util.getAssetsText_C(photosCount, videosCount));
        DynamicLabel dynamicLabel = new DynamicLabel("", throughPhotos, context);
        String text = dynamicLabel.getBody();

        //Show popup.
        Util.showInfoSnackbarWithCallback(container, text, R.string.dismiss, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        }, new BaseTransientBottomBar.BaseCallback<Snackbar>() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                super.onDismissed(transientBottomBar, event);
                dismiss();
            }
        });
    }

    /**
     * Matches on the trip id for trips and the album id otherwise. success copies the event's
     * result, so a failure leaves the dialog open with the button usable again for another try.
     */
    public void onEvent(ElementRequestedEvent event) {
        String albumId = (trip == null) ? album.albumId : trip.tripId;
        if (event.getElementId().equals(albumId)) {
            spinnerButton.setEnabled(true);
            spinnerButton.stopLoading();
            centeredLoadingScreen.stopLoading();
            success = event.getSuccess();
            if (event.getSuccess()) {
                showMessageAndDismiss();
            }
        }
    }

    /**
     * This and TripSharedEvent show the message without a success check; showing it sets
     * success.
     */
    public void onEvent(AlbumViewersChangedEvent event) {
        String albumId = (trip == null) ? album.albumId : trip.tripId;
        if (event.getAlbum().albumId.equals(albumId)) {
            spinnerButton.setEnabled(true);
            centeredLoadingScreen.stopLoading();
            showMessageAndDismiss();
        }
    }

    /**
     * Matches the shared trip's id against the trip id, or against the album id when there is no
     * trip.
     */
    public void onEvent(TripSharedEvent event) {
        String albumId = (trip == null) ? album.albumId : trip.tripId;
        if (event.getTrip().tripId.equals(albumId)) {
            spinnerButton.setEnabled(true);
            centeredLoadingScreen.stopLoading();
            showMessageAndDismiss();
        }
    }

    /**
     * Adds a newly chosen friend only if not already listed, removes one that was deselected, then
     * refreshes the grid and the details text. These changes edit recommendedFriends only.
     */
    public void onEvent(final SwapDialogFriendSelectedEvent event) {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                if (event.isAdded() && !recommendedFriends.contains(event.getNewFriend())) {
                    recommendedFriends.add(event.getNewFriend());
                } else if (!event.isAdded()){
                    recommendedFriends.remove(event.getNewFriend());
                }
                friendsAdapter.refresh();
                setFriendsDetails();
            }
        });
    }

    /**
     * A friend who is no longer active is dropped from the list. In the selection they are found
     * by otherId, because the set may hold a different object for the same friend.
     */
    public void onEvent(final FriendStateChangedEvent event) {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                if (event.getFriend() != null && !event.getFriend().status(States.status.active)) {
                    recommendedFriends.remove(event.getFriend());
                    Friend toRemove = null;
                    for (Model model : selectedFriends) {
                        if (model instanceof Friend) {
                            Friend friend = (Friend)model;
                            if (friend.otherId.equals(event.getFriend().otherId)) {
                                toRemove = friend;
                            }
                        }
                    }
                    if (toRemove != null) selectedFriends.remove(toRemove);
                }
                friendsAdapter.refresh();
                setFriendsDetails();
            }
        });
    }

    /**
     * onCreate inflates this layout through setupDefault, and every id that setupViews looks up
     * must exist in it.
     */
    protected int getLayout() {
        return R.layout.dialog_album_match_swap;
    }

}
