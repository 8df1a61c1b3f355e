/*
 * Holds process-wide app state in one lazily created singleton: contact and friend lookups,
 * notification read tracking, upload and download bookkeeping, feed and friend selections, trip
 * grouping, and UI and session flags. Most members are plain getters and setters that hand out the
 * live collections, so callers read and mutate the same shared instances. A few methods do real
 * work. The contact index is built from stored friends on first use, and the notification helpers
 * mark rows read locally and queue one server update per row. refreshTrips rebuilds the
 * album-to-trip maps on a background task, swaps them in and then posts TripDataCreatedEvent.
 */
package com.brivora.shoto.lib.cache;

import android.location.Location;
import android.util.Pair;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.brivora.shoto.feature.share.UnShareHelper;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.StopAlbumMatchLoaderEvent;
import com.brivora.shoto.lib.eventbus.events.TripDataCreatedEvent;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Face;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.queues.executors.AsyncTaskImmediateExecutor;
import com.brivora.shoto.threads.tasks.ModelUpdaterTask;
import com.brivora.shoto.threads.tasks.VoidTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

/**
 * Callers reach the single shared instance through getInstance; the private constructor rules out
 * other instances.
 */
public class GlobalCache {

    /**
     * Contact data, user identity and the location map start null or empty and are filled only
     * through their setters by other code.
     */
    private JSONArray jsonContacts;
    private JSONArray jsonUpdates;
    private Map<String, String> phoneHash;
    private Map<String, String> emailHash;
    private Set<String> uniqueValues;
    private Boolean zeroLocalContacts;
    private Map<String, Location> locationHashMap;
    private Set<String> dismissedRequestElements;
    private String userEmail;
    private String userName;
    private String lastOpened;
    /**
     * Values are Integer arrays per key, stored and returned as given; this class never reads
     * their contents.
     */
    private Map<String, Integer[]> userAlbumPhotoCounts;
    Map<String, Trip> tripHash;
    /**
     * Backs getEncryptedPaths and setEncryptedPaths; it stays null until a caller sets it.
     */
    Map<String, AssetInterface> assetIdToPath;
    private List<Face> shuffledFaces;

    /**
     * Volatile, so a change made on one thread is seen by code polling it on another.
     */
    public volatile boolean shouldPauseExecution = false;
    public boolean uploadSuccess = false;

    /**
     * Null means the index has not been built yet; getContactIndex builds it on demand, and
     * passing null to setContactIndex forces a rebuild on the next lookup.
     */
    private Map<String, Contact> contactIndex;

    /**
     * Builds the index once from every stored Friend, keyed by otherId; if two friends share an
     * otherId, the later one in Friend.getAll() wins. Later calls return the cached map without
     * querying again, so friends added afterwards are missing unless setContact or setContactIndex
     * updates it.
     */
    public Map<String, Contact> getContactIndex() {
        if (contactIndex == null) {
            contactIndex = new HashMap<>();
            for (Friend friend : Friend.getAll()) {
                Contact contact = friend.getContact();
                contactIndex.put(friend.otherId, contact);
            }
        }
        return contactIndex;
    }

    public void setContactIndex(Map<String, Contact> contactIndex) {
        this.contactIndex = contactIndex;
    }

    /**
     * Goes through getContactIndex, so the first lookup triggers the build; returns null for an
     * unknown id.
     */
    public Contact getContact(String id) {
        return getContactIndex().get(id);
    }

    /**
     * Also forces the index to be built first, so the new entry is added to the full
     * friend-derived map and not to an empty one.
     */
    public void setContact(String id, Contact contact) {
        getContactIndex().put(id, contact);
    }

    private RecyclerView.Adapter _adapter;
    private String TAG = getClass().getSimpleName();

    private AtomicBoolean isFetchingTrips;
    private List<AssetInterface> allAssets;
    private Set<AssetInterface> selectedAssets;
    private List<Model> allFriends;
    private Set<Model> selectedFriends;
    private List<AssetInterface> singleImageViewAssets;
    private AtomicBoolean isShowingAlbumMatchLoader;
    private List<VoidTask> feedQueuedTasks;
    private List<String> invitedContactIds;
    private List<String> albumIdsWithShares;
    private boolean isNameInEditMode = false;
    private boolean isSuggestionCardOpened = false;
    private boolean enableShufflingOfContacts = false;
    private boolean enableShufflingOfFaces = false;
    private List<Contact> shuffledContacts;

    /**
     * Lazy creation with no locking; the first call builds the instance and every later call
     * returns the same object.
     */
    public static GlobalCache getInstance() {
        if (instance == null) instance = new GlobalCache();
        return instance;
    }

    /**
     * Fields not set here start null (the contact and JSON data, user name and email, trip maps),
     * so getters for them return null until set.
     */
    private GlobalCache() {
        zeroLocalContacts = false;
        contactIndex = null;
        isNameInEditMode = false;
        isSuggestionCardOpened = false;
        enableShufflingOfContacts = false;
        enableShufflingOfFaces = false;

        userAlbumPhotoCounts = new HashMap<>();
        friendCache = new HashMap<>();

        friendData = new HashMap<>();
        friendNames = new HashMap<>();

        albumUploadsInProgress = new HashSet<>();
        downloadsInProgress = new HashSet<>();
        albumUploadProgress = new HashMap<>();
        envelopeImportsInProgress = new HashSet<>();

        locationHashMap = new HashMap<>();
        dismissedRequestElements = new HashSet<>();

        // Read once at construction; later preference changes reach this cache only through
        // setLastOpened.
        lastOpened = PreferencesUtil.getAppLastOpened();

        // Seeds the in-memory set from the stored JSON list so it matches what
        // addToRequestedFriendsList has saved before.
        requestedFriends = JsonUtil.toSet(PreferencesUtil.getRequestedFriendsList());
        envelopePhotoIds = new HashMap<>();

        // trips
        isFetchingTrips = new AtomicBoolean(false);

        // feed
        allAssets = new ArrayList<>();
        // SetNotifier is used for both selection sets, in place of a plain HashSet.
        selectedAssets = new SetNotifier<>();
        invitedContactIds = new ArrayList<>();

        // friends
        allFriends = new ArrayList<>();
        selectedFriends = new SetNotifier<>();
        albumIdsWithShares = new ArrayList<>();

        // singleImageViewer
        singleImageViewAssets = null;
        // Kept as an AtomicBoolean object that callers flip through the getter;
        // signalAlbumMatchLoader reads it.
        isShowingAlbumMatchLoader =  new AtomicBoolean(false);

        // feed
        feedQueuedTasks = new ArrayList<>();

        // assets to decrypt/view
        assetIdToPath = null;

        // Obtained from UnShareHelper's own getInstance, so this cache holds the same helper other
        // code gets from there.
        unShareHelper = UnShareHelper.getInstance();
        isShowingHiddenVerification = new AtomicBoolean(false);
        authenticated = new AtomicBoolean(false);
        friendsEdited = new AtomicBoolean(false);
        fetchedFirstDeltaSet = new AtomicBoolean(false);
        swipedAMFeedCards = new AtomicBoolean(false);

        shuffledContacts = new ArrayList<>();
        shuffledFaces = new ArrayList<>();
    }

    /**
     * Tasks are only recorded here, not started; clearFeedQueuedTasks later cancels them. Nothing
     * is queued if the list was replaced with null.
     */
    public void queueFeedTasks(VoidTask task) {
        if (feedQueuedTasks != null) {
            feedQueuedTasks.add(task);
        }
    }

    /**
     * Cancels every non-null queued task but leaves the list as it is.
     */
    public void clearFeedQueuedTasks() {
        for (VoidTask task : feedQueuedTasks) {
            if (task != null) {
                // Passing true lets a task that is already running be interrupted as well as
                // stopping one that has not started.
                task.cancel(true);
            }
        }
    }

    /**
     * Stops the album-match loader only once no pending photo is left. The query looks for an
     * active photo of the current user with a non-empty Name and a FaceCount that is NULL or -1.
     * For example, with the loader showing and one such photo still present, nothing is posted;
     * after that photo's FaceCount is filled in, the next call posts the stop event.
     */
    public void signalAlbumMatchLoader() {
        // The null and get() checks come first, so the database query runs only while the loader
        // is marked as showing.
        if (
                isShowingAlbumMatchLoader != null &&
                isShowingAlbumMatchLoader.get() &&
                !new Select().from(Photo.class).where("UserId = ? AND (Name IS NOT NULL AND Name != '') AND (FaceCount IS NULL OR FaceCount = -1) AND Status == ?", Constants.user_id(),
                        States.status.active.value()).orderBy("StartedAt DESC").exists()) {
            EventBus.getDefault().post(new StopAlbumMatchLoaderEvent(1));
        }
    }

    /**
     * Acts on every stored notification with no filter, already-read ones included, and queues one
     * ModelUpdaterTask per row, so N notifications mean N background server updates.
     */
    public void markAllNotificationsAsRead() {
        List<Notification> notifications = new Select().from(Notification.class).orderBy("LastUpdated DESC").execute();
        for (Notification n : notifications) {
            // The local row is saved as read before the server update is queued, so the UI
            // reflects the change even if the network call has not finished.
            n.internalRead = false;
            n.read = true;
            n.save();
            RequestParams rp = new RequestParams();
            rp.put("read", "true");
            // Records the notification in readNotifications via the shared instance, which is this
            // same object.
            GlobalCache.getInstance().readNotification(n);
            // Sends read=true for this notification on the shared AsyncTask executor; the loop
            // does not wait for it.
            new ModelUpdaterTask(n, rp).executeOnExecutor(AsyncTaskExecutor.getExecutor());
        }
    }

    /**
     * Like markAllNotificationsAsRead, but only for outbox kinds whose Read column is NULL or 0
     * and whose LastUpdated sorts before the current ISO timestamp.
     */
    public void markAllOutboxNotificationsAsRead() {
        StringBuilder sb = new StringBuilder();
        // The kinds list and the timestamp are spliced into the SQL text; only the Read value is
        // bound through the single placeholder, with 0.
        sb
                .append("Kind IN (")
                .append(Notification.getOutboxKinds())
                .append(") AND (Read IS NULL OR Read = ?) AND LastUpdated < '")
                .append(TimeUtil.getISODate())
                .append("'");
        // The ISO timestamp is compared as text, so the cutoff relies on LastUpdated being stored
        // in the same ISO format.
        List<Notification> notifications = (
                new Select()
                        .from(Notification.class)
                        .where(sb.toString(), 0)
                        .orderBy("LastUpdated DESC")
                        .execute()
        );
        for (Notification n : notifications) {
            n.internalRead = false;
            n.read = true;
            n.save();
            RequestParams rp = new RequestParams();
            rp.put("read", "true");
            GlobalCache.getInstance().readNotification(n);
            new ModelUpdaterTask(n, rp).executeOnExecutor(AsyncTaskExecutor.getExecutor());
        }
    }

    /**
     * Null notifications and ones for which unread() is false are ignored, so only unread items
     * are added to the map.
     */
    public void readNotification(Notification notification) {
        if (
                notification != null &&
                notification.unread()
        ) {
            // Keyed by notificationId, so recording the same notification twice keeps one entry,
            // the latest object.
            readNotifications.put(notification.notificationId, notification);
        }
    }

    private String onboardingPhone = "";
    private String onboardingCountry = "";
    /**
     * Initialised here and not in the constructor; setReadNotifications can replace the whole map.
     */
    private Map<String, Notification> readNotifications = new HashMap<>();
    private String enterpriseVersionUpdate = "";

    /**
     * Updates both the in-memory set and the stored preference list so they stay in step across
     * restarts.
     */
    public void addToRequestedFriendsList(String friendId) {
        requestedFriends.add(friendId);
        PreferencesUtil.addToRequestedFriendsList(friendId);
    }

    /**
     * Returns null when no envelope photo id was stored for the album.
     */
    public String getEnvelopeId(String albumId) {
        return envelopePhotoIds.get(albumId);
    }

    /**
     * Returns null until refreshTrips has published its results, and also for albums that belong
     * to no trip.
     */
    public Trip getTripForAlbum(String albumId) {
        if (hasFetchedTripData()) {
            return tripHash.get(albumId);
        }
        return null;
    }

    private Boolean wasShowingComments = false;
    private Boolean wasShowingSettings = false;
    /**
     * Created by the first getInstance call and never reset by this class.
     */
    private static GlobalCache instance = null;
    private Map<String, String> friendNames;
    private Map<String, Friend> friendCache;
    private Map<String, String> friendData;
    private Set<String> requestedFriends;
    private Set<String> albumUploadsInProgress;
    private Set<String> downloadsInProgress;
    private Map<String, Integer> albumUploadProgress;
    private Set<String> envelopeImportsInProgress;
    private Map<String, String> envelopePhotoIds;

    private AtomicBoolean isShowingHiddenVerification;
    private AtomicBoolean authenticated;
    private AtomicBoolean friendsEdited;
    private AtomicBoolean fetchedFirstDeltaSet;
    private AtomicBoolean swipedAMFeedCards;

    /**
     * Set together with tripHash by refreshTrips: the headers are one album id per trip, and the
     * filtered set holds the other trip album ids.
     */
    List<String> actualTripHeaders;
    Set<String> filteredTripAlbumIds;
    UnShareHelper unShareHelper;

    /**
     * tripHash stays null until the first refreshTrips finishes, so a false result means no trip
     * data has been built yet, not that there are no trips.
     */
    public Boolean hasFetchedTripData() {
        return tripHash != null;
    }

    /**
     * Both parts of the pair are null before the first refreshTrips completes.
     */
    public Pair<Set<String>, List<String>> getTripHeaderData() {
        return new Pair<>(filteredTripAlbumIds, actualTripHeaders);
    }

    /**
     * The flag keeps only one refresh in flight; a call made while one is running does nothing and
     * does not schedule a second run.
     */
    public void refreshTrips() {
        if (!isFetchingTrips.get()) {
            isFetchingTrips.set(true);
            // Results go into temporary collections and are assigned to the shared fields only in
            // onPostExecute, so readers never see a half-built map.
            VoidTask task = new VoidTask() {

                HashMap<String, Trip> tempTripHash;
                List<String> tempTripHeaders;
                Set<String> filteredAlbumIds;

                @Override
                protected Void doInBackground(Void... params) {
                    tempTripHash = new HashMap<>();
                    tempTripHeaders = new ArrayList<>();
                    filteredAlbumIds = new HashSet<>();

                    // Collects distinct album ids that have at least one active photo or active
                    // video, newest StartedAt first.
                    List<String> albumIds = (
                        ModelUtil.search(
                                Album.class,
                                "DISTINCT AlbumId",
                                "(EXISTS (SELECT Id FROM Photo WHERE Photo.AlbumId = Album.AlbumId AND Photo.Status = 'active')" +
                                " OR " +
                                "EXISTS (SELECT Id FROM Video WHERE Video.AlbumId = Album.AlbumId AND Video.Status = 'active'))",
                                "StartedAt DESC",
                                "-1",
                                new String[]{}
                        )
                    );

                    // Each trip adds all its album ids to the filtered set. If it has an active
                    // album, one of those is picked as the header and taken back out of the
                    // filtered set.
                    List<Trip> trips = Trip.getAll();
                    for (Trip t : trips) {
                        Set<String> albumIdsForTrip = t.getAlbumIds();
                        // collect every album id that belongs to a trip
                        filteredAlbumIds.addAll(albumIdsForTrip);

                        // map each album id to trip
                        for (String albumId : albumIdsForTrip) {
                            // An album listed under several trips ends up mapped to whichever trip
                            // comes last in Trip.getAll().
                            tempTripHash.put(albumId, t);
                        }

                        // keep only the albums that have active media
                        if (albumIds != null) {
                            // Narrows the trip's set to albums with active media. For example,
                            // trip albums {A, B, C} with only B and C active leave {B, C}. A stays
                            // in the filtered set and gets no header.
                            albumIdsForTrip.retainAll(albumIds);
                            // there are active albums for this trip; the first one becomes the header
                            if (!albumIdsForTrip.isEmpty()) {
                                // The header is whichever album the set's iterator yields first;
                                // continuing the example, if that is B, then B becomes the header
                                // and the filtered set keeps A and C. A trip with no active albums
                                // adds no header, and a null album query adds none for any trip.
                                String finalId = albumIdsForTrip.iterator().next();
                                filteredAlbumIds.remove(finalId);
                                tempTripHeaders.add(finalId);
                            }
                        }
                    }

                    // The flag is cleared here at the end of the background step and again after
                    // the results are published.
                    isFetchingTrips.set(false);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // Swaps all three trip fields at once so getTripForAlbum and getTripHeaderData
                    // read from the same refresh.
                    tripHash = tempTripHash;
                    actualTripHeaders = tempTripHeaders;
                    filteredTripAlbumIds = filteredAlbumIds;

                    // Posted only after the new maps are in place, so subscribers that read them
                    // on this event see the fresh data.
                    EventBus.getDefault().post(new TripDataCreatedEvent());
                    isFetchingTrips.set(false);
                }
            };
            // Runs on AsyncTaskImmediateExecutor, not the shared executor used for notification
            // updates.
            task.executeOnExecutor(AsyncTaskImmediateExecutor.getExecutor());
        }
    }

    public String getOnboardingPhone() {
        return onboardingPhone;
    }

    public void setOnboardingPhone(String onboardingPhone) {
        this.onboardingPhone = onboardingPhone;
    }

    public String getOnboardingCountry() {
        return onboardingCountry;
    }

    public void setOnboardingCountry(String onboardingCountry) {
        this.onboardingCountry = onboardingCountry;
    }

    /**
     * Returns the live map that readNotification fills; callers that clear it also clear it for
     * readNotification.
     */
    public Map<String, Notification> getReadNotifications() {
        return readNotifications;
    }

    public void setReadNotifications(Map<String, Notification> readNotifications) {
        this.readNotifications = readNotifications;
    }

    public Map<String, Integer[]> getUserAlbumPhotoCounts() {
        return userAlbumPhotoCounts;
    }

    public void setUserAlbumPhotoCounts(Map<String, Integer[]> userAlbumPhotoCounts) {
        this.userAlbumPhotoCounts = userAlbumPhotoCounts;
    }

    public Map<String, String> getFriendNames() {
        return friendNames;
    }

    public void setFriendNames(Map<String, String> friendNames) {
        this.friendNames = friendNames;
    }

    public Map<String, Friend> getFriendCache() {
        return friendCache;
    }

    public void setFriendCache(Map<String, Friend> friendCache) {
        this.friendCache = friendCache;
    }

    public Map<String, String> getFriendData() {
        return friendData;
    }

    public void setFriendData(Map<String, String> friendData) {
        this.friendData = friendData;
    }

    public Set<String> getRequestedFriends() {
        return requestedFriends;
    }

    public void setRequestedFriends(Set<String> requestedFriends) {
        this.requestedFriends = requestedFriends;
    }

    public Set<String> getAlbumUploadsInProgress() {
        return albumUploadsInProgress;
    }

    public void setAlbumUploadsInProgress(Set<String> albumUploadsInProgress) {
        this.albumUploadsInProgress = albumUploadsInProgress;
    }

    public Set<String> getDownloadsInProgress() {
        return downloadsInProgress;
    }

    public void setDownloadsInProgress(Set<String> downloadsInProgress) {
        this.downloadsInProgress = downloadsInProgress;
    }

    public Map<String, Integer> getAlbumUploadProgress() {
        return albumUploadProgress;
    }

    public void setAlbumUploadProgress(Map<String, Integer> albumUploadProgress) {
        this.albumUploadProgress = albumUploadProgress;
    }

    public Set<String> getEnvelopeImportsInProgress() {
        return envelopeImportsInProgress;
    }

    public void setEnvelopeImportsInProgress(Set<String> envelopeImportsInProgress) {
        this.envelopeImportsInProgress = envelopeImportsInProgress;
    }

    public Map<String, String> getEnvelopePhotoIds() {
        return envelopePhotoIds;
    }

    public void setEnvelopePhotoIds(Map<String, String> envelopePhotoIds) {
        this.envelopePhotoIds = envelopePhotoIds;
    }

    public String getEnterpriseVersionUpdate() {
        return enterpriseVersionUpdate;
    }

    public void setEnterpriseVersionUpdate(String enterpriseVersionUpdate) {
        this.enterpriseVersionUpdate = enterpriseVersionUpdate;
    }

    public Boolean getWasShowingComments() {
        return wasShowingComments;
    }

    public void setWasShowingComments(Boolean wasShowingComments) {
        this.wasShowingComments = wasShowingComments;
    }

    public Boolean getWasShowingSettings() {
        return wasShowingSettings;
    }

    public void setWasShowingSettings(Boolean wasShowingSettings) {
        this.wasShowingSettings = wasShowingSettings;
    }

    public JSONArray getJsonContacts() {
        return jsonContacts;
    }

    public void setJsonContacts(JSONArray jsonContacts) {
        this.jsonContacts = jsonContacts;
    }

    public JSONArray getJsonUpdates() {
        return jsonUpdates;
    }

    public void setJsonUpdates(JSONArray jsonUpdates) {
        this.jsonUpdates = jsonUpdates;
    }

    public Map<String, String> getPhoneHash() {
        return phoneHash;
    }

    public void setPhoneHash(Map<String, String> phoneHash) {
        this.phoneHash = phoneHash;
    }

    public Map<String, String> getEmailHash() {
        return emailHash;
    }

    public void setEmailHash(Map<String, String> emailHash) {
        this.emailHash = emailHash;
    }

    public Set<String> getUniqueValues() {
        return uniqueValues;
    }

    public void setUniqueValues(Set<String> uniqueValues) {
        this.uniqueValues = uniqueValues;
    }

    public Boolean getZeroLocalContacts() {
        return zeroLocalContacts;
    }

    public void setZeroLocalContacts(Boolean zeroLocalContacts) {
        this.zeroLocalContacts = zeroLocalContacts;
    }

    public Map<String, Location> getLocationHashMap() {
        return locationHashMap;
    }

    public void setLocationHashMap(Map<String, Location> locationHashMap) {
        this.locationHashMap = locationHashMap;
    }

    public Set<String> getDismissedRequestElements() {
        return dismissedRequestElements;
    }

    public void setDismissedRequestElements(Set<String> dismissedRequestElements) {
        this.dismissedRequestElements = dismissedRequestElements;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getLastOpened() {
        return lastOpened;
    }

    public void setLastOpened(String lastOpened) {
        this.lastOpened = lastOpened;
    }

    public List<AssetInterface> getAllAssets() {
        return allAssets;
    }

    public void setAllAssets(List<AssetInterface> allAssets) {
        this.allAssets = allAssets;
    }

    public Set<AssetInterface> getSelectedAssets() {
        return selectedAssets;
    }

    public void setSelectedAssets(Set<AssetInterface> selectedAssets) {
        this.selectedAssets = selectedAssets;
    }

    public List<Model> getAllFriends() {
        return allFriends;
    }

    public void setAllFriends(List<Model> allFriends) {
        this.allFriends = allFriends;
    }

    public Set<Model> getSelectedFriends() {
        return selectedFriends;
    }

    public void setSelectedFriends(Set<Model> selectedFriends) {
        this.selectedFriends = selectedFriends;
    }

    public List<String> getInvitedContactIds() {
        return invitedContactIds;
    }

    public void setInvitedContactIds(List<String> invitedContactIds) {
        this.invitedContactIds = invitedContactIds;
    }

    public List<String> getAlbumIdsWithShares() {
        return albumIdsWithShares;
    }

    public void setAlbumIdsWithShares(List<String> albumIdsWithShares) {
        this.albumIdsWithShares = albumIdsWithShares;
    }

    public List<AssetInterface> getSingleImageViewAssets() {
        return singleImageViewAssets;
    }

    public void setSingleImageViewAssets(List<AssetInterface> singleImageViewAssets) {
        this.singleImageViewAssets = singleImageViewAssets;
    }

    /**
     * Hands out the AtomicBoolean itself, so callers set the loader state in place;
     * signalAlbumMatchLoader checks for null because the setter can store null.
     */
    public AtomicBoolean getIsShowingAlbumMatchLoader() {
        return isShowingAlbumMatchLoader;
    }

    public void setIsShowingAlbumMatchLoader(AtomicBoolean isShowingAlbumMatchLoader) {
        this.isShowingAlbumMatchLoader = isShowingAlbumMatchLoader;
    }

    public List<VoidTask> getFeedQueuedTasks() {
        return feedQueuedTasks;
    }

    public void setFeedQueuedTasks(List<VoidTask> feedQueuedTasks) {
        this.feedQueuedTasks = feedQueuedTasks;
    }

    public RecyclerView.Adapter getAdapter() {
        return _adapter;
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        _adapter = adapter;
    }

    public Map<String, Trip> getTripHash() {
        return tripHash;
    }

    public void setTripHash(Map<String, Trip> tripHash) {
        this.tripHash = tripHash;
    }

    public List<String> getActualTripHeaders() {
        return actualTripHeaders;
    }

    public void setActualTripHeaders(List<String> actualTripHeaders) {
        this.actualTripHeaders = actualTripHeaders;
    }

    public Set<String> getFilteredTripAlbumIds() {
        return filteredTripAlbumIds;
    }

    public void setFilteredTripAlbumIds(Set<String> filteredTripAlbumIds) {
        this.filteredTripAlbumIds = filteredTripAlbumIds;
    }

    public AtomicBoolean getIsFetchingTrips() {
        return isFetchingTrips;
    }

    public void setIsFetchingTrips(AtomicBoolean isFetchingTrips) {
        this.isFetchingTrips = isFetchingTrips;
    }

    /**
     * Unlike the AtomicBoolean getters above, this and the following flag accessors read and write
     * the value inside a fixed AtomicBoolean instead of handing out or replacing the object.
     */
    public boolean getIsShowingHiddenVerification() {
        return isShowingHiddenVerification.get();
    }

    public void setIsShowingHiddenVerification(boolean isShowingHiddenVerification) {
        this.isShowingHiddenVerification.set(isShowingHiddenVerification);
    }

    /**
     * Reads and writes the assetIdToPath field; the value stays null until set.
     */
    public Map<String, AssetInterface> getEncryptedPaths() {
        return assetIdToPath;
    }

    public void setEncryptedPaths(Map<String, AssetInterface> encryptedPaths) {
        this.assetIdToPath = encryptedPaths;
    }

    public boolean getIsAuthenticated() {
        return authenticated.get();
    }

    public void setIsAuthenticated(boolean isAuthenticated) {
        this.authenticated.set(isAuthenticated);
    }

    public boolean getIsFriendsEdited() {
        return friendsEdited.get();
    }

    public void setIsFriendsEdited(boolean isFriendsEdited) {
        this.friendsEdited.set(isFriendsEdited);
    }

    public boolean getFetchedFirstDeltaSet() {
        return fetchedFirstDeltaSet.get();
    }

    public void setFetchedFirstDeltaSet(boolean fetchedFirstDeltaSet) {
        this.fetchedFirstDeltaSet.set(fetchedFirstDeltaSet);
    }

    public boolean isNameInEditMode() {
        return isNameInEditMode;
    }

    public void setNameInEditMode(boolean nameInEditMode) {
        isNameInEditMode = nameInEditMode;
    }

    public boolean hasSwipedAMFeedCards() {
        return swipedAMFeedCards.get();
    }

    /**
     * Also saves the value to preferences. The in-memory flag itself starts false at construction
     * and is not read from preferences there.
     */
    public void setSwipedAMFeedCards(boolean swipedAMFeedCards) {
        this.swipedAMFeedCards.set(swipedAMFeedCards);
        PreferencesUtil.setHasSwipedAMFeedCards(swipedAMFeedCards);
    }

    public boolean isSuggestionCardOpened() {
        return isSuggestionCardOpened;
    }

    public void setSuggestionCardOpened(boolean suggestionCardOpened) {
        isSuggestionCardOpened = suggestionCardOpened;
    }

    public boolean isEnableShufflingOfContacts() {
        return enableShufflingOfContacts;
    }

    public void setEnableShufflingOfContacts(boolean enableShufflingOfContacts) {
        this.enableShufflingOfContacts = enableShufflingOfContacts;
    }

    public boolean isEnableShufflingOfFaces() {
        return enableShufflingOfFaces;
    }

    public void setEnableShufflingOfFaces(boolean enableShufflingOfFaces) {
        this.enableShufflingOfFaces = enableShufflingOfFaces;
    }

    /**
     * No setter exists; callers fill or reorder this list in place through the returned reference.
     */
    public List<Contact> getShuffledContacts() {
        return shuffledContacts;
    }

    public List<Face> getShuffledFaces() {
        return shuffledFaces;
    }

    public void setUploadSuccess(boolean uploadSuccess) {
        this.uploadSuccess = uploadSuccess;
    }

    public boolean isUploadSuccess() {
        return uploadSuccess;
    }

    /**
     * Reads the volatile field, so a pause requested on one thread is seen by a worker checking it
     * on another.
     */
    public boolean isShouldPauseExecution() {
        return shouldPauseExecution;
    }

    public void setShouldPauseExecution(boolean shouldPauseExecution) {
        this.shouldPauseExecution = shouldPauseExecution;
    }
}
