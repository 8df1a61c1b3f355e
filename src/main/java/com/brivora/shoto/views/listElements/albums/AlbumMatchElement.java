/*
 * An Android list row that shows an album-match suggestion: up to three of the user's own photos
 * or videos, avatars of the friends involved, a header built from give and get counts, and a share
 * button. setAlbum resets the row and hands the album id to setAsyncDetails, which starts a
 * BriefTask on the list executor. The task reads the database off the UI thread and writes album,
 * trip, request data and friends into this element, and onPostExecute then fills the views.
 * Event-bus handlers registered in init reload the row through the same path, and each reload
 * cancels the previous task. Taps on the row, the button or the preview strip open the trip screen
 * when the album belongs to a trip, otherwise the album screen.
 */
package com.brivora.shoto.views.listElements.albums;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.brivora.shoto.AlbumViewActivityNew;
import com.brivora.shoto.R;
import com.brivora.shoto.SingleImageActivity;
import com.brivora.shoto.TripViewActivityNew;
import com.brivora.shoto.interfaces.ActivityElementSwapPhotosCallback;
import com.brivora.shoto.interfaces.AlbumRefreshInterface;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.GroupPhotosCallback;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.controllers.RequestDataController;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumCreatedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumDeletedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumHideEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumLocationUpdatedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumNameChangedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumPhotosChangedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumPrivacyChangedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumReadEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumSharedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumUnsharedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumViewersChangedEvent;
import com.brivora.shoto.lib.eventbus.events.AssetsDeletedEvent;
import com.brivora.shoto.lib.eventbus.events.AssetsHideEvent;
import com.brivora.shoto.lib.eventbus.events.AssetsUnhideEvent;
import com.brivora.shoto.lib.eventbus.events.ElementRequestedEvent;
import com.brivora.shoto.lib.eventbus.events.FriendStateChangedEvent;
import com.brivora.shoto.lib.eventbus.events.NewTagAnimationEvent;
import com.brivora.shoto.lib.eventbus.events.PhotoSharedEvent;
import com.brivora.shoto.lib.eventbus.events.RunNewTagAnimationEvent;
import com.brivora.shoto.lib.eventbus.events.ShareRecordEvent;
import com.brivora.shoto.lib.eventbus.events.TripSharedEvent;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.executors.ListElementExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.AlbumMatchHeaderView;
import com.brivora.shoto.views.GroupedPhotosView;
import com.brivora.shoto.views.MyShimmerLayout;
import com.brivora.shoto.views.images.AvatarIconView;
import com.brivora.shoto.views.textViews.AlphaBaseText;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AlbumMatchElement extends RelativeLayout
        implements AlbumRefreshInterface
{
    /**
     * Set by setCancelling and cleared only by setAlbum. Any BriefTask checks it between queries,
     * so a row that has been cancelled ignores event-driven reloads until it is bound again.
     */
    boolean isCancelling = false;
    /**
     * Derived in setHeaders: true when there is nothing left to get. It picks the analytics Type
     * string and turns off photo selection in setAssets.
     */
    boolean isFaceMatchedCard = false;
    /**
     * True when some photos were requested and none are new. setExtraParams sends its negation as
     * showSwapFullView.
     */
    boolean haveISwappedAll = false;
    /**
     * Written by BriefTask on a background thread. It replaces the instance passed to setAlbum
     * with a fresh database read.
     */
    Album album;
    /**
     * Non-null when GlobalCache maps the album to a trip. In that case navigation, counts and
     * previews use the trip instead of the single album.
     */
    Trip trip;

    AvatarIconView avatar1;
    AvatarIconView avatar2;
    AvatarIconView avatar3;
    GroupedPhotosView photoView;
    AlbumMatchHeaderView headerView;
    /**
     * Friend records from the request-data share hashes, sorted by name in the background task. It
     * is null until the first load completes.
     */
    List<Friend> recommendedFriends;
    RequestDataController requestData;

    /**
     * The only load in flight. setAsyncDetails replaces it, and onPostExecute or setCancelling
     * clears it.
     */
    BriefTask briefTask = null;

    View elementWrapper;
    MyShimmerLayout shimmer;
    BaseTextView title;
    BaseTextView subtitle;
    AlphaBaseText actionButton;
    View newTagBgImage;
    boolean disableListener;
    boolean showAsCard = false;
    /**
     * Added to a fixed 20dp when photoView is set up in setupElements.
     */
    int extraPadding=0;

    /**
     * Stays -1 until setAlbum supplies a value.
     */
    int cardType;
    boolean showNewCardAnimation = false;
    /**
     * Guards the shimmer start so repeated triggers run it once. stopNewCardAnimation clears it.
     */
    boolean startedAnimation = false;
    boolean isRecentlyAdded = false;
    /**
     * Mirrors haveISwappedAll. enableActionButton hides the button when it is true.
     */
    boolean alreadyRequested = false;

    /**
     * When empty, sendEvent fills it with a default that depends on showAsCard. That value then
     * sticks for later sends.
     */
    String analyticsLabel = "";

    /**
     * Both arguments must be stored before init, because getLayout reads showAsCard and
     * setupElements reads extraPadding.
     */
    public AlbumMatchElement(Context context, boolean _showAsCard, int _extraPadding) {
        super(context);
        cardType = -1;

        showAsCard = _showAsCard;
        extraPadding = _extraPadding;

        init(context);
    }

    protected int getLayout(){
        if (showAsCard)
            return R.layout.list_item_album_match_timeline_card;
        else
            return R.layout.list_item_album_match_timeline;
    }

    /**
     * Example: a list row (showAsCard false) that is not face-matched and was recently added
     * tracks allsuggestionscard with Type "Share & Get" and Section "Recently Added". A card row
     * sends only Type, under albummatchcard or a label set earlier.
     */
    protected void sendEvent(){
        String type = isFaceMatchedCard ? "View & Share" : "Share & Get";

        EventProperties props = new EventProperties();
        props.put("Type", type);
        if (TextUtils.isEmpty(analyticsLabel))
            if (!showAsCard)
                analyticsLabel = "allsuggestionscard";
            else
                analyticsLabel = "albummatchcard";
        if (!showAsCard) {
            props.put("Section", isRecentlyAdded ? "Recently Added" : type);
            AnalyticsLib.track(analyticsLabel, props);
        }else{
            AnalyticsLib.track(analyticsLabel, props);
        }
    }

    /**
     * Card rows attach the Type property. List rows send the bare event name.
     */
    protected void sendPhotosClickEvent(){
        if (showAsCard) {
            String type = isFaceMatchedCard ? "View & Share" : "Share & Get";
            AnalyticsLib.track("allphotosactivitytab", new EventProperties("Type", type));
        }else{
            AnalyticsLib.track("allphotosactivitytab");
        }
    }

    protected void inflateView(Context context){
        // Because attachToRoot is true, inflate returns this element itself, so the RecyclerView
        // layout params and the click listener apply to the whole row.
        elementWrapper = LayoutInflater.from(context).inflate(getLayout(), this, true);
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        elementWrapper.setLayoutParams(lp);
        // A tap on the row counts as a cover tap: fromButton is false and fromCover is true.
        elementWrapper.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEvent();
                openAlbumActivity(getContext(), false, true);
            }
        });
    }

    /**
     * Inflation must come first, since setupElements looks views up in elementWrapper. Registering
     * on the bus last means no handler runs before the views exist.
     */
    public void init(Context context) {
        inflateView(context);
        setupElements();
        setClipChildren(false);

        EventBus.getDefault().register(this);
    }

    public int getCardType(){
        return cardType;
    }

    /**
     * Returns null when no header view has been set. The same holds for getRightTipAnchor.
     */
    public View getTipAnchor(){
        return headerView!=null?headerView.getTipAnchor():null;
    }

    public View getRightTipAnchor(){
        return headerView!=null?headerView.getRightTipAnchor():null;
    }

    public boolean isFaceMatchedCard(){
        return isFaceMatchedCard;
    }

    /**
     * Returns the element's own list, which the background task may replace. It is null before the
     * first load.
     */
    public List<Friend> getFriends(){
        return recommendedFriends;
    }

    /**
     * The button opens the target with fromButton true, which adds the comingFrom and
     * forceOpenActivitiesTab extras.
     */
    protected void setupActionButton(){
        if (actionButton != null) {
            actionButton.setText(Util.getString(R.string.share_and_get));
            actionButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendEvent();
                    openAlbumActivity(getContext(), true, false);
                }
            });
        }
    }

    protected void setupElements(){
        newTagBgImage = elementWrapper.findViewById(R.id.newTagBgImage);

        // The shimmer is optional in the layout, so every use of it checks for null.
        shimmer = (MyShimmerLayout) elementWrapper.findViewById(R.id.shimmer);
        if (shimmer != null) {
            shimmer.setVisibility(View.INVISIBLE);
            shimmer.setVisibility(View.VISIBLE);
        }

        title = (BaseTextView)elementWrapper.findViewById(R.id.title);
        subtitle = (BaseTextView)elementWrapper.findViewById(R.id.subtitle);
        actionButton = (AlphaBaseText)elementWrapper.findViewById(R.id.actionButton);
        setupActionButton();

        avatar1 = (AvatarIconView)elementWrapper.findViewById(R.id.avatar1);
        avatar2 = (AvatarIconView)elementWrapper.findViewById(R.id.avatar2);
        avatar3 = (AvatarIconView)elementWrapper.findViewById(R.id.avatar3);

        photoView = (GroupedPhotosView)elementWrapper.findViewById(R.id.photoView);
        // photoView is used without a null check, so both row layouts must contain it.
        photoView.setupPhotosView(Util.dpToPx(20) + extraPadding);
    }

    public void startShimmer(){
        if (shimmer != null)
            shimmer.startShimmerAnimation();
    }

    public void setShowNewCardAnimation(boolean _showNewCardAnimation)
    {
        showNewCardAnimation = _showNewCardAnimation;
    }

    /**
     * The startedAnimation check runs inside the posted runnable on the UI thread. Several calls
     * made before it runs therefore start the shimmer only once.
     */
    public void showNewCardAnimation()
    {
        if (showNewCardAnimation && shimmer != null){

            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    if (startedAnimation)
                        return;

                    shimmer.setVisibility(View.VISIBLE);
                    startShimmer();
                    startedAnimation = true;
                }
            });
        }
    }

    /**
     * Clearing startedAnimation lets a later showNewCardAnimation start the shimmer again.
     */
    public void stopNewCardAnimation(){
        if (shimmer != null){
            LogUtil.controlledLog("ZEUS", "clear animation!");
            startedAnimation = false;
            shimmer.stopShimmerAnimation();
            shimmer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The single-asset list is placed in GlobalCache before the activity starts, and the activity
     * gets only the asset id and the routing flag.
     */
    protected void showFullImage(AssetInterface asset) {
        if (asset == null)
            return;

        Intent intent = new Intent(getContext(), SingleImageActivity.class);
        List<AssetInterface> assets = new ArrayList<>();
        assets.add(asset);
        GlobalCache.getInstance().setSingleImageViewAssets(assets);
        intent.putExtra(States.extras.currentPhotoId.value(), asset.getAssetId());
        intent.putExtra(States.extras.fromRouting.value(), true);
        getContext().startActivity(intent);
    }

    /**
     * Returns an empty string when no album is bound.
     */
    public String getAlbumId(){
        return album != null ? album.albumId : "";
    }

    /**
     * isCancelling is cleared first so a recycled, previously cancelled row can load again. With a
     * null album, only cardType and isRecentlyAdded change and the old content stays.
     */
    public void setAlbum(Album album, int _cardType, boolean _isRecentlyAdded){
        isCancelling = false;
        cardType = _cardType;
        isRecentlyAdded = _isRecentlyAdded;
        if (album != null) {
            resetElement();
            this.album = album;
            setAsyncDetails(this.album.albumId);
        }
    }

    public Album getAlbum(){
        return album;
    }

    /**
     * Cancels with interruption. The isCancelling flag also stops any task whose reference was
     * already dropped, since BriefTask checks it.
     */
    public void setCancelling(){
        isCancelling = true;
        if (briefTask != null){
            briefTask.cancel(true);
            briefTask = null;
        }
    }

    public boolean isCancelling(){
        return isCancelling;
    }

    /**
     * Turns off the new-card animation and clears the avatars. It always returns false.
     */
    public Boolean resetElement(){
        setShowNewCardAnimation(false);
        stopNewCardAnimation();

        if (avatar1 != null){
            avatar1.reset();
        }
        if (avatar2 != null){
            avatar2.reset();
        }
        if (avatar3 != null){
            avatar3.reset();
        }
        return false;
    }

    /**
     * Reads the current mapping from the cache on each call. It returns null when no album is
     * bound.
     */
    protected Trip getTrip(){
        if (album == null)
            return null;
        return GlobalCache.getInstance().getTripForAlbum(album.albumId);
    }

    /**
     * The extra is written only when a trip or album is bound. Its value is true unless everything
     * has been swapped.
     */
    protected void setExtraParams(Intent intent){
        if (trip != null) {
            intent.putExtra("showSwapFullView", !haveISwappedAll);
        }else if (album != null){
            intent.putExtra("showSwapFullView", !haveISwappedAll);
        }
    }

    /**
     * Trip takes precedence over album, and nothing opens when both are null. Example: an album
     * row tapped on its button gets albumId, fromAMButton true, fromAMCover false, comingFrom set
     * to the calling context's class name, forceOpenActivitiesTab true, enableSmartShare true and
     * showSwapFullView.
     */
    protected void openAlbumActivity(Context context, boolean fromButton, boolean fromCover){
        if (trip != null) {
            Intent intent = new Intent(context, TripViewActivityNew.class);
            intent.putExtra(States.extras.tripId.value(), trip.tripId);
            intent.putExtra("fromAMButton", fromButton);
            intent.putExtra("fromAMCover", fromCover);
            if (fromButton) {
                intent.putExtra("comingFrom", context.getClass().getName());
                intent.putExtra("forceOpenActivitiesTab", true);
            }
            intent.putExtra(States.extras.enableSmartShare.value(), true);
            setExtraParams(intent);
            context.startActivity(intent);
        }else if (album != null){
            Intent intent = new Intent(context, AlbumViewActivityNew.class);
            intent.putExtra(States.extras.albumId.value(), album.albumId);
            intent.putExtra("fromAMButton", fromButton);
            intent.putExtra("fromAMCover", fromCover);
            if (fromButton){
                intent.putExtra("comingFrom", context.getClass().getName());
                intent.putExtra("forceOpenActivitiesTab",true);
            }
            intent.putExtra(States.extras.enableSmartShare.value(), true);
            setExtraParams(intent);
            context.startActivity(intent);
        }
    }

    /**
     * fromAlbum is true when the album has no trip.
     */
    protected RequestDataController setupRequestData(boolean fromAlbum){
        return new RequestDataController(album, fromAlbum);
    }

    protected void setHeaders(int allPhotos,
                              int allPhotosToGet,
                              int receivedPhotos,
                              String title,
                              String subtitle,
                              Friend friend,
                              int friendCount) {
        // onPostExecute passes unrequestedPhotos + requestAgainPhotos as allPhotosToGet. For
        // example, 0 + 0 makes a face-matched card. This must run before setAssets, which reads
        // the flag.
        isFaceMatchedCard = allPhotosToGet <= 0;

        this.title.setText(title);
        this.subtitle.setText(subtitle);
    }

    /**
     * Uses the trip start when a trip is bound, otherwise the album date. With an empty where it
     * returns an empty string. Otherwise it returns where, a dot separator and the count text.
     */
    protected String getDescriptionText(String where, int photos, int videos){
        String descriptionText = "";
        Trip trip = this.trip;
        String date = trip != null ? trip.startedAt :
                album.getUnformattedDate();
        String photosText = Util.getAssetCountsTextWithDate(date, photos, videos);
        if (!TextUtils.isEmpty(where)){
            descriptionText+=where + " " + Util.getString(R.string.dot) + " ";
            descriptionText+=photosText;
        }
        return descriptionText;
    }

    /**
     * Three slots at most. Example with 5 friends: slot one and slot two get friends 0 and 1, and
     * slot three shows "+3". With exactly 3 friends, the third gets friend 2. With 1 or 2 friends,
     * slot three keeps its reset state.
     */
    protected void setAvatars(){
        if (recommendedFriends != null && !recommendedFriends.isEmpty()){
            if (recommendedFriends.size() > 0){
                if (avatar1!= null)
                    avatar1.setFriend(recommendedFriends.get(0), false);
            }
            if (recommendedFriends.size() > 1){
                if (avatar2!= null)
                    avatar2.setFriend(recommendedFriends.get(1), false);
            }
            if (avatar3!= null){
                if (recommendedFriends.size() == 3) {
                    avatar3.setFriend(recommendedFriends.get(2), false);
                }else if (recommendedFriends.size() > 3){
                    avatar3.setDefaultColor(Util.getColor(R.color.splash_bg_color_dark));
                    avatar3.setTextColor(Util.getColor(R.color.white));
                    avatar3.setText("+" + (recommendedFriends.size() - 2));
                }
            }
        }
    }

    /**
     * A null or empty list leaves photoView as it was. Selection is enabled only on share-and-get
     * cards, and each call to the callback copies the current friends into a new SetNotifier.
     */
    protected void setAssets(List<AssetInterface> assets, int myPhotos, int myVideos) {
        if (assets != null && !assets.isEmpty()) {
            photoView.setDataForPhotoSelection(album, assets, !isFaceMatchedCard, new ActivityElementSwapPhotosCallback() {
                @Override
                public SetNotifier<Model> getSelectedFriends() {
                    SetNotifier<Model> lst = new SetNotifier<>();
                    lst.addAll(recommendedFriends);
                    return lst;
                }
            });
            Trip trip = this.trip;
            // Passes the trip id and the trip flag when a trip is bound, otherwise the album id.
            photoView.setAssets(trip != null ? trip.tripId : album.albumId, trip != null, assets, myPhotos, myVideos);
            photoView.setGroupPhotosCallback(new GroupPhotosCallback() {
                @Override
                public void onOpenAssetWithUrl(String url) {
                }

                @Override
                public void onOpenAsset(AssetInterface asset) {
                    showFullImage(asset);
                }

                // Opening all assets passes false for both the button and the cover flag.
                @Override
                public void onOpenAllAssets() {
                    sendPhotosClickEvent();
                    openAlbumActivity(getContext(), false, false);
                }
            });
        }
    }

    public void disableListener(boolean isDisabled){
        disableListener = isDisabled;
    }

    /**
     * Cancelling the previous task means only the newest load reaches onPostExecute and writes the
     * views. This does not clear isCancelling, so loads after setCancelling stop at their first
     * check.
     */
    protected void setAsyncDetails(String albumId){
        if (briefTask != null) {
            briefTask.cancel(true);
            briefTask = null;
        }
        briefTask = new BriefTask(albumId);
        briefTask.executeOnExecutor(ListElementExecutor.getExecutor());
    }

    /**
     * Counts and texts are computed in doInBackground and read in onPostExecute on the UI thread.
     */
    public class BriefTask extends VoidTask {
        int myPhotos = 0;
        int myVideos = 0;
        int receivedPhotos = 0;
        int receivedVideos = 0;
        int requestedPhotos = 0;
        int unrequestedPhotos = 0;
        int requestAgainPhotos = 0;
        int recommendedCount = 0;
        Friend friend;
        String albumId;
        boolean requestAgain = false;
        String headerTitle = "";
        String headerSubtitle = "";
        List<AssetInterface> assets;

        public BriefTask(String _albumId){
            albumId = _albumId;
        }

        /**
         * True once a newer load has cancelled this task, or the element is cancelling.
         */
        protected boolean isCancelling(){
            return isCancelled() || AlbumMatchElement.this.isCancelling();
        }

        /**
         * Runs off the UI thread and writes album, trip, requestData, haveISwappedAll,
         * alreadyRequested and recommendedFriends on the outer element directly. Only the view
         * updates wait for onPostExecute. isCancelling is checked between queries so a cancelled
         * element or task stops early.
         */
        @Override
        protected Void doInBackground(Void... params) {
            if (isCancelling())
                return null;

            // A null result means the album no longer exists. The remaining work is skipped, and
            // onPostExecute leaves the views alone.
            album = Album.searchByAlbumId(albumId);
            if (album != null) {
                // getTrip reads the album field, so this must follow the album lookup.
                trip = getTrip();
                boolean fromAlbum = trip == null;
                if (isCancelling())
                    return null;
                requestData = setupRequestData(fromAlbum);
                if (isCancelling())
                    return null;
                int newAssets = 0;
                // Without request data, these counts stay 0, and only the received counts are
                // filled below from the trip or album.
                if (requestData != null){
                    receivedPhotos = requestData.getReceivedPhotosCount();
                    receivedVideos = requestData.getReceivedVideosCount();
                    requestedPhotos = requestData.getRequestedPhotosCount();
                    unrequestedPhotos = requestData.getUnrequestedPhotosCount();
                    recommendedCount = requestData.getRecommendedCount();
                    newAssets = requestData.getNewAssetsCount();
                }
                // Example: 4 requested and 0 new gives true, which hides the button. With 0
                // requested, the result is always false.
                haveISwappedAll = requestedPhotos > 0 && newAssets == 0;
                alreadyRequested = haveISwappedAll;
                TripGroupDecorator tripGroup = trip != null ? new TripGroupDecorator(trip) : null;
                if (isCancelling())
                    return null;
                // The false argument counts the user's own assets and the true argument counts
                // received ones. A trip group counts across all of its albums.
                if (tripGroup != null){
                    myPhotos = tripGroup.getPhotoCount(Constants.user_id(), false);
                    myVideos = tripGroup.getVideoCount(Constants.user_id(), false);
                    if (requestData == null) {
                        receivedPhotos = tripGroup.getPhotoCount(Constants.user_id(), true);
                        receivedVideos = tripGroup.getVideoCount(Constants.user_id(), true);
                    }
                }else{
                    myPhotos = album.getPhotoCount(Constants.user_id(), false);
                    myVideos = album.getVideoCount(Constants.user_id(), false);
                    if (requestData == null) {
                        receivedPhotos = album.getPhotoCount(Constants.user_id(), true);
                        receivedVideos = album.getVideoCount(Constants.user_id(), true);
                    }
                }
                if (isCancelling())
                    return null;
                assets = getAssets();
                if (isCancelling())
                    return null;
                // Resolves to BriefTask.getFriends, which also sets requestAgain. That is why this
                // call must come before the requestAgain block below. The sort uses
                // String.compareTo, so names are compared case-sensitively.
                recommendedFriends = getFriends();
                Collections.sort(recommendedFriends, new Comparator<Friend>() {
                    @Override
                    public int compare(Friend lhs, Friend rhs) {
                        return lhs.name.compareTo(rhs.name);
                    }
                });
                if (isCancelling())
                    return null;
                // Sums recommended photos and videos over every share of every request-again
                // friend. Example: shares of 2+1 and 4+0 give requestAgainPhotos 7.
                if (requestAgain){
                    requestAgainPhotos = 0;
                    HashArrayList<String, Share> shares = requestData.getRequestAgainFriendsShareHash();
                    Iterator requestShareItr = shares.keySet().iterator();
                    while (requestShareItr.hasNext()) {
                        String friendId = (String) requestShareItr.next();
                        List<Share> friendShares = shares.get(friendId);
                        for (Share share : friendShares) {
                            int toAdd = share.getRecommendedPhotosCount() + share.getRecommendedVideosCount();
                            requestAgainPhotos += toAdd;
                        }
                    }
                }
                if (isCancelling())
                    return null;

                // Negative counts from request data are clamped to 0 before they reach the header.
                if (unrequestedPhotos < 0)
                    unrequestedPhotos = 0;
                if (requestedPhotos < 0)
                    requestedPhotos = 0;

                // Example: 5 photos and 1 video give "give" the plural text for 6, and "get" uses
                // recommendedCount. The share_and_get_title template is filled from these keys,
                // and the subtitle is the album title in quotes.
                DynamicLabel.Context context = new DynamicLabel.Context();
                context.put("give", Util.getPluralPhotos(myPhotos + myVideos));
                context.put("get", Util.getPluralPhotos(recommendedCount));

                String header = Util.getString(R.string.share_and_get_title);
                DynamicLabel label = new DynamicLabel("", header, context);
                header = label.getBody();
                headerTitle = header;
                headerSubtitle = "\"" + album.getTitle() + "\"";

                if (isCancelling())
                    return null;
            }
            return null;
        }

        /**
         * Builds at most three previews, photos first, with videos filling any gap. For example, 1
         * photo leaves room for 2 videos. For a single album, the newest items come first by
         * StartedAt. The method returns null if cancelled midway, and setAssets ignores null.
         */
        protected  List<AssetInterface> getAssets(){
            List<AssetInterface> assets = new ArrayList<>();
            TripGroupDecorator tripGroup = trip != null ? new TripGroupDecorator(trip) : null;
            List<Photo> photoAssets;

            if (tripGroup != null) {
                // The trip path searches across all the group's album ids with a limit of 3, and
                // puts status and user id directly into the condition string.
                photoAssets = ModelUtil.searchIn(Photo.class, "AlbumId", "Status = '" + States.status.active.value() + "' AND UserId = '" + Constants.user_id() + "'", new ModelUtil.ParamsList(tripGroup.getAlbumIds()), false, 3);
            }else{
                photoAssets = new Select()
                        .from(Photo.class)
                        .where("AlbumId = ? AND Status = ? AND UserId = ?", album.albumId, States.status.active.value(), Constants.user_id())
                        .orderBy("StartedAt DESC")
                        .limit(3)
                        .execute();
            }
            // A null result is treated as empty so the slot arithmetic below still works.
            if (photoAssets == null)
                photoAssets = new ArrayList<>();
            assets.addAll(photoAssets);

            if (isCancelling())
                return null;

            int photoCount = photoAssets.size();

            // Fill the remaining preview slots with videos
            if (photoCount < 3) {
                List<Video> videoAssets;

                if (tripGroup != null) {
                    videoAssets = ModelUtil.searchIn(Video.class, "AlbumId", "Status = '" + States.status.active.value() + "' AND UserId = '" + Constants.user_id() + "'", new ModelUtil.ParamsList(tripGroup.getAlbumIds()), false, 3 - photoCount);
                }else{
                    videoAssets = new Select()
                            .from(Video.class)
                            .where("AlbumId = ? AND Status = ? AND UserId = ?", album.albumId, States.status.active.value(), Constants.user_id())
                            .orderBy("StartedAt DESC")
                            .limit(3 - photoCount)
                            .execute();
                }
                if (videoAssets != null)
                    assets.addAll(videoAssets);
            }
            return assets;
        }

        /**
         * Builds the union of friend ids from the unrequested, requested and, when requestAgain
         * holds, request-again shares. The set drops a friend who appears in several of them.
         * Without request data the search runs on an empty set. A cancelled element gets an empty
         * list, which the caller still sorts.
         */
        protected List<Friend> getFriends(){
            Set<String> friendsToSearch = new HashSet<String>();

            if (requestData != null){
                friendsToSearch.addAll(requestData.getUnrequestedFriendsShareHash().keySet());
                friendsToSearch.addAll(requestData.getRequestedFriendsShareHash().keySet());
                requestAgain = requestData.requestAgain();
                if (requestAgain)
                    friendsToSearch.addAll(requestData.getRequestAgainFriendsShareHash().keySet());
            }
            if (isCancelling())
                return new ArrayList<>();
            return ModelUtil.searchIn(Friend.class, "OtherId", new ModelUtil.ParamsList(friendsToSearch));
        }

        @Override
        protected void onPostExecute(Void result){
            super.onPostExecute(result);
            if (isCancelling())
                return;

            if (album != null){
                // setHeaders goes first because setAssets depends on the isFaceMatchedCard flag it
                // sets.
                setHeaders(myPhotos + myVideos, unrequestedPhotos + requestAgainPhotos, receivedPhotos + receivedVideos, headerTitle, headerSubtitle, friend, recommendedFriends == null ? 0 : recommendedFriends.size());
                setAssets(assets, myPhotos, myVideos);
                setAvatars();
                enableActionButton();

                elementWrapper.setVisibility(VISIBLE);
                PreferencesUtil.shouldShowDemo("AlbumMatchSwap");
                showNewCardAnimation();
            }

            // A task that reaches this point is still the current one, because a newer load would
            // have cancelled it. Clearing the reference stops setCancelling from cancelling a
            // finished task.
            briefTask = null;
        }
    }

    /**
     * Hidden when everything has already been requested, otherwise shown.
     */
    protected void enableActionButton(){
        if (alreadyRequested)
            actionButton.setVisibility(GONE);
        else
            actionButton.setVisibility(VISIBLE);
    }

    /**
     * False when no album is bound or the id is null.
     */
    protected Boolean albumMatches(String otherId) {
        return album != null && otherId != null && album.albumId.equals(otherId);
    }

    /**
     * Looks the trip up in the cache on each call instead of using the trip field.
     */
    protected Boolean tripMatches(String otherId){
        Trip trip = getTrip();
        return trip != null && otherId != null && trip.tripId.equals(otherId);
    }

    public void onEvent(RunNewTagAnimationEvent event) {
    }

    /**
     * Restarts the shimmer whenever the flag is set, without checking startedAnimation.
     */
    public void onEvent(NewTagAnimationEvent event) {
        if (showNewCardAnimation)
            startShimmer();
    }

    @Override
    public void onEvent(PhotoSharedEvent event) {
    }

    @Override
    public void onEvent(AlbumSharedEvent event) {
        // Reloads are posted to the UI thread so briefTask is only replaced from that thread.
        if (albumMatches(event.getAlbumId())) {
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    setAsyncDetails(event.getAlbumId());
                }
            });
        }
    }

    public void onEvent(AlbumUnsharedEvent event) {
        if (albumMatches(event.getAlbumId())) {
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    setAsyncDetails(event.getAlbumId());
                }
            });
        }
    }

    public void onEvent(ElementRequestedEvent event) {
        // Matches on either the album id or the trip id, then reloads using the bound album id. If
        // no album is bound, the exception is reported to ExceptionHandler.
        if (albumMatches(event.getElementId()) || tripMatches(event.getElementId())) {
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        setAsyncDetails(album.albumId);
                    }catch(Exception e){
                        ExceptionHandler.sendException(e);
                    }
                }
            });
        }
    }

    public void onEvent(TripSharedEvent event) {
        // Only a matching trip id triggers a reload.
        if (tripMatches(event.getTrip().tripId)) {
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        setAsyncDetails(album.albumId);
                    }catch(Exception e){
                        ExceptionHandler.sendException(e);
                    }
                }
            });
        }
    }

    @Override
    public void onEvent(AlbumPhotosChangedEvent event) {
        // This album has changed, reload data
        if (event.getJustTaken() || albumMatches(event.getAlbumId())) {
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String albumId = TextUtils.isEmpty(event.getAlbumId()) ? album.albumId : event.getAlbumId();
                        setAsyncDetails(albumId);
                    }catch (Exception e){
                    ExceptionHandler.sendException(e);
                    }
                }
            });
        }
    }

    @Override
    public void onEvent(AlbumViewersChangedEvent event) {
        // Checks the event and its album for null before comparing ids.
        if (event != null && event.getAlbum() != null && albumMatches(event.getAlbum().albumId)) {
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    setAsyncDetails(event.getAlbum().albumId);
                }
            });
        }
    }

    @Override
    public void onEvent(AlbumReadEvent event) {
        if (albumMatches(event.getAlbumId())) {
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    setAsyncDetails(event.getAlbumId());
                }
            });
        }
    }

    /**
     * Every row reloads, whatever album the event names. A row with no album throws on
     * album.albumId, and the exception is reported to ExceptionHandler.
     */
    @Override
    public void onEvent(AlbumCreatedEvent event){
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    setAsyncDetails(album.albumId);
                }catch(Exception e){
                    ExceptionHandler.sendException(e);
                }
            }
        });
    }

    @Override
    public void onEvent(AlbumDeletedEvent event) {
        // Same unconditional reload and exception reporting as for a created album.
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    setAsyncDetails(album.albumId);
                }catch(Exception e){
                    ExceptionHandler.sendException(e);
                }
            }
        });
    }

    @Override
    public void onEvent(AlbumNameChangedEvent event){
        // Reloads only when the renamed album is this row's album.
        if (albumMatches(event.getAlbum().albumId)) {
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    setAsyncDetails(event.getAlbum().albumId);
                }
            });
        }
    }

    @Override
    public void onEvent(AlbumPrivacyChangedEvent event) {
    }

    @Override
    public void onEvent(AlbumLocationUpdatedEvent event) {
    }

    /**
     * Reloads every row with its own album id, and reports the exception when none is bound.
     */
    public void onEvent(ShareRecordEvent event) {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    setAsyncDetails(album.albumId);
                }catch(Exception e){
                    ExceptionHandler.sendException(e);
                }
            }
        });
    }

    /**
     * Only records analytics, on the thread that posted the event. The trip is checked first, and
     * for it the trip's album ids are sent.
     */
    public void onEvent(AlbumHideEvent event){
        try{
            if (trip != null && event.getId().equals(trip.tripId)){
                EventProperties props = new EventProperties("trip_id", trip.albumIds, "friends", recommendedFriends);
                AnalyticsLib.track("Hide Trip", props);
            }else if (event.getId().equals(album.albumId)){
                EventProperties props = new EventProperties("album_id", album.albumId, "friends", recommendedFriends);
                AnalyticsLib.track("Hide Album", props);
            }
        }catch(Exception e){
            ExceptionHandler.sendException(e);
        }
    }

    public void onEvent(FriendStateChangedEvent event){
        // Reloads only when a friend who is no longer active appears among the recommended
        // friends.
        if (event.getFriend() != null && !event.getFriend().status(States.status.active)){
            if (recommendedFriends != null){
                boolean found = false;
                for(Friend friend : recommendedFriends){
                    if (friend.otherId.equals(event.getFriend().otherId))
                        found = true;
                }
                if (found) {
                    ThreadUtil.postToUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setAsyncDetails(album.albumId);
                        }
                    });
                }
            }
        }
    }

    public void onEvent(AssetsHideEvent event) {
        // Compares the first hidden asset's asset id with this row's album id, and reloads on a
        // match.
        if (album != null && event.getAssets() != null && !event.getAssets().isEmpty() && event.getAssets().iterator().next().getAssetId().equals(album.albumId)) {
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    setAsyncDetails(album.albumId);
                }
            });
        }
    }

    public void onEvent(AssetsUnhideEvent event) {
        // Any row that has an album reloads on unhide.
        if (album != null) {
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    setAsyncDetails(album.albumId);
                }
            });
        }
    }

    public void onEvent(AssetsDeletedEvent event) {
        // Matches through the deleted asset's album id.
        if (album != null && event.getAsset() != null && event.getAsset().getAlbumId() != null && event.getAsset().getAlbumId().equals(album.albumId)) {
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    setAsyncDetails(album.albumId);
                }
            });
        }
    }

    /**
     * A non-empty label overrides the default in sendEvent. An empty one lets the next send pick
     * the default again.
     */
    public void setAnalyticsLabel(String _label){
        analyticsLabel = _label;
    }
}
