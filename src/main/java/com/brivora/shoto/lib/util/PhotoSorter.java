/*
 * Groups a list of photo and video assets into an ordered map keyed by place name, album, sender
 * or date, for the different gallery filters. Each sort method builds a fresh HashArrayList of
 * asset lists and also clears and refills a list that the caller passes in, such as place names,
 * albums, dates or users, in the order the caller should display them. sortByFilter picks the
 * method from a request code. Most methods drop assets that are not the user's own, not in an
 * event album and not from a friend in that album, but only when the show/hide flag is false. One
 * instance is shared through getInstance, and most sort methods are synchronized on it.
 */
package com.brivora.shoto.lib.util;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.cache.SocialUserCache;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.EnvelopeAlbum;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.models.SocialUser;
import com.brivora.shoto.models.Trip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PhotoSorter {

    List<AssetInterface> assetsData = new ArrayList<>();

    /**
     * Orders the place-name keys from sortDataByPlaces alphabetically; every element must be a
     * String or the cast throws.
     */
    public Comparator<Object> placesComparator = new Comparator<Object>() {
        @Override
        public int compare(Object lhs, Object rhs) {
            return ((String) lhs).compareTo((String) rhs);
        }
    };

    /**
     * Compares rhs to lhs, so albums come out in descending order of their album-day string; for
     * example, "b" sorts before "a".
     */
    public Comparator<Model> albumComparator = new Comparator<Model>() {
        @Override
        public int compare(Model lhs, Model rhs) {
            String albumDate1 = ((Album) lhs).getAlbumDay();
            String albumDate2 = ((Album) rhs).getAlbumDay();
            return albumDate2.compareTo(albumDate1);
        }
    };

    /**
     * Puts newer items first by comparing rhs to lhs: an EnvelopeAlbum uses createdAt and an Album
     * uses startedAt, so both kinds can sit in one list.
     */
    public Comparator<Object> envelopeAlbumComparator = new Comparator<Object>() {
        @Override
        public int compare(Object lhs, Object rhs) {
            String createdAt1 = "";

            if (lhs instanceof EnvelopeAlbum) {
                createdAt1 = ((EnvelopeAlbum) lhs).createdAt;
            } else if (lhs instanceof Album) {
                createdAt1 = ((Album) lhs).startedAt;
            }

            String createdAt2 = "";
            if (rhs instanceof EnvelopeAlbum) {
                createdAt2 = ((EnvelopeAlbum) rhs).createdAt;
            } else if (rhs instanceof Album) {
                createdAt2 = ((Album) rhs).startedAt;
            }

            // Any other type keeps the empty string, which is the smallest value, so it sorts
            // after every dated entry.
            return createdAt2.compareTo(createdAt1);
        }
    };

    /**
     * Sorts Friend and SocialUser entries in ascending order of first name; objects of any other
     * type get "" and therefore come first.
     */
    public Comparator<Object> friendComparator = new Comparator<Object>() {
        @Override
        public int compare(Object lhs, Object rhs) {
            String name1 = getName(lhs);
            String name2 = getName(rhs);

            return name1.compareTo(name2);
        }


        private String getName(Object o) {
            String name = "";

            if (o instanceof Friend) {
                name = ((Friend) o).getFirstName();

            } else if (o instanceof SocialUser) {
                name = ((SocialUser) o).getFirstName();
            }

            return name;
        }
    };


    /**
     * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
     * built instance, and the second check inside the lock stops two threads from both creating
     * one.
     */
    public static PhotoSorter getInstance() {
        if (photoSorter == null) {
            synchronized (PhotoSorter.class) {
                if (photoSorter == null) {
                    photoSorter = new PhotoSorter();
                }
            }
        }
        return photoSorter;
    }

    static volatile PhotoSorter photoSorter;

    private PhotoSorter() {

    }


    /**
     * Builds a map from place name to assets, keyed by the album's name, and refills albumNames
     * with those keys sorted by the given comparator.
     */
    public synchronized HashArrayList<Object, AssetInterface> sortDataByPlaces(List<AssetInterface> itemList, List<Object> albumNames, List<String> eventAlbumIdList, HashArrayList<String,String> usersListByAlbums , boolean shouldHideShotoPhotos, Comparator<Object> comparator)
    {

        HashArrayList<Object, AssetInterface> assetDayWise = new HashArrayList<>();
        Map<String, Album> albumIndex = new HashMap<>();
        List<AssetInterface> albumWiseAssets = new ArrayList<>(itemList);

        // Show Shoto Photos/Videos
        Set<AssetInterface> shotoRemovedAssets = new HashSet<>();

        // Collects the album id of every input asset, including ones removed below, so the album
        // lookup also covers albums whose assets are all filtered out.
        Set<String> albumIdList = new HashSet<>();

        for (AssetInterface assetInterface : itemList) {

            albumIdList.add(assetInterface.getAlbumId());

            boolean isShotoPhoto = false;
            boolean isFriendsPhoto = false;

            if (!TextUtils.isEmpty(assetInterface.getAlbumId()) && eventAlbumIdList.contains(assetInterface.getAlbumId())) {
                isShotoPhoto = true;
            }

            if (usersListByAlbums.containsKey(assetInterface.getAlbumId()) && !TextUtils.isEmpty(assetInterface.getUserId()) && usersListByAlbums.get(assetInterface.getAlbumId()).contains(assetInterface.getUserId())) {
                isFriendsPhoto = true;
            }

            // An asset is removed only when the flag is false and it is not in an event album, not
            // from a user listed for its album, and not the user's own.
            if (!shouldHideShotoPhotos && !isShotoPhoto && !isFriendsPhoto && !assetInterface.isUsers()) {
                shotoRemovedAssets.add(assetInterface);
            }
        }

        albumWiseAssets.removeAll(shotoRemovedAssets);

        // A single batched query loads all albums, and albumIndex then gives each asset its album
        // by id without a further query.
        List<Album> albums = ModelUtil.searchIn(Album.class, "AlbumId", new ModelUtil.ParamsList(albumIdList));

        for (Album album : albums) {
            albumIndex.put(album.albumId, album);
        }

        for (AssetInterface asset : albumWiseAssets) {
            Album album = albumIndex.get(asset.getAlbumId());
            // Assets whose album is not found are grouped under the localized "somewhere" string.
            // Two albums with the same name merge into one group.
            String place = Util.getString(R.string.somewhere);
            if (album != null) {
                place = album.getName();
            }

            if (assetDayWise.containsKey(place) == false) {
                assetDayWise.put(place, new ArrayList<AssetInterface>());
            }
            assetDayWise.get(place).add(asset);
        }

        // albumNames is an output parameter; clearing it first ensures it holds only this call's
        // place names.
        albumNames.clear();
        //put the place names in the list
        albumNames.addAll(assetDayWise.keySet());
        Collections.sort(albumNames, comparator);

        return assetDayWise;
    }

    /**
     * Groups assets by the envelope album that lists their id, falling back to the asset's own
     * album id, and refills sharedEvents with the matched envelope albums plus the Album rows,
     * newest first.
     */
    public synchronized HashArrayList<Object, AssetInterface> sortDataByAlbum(List<AssetInterface> itemList, List<Model> sharedEvents, Envelope envelope) {

        HashArrayList<Object, AssetInterface> assetAlbumWise = new HashArrayList<Object, AssetInterface>();

        Set<String> envelopeAlbumIdList = envelope.getEnvelopeAlbumIdList();

        List<EnvelopeAlbum> envelopeAlbums = ModelUtil.searchIn(EnvelopeAlbum.class, "EnvelopeAlbumId", new ModelUtil.ParamsList(envelopeAlbumIdList));

        // The envelope album ids are also looked up in the Album table's AlbumId column, so ids
        // that name plain albums yield Album rows.
        List<Album> albums = ModelUtil.searchIn(Album.class, "AlbumId", new ModelUtil.ParamsList(envelopeAlbumIdList));

        Set<Model> model = new SetNotifier<>();


        for (AssetInterface assetInterface : itemList) {

            boolean insertedInEnvelopeAlbum = false;
            String albumPath = "";
            // The first envelope album whose photo or video ids contain the asset wins, and the
            // break stops later matches from also claiming it.
            for (EnvelopeAlbum envelopeAlbum : envelopeAlbums) {

                // This id set is rebuilt for every asset and every envelope album, so the work
                // grows with assets times envelope albums.
                Set<String> envelopeAssetIdList = new SetNotifier<>();
                envelopeAssetIdList.addAll(envelopeAlbum.getPhotoIdList());
                envelopeAssetIdList.addAll(envelopeAlbum.getVideoIdList());


                if (envelopeAssetIdList.contains(assetInterface.getAssetId())) {
                    insertedInEnvelopeAlbum = true;
                    albumPath = envelopeAlbum.envelopeAlbumId;
                    model.add(envelopeAlbum);
                    break;

                }
            }

            // When neither an envelope album nor an album id applies, albumPath stays "" and the
            // asset is grouped under the empty key.
            if (insertedInEnvelopeAlbum == false && !TextUtils.isEmpty(assetInterface.getAlbumId())) {
                albumPath = assetInterface.getAlbumId();
            }

            if (assetAlbumWise.containsKey(albumPath) == false) {
                assetAlbumWise.put(albumPath, new ArrayList<AssetInterface>());
            }

            assetAlbumWise.get(albumPath).add(assetInterface);
        }

        // Only envelope albums that received at least one asset are listed, while every Album
        // found by id is added whether or not it has assets here.
        sharedEvents.clear();
        sharedEvents.addAll(model);
        sharedEvents.addAll(albums);

        //sort the list according to created at time
        Collections.sort(sharedEvents, envelopeAlbumComparator);

        return assetAlbumWise;
    }

    /**
     * Groups assets by their own album id. sharedTripAlbum receives only the albums of assets kept
     * by the filter, sorted by albumComparator.
     */
    public HashArrayList<Object, AssetInterface> sortDataByAlbumForTrip(List<AssetInterface> itemList, List<Model> sharedTripAlbum, HashArrayList<String, String> usersListByAlbums, List<String> eventAlbumIdList, boolean shouldHideShotoPhotos) {

        HashArrayList<Object, AssetInterface> assetAlbumWise = new HashArrayList<Object, AssetInterface>();
        List<AssetInterface> assetInterfaceList = new ArrayList<>(itemList);
        // Show Shoto Photos/Videos
        Set<AssetInterface> shotoRemovedAssets = new HashSet<>();

        Set<String> albumIdList = new HashSet<>();

        for (AssetInterface assetInterface : itemList) {

            boolean isShotoPhoto = !TextUtils.isEmpty(assetInterface.getAlbumId()) && eventAlbumIdList.contains(assetInterface.getAlbumId());
            boolean isFriendsPhoto = usersListByAlbums.containsKey(assetInterface.getAlbumId()) && !TextUtils.isEmpty(assetInterface.getUserId()) && usersListByAlbums.get(assetInterface.getAlbumId()).contains(assetInterface.getUserId());


            if (!shouldHideShotoPhotos && !isShotoPhoto && !isFriendsPhoto && !assetInterface.isUsers()) {
                shotoRemovedAssets.add(assetInterface);
            } else {
                // Unlike sortDataByPlaces, only kept assets contribute album ids, so albums whose
                // assets were all removed do not appear in sharedTripAlbum.
                albumIdList.add(assetInterface.getAlbumId());
            }

        }

        assetInterfaceList.removeAll(shotoRemovedAssets);


        List<Album> albums = ModelUtil.searchIn(Album.class, "AlbumId", new ModelUtil.ParamsList(albumIdList));
        for (AssetInterface item : assetInterfaceList) {
            // The raw album id is the key, so assets with no album id share one group under that
            // value.
            String albumPath = item.getAlbumId();

            if (assetAlbumWise.containsKey(albumPath) == false) {
                assetAlbumWise.put(albumPath, new ArrayList<AssetInterface>());
            }

            assetAlbumWise.get(albumPath).add(item);
        }

        sharedTripAlbum.clear();
        sharedTripAlbum.addAll(albums);

        Collections.sort(sharedTripAlbum, albumComparator);

        return assetAlbumWise;
    }


    /**
     * Filters the assets, then delegates day grouping to SortUtil, passing the dates list and the
     * order flag; isAscending is true for oldest first.
     */
    public synchronized HashArrayList<Object, AssetInterface> sortDataByDate(List<AssetInterface> itemList, List<Object> dates, boolean isAscending, List<String> eventAlbumIdList, HashArrayList<String,String> usersListByAlbums , boolean shouldShowShotoPhotos)
    {
        HashArrayList<Object, AssetInterface> assetDayWise = new HashArrayList<>();

        List<AssetInterface> assetInterfaceList = new ArrayList<>(itemList);

        // Both early returns leave the dates list empty.
        dates.clear();
        if(assetInterfaceList.isEmpty()) {
            return assetDayWise;
        }
        // Show Shoto Photos/Videos
        Set<AssetInterface> shotoRemovedAssets = new HashSet<>();

        for (AssetInterface assetInterface : itemList) {

            boolean isShotoPhoto = !TextUtils.isEmpty(assetInterface.getAlbumId()) && eventAlbumIdList.contains(assetInterface.getAlbumId());
            boolean isFriendsPhoto = usersListByAlbums.containsKey(assetInterface.getAlbumId()) && !TextUtils.isEmpty(assetInterface.getUserId()) && usersListByAlbums.get(assetInterface.getAlbumId()).contains(assetInterface.getUserId());

            if (!shouldShowShotoPhotos && !isShotoPhoto && !isFriendsPhoto && !assetInterface.isUsers()) {
                shotoRemovedAssets.add(assetInterface);
            }
        }

        assetInterfaceList.removeAll(shotoRemovedAssets);

        // If the filter removed every asset, the empty map is returned without calling SortUtil,
        // and dates stays empty.
        if(assetInterfaceList.isEmpty()) {
            return assetDayWise;
        }

        assetDayWise = SortUtil.sortDataByDate(assetInterfaceList, dates, isAscending);

        return assetDayWise;

    }

    /**
     * Groups assets by sender id and refills sharedUsers with active friends who have Share rows
     * for the trip's albums, or for the single album when trip is null; album must then be
     * non-null.
     */
    public synchronized HashArrayList<Object, AssetInterface> sortDataByUser(List<AssetInterface> itemList, List sharedUsers, Trip trip, Album album, Comparator<Object> comparator)
    {
        HashArrayList<Object, AssetInterface> assetUserWise = new HashArrayList<Object, AssetInterface>();

        List<String> userIdList;

        if(trip != null) {
            userIdList = ModelUtil.getColumnIn(Share.class, "OtherId", "AlbumId", new ModelUtil.ParamsList(trip.getAlbumIds()));
        }
        else {
            userIdList = ModelUtil.getColumnIn(Share.class, "OtherId", "AlbumId", new ModelUtil.ParamsList(Collections.singletonList(album.albumId)));
        }

        List<Friend> friends = ModelUtil.searchIn(Friend.class, "OtherId", "Status = 'active'", new ModelUtil.ParamsList(userIdList));

        // Group keys come from the assets themselves, so a sender without a matching active friend
        // still gets a group but no entry in sharedUsers.
        for(AssetInterface assetInterface : itemList) {
            String userId = assetInterface.getUserId();

            if(assetUserWise.containsKey(userId) == false) {
                assetUserWise.put(userId, new ArrayList<AssetInterface>());
            }

            assetUserWise.get(userId).add(assetInterface);
        }

        sharedUsers.clear();
        sharedUsers.addAll(friends);

        Collections.sort(sharedUsers,comparator);

        return assetUserWise;
    }


    /**
     * Groups event assets by sender and builds the sender list from session friends, social users
     * and active event friends, with a "you" entry first when the user has own assets.
     */
    public synchronized HashArrayList<Object, AssetInterface> sortDataByUserForEvents(List<AssetInterface> itemList, List sharedUsers, Trip trip, Envelope envelope) {

        HashArrayList<Object, AssetInterface> assetUserWise = new HashArrayList<Object, AssetInterface>();

        Set<String> userIdList = new HashSet<>();
        Set<String> socialUserIdList = new HashSet<>();

        String userId = Constants.user_id();


        boolean hasSelfPhotos = false;
        for (AssetInterface assetInterface : itemList) {

            // Once one asset belongs to the user the flag stays true; later assets cannot reset
            // it.
            if(hasSelfPhotos == false) {
                hasSelfPhotos = assetInterface.isUsers();
            }

            // The sender is the user id, or the social user id when the user id is empty; the same
            // rule picks the group key further down.
            String senderId = assetInterface.getUserId();

            if (TextUtils.isEmpty(senderId)) {
                senderId = assetInterface.getSocialUserId();

                if (!TextUtils.isEmpty(senderId)) {
                    socialUserIdList.add(senderId);
                }
            }

            userIdList.add(senderId);
        }

        // The user's own id is dropped so the user is never listed as a friend; the separate "you"
        // entry covers them.
        userIdList.remove(userId);

        List<Friend> friendsFromSession = new ArrayList<>();
        Set<String> senderIds = new HashSet<>();

        List<SocialUser> inviteFriendsFromSession = new ArrayList<>();
        Map<String, Friend> sessionFriendsHash = PreferencesUtil.getTemporaryEventFriendsHash();

        // Only social users missing from the cache are fetched, in one batch, so the loop below
        // rarely needs single lookups.
        Set<String> socialUserList = new HashSet<>();
        for(String socialUserId : socialUserIdList) {
            SocialUser socialUser = SocialUserCache.getInstance().get(socialUserId);
            if(socialUser == null) {
                socialUserList.add(socialUserId);
            }
        }

        Map<String, SocialUser> socialUserIndex = SocialUser.fetchSocialUsers(socialUserList);

        socialUserList.clear();
        socialUserIdList.clear();

        // Senders found among the session friends are used first, otherwise they are looked up as social users
        for (String chatFriendId : userIdList) {
            // A session friend is preferred. Otherwise the sender is resolved as a social user
            // from the cache, then the batch result, then a single fetch; senders found by none of
            // these are left out of sharedUsers.
            Friend friendFromSession = sessionFriendsHash.get(chatFriendId);
            if (friendFromSession != null && !friendFromSession.otherId.equals(userId)) {
                friendsFromSession.add(friendFromSession);
                senderIds.add(friendFromSession.otherId);
            } else {

                SocialUser socialUser = SocialUserCache.getInstance().get(chatFriendId);

                if (socialUser == null) {
                    socialUser = socialUserIndex.get(chatFriendId);
                    if (socialUser == null) {
                        socialUser = SocialUser.fetchDetails(chatFriendId);
                    }
                }

                if (socialUser != null) {
                    inviteFriendsFromSession.add(socialUser);
                    senderIds.add(socialUser.socialUserId);
                }
            }
        }


        for(AssetInterface assetInterface : itemList) {
            String senderId = assetInterface.getUserId();

            if (TextUtils.isEmpty(senderId)) {
                senderId = assetInterface.getSocialUserId();
            }

            if(!assetUserWise.containsKey(senderId))
                assetUserWise.put(senderId, new ArrayList<AssetInterface>());

            assetUserWise.get(senderId).add(assetInterface);
        }

        sharedUsers.clear();

        sharedUsers.addAll(friendsFromSession);
        sharedUsers.addAll(inviteFriendsFromSession);

        // Loads the active friends among the envelope's other ids so invited members with no
        // assets also appear.
        List<Friend> eventFriends = ModelUtil.searchIn(Friend.class, "OtherId", "Status = 'active'", new ModelUtil.ParamsList(JsonUtil.toSet(envelope.getOtherIds())));


        List<Friend> localeventFriends = new ArrayList<>();

        for(Friend friend : eventFriends) {
            if(friend != null && friend.otherId != null && senderIds.contains(friend.otherId)) {
                localeventFriends.add(friend);
            }
        }

        // Friends already added as senders are removed here so no one is listed twice.
        eventFriends.removeAll(localeventFriends);
        sharedUsers.addAll(eventFriends);

        Collections.sort(sharedUsers, friendComparator);

        // The "you" entry is inserted at index 0 after sorting, so it stays first whatever the
        // names.
        if(hasSelfPhotos) {
            Friend user = new Friend();
            user.userId = userId;
            user.otherId = userId;
            user.name = Util.getString(R.string.text_you);
            user.avatarIndex = 0;
            user.avatarEnum = States.avatarColors.avatar_E.ordinal();
            sharedUsers.add(0, user);
        }
        return assetUserWise;
    }



    /**
     * Dispatches to a sort method through the shared instance; codes outside the switch return an
     * empty map and leave model and sharedList untouched.
     */
    public HashArrayList<Object, AssetInterface> sortByFilter(int requestCode, List<AssetInterface> itemList, List<Object> model, List<String> eventAlbumIdList, HashArrayList<String,String> usersListByAlbums , boolean shouldShowShotoPhotos, Album album, List<Model>sharedList, Envelope envelope, Trip trip) {
        HashArrayList<Object, AssetInterface> assetData = new HashArrayList<>();

        // -1/0: oldest first, 1: newest first, 2: by user, 3: by place, 4: by album
        switch (requestCode) {
            // User and album grouping use the event variant when an envelope is given, otherwise
            // the trip or album variant.
            case 2:
                if(envelope != null) {
                    assetData = photoSorter.sortDataByUserForEvents(itemList, sharedList, trip, envelope);
                }else {
                    assetData = photoSorter.sortDataByUser(itemList,sharedList, trip, album, photoSorter.friendComparator);
                }
                break;
            case 3:
                // The same show flag is passed on to the places, trip-album and date methods,
                // where assets are removed only when it is false.
                assetData = photoSorter.sortDataByPlaces(itemList, model, eventAlbumIdList, usersListByAlbums, shouldShowShotoPhotos, photoSorter.placesComparator);
                break;
            case 4:
                if(envelope != null) {
                    assetData = photoSorter.sortDataByAlbum(itemList, sharedList, envelope);
                }else {
                    assetData = photoSorter.sortDataByAlbumForTrip(itemList, sharedList, usersListByAlbums, eventAlbumIdList, shouldShowShotoPhotos);
                }
                break;
            case 1:
                assetData = photoSorter.sortDataByDate(itemList, model, false, eventAlbumIdList, usersListByAlbums, shouldShowShotoPhotos);
                break;
            case 0:
            case -1:
                assetData = photoSorter.sortDataByDate(itemList, model, true, eventAlbumIdList, usersListByAlbums, shouldShowShotoPhotos);
                break;
        }

        return assetData;
    }
}
