/*
 * Works out what a request screen should show for an album or a trip: how many photos and videos
 * the user has received, how many recommended items are still unrequested, and which friends fall
 * into each group. Each constructor runs getRequestViewData once, which fills the count fields,
 * the boolean view flags and the friend maps; the getters afterwards only read that state. Invited
 * users get received counts alone. Otherwise the recommended Share rows are loaded, deduplicated
 * and split into requested and unrequested, and the totals pick one display state.
 */
package com.brivora.shoto.lib.controllers;

import com.activeandroid.query.Select;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.TripGroupDecorator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class RequestDataController {

    /**
     * View flags start false and only getRequestViewData sets them; several can be true together,
     * for example displayRequestView with allPhotosRequested.
     */
    Boolean displayRequestView = false;
    Boolean openRequestDialog = false;
    Boolean allPhotosRequested = false;
    Boolean firstRequest = false;
    Boolean defaultView = false;
    Boolean hasEverRequested = false;
    Boolean photosReceived = false;
    Boolean requestAgain = false;

    /**
     * Stays null unless the first-request case is reached, so getAvailableCount can return null.
     */
    Integer availableCount;
    Integer receivedPhotosCount;
    Integer receivedVideosCount;

    Integer recommendedCount;
    Integer requestedPhotosCount;
    Integer unrequestedPhotosCount;

    Integer newPhotosCount;
    Integer newVideosCount;

    /**
     * Every friend placed in either the requested or the unrequested group, keyed by the friend's
     * otherId.
     */
    HashArrayList<String, Share> allFriendsShareHash = new HashArrayList<>();
    HashMap<String, Share> requestedFriends = new HashMap<>();
    HashMap<String, Share> unrequestedFriends = new HashMap<>();
    /**
     * Friends whose request has expired, keyed by otherId; filled independently of the
     * requested/unrequested split.
     */
    HashArrayList<String, Share> requestedAgainFriends = new HashArrayList<>();

    private RequestDataController() {}

    public RequestDataController(Album album){
        this(album, false);
    }

    /**
     * Trip-wide view: a null album is accepted here because, with a non-null trip, every album
     * access is skipped by the trip checks.
     */
    public RequestDataController(Trip trip){
        this();
        getRequestViewData(null, trip);
    }

    public RequestDataController(Album album, Boolean inTrip) {
        this();
        // With inTrip false the album's trip is looked up in GlobalCache, so an album that belongs
        // to a trip is counted across the whole trip; with inTrip true, or when the lookup yields
        // null, only the album itself is used.
        Trip trip = (inTrip) ? null : GlobalCache.getInstance().getTripForAlbum(album.albumId);
        getRequestViewData(album, trip);
    }

    /**
     * Exactly one of album and trip drives the result: the trip when non-null, otherwise the
     * album, which must then be non-null.
     */
    protected void getRequestViewData(Album album, Trip trip) {

        // Counts are reset first so every path, including the invited one, leaves them at zero
        // rather than null.
        receivedPhotosCount = receivedVideosCount = 0;
        requestedPhotosCount = unrequestedPhotosCount = 0;
        recommendedCount = 0;
        newPhotosCount = newVideosCount = 0;

        // An invited user only sees what was received; no shares are read and all flags keep their
        // defaults.
        if ((trip == null && album.invited()) || (trip != null && trip.invited())) {
            if ((trip != null && trip.invited()) || (trip == null && album.invited())) {
                // Counts come from the trip decorator when a trip is given, else from the album;
                // both are taken for the current user's id.
                AlbumInterface photoCountSource = (trip != null) ? new TripGroupDecorator(trip) : null;
                if (photoCountSource == null) {
                    photoCountSource = album;
                }
                receivedPhotosCount = photoCountSource.getPhotoCount(Constants.user_id(), true);
                receivedVideosCount = photoCountSource.getVideoCount(Constants.user_id(), true);
            }
        } else {

            List<Share> sharesList = new ArrayList<>();
            AlbumInterface photoCountSource = null;
            // Empty means no request date is known, and the five-day check below is then skipped;
            // in the album case it is filled from the requested shares in the loop.
            String lastRequestedDate = "";

            if (trip == null) {
                String albumCreatedStatus = States.status.recommended.value();
                // Only shares created with the recommended status are loaded, for this one album.
                sharesList = new Select().from(Share.class)
                        .where("AlbumId = ? AND CreatedStatus = ?", album.albumId, albumCreatedStatus)
                        .execute();
            } else if (trip != null) {
                TripGroupDecorator tgd = new TripGroupDecorator(trip);
                photoCountSource = tgd;
                String tripCreatedStatus = States.status.recommended.value();
                // Same status filter, applied across every album id of the trip.
                sharesList = ModelUtil.searchIn(
                        Share.class, "AlbumId", "CreatedStatus = '" + tripCreatedStatus + "'",
                        new ModelUtil.ParamsList(trip.getAlbumIds())
                );
                if (trip.requestedAt != null) {
                    lastRequestedDate = trip.requestedAt;
                }
            }

            // No recommendations at all: show the default request view without opening the dialog.
            if (sharesList.isEmpty()) {
                displayRequestView = true;
                openRequestDialog = false;
                defaultView = true;

            } else {

                if (photoCountSource == null) {
                    photoCountSource = album;
                }
                int receivedPCount = photoCountSource.getPhotoCount(Constants.user_id(), true);
                int receivedVCount = photoCountSource.getVideoCount(Constants.user_id(), true);

                // Keys already counted; a repeated key is skipped so the same share is not counted
                // twice.
                Set<String> uniqueShares = new HashSet<>();
                Integer requestedCount = 0;
                Integer unrequestedCount = 0;

                for (Share share : sharesList) {

                    // In a trip the key also carries the album id, so one friend is counted once
                    // per album, while the HashMap groups below are keyed by otherId alone and
                    // keep only the last share put for that friend.
                    String friendShareHashKey = share.otherId;
                    if (trip != null) {
                        friendShareHashKey += share.albumId;
                    }

                    //use new recommended counts
                    int recommended = share.getRecommendedPhotosCount();
                    int recommendedVideos = share.getRecommendedVideosCount();
                    int totalRecommended = recommended + recommendedVideos;

                    //previous recommended counts
                    int oldRecommendedCount = share.getOldRecommendedPhotosCount();
                    int oldRecommendedVideos = share.getOldRecommendedVideosCount();
                    int totalOldRecommended = oldRecommendedCount + oldRecommendedVideos;

                    if (uniqueShares.add(friendShareHashKey)) {

                        if(share.wasRecommended() && share.requested()){
                            hasEverRequested = true;
                        }
                        if(share.requestExpired()) {
                            requestedAgainFriends.put(share.otherId, share);
                        }

                        // A requested share updated after its request date with more recommended
                        // items than before has new items, and only the difference counts: old 3
                        // photos + 1 video and new 5 + 2 give 2 new photos, 1 new video and 3
                        // unrequested. The dates are compared as strings.
                        if(share.requested() &&
                                share.requestedAt.compareTo(share.updatedAt) < 0 &&
                                totalOldRecommended < totalRecommended) {
                            //new photos
                            newPhotosCount += recommended - share.getOldRecommendedPhotosCount();
                            newVideosCount += recommendedVideos - share.getOldRecommendedVideosCount();
                            unrequestedCount += recommended - share.getOldRecommendedPhotosCount();
                            unrequestedCount += recommendedVideos - share.getOldRecommendedVideosCount();
                            unrequestedFriends.put(share.otherId, share);
                            allFriendsShareHash.put(share.otherId, share);

                        } else if (!share.requested() && (trip == null || !share.requested() ||
                                !share.wasRecommended() || share.createdAt.compareTo(lastRequestedDate) >= 0)) {
                            // Reached by every share whose requested flag is off, since the
                            // bracketed test has !share.requested() as one alternative; only
                            // shares that were recommended add to the unrequested total here.
                            if (share.wasRecommended()) {

                                unrequestedCount += recommended + recommendedVideos;
                                unrequestedFriends.put(share.otherId, share);
                                allFriendsShareHash.put(share.otherId, share);

                            } else if (!share.requested() && share.wasRecommended()) {

                                requestedCount += recommended + recommendedVideos;
                                requestedFriends.put(share.otherId, share);
                                allFriendsShareHash.put(share.otherId, share);
                            }

                        } else {

                            // Requested with no new items: the whole recommended total counts as
                            // requested.
                            requestedCount += (recommended + recommendedVideos);
                            requestedFriends.put(share.otherId, share);
                            allFriendsShareHash.put(share.otherId, share);
                            // For an album the latest requestedAt among requested shares becomes
                            // the reference date; for a trip the trip's own requestedAt is kept.
                            if(trip == null && share.requestedAt.compareTo(lastRequestedDate) > 0) {
                                lastRequestedDate = share.requestedAt;
                            }
                        }
                    }
                }

                // allow requesting again once five days have passed since the last request
                if(!lastRequestedDate.isEmpty()){
                    // The elapsed time is floored to whole days, so 4.9 days gives 4 and no
                    // re-request, while 5.2 gives 5 and sets requestAgain.
                    float timeDiff = TimeUtil.timeDiff(lastRequestedDate, TimeUnit.MILLISECONDS);
                    float res = (float) Math.floor(timeDiff / TimeUtil.ONE_DAY);
                    if(res >= 5){
                        requestAgain = true;
                    }
                }

                recommendedCount = requestedCount + unrequestedCount;
                receivedPhotosCount = receivedPCount;
                receivedVideosCount = receivedVCount;

                int receivedCount = receivedPhotosCount + receivedVideosCount;
                requestedPhotosCount = requestedCount;
                unrequestedPhotosCount = unrequestedCount;

                // Can go negative when more has been received than is still unrequested, e.g. 3
                // unrequested and 5 received give -2.
                int available = unrequestedCount - receivedCount;

                if(receivedCount > 0) {
                    photosReceived = true;
                }

                // Branch order matters: nothing left to request hides the view, and requestAgain
                // wins over the remaining cases. E.g. requested 0, unrequested 3, received 5: 0 +
                // (-2) <= 0, so the view is hidden.
                if(requestedCount + available <= 0){
                    displayRequestView = false;
                    openRequestDialog = false;
                } else if(requestAgain) {
                    displayRequestView = true;
                    openRequestDialog = true;

                } else if (requestedCount > 0 && available <= 0) {
                    displayRequestView = true;
                    allPhotosRequested = true;
                } else if(requestedCount == 0 && available > 0) {
                    // Overrides any hasEverRequested set in the loop, and is the only place
                    // availableCount is set.
                    firstRequest = true;
                    displayRequestView = true;
                    openRequestDialog = true;
                    hasEverRequested = false;
                    availableCount = available;

                } else if(requestedCount > 0 && available > 0) {
                    // E.g. requested 4, unrequested 10, received 6 give available 4, so the view
                    // shows with the dialog open.
                    displayRequestView = true;
                    openRequestDialog = true;
                }
            }
        }

    }

    public Boolean requestAgain(){
        return requestAgain;
    }

    public Boolean isDefaultView(){
        return defaultView;
    }

    public Boolean isFirstRequest() {
        return firstRequest;
    }

    public Boolean hasEverRequested() {
        return hasEverRequested;
    }

    public Boolean photosReceived() {
        return photosReceived;
    }

    public Boolean getAllPhotosRequested(){
        return allPhotosRequested;
    }

    public Boolean getDisplayRequestView() {
        return displayRequestView;
    }

    public Boolean getOpenRequestDialog() {
        return openRequestDialog;
    }

    public Integer getAvailableCount() {
        return availableCount;
    }

    /**
     * Received photos plus videos, both as set by getRequestViewData.
     */
    public Integer getReceivedAssetsCount(){
        return receivedPhotosCount + receivedVideosCount;
    }

    public Integer getReceivedPhotosCount() {
        return receivedPhotosCount;
    }

    public Integer getReceivedVideosCount() {
        return receivedVideosCount;
    }

    public Integer getRecommendedCount(){
        return recommendedCount;
    }

    public Integer getRequestedPhotosCount() { return requestedPhotosCount; }

    public Integer getUnrequestedPhotosCount() {
        return unrequestedPhotosCount;
    }

    public Integer getNewPhotosCount(){
        return newPhotosCount;
    }

    public Integer getNewVideosCount(){
        return newVideosCount;
    }

    /**
     * Null counts are stored back as zero before adding, so the sum never unboxes null.
     */
    public Integer getNewAssetsCount(){
        if(newPhotosCount == null){
            newPhotosCount = 0;
        }
        if(newVideosCount == null){
            newVideosCount = 0;
        }
        return newPhotosCount + newVideosCount;
    }

    /**
     * Returns the field itself, not a copy, so a caller's changes alter this controller's state;
     * the three getters below do the same.
     */
    public HashArrayList<String, Share> getFriendsShareHash() {
        return allFriendsShareHash;
    }

    public Map<String, Share> getRequestedFriendsShareHash(){
        return requestedFriends;
    }

    public Map<String, Share> getUnrequestedFriendsShareHash(){
        return unrequestedFriends;
    }

    public HashArrayList<String, Share> getRequestAgainFriendsShareHash(){
        return requestedAgainFriends;
    }
}
