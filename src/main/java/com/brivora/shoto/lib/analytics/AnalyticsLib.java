/*
 * Sends the signed-in user's identity, profile properties and usage events to Mixpanel, and
 * mirrors parts of them to Split, Intercom, Crashlytics, Branch and OneSignal. identifyDevice must
 * run once with a device id before the name, phone and email setters do anything. It also
 * registers Mixpanel super properties, so later events get them without merging. identifyIntercom
 * is a separate one-time step that registers the user with Intercom; after it, profile writes and
 * allow-listed events are forwarded there too. The static flags and the cached Mixpanel client are
 * shared by every caller in the process. setModelCounts turns local database counts into profile
 * properties and super properties.
 */
package com.brivora.shoto.lib.analytics;

import android.text.TextUtils;

import com.activeandroid.query.Select;
import com.crashlytics.android.Crashlytics;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.onesignal.OneSignal;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.split.Split;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Device;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Face;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Like;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.PhotoComment;
import com.brivora.shoto.models.Trip;

import io.branch.referral.Branch;
import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Every member is static, so the two identification flags, the Mixpanel client and the Intercom
 * allow-list live for the whole process and are shared by all callers.
 */
public class AnalyticsLib {

    // User Properties
    public static final String userId = "user_id";
    public static final String platform = "platform";
    public static final String version = "version";
    public static final String hardware = "hardware";
    private static final String bundleId = "bundle_identifier";
    public static final String locale = "locale";

    /**
     * Keys starting with "$" are Mixpanel's reserved profile fields; setIntercomPeopleProperty
     * recognises these three and maps them onto Intercom's built-in name, email and phone fields.
     */
    private static final String name_mixpanel = "$name";
    private static final String email_mixpanel = "$email";
    public static final String phone_mixpanel = "$phone";

    public static final String name_intercom = "name";
    private static final String email_intercom = "email";
    public static final String phone_intercom = "phone";

    /**
     * These three profile keys receive the face counts computed by the subqueries in
     * setModelCounts.
     */
    private static final String faces_identified = "Gallery faces identified count";
    private static final String faces_tagged = "Gallery faces tagged count";
    private static final String faces_untagged = "Gallery faces untagged count";

    public static final String invite = "Invite";

    // Notifications
    public static final String notificationVersion = "version:push";

    // Properties count
    public static final String albums = "albums";
    public static final String albumsInvited = "albums:invited";
    public static final String albumsSyndicated = "albums:syndicated";
    public static final String albumsDiscoverShared = "albums:discover_shared";
    public static final String appLaunches = "app:launches";
    public static final String contacts = "contacts";
    private static final String contactsShoto = "contacts:onshoto";
    public static final String comments = "comments";
    public static final String likes = "likes";
    public static final String trips = "trips";
    public static final String events = "events";
    public static final String comment = "Comment";

    // Properties Ratio
    public static final String photos = "photos";
    public static final String photosRatio = "photos:ratio";
    private static final String friendsRatio = "friends:ratio";

    // Properties List
    public static final String friends = "friends";

    // Properties other
    public static final String signupDate = "signup_date";
    public static final String createdDate = "created_at";
    public static final String lastLaunch = "last launch";

    /**
     * Lowercase allow-list of event names: track lowercases each event name and forwards it to
     * Intercom only if it appears here, so matching ignores case but otherwise needs exact text,
     * spaces included. Repeated entries are harmless because the list is only used for contains
     * checks.
     */
    private static String[] intercomEventsArray = {"app open (first time)","app open","permissions screen","push notification permission approved ", "location permission approved", "signed up - email (onboarding)","phone number entered","phone number verified - sms","phone number verified- call","onboarding wait screens", "completed onboarding", "album match view opened", "notification pannel- notification received", "received an album (first time)", "app open (after onboarding)", "library view opened","me", "notification pannel", "hide", "opened request and share screen", "friends view opened", "swapped", "friend profile - activity", "friend profile view - albums", "friend profile view - places", "friend profile view - time", "notification pannel - notification tapped", "album view - contributors", "album view - places", "library view - albums", "library view - trips", "library view - events", "single image view", "single image view - edited photo", "share within shoto - shared album", "opened invite via twitter", "shared trip", "share publicly picker", "share publicly complete", "create event start", "create event finish", "friend profile - request photos", "friend profile - request and share photos","album view - download photos" ,"album view - edit", "submitted photos to an event", "unsubmitted photos to an event", "album view - edit location", "album view - cover art changed", "album view - album title changed", "album view - description added", "album view - cover art changed", "album view - contributors", "album view - places", "album view - shared tapped", "single image view - share photo", "share within shoto - shared album", "notifications panel - notification received", "signed up - email (onboarding)", "signed up - facebook"};

    /**
     * Both flags only go from false to true in this class and are never reset, so each identify
     * routine runs at most once per process.
     */
    private static Boolean identifiedIntercom = false;
    private static Boolean identifiedDevice = false;
    /**
     * Created lazily by getMixpanel on first use and then reused for every later call.
     */
    private static MixpanelAPI mixpanel;
    /**
     * Filled from intercomEventsArray on the first getIntercom call while Intercom is active.
     * identifyIntercom calls getIntercom before it sets identifiedIntercom, so the list is ready
     * before any event can be forwarded.
     */
    private static List<String> intercomEvents = new ArrayList<>();

    /**
     * A null device or null deviceId, or a device that is already identified, makes the whole
     * method a no-op. On the first valid call it identifies both the Mixpanel event stream and the
     * Mixpanel people profile with the same id.
     */
    public static void identifyDevice(Device device) {
        String deviceId = (device != null && device.deviceId != null ? device.deviceId : null);
        if (deviceId != null && !identifiedDevice) {
            getMixpanel().identify(deviceId);
            MixpanelAPI.People people = getMixpanel().getPeople();
            people.identify(deviceId);
            setPeopleProperty(version, Util.getFullVersion());
            setPeopleProperty(platform, "android");
            setPeopleProperty(hardware, Constants.getDeviceHardware());
            setPeopleProperty(userId, Constants.user_id());
            setPeopleProperty(bundleId, CustomApplication.getContext().getPackageName());
            setPeopleProperty(locale, Locale.getDefault().getLanguage());

            // identifiedDevice is still false here, so setModelCounts skips its own super-property
            // registration; the next line registers the freshly computed counts explicitly.
            setModelCounts();
            getMixpanel().registerSuperProperties(EventProperties.getSuperProperties());

            // The push id is read from the GCM preferences; when that key is absent the profile's
            // push registration is left untouched.
            final String registration_id = Util.getGCMPreferences(CustomApplication.getContext()).getString("registration_id", null);
            if (registration_id != null) {
                people.setPushRegistrationId(registration_id);
            }

            if (Constants.ACTIVATE_CRASHLYTICS) {
                Crashlytics.setUserIdentifier(deviceId);
                Crashlytics.setString(userId, Constants.user_id());
            }
            setPeopleProperty(notificationVersion, "1.2.0");

            if (Constants.ACTIVATE_BRANCH) {
                getBranch().setIdentity(Constants.user_id());
            }
            // Must be set before the three calls below, because identifyPhone, identifyName and
            // identifyEmail each return immediately while this flag is false.
            identifiedDevice = true;
            identifyPhone();
            identifyName(GlobalCache.getInstance().getUserName());
            identifyEmail(GlobalCache.getInstance().getUserEmail());
        }
    }

    /**
     * Runs only when a device id exists, Intercom is enabled and this step has not run before. It
     * works independently of identifyDevice. It registers the user by user id and writes base
     * attributes through setIntercomPeopleProperty, so these writes reach Intercom only and not
     * Mixpanel.
     */
    public static void identifyIntercom() {
        Device device = Device.getDevice();
        String deviceId = (device != null && device.deviceId != null ? device.deviceId : null);
        if (deviceId != null && Constants.ACTIVATE_INTERCOM && !identifiedIntercom) {
            Intercom intercom = getIntercom();
            if (intercom != null) {
                intercom.registerIdentifiedUser(new Registration().withUserId(Constants.user_id()));
                UserAttributes.Builder builder = new UserAttributes.Builder();
                builder.withCustomAttribute(platform, "android");
                intercom.updateUser(builder.build());
            }
            setIntercomPeopleProperty(version, Util.getFullVersion());
            setIntercomPeopleProperty(platform, "android");
            setIntercomPeopleProperty(hardware, Constants.getDeviceHardware());
            setIntercomPeopleProperty(userId, Constants.user_id());
            setIntercomPeopleProperty(bundleId, CustomApplication.getContext().getPackageName());
            setIntercomPeopleProperty(locale, Locale.getDefault().getLanguage());
            setIntercomPeopleProperty(notificationVersion, "1.2.0");
            // From this point setPeopleProperty also forwards every Mixpanel profile write to
            // Intercom.
            identifiedIntercom = true;

            // The phone goes under the Mixpanel key so that setIntercomPeopleProperty maps it to
            // Intercom's built-in phone field.
            setIntercomPeopleProperty(phone_mixpanel, PreferencesUtil.getPhone());
            // The name falls back from the cache, to preferences, to Util.getUsername. For
            // example, an empty cached name with a stored preference name sends the preference
            // value. If all three are empty, nothing is sent.
            String name = GlobalCache.getInstance().getUserName();
            if (TextUtils.isEmpty(name)) {
                name = PreferencesUtil.getName();
            }
            if (TextUtils.isEmpty(name)) {
                name = Util.getUsername();
            }
            if (!TextUtils.isEmpty(name)) {
                setIntercomPeopleProperty(name_mixpanel, name);
            }
            // The email uses the same three-step fallback as the name and is skipped when every
            // source is empty.
            String email = GlobalCache.getInstance().getUserEmail();
            if (TextUtils.isEmpty(email)) {
                email = PreferencesUtil.getEmail();
            }
            if (TextUtils.isEmpty(email)) {
                email = Util.getEmail();
            }
            if (!TextUtils.isEmpty(email)) {
                setIntercomPeopleProperty(email_mixpanel, email);
            }
            // The campaign SID is sent only together with a campaign, never on its own.
            String campaign = PreferencesUtil.getBranchCampaign();
            if (campaign != null) {
                setIntercomPeopleProperty("branch_campaign", campaign);
                String sid = PreferencesUtil.getBranchCampaignSID();
                if (sid != null) {
                    setIntercomPeopleProperty("branch_campaign_sid", sid);
                }
            }
            String created = PreferencesUtil.getDeviceCreatedTime();
            if (created != null) {
                setIntercomPeopleProperty("$created", created);
            }
        }
    }

    /**
     * Does nothing until identifyDevice has run. Afterwards it writes whatever
     * PreferencesUtil.getPhone returns, including null, to the profile and to Crashlytics.
     */
    public static void identifyPhone() {
        if (identifiedDevice) {
            String phone = PreferencesUtil.getPhone();
            setPeopleProperty(phone_mixpanel, phone);
            if (Constants.ACTIVATE_CRASHLYTICS) {
                Crashlytics.setString("phone", phone);
            }
        }
    }

    /**
     * An empty argument triggers the preference-then-username fallback, and a value found that way
     * is written back to preferences. A non-empty argument is sent as is and not stored. The name
     * is sent even if every fallback came up empty.
     */
    public static void identifyName(String name) {
        if (identifiedDevice) {
            if (TextUtils.isEmpty(name)) {
                name = PreferencesUtil.getName();
                if (TextUtils.isEmpty(name)) {
                    name = Util.getUsername();
                }
                if (name != null && !name.isEmpty()) {
                    PreferencesUtil.updateName(name);
                }
            }
            setPeopleProperty(name_mixpanel, name);
            if (Constants.ACTIVATE_CRASHLYTICS) {
                Crashlytics.setUserName(name);
            }
        }
    }

    /**
     * Same fallback and write-back rules as identifyName, but nothing is sent to Crashlytics.
     */
    public static void identifyEmail(String email) {
        if (identifiedDevice) {
            if (TextUtils.isEmpty(email)) {
                email = PreferencesUtil.getEmail();
                if (TextUtils.isEmpty(email)) {
                    email = Util.getEmail();
                }
                if (email != null && !email.isEmpty()) {
                    PreferencesUtil.updateEmail(email);
                }
            }
            setPeopleProperty(email_mixpanel, email);
        }
    }

    public static Boolean hasIdentifiedDevice() {
        return identifiedDevice;
    }

    /**
     * Opts in to tracking when the client is first created, so events are recorded from the first
     * call onward.
     */
    public static MixpanelAPI getMixpanel() {
        if (mixpanel == null) {
            mixpanel = MixpanelAPI.getInstance(CustomApplication.getContext(), Constants.getMixpanelKey());
            MixpanelAPI.getInstance(CustomApplication.getContext(), Constants.getMixpanelKey()).optInTracking();
        }
        return mixpanel;
    }

    /**
     * Returns null whenever Intercom is disabled, so callers must null-check. When enabled, it
     * lazily copies the allow-list into intercomEvents the first time it is called.
     */
    public static Intercom getIntercom() {
        if (Constants.ACTIVATE_INTERCOM) {
            if (intercomEvents.isEmpty()) {
                for (String event : intercomEventsArray) {
                    intercomEvents.add(event);
                }
            }
            return Intercom.client();
        } else {
            return null;
        }
    }

    public static Branch getBranch() {
        return Branch.getInstance();
    }

    /**
     * Every profile write goes to the Mixpanel people profile and to Split. It reaches Intercom
     * only after identifyIntercom has set its flag.
     */
    public static void setPeopleProperty(String name, Object value) {
        getMixpanel().getPeople().set(name, value);
        Split.getInstance().setProperty(name, value);
        if (identifiedIntercom) {
            setIntercomPeopleProperty(name, value);
        }
        // OneSignal gets the value only when the key is exactly "email", and the value is cast to
        // String, so that key must carry a String or null.
        if (name.equals("email")) {
            OneSignal.syncHashedEmail((String) value);
        }
    }

    /**
     * registerSuperPropertiesOnce leaves an existing super property of the same name unchanged, so
     * only the first value set for a name sticks. JSON errors are reported through
     * ExceptionHandler instead of being thrown.
     */
    public static void setSuperProperty(String name, Object value) {
        try {
            JSONObject property = new JSONObject();
            property.put(name, value);
            getMixpanel().registerSuperPropertiesOnce(property);
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

    /**
     * For "$email", "$name" and "$phone" the value is cast to String, set on the matching built-in
     * Intercom field, and the key is renamed. For example, ("$email", v) sets withEmail(v) and
     * also the custom attribute "email". Any other key becomes a custom attribute unchanged.
     */
    public static void setIntercomPeopleProperty(String name, Object value) {
        Intercom intercom = getIntercom();
        if (Constants.ACTIVATE_INTERCOM && intercom != null) {
            UserAttributes.Builder builder = new UserAttributes.Builder();
            if (name.equals(email_mixpanel)) {
                builder.withEmail((String)value);
                name = email_intercom;
            }
            else
            if (name.equals(name_mixpanel)) {
                builder.withName((String)value);
                name = name_intercom;
            }
            else
            if (name.equals(phone_mixpanel)) {
                builder.withPhone((String)value);
                name = phone_intercom;
            }
            // Runs for every key, so the three mapped fields are stored twice: once as the
            // built-in field and once as a custom attribute under the Intercom name.
            builder.withCustomAttribute(name,value);
            intercom.updateUser(builder.build());
        }
    }

    /**
     * Uses a step of 1.
     */
    public static void incrementProperty(String name) {
        incrementProperty(name, 1);
    }

    /**
     * Adds value to the numeric Mixpanel profile property and passes the name to Split's
     * incrementProperty.
     */
    public static void incrementProperty(String name, int value) {
        getMixpanel().getPeople().increment(name, value);
        Split.getInstance().incrementProperty(name);
    }

    /**
     * Appends the value to a list-valued profile property in Mixpanel and in Split.
     */
    public static void appendProperty(String name, String value) {
        getMixpanel().getPeople().append(name, value);
        Split.getInstance().appendProperty(name, value);
    }

    public static void track(String event) {
        track(event, new EventProperties());
    }

    /**
     * Fills in "reachability" only when the caller left it empty. Before identifyDevice has
     * registered super properties with Mixpanel, they are merged into each event's payload here.
     * After that, Mixpanel attaches the registered super properties itself.
     */
    public static void track(String event, EventProperties eventProperties) {
        if (eventProperties.getString("reachability", "").isEmpty()) {
            eventProperties.put("reachability", getNetworkState());
        }
        JSONObject properties;
        if (!identifiedDevice) {
            properties = JsonUtil.mergeJson(EventProperties.getSuperProperties(),eventProperties.get());
        } else {
            properties = eventProperties.get();
        }
        getMixpanel().track(event, properties);
        if (Constants.ACTIVATE_INTERCOM) {
            // An event is logged to Intercom only after identifyIntercom has run and only if its
            // lowercased name is allow-listed. For example, "App Open" becomes "app open", which
            // matches, while "Viewed Photo" stays Mixpanel-only. Intercom receives the original
            // casing and the same merged properties.
            if (identifiedIntercom && intercomEvents.contains(event.toLowerCase())) {
                Intercom intercom = getIntercom();
                if (intercom != null) {
                    intercom.logEvent(event, JsonUtil.toHashGeneric(properties));
                }
            }
        }
    }

    // Added a Comment

    public static void addedComment(int length, int comments, String owner) {
        track("Single Image View - Added a Comment", new EventProperties("message_length", length, "comments_count", comments, "owner", owner));
    }

    // Changed Username - Settings

    public static void changedUserName(String old, String newName) {
        track("Changed Username", new EventProperties("from", old, "to", newName));
    }

    // Received an Album

    public static void albumReceived(String from, String albumId, String when, int count) {
        // A persistent flag makes the "(First time)" suffix appear only on the first call. That
        // first name lowercases to an entry in the Intercom allow-list.
        String name = "Received an Album";
        if (!PreferencesUtil.getFirstReceivedState()) {
            PreferencesUtil.setFirstReceivedState(true);
            name = name +" (First time)";
        }
        track(name, new EventProperties("from", from, "when", when, "photos_count", count, "album_id", albumId));
    }

    // Memory Album Received

    public static void albumReceivedMemory(String kind, String notificationId, int count) {
        track("Memory Album Received", new EventProperties("memory_kind", kind, "notification_id", notificationId, "photos_count", count));
    }

    //Aviary Started

    public static void aviaryStarted(String id) {
        track("Aviary Started", new EventProperties("photo_id", id));
    }

    //Created an Event

    public static void createEvent(String name) {
        track("Created an Event", new EventProperties("campaign_name", name));
    }

    //Merge Album

    public static void mergeAlbum(Album album1, Album album2) {
        // Both albums must be non-null: the first is recorded as the source and the second as the
        // destination.
        track("Merged an Album", new EventProperties("source_id", album1.albumId, "dest_id", album2.albumId));
    }

    //Changed Album Title

    public static void changeAlbumTitle(String from, String to, String albumId) {
        track("Opened Album View - Album Title Changed", new EventProperties("from", from, "to", to, "album_id", albumId));
    }

    //Changed Trip Title

    public static void changeTripTitle(String from, String to, String tripId) {
        track("Changed Trip Title", new EventProperties("from", from, "to", to, "trip_id", tripId));
    }

    //Changed Album Description

    public static void changeAlbumDescription(String from, String to, String albumId) {
        track("Opened Album View - Description Added", new EventProperties("from", from, "to", to, "album_id", albumId));
    }

    //Viewed asset

    public static void viewedAsset(String id, boolean isPhoto) {
        // The single flag chooses both the event name and the id key, so photo and video views
        // never share a key.
        track((isPhoto ? "Viewed Photo": "Viewed Video"), new EventProperties((isPhoto ? "photo_id": "video_id"), id));
    }

    //Opened Support Widget

    public static void openedSupport() {
        track("Opened Support Widget", new EventProperties());
    }

    //Opened a Profile

    public static void openedProfile(String friendId) {
        track("Opened a Profile", new EventProperties("friend_id", friendId));
    }

    //Friends View Opened

    public static void openedFriends() {
        track("Friends View Opened", new EventProperties());
    }

    //Enter Home Screen

    public static void enterHomeScreen() {
        track("Enter Home Screen", new EventProperties());
    }

    //Open Notification Panel

    public static void openedNotifications() {
        track("Opened Notifications Panel", new EventProperties());
    }

    //Notification Panel - Notification Tapped

    public static void tappedNotification(String id, String type) {
        track("Notifications Panel - Notification Tapped", new EventProperties("notification_id", id, "Type", type));
    }

    //Changed Photo

    public static void changedPhoto(String id) {
        track("Changed a Photo (Aviary)", new EventProperties("photo_id", id));
    }

    //"Reported"

    public static void reportedPhoto(String id) {
        // The three report methods share the event name "Reported" and differ only in which id key
        // they send: photo_id, video_id or photo_comment_id.
        track("Reported", new EventProperties("photo_id", id));
    }

    //Reported Video

    public static void reportedVideo(String id) {
        track("Reported", new EventProperties("video_id", id));
    }

    //Remove Photo

    public static void removedPhoto(String id) {
        track("Single Image View - Hide Photo", new EventProperties("photo_id", id));
    }

    //Reported Comment

    public static void reportedComment(String id) {
        track("Reported", new EventProperties("photo_comment_id", id));
    }

    //Deleted Comment

    public static void deletedComment(String id) {
        track("Deleted a Comment", new EventProperties("photo_comment_id", id));
    }

    //Change Privacy

    public static void changePrivacyPhoto(String id, String from, String to) {
        track("Change Privacy (Photo)", new EventProperties("photo_id", id, "from", from, "to", to));
    }

    //Set Avatar

    public static void changeAvatar(String id) {
        track("Set Avatar", new EventProperties("photo_id", id));
    }

    //App Launch

    public static void appOpen(String state) {
        // Tracking is skipped until onboarding is complete. The "onboarded" property repeats the
        // same check that has just passed.
        if (PreferencesUtil.getOnboardingState(States.onboardingStage.complete)) {
            track("App Open", new EventProperties("previous_state", state, "onboarded", PreferencesUtil.getOnboardingState(States.onboardingStage.complete),"user_signup_type",PreferencesUtil.getIsExistingUser() ? "Returning User" : "New User"));
        }
    }

    //App Open (First time)

    public static void appOpenFirst() {
        // Unlike the other app-open events, this one has no onboarding guard.
        track("App Open (First time)", new EventProperties("user_signup_type",PreferencesUtil.getIsExistingUser() ? "Returning User" : "New User"));
    }

    //App Open (URL)

    public static void appOpenUrl(String url) {
        if (PreferencesUtil.getOnboardingState(States.onboardingStage.complete)) {
            track("App Open (URL)", new EventProperties("url", url));
        }
    }

    //App Open (Push Notification)

    public static void appOpenPush(String state, String body, String id, String kind) {
        if (PreferencesUtil.getOnboardingState(States.onboardingStage.complete)) {
            // The state argument is sent under the key "code", not "previous_state" as in appOpen.
            track("App Open (Push Notification)", new EventProperties("code", state, "body", body, "subject_id", id, "kind", kind));
        }
    }

    //invitedToApp

    public static void invitedToApp (String whom) {
        track ("Invited contacts to app", new EventProperties ("contacts", whom));
    }

    //Confirmed a Friend

    public static void confirmedFriend(String friendId) {
        track("Confirmed a Friend", new EventProperties("friend_id", friendId));
    }

    //Swiped an Album

    public static void albumSwiped(String albumId) {
        track("Swiped an Album", new EventProperties("album_id", albumId));
    }

    //View Overflow Menu

    public static void overflowMenu() {
        track("Overflow Menu", new EventProperties());
    }

    //Shared an Album

    public static void sharedAlbum(String albumId, int friends, int contacts, Boolean download) {
        // download is a boxed Boolean and is passed through unchanged, null included.
        track("Share within Shoto - Shared Album", new EventProperties("album_id", albumId, "friends", friends,"contacts", contacts, "downloadable", download));
    }

    // shared trip
    public static void sharedTrip (String trip_id, int friends, int contacts, Boolean download) {
        track ("Share within Shoto - Shared Trip", new EventProperties ("trip_id", trip_id, "friends", friends, "contacts", contacts, "downloadable", download));
    }

    //Requested Album

    public static void requestedAlbum(String albumId, int friends, int contacts) {
        track("Requested Album", new EventProperties("album_id", albumId, "friends", friends,"contacts", contacts));
    }

    //Requested Trip
    public static void requestedTrip (String trip_id, int friends, int contacts) {
        track ("Requested Trip", new EventProperties ("trip_id", trip_id, "friends", friends,"contacts", contacts));
    }

    //Share Public Album

    public static void sharePublicAlbum(String albumId) {
        track("Share Public Album", new EventProperties("album_id", albumId));
    }

    //Share Public Trip

    public static void sharePublicTrip(String tripId) {
        track("Share Public Trip", new EventProperties("trip_id", tripId));
    }

    //Joined an Event

    public static void joinedEvent(String code) {
        track("Joined an Event", new EventProperties("code", code));
    }

    //Submit to Event

    public static void submittedEvent(String envelopeId, int count) {
        track("Submitted to an Event", new EventProperties("envelope_id", envelopeId, "count", count));
    }

    public static void smsGenerated(Album album, int count){
        EventProperties props = new EventProperties("contacts_count", count);
        String name;
        // A null album selects the invite event and leaves out album_id; a non-null album adds its
        // id and selects the album event.
        if(album != null){
            props.put("album_id", album.albumId);
            name = "SMS Generated for Album";
        }else {
            name = "SMS Generated for Invite";
        }

        track(name, props);
    }

    public static void smsGenerated(Trip trip, int count){
        EventProperties props = new EventProperties("contacts_count", count);
        // Unlike the Album overload, this one has no null branch, so trip must be non-null.
        props.put("trip_id", trip.tripId);
        track("SMS Generated for Trip", props);
    }

    // mutual helper methods
    public static String getOwner(String user_id) {
        // Returns "user" when the id equals the signed-in user's id and "other" otherwise; user_id
        // must be non-null.
        return (user_id.equals(Constants.user_id()) ? "user" : "other");
    }

    /**
     * Counts are gathered only when a user id is known. Several counts are cached on
     * EventProperties, which feeds the super properties, and the rest go straight to the profile
     * through setPeopleProperty.
     */
    public static void setModelCounts() {
        if (Constants.user_id() != null) {
            EventProperties.setAlbumsCount(ModelUtil.getCount(Album.class, null, null));
            // The album total is read back once so it can serve both as a profile value and as the
            // divisor of the photo ratio.
            int albums = EventProperties.getAlbumsCount();
            EventProperties.setInvitedCount(ModelUtil.getCount(Album.class, "Invited = ?", new String[]{"1"}));
            EventProperties.setSyndicatedCount(ModelUtil.getCount(Album.class, "UserIds IS NOT NULL AND UserIds != ?", new String[]{"[]"}));
            EventProperties.setDiscoverShareCount(ModelUtil.getCount(Album.class, "UserIds IS NOT NULL AND UserIds != ? AND Shared = 1", new String[]{"[]"}));
            EventProperties.setTripsCount(ModelUtil.getCount(Trip.class, "AlbumIds IS NOT NULL AND AlbumIds != ?", new String[]{"[]"}));
            EventProperties.setEventsCount(ModelUtil.getCount(Envelope.class, null, null));

            int photos = ModelUtil.getCount(Photo.class, "UserId = ?", new String[]{Constants.user_id()});
            // With 30 of the user's photos across 10 albums this gives 3.0. Zero albums gives
            // Infinity, or NaN when photos is also zero; either one is reported as 0.0 further
            // down.
            double photos_ratio = (double) photos / (double) albums;

            // Friends with the system status are excluded from the friend count.
            EventProperties.setFriendsCount(ModelUtil.getCount(Friend.class, "Status != ?", new String[]{States.status.system.value()}));
            int contacts_count = ModelUtil.getCount(Contact.class, null, null);
            // Friends per local contact; a zero contact count gives Infinity or NaN, which is also
            // reported as 0.0.
            double friends_ratio = (double) EventProperties.getFriendsCount() / (double) contacts_count;

            // active faces on active photos outside network 6
            String activePhotoFilter = "Status = 'active' AND  (EXISTS (SELECT Id FROM Photo WHERE Photo.PhotoId = Face.PhotoId AND Photo.Network != '6' AND Photo.Status = 'active'))";

            // Counts every active face on an active photo that passes the network filter.
            int faces_identified_count = new Select()
                    .from(Face.class)
                    .where(activePhotoFilter)
                    .count();

            // A face counts as tagged when its OtherId matches an existing Friend row or its
            // ContactId matches an existing Contact row.
            String taggedFaces = activePhotoFilter + " AND (("
                    + "OtherId NOT NULL AND OtherId != '' AND (EXISTS (SELECT Id FROM Friend WHERE Friend.OtherId = Face.OtherId))" +
                    ") OR (" + "ContactId NOT NULL AND ContactId != '' AND (EXISTS (SELECT Id FROM Contact WHERE Contact.ContactId = Face.ContactId))" +
                    "))";

            int faces_tagged_count = new Select()
                    .from(Face.class)
                    .where(taggedFaces)
                    .count();

            // A face counts as untagged only when both ids are null or empty. A face whose id
            // matches no Friend or Contact falls in neither group, so tagged plus untagged can be
            // less than identified.
            String untaggedFaces = activePhotoFilter + " AND (OtherId IS NULL OR OtherId == '') AND (ContactId IS NULL OR ContactId == '')";

            int faces_untagged_count = new Select()
                    .from(Face.class)
                    .where(untaggedFaces)
                    .count();

            setPeopleProperty(AnalyticsLib.albums, albums);
            setPeopleProperty(trips, EventProperties.getTripsCount());
            setPeopleProperty(events, EventProperties.getEventsCount());
            setPeopleProperty(albumsInvited, EventProperties.getInvitedCount());
            setPeopleProperty(albumsSyndicated, EventProperties.getSyndicatedCount());
            setPeopleProperty(albumsDiscoverShared, EventProperties.getDiscoverShareCount());
            setPeopleProperty(AnalyticsLib.photos, photos);
            setPeopleProperty(photosRatio, Double.isNaN(photos_ratio) || Double.isInfinite(photos_ratio) ? 0.0 : photos_ratio);
            setPeopleProperty(contacts, contacts_count);
            // This property counts Friend rows with the hidden status.
            setPeopleProperty(contactsShoto, ModelUtil.getCount(Friend.class, "Status = ?", new String[]{States.status.hidden.value()}));
            setPeopleProperty(friends, EventProperties.getFriendsCount());
            setPeopleProperty(friendsRatio, Double.isNaN(friends_ratio) || Double.isInfinite(friends_ratio) ? 0.0 : friends_ratio);
            setPeopleProperty(comments, ModelUtil.getCount(PhotoComment.class, "UserId = ?", new String[]{Constants.user_id()}));
            setPeopleProperty(likes, ModelUtil.getCount(Like.class, "UserId = ?", new String[]{Constants.user_id()}));

            setPeopleProperty(faces_identified, faces_identified_count);
            setPeopleProperty(faces_tagged, faces_tagged_count);
            setPeopleProperty(faces_untagged, faces_untagged_count);
        }

        // Super properties are re-registered only after identification. During identifyDevice this
        // branch is skipped, and the caller registers them itself.
        if (identifiedDevice) {
            AnalyticsLib.getMixpanel().registerSuperProperties(EventProperties.getSuperProperties());
        }
    }

    public static void sendTaggedCount(String groupId, String source, boolean untag) {
        // Counts the active faces in the group and reports that total as the tagged count.
        int count = new Select()
                .from(Face.class)
                .where("GroupId = ? AND STATUS = ?", groupId, States.status.active.value())
                .count();
        sendTaggedCount(count, source, untag);
    }

    public static void sendTaggedCount(int count, String source, boolean untag) {
        EventProperties properties = new EventProperties();
        properties.put("count", count);
        properties.put("source", source);
        // The untag flag only chooses between the "FaceUntagged" and "FaceTagged" event names; the
        // properties are identical.
        if (untag) {
            track("FaceUntagged", properties);
        } else {
            track("FaceTagged", properties);
        }
    }

    public static String getNetworkState() {
        String state = "not-reachable";
        // Wi-Fi is checked first, so a device with both Wi-Fi and mobile data reports "wifi", and
        // one with neither keeps "not-reachable".
        if (Util.getWifiConnected()) {
            state = "wifi";
        } else if (Util.getDataConnected()) {
            state = "network";
        }
        return state;
    }



}
