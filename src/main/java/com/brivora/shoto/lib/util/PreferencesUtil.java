/*
 * Keeps the app's per-install state in the default SharedPreferences file and runs the one-time
 * local database migrations. Nearly every outer method is a getter and setter pair over one key:
 * the getter reads with a fixed default, and the setter writes through a fresh editor with
 * commit() or apply(). A few values are JSON objects, JSON arrays or Gson lists stored as strings
 * and rewritten whole on each change. Some setters also queue an upload, post EventBus events,
 * send analytics or push a change to the server. The nested Migrations class stores an integer
 * level, and performMigrations calls each step in ascending level order, each step raising the
 * level after it runs.
 */
package com.brivora.shoto.lib.util;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.crashlytics.android.Crashlytics;
import com.brivora.shoto.feature.smartShare.model.AppShareSettings;
import com.brivora.shoto.feature.smartShare.model.SmartShareSettings;
import com.brivora.shoto.interfaces.ResponseHandler;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AutoSyncEvent;
import com.brivora.shoto.lib.eventbus.events.ContactMigrationStateEvent;
import com.brivora.shoto.lib.eventbus.events.PerformingMigrationEvent;
import com.brivora.shoto.lib.eventbus.events.UserNameChangedEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Delta;
import com.brivora.shoto.models.Device;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Face;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.pojo.RichMediaModel;
import com.brivora.shoto.threads.queues.UploadQueue;
import com.brivora.shoto.threads.tasks.GetUserDataTask;
import com.brivora.shoto.threads.workers.ContactsImporter;
import com.brivora.shoto.threads.workers.UploadWorker;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A helper class to deal with setting and getting user data in sharedPrefrences.
 */
@SuppressWarnings("WeakerAccess")
public class PreferencesUtil {

    /**
     * Key under which addRichMediaAsset, getRichMediaAssets, getRichMediaModel and
     * removeRichMediaModel keep the whole asset list as one Gson JSON string. It is public, so
     * code outside this class can address the same entry.
     */
    public static final String RICH_MEDIA_ASSETS = "richMediaAssets";

    /**
     * Every accessor in this class, the nested Migrations included, goes through this default
     * preferences file of the application context. All keys therefore share one namespace and one
     * set of change listeners. A mistyped key name in a getter or setter silently creates a
     * separate entry instead of failing.
     */
    public static SharedPreferences getPreferences(){
        return PreferenceManager.getDefaultSharedPreferences(CustomApplication.getContext());
    }

    /** An editor to write the shared preferences */
    public static SharedPreferences.Editor getPreferenceEditor(){
        // Each call returns a fresh editor. Its puts stay invisible to readers until that editor's
        // commit() or apply() runs, which is why every setter here ends with one of them and never
        // reuses an editor across calls.
        return getPreferences().edit();
    }

    /** Completely wipe the sharedPrefrences storage (calls `preferencesEditor.clear()`) */
    public static void wipeAllData(){
        // clear() removes every key, including the migration level and every JSON-encoded list, so
        // afterwards each getter falls back to its default. Migrations.getMigrationLevel then
        // reads 32 again, which makes every level-gated migration skip. commit() writes
        // synchronously, so the wipe is on disk before this returns.
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.clear();
        preferenceEditor.commit();
    }

    /**
     * The stored invitee details
     * @return the details, or null if none are stored
     */
    public static JSONObject getInviteeDetails(){
        // Returns null only when the key was never written. setInviteeDetails(null) stores "{}",
        // so after such a call this returns an empty object rather than null, and callers that
        // test for null see a value.
        JSONObject details = null;
        String detailsString = getPreferences().getString("InviteeDetails", null);
        if(detailsString != null){
            details = JsonUtil.safeJsonObject(detailsString);
        }
        return details;
    }
    /**
     * Set the invitee details; null stores an empty object
     */
    public static void setInviteeDetails(JSONObject details){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        if(details != null){
            preferenceEditor.putString("InviteeDetails", details.toString());
        }
        else{
            preferenceEditor.putString("InviteeDetails", new JSONObject().toString());
        }
        // commit() blocks until the write completes, so a getInviteeDetails call right after this
        // returns the new object.
        preferenceEditor.commit();
    }

    public static int getHiddenProtectedType(){
        // The value is 0 when the key was never set; the meaning of each int is left entirely to
        // the code that reads it.
        return getPreferences().getInt("HiddenProtectedType", 0);
    }
    public static void setHiddenProtectedType(int type){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putInt("HiddenProtectedType", type);
        preferenceEditor.commit();
    }
    public static String getHidePhotosPinAlias(){
        return getPreferences().getString("HidePhotosPinAlias", "ShotoHiddenFolderPIN");
    }
    public static void setHidePhotosPinAlias(String pin){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putString("HidePhotosPinAlias", pin);
        preferenceEditor.commit();
    }
    public static String getSharingSettings(){
        // Raw JSON text is stored exactly as passed in. An empty string, not null, marks "nothing
        // saved yet", so callers must test for emptiness before parsing.
        return getPreferences().getString("sharingSettings", "");
    }
    public static void setSharingSettings(String json){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putString("sharingSettings", json);
        preferenceEditor.commit();
    }
    public static String getHidePhotosPinPassword(){
        return getPreferences().getString("HidePhotosPinPassword", "HIDDEN_PIN_PASSWORD_PLACEHOLDER");
    }
    public static void setHidePhotosPinPassword(String pin){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putString("HidePhotosPinPassword", pin);
        preferenceEditor.commit();
    }
    public static String getHidePhotosEncryptedPin(){
        // The encrypted pin here and the encrypted pattern below both use the empty string as
        // their "nothing stored" value, so emptiness is the way to tell whether either one has
        // been set.
        return getPreferences().getString("HidePhotosEncryptedPin", "");
    }
    public static void setHidePhotosEncryptedPin(String pin){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putString("HidePhotosEncryptedPin", pin);
        preferenceEditor.commit();
    }
    public static String getHidePhotosEncryptedPattern(){
        return getPreferences().getString("HidePhotosEncryptedPattern", "");
    }
    public static void setHidePhotosEncryptedPattern(String pattern){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putString("HidePhotosEncryptedPattern", pattern);
        preferenceEditor.commit();
    }
    /**
     * Declared as a boxed Boolean, yet never null, because getBoolean falls back to false. The
     * same holds for every Boolean getter in this class that reads with a literal default.
     */
    public static Boolean getFingerprintEnabled(){
        return getPreferences().getBoolean("FingerprintEnabled", false);
    }
    /**
     * The setter takes a boxed Boolean. Passing null fails when it is unboxed for putBoolean, so
     * callers must pass a real value. This applies to every Boolean-parameter setter in the class.
     */
    public static void setFingerprintEnabled(Boolean enabled){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("FingerprintEnabled", enabled);
        preferenceEditor.commit();
    }
    public static boolean isUserAvatarHidden(){
        return getPreferences().getBoolean("UserAvatarHidden", false);
    }
    public static void setUserAvatarHidden(boolean hide){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("UserAvatarHidden", hide);
        preferenceEditor.commit();
    }
    public static Boolean getAutoUpload(){
        // Reads the "autosync_backup" key. The wifi and data-plus-wifi options live under their
        // own keys and are read independently, so turning this flag off does not clear them.
        return getPreferences().getBoolean("autosync_backup", false);
    }

    /**
     * Enable or disable auto upload
     * @param autoUpload true or false
     */
    public static void setAutoUpload(Boolean autoUpload){
        // The flag is committed before the worker is queued, so it is already on disk when the
        // upload job starts. Switching the option off queues nothing. The AutoSyncEvent is posted
        // in both directions, so listeners learn about either change.
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("autosync_backup", autoUpload);
        preferenceEditor.commit();
        if(autoUpload){ // If turned on, fire an upload job
            UploadQueue.getInstance().enqueueTask(new UploadWorker());
        }
        // Fire a new event at EventBus
        EventBus.getDefault().post(new AutoSyncEvent(autoUpload));
    }

    /**
     * Reads like the other flags despite having no get prefix; the default is false.
     */
    public static Boolean sendAlbumMatchShown(){
        return getPreferences().getBoolean("sendAlbumMatchShown", false);
    }
    public static void setSendAlbumMatchShown(Boolean shown){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("sendAlbumMatchShown", shown);
        preferenceEditor.commit();
    }
    public static Boolean getAddFriendsDialogShown(){
        return getPreferences().getBoolean("AddFriendsDialogShown", false);
    }
    public static void setAddFriendsDialogShown(Boolean shown){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("AddFriendsDialogShown", shown);
        preferenceEditor.commit();
    }
    public static String getShowGetMoreSmartAlbumsDate(){
        return getPreferences().getString("ShowGetMoreSmartAlbumsDate", "");
    }
    public static void setShowGetMoreSmartAlbumsDate(String showDate){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putString("ShowGetMoreSmartAlbumsDate", showDate);
        preferenceEditor.commit();
    }
    public static Boolean getAlbumMatchFeedCardInfoShown(){
        return getPreferences().getBoolean("AlbumMatchFeedCardInfoShown", false);
    }
    public static void setAlbumMatchFeedCardInfoShown(Boolean shown){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("AlbumMatchFeedCardInfoShown", shown);
        preferenceEditor.commit();
    }
    public static Boolean getHasSwipedAMFeedCards(){
        return getPreferences().getBoolean("HasSwipedAMFeedCards", false);
    }
    public static void setHasSwipedAMFeedCards(Boolean shown){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("HasSwipedAMFeedCards", shown);
        preferenceEditor.commit();
    }
    public static Boolean getHasOpenedSuggestionCard(){
        return getPreferences().getBoolean("HasOpenedSuggestionCard", false);
    }
    /**
     * Writes the HasOpenedSuggestionCard flag despite its get-style name. It pairs with the
     * no-argument overload above and is told apart from it only by the Boolean parameter.
     */
    public static void getHasOpenedSuggestionCard(Boolean open){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("HasOpenedSuggestionCard", open);
        preferenceEditor.commit();
    }
    /**
     * Defaults to false, so these cards stay hidden until something stores true.
     */
    public static Boolean getShouldShowFeedDYKCards(){
        return getPreferences().getBoolean("shouldShowFeedDYKCards", false);
    }
    public static void setShouldShowFeedDYKCards(Boolean shouldShow){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("shouldShowFeedDYKCards", shouldShow);
        preferenceEditor.commit();
    }
    public static Boolean getFeedListLoadingShown(){
        return getPreferences().getBoolean("FeedListLoadingShown", false);
    }
    public static void setFeedListLoadingShown(Boolean shown){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("FeedListLoadingShown", shown);
        preferenceEditor.commit();
    }
    public static Boolean getAlbumListLoadingShown(){
        return getPreferences().getBoolean("AlbumListLoadingShown", false);
    }
    public static void setAlbumListLoadingShown(Boolean shown){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("AlbumListLoadingShown", shown);
        preferenceEditor.commit();
    }
    public static Boolean getTripListLoadingShown(){
        return getPreferences().getBoolean("TripListLoadingShown", false);
    }
    public static void setTripListLoadingShown(Boolean shown){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("TripListLoadingShown", shown);
        preferenceEditor.commit();
    }
    public static Boolean getTimelineListLoadingShown(){
        return getPreferences().getBoolean("TimelineListLoadingShown", false);
    }
    public static void setTimelineListLoadingShown(Boolean shown){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("TimelineListLoadingShown", shown);
        preferenceEditor.commit();
    }
    public static Boolean getLibraryListLoadingShown(String type){
        // Several list types share one preferences entry holding a JSON object keyed by type, for
        // example {"albums":true,"videos":false}. A type with no entry yields false through the
        // default passed to safeJsonBool.
        JSONObject loadingShownJson = JsonUtil.safeJsonObject(PreferencesUtil.getPreferences().getString("LibraryListLoadingShown", "{}"));
        return JsonUtil.safeJsonBool(loadingShownJson, type, false);
    }
    /**
     * Read-modify-write of the shared object: the current JSON is loaded, one field is set and the
     * whole object is committed back, so other types' flags survive. For example, stored
     * {"albums":true} followed by ("faces", true) becomes {"albums":true,"faces":true}. Any
     * exception is reported and leaves the stored text unchanged.
     */
    public static void setLibraryListLoadingShown(String type, Boolean shown){
        try {
            JSONObject loadingShownJson = JsonUtil.safeJsonObject(PreferencesUtil.getPreferences().getString("LibraryListLoadingShown", "{}"));
            loadingShownJson.put(type, shown);
            SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
            preferenceEditor.putString("LibraryListLoadingShown", loadingShownJson.toString());
            preferenceEditor.commit();
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }
    public static Boolean getFriendsListLoadingShown(){
        return getPreferences().getBoolean("FriendsListLoadingShown", false);
    }
    public static void setFriendsListLoadingShown(Boolean shown){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("FriendsListLoadingShown", shown);
        preferenceEditor.commit();
    }
    public static Boolean getFacesListLoadingShown(){
        return getPreferences().getBoolean("FacesListLoadingShown", false);
    }
    public static void setFacesListLoadingShown(Boolean shown){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("FacesListLoadingShown", shown);
        preferenceEditor.commit();
    }

    public static Boolean sendSpreadLoveShown(){
        return getPreferences().getBoolean("sendSpreadLoveShown", false);
    }
    public static void setSendSpreadLoveShown(Boolean shown){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("sendSpreadLoveShown", shown);
        preferenceEditor.commit();
    }

    /**
     * Whether auto upload is enabled on wifi?
     * @return <code>true</code> if enabled
     */
    public static Boolean getAutoUploadWifi(){
        return getPreferences().getBoolean("autosync_wifi", false);
    }
    /**
     * Writes only the wifi key; no method in this class couples autosync_wifi and
     * autosync_data_and_wifi, so each keeps whatever value was last written to it.
     */
    public static void setAutoUploadWifi(Boolean autoUpload){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("autosync_wifi", autoUpload);
        preferenceEditor.commit();
    }

    /**
     * Whether auto upload is enabled on data network?
     * @return <code>true</code> if enabled
     */
    public static Boolean getAutoUploadDataWifi(){
        return getPreferences().getBoolean("autosync_data_and_wifi", false);
    }
    public static void setAutoUploadDataWifi(Boolean autoUpload){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("autosync_data_and_wifi", autoUpload);
        preferenceEditor.commit();
    }
    public static Boolean getFacesFoundEventSignal(){
        // A plain flag with no side effects; writing it does not post any event by itself.
        return getPreferences().getBoolean("FacesFoundEventSignal", false);
    }
    public static void setFacesFoundEventSignal(Boolean signal){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("FacesFoundEventSignal", signal);
        preferenceEditor.commit();
    }
    public static Boolean getShownFeedDismissDemo(){
        return getPreferences().getBoolean("ShownFeedDismissDemo", false);
    }
    public static void setShownFeedDismissDemo(Boolean shown){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("ShownFeedDismissDemo", shown);
        preferenceEditor.commit();
    }
    public static Boolean getShownPhotosOfFriendsLoadingDemo(){
        return getPreferences().getBoolean("ShownPhotosOfFriendsLoadingDemo", false);
    }
    public static void setShownPhotosOfFriendsLoadingDemo(Boolean shown){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("ShownPhotosOfFriendsLoadingDemo", shown);
        preferenceEditor.commit();
    }
    public static Boolean getFeedDismissDemoComplete(){
        return getPreferences().getBoolean("FeedDismissDemoComplete", false);
    }
    public static void setFeedDismissDemoComplete(Boolean shown){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("FeedDismissDemoComplete", shown);
        preferenceEditor.commit();
    }
    /**
     * All signaled events share one JSON object under HasSignaledEvent, mapping event name to
     * true. An event name missing from the object returns false. Stored text that is not valid
     * JSON, or a value that is not a boolean, is reported and also gives false.
     */
    public static Boolean hasSignaledEvent(String event){
        try {
            String hasSignaled = getPreferences().getString("HasSignaledEvent", new JSONObject().toString());
            if(hasSignaled != null){
                JSONObject object = new JSONObject(hasSignaled);
                if(object.has(event)){
                    return object.getBoolean(event);
                }
                else{ return false; }
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
        return false;
    }
    /**
     * Only ever records true: the stored object is parsed, the event key is set and the whole
     * object is committed back. No method here removes a single event; only wipeAllData clears
     * them. For example, stored {"a":true} followed by setHasSignaledEvent("b") writes
     * {"a":true,"b":true}.
     */
    public static void setHasSignaledEvent(String event){
        try {
            SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
            String hasSignaled = getPreferences().getString("HasSignaledEvent", new JSONObject().toString());
            JSONObject object = new JSONObject(hasSignaled);
            object.put(event, true);
            preferenceEditor.putString("HasSignaledEvent", object.toString());
            preferenceEditor.commit();
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

    public static Boolean getAutoCheckIn(){
        // The key name "autocheck_in" differs in style from the surrounding keys, and callers must
        // use these accessors rather than the raw string to stay consistent.
        return getPreferences().getBoolean("autocheck_in", false);
    }
    public static void setAutoCheckIn(Boolean autoCheckIn){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("autocheck_in", autoCheckIn);
        preferenceEditor.commit();
    }
    public static Boolean getIsAppRated(){
        return getPreferences().getBoolean("isAppRated", false);
    }

    public static void setIsAppRated(Boolean isRated){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("isAppRated", isRated);
        preferenceEditor.commit();
    }

    public static Boolean getIsExistingUser(){
        // Defaults to false, so any store where the flag was never set, including one after
        // wipeAllData, is treated as a new user.
        return getPreferences().getBoolean("IsExistingUser", false);
    }

    public static void setIsExistingUser(Boolean isExisting){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("IsExistingUser", isExisting);
        preferenceEditor.commit();
    }

    public static Boolean getIsRecentlyActiveUser(){
        return getPreferences().getBoolean("IsRecentlyActiveUser", false);
    }

    public static void setIsRecentlyActiveUser(Boolean isRecentlyActive){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("IsRecentlyActiveUser", isRecentlyActive);
        preferenceEditor.commit();
    }

    public static String getAppRatingCardLastDismissedTime(){
        // Dismissal times here and in the two card getters below are free-form strings; the empty
        // default means "never", and comparison against the current time is left to callers.
        return getPreferences().getString("appRatingCardLastDismissedTime", "");
    }

    public static void setAppRatingCardLastDismissedTime(String timeStamp){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putString("appRatingCardLastDismissedTime", timeStamp);
        preferenceEditor.commit();
    }

    public static String getFBCardLastShownTime(){
        return getPreferences().getString("FBCardLastShownTime", "");
    }

    public static void setFBCardLastShownTime(String timeStamp){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putString("FBCardLastShownTime", timeStamp);
        preferenceEditor.commit();
    }

    public static String getAMCardsLastShownTime(){
        return getPreferences().getString("AMCardsLastShownTime", "");
    }

    public static void setAMCardsLastShownTime(String timeStamp){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putString("AMCardsLastShownTime", timeStamp);
        preferenceEditor.commit();
    }

    public static Boolean getFirstTimelineOpen(){
        // Unlike most flags, this defaults to true, so a fresh install counts as a first timeline
        // open until setFirstTimelineOpen(false) is stored.
        return getPreferences().getBoolean("first_time_timeline_open", true);
    }

    public static void setFirstTimelineOpen(Boolean firstTime){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("first_time_timeline_open", firstTime);
        preferenceEditor.commit();
    }
    public static String getAvatarId(){
        return getPreferences().getString("avatarId", "");
    }
    /**
     * avatarId.trim() requires a non-null argument. A blank id such as "  " is still stored, but
     * only a non-blank one turns off the name edit mode cached in GlobalCache.
     */
    public static void setAvatarId(String avatarId){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putString("avatarId", avatarId);
        preferenceEditor.commit();
        if(!avatarId.trim().isEmpty()){
            GlobalCache.getInstance().setNameInEditMode(false);
        }
    }

    public static String getLastJournalCardDate() {
        return getPreferences().getString("lastJournalCardDate", "");
    }

    public static void setLastJournalCardDate(String value) {
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putString("lastJournalCardDate", value);
        preferenceEditor.commit();
    }

    /**
     * Returns null in four cases: no key, an empty string, an empty object "{}", and text that
     * fails to parse (that last case is also reported). Only a JSON object with at least one field
     * is returned.
     */
    public static JSONObject getHomeLocation(){
        try {
            String homeLocation = getPreferences().getString("homeLocation", null);
            if(!TextUtils.isEmpty(homeLocation)) {
                JSONObject locationDetails = new JSONObject(homeLocation);
                if(locationDetails.length() > 0) {
                    return locationDetails;
                }
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
        return null;
    }

    /**
     * Stores the text without validation; parsing and rejection of bad values happen later in
     * getHomeLocation.
     */
    public static void setHomeLocation(String homeLocation){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putString("homeLocation", homeLocation);
        preferenceEditor.commit();
    }

    /**
     * Returns null when the key is absent. That is also the state after
     * setEventOBPhotosSubmitted(null), because putString with a null value removes the key instead
     * of storing text.
     */
    public static JSONObject getEventOBPhotosSubmitted(){
        JSONObject details = null;
        String detailsString = getPreferences().getString("EventOBPhotosSubmitted", null);
        if(detailsString != null){
            details = JsonUtil.safeJsonObject(detailsString);
        }
        return details;
    }
    /**
     * Unlike setInviteeDetails, a null argument here deletes the entry instead of writing "{}", so
     * the getter reports null afterwards.
     */
    public static void setEventOBPhotosSubmitted(JSONObject details){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        if(details != null){
            preferenceEditor.putString("EventOBPhotosSubmitted", details.toString());
        }
        else {
            preferenceEditor.putString("EventOBPhotosSubmitted", null);
        }
        preferenceEditor.commit();
    }

    public static Boolean getSwapLoopCompleteDialogShown(){
        return getPreferences().getBoolean("SwapLoopCompleteDialogShown", false);
    }
    public static void setSwapLoopCompleteDialogShown(Boolean shown){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("SwapLoopCompleteDialogShown", shown);
        preferenceEditor.commit();
    }
    /**
     * Same contract as getEventOBPhotosSubmitted: null means the key is absent, and
     * setSwapLoopCompleteData(null) removes it.
     */
    public static JSONObject getSwapLoopCompleteData(){
        JSONObject details = null;
        String detailsString = getPreferences().getString("SwapLoopCompleteData", null);
        if(detailsString != null){
            details = JsonUtil.safeJsonObject(detailsString);
        }
        return details;
    }
    public static void setSwapLoopCompleteData(JSONObject details){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        if(details != null){
            preferenceEditor.putString("SwapLoopCompleteData", details.toString());
        }
        else {
            preferenceEditor.putString("SwapLoopCompleteData", null);
        }
        preferenceEditor.commit();
    }
    public static Boolean getCheckedFacebookAvatarExists(){
        return getPreferences().getBoolean("checkedFacebookAvatarExists", false);
    }
    public static void setCheckedFacebookAvatarExists(Boolean checkedFacebook){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("checkedFacebookAvatarExists", checkedFacebook);
        preferenceEditor.commit();
    }
    public static String getLocale(){
        // When nothing is stored, the default is the device configuration's country code, such as
        // "US" or "IN", not a language tag. The default is computed on each call and never written
        // back, so it follows device changes until setLocale stores a value.
        return getPreferences().getString("locale", CustomApplication.getContext().getResources().getConfiguration().locale.getCountry());
    }
    public static void setLocale(String locale){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putString("locale", locale);
        preferenceEditor.commit();
    }
    public static int getUserStatus(){
        // Defaults to the int value of the firstLaunch state, so a fresh or wiped store reports
        // first launch.
        return getPreferences().getInt("userStatus", States.userStatus.firstLaunch.value());
    }
    public static void setUserStatus(int status){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putInt("userStatus", status);
        preferenceEditor.commit();
    }
    public static Boolean getUserGated(){
        return getPreferences().getBoolean("userGatedStatus", false);
    }
    public static void setUserGated(Boolean gated){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("userGatedStatus", gated);
        preferenceEditor.commit();
    }
    public static String getBranchCampaign(){
        // The campaign and invite code getters in this group default to null rather than an empty
        // string, so callers can tell "never set" apart from a stored empty value.
        return getPreferences().getString("branchCampaign", null);
    }
    public static void setBranchCampaign(String branchCampaign){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putString("branchCampaign", branchCampaign);
        preferenceEditor.commit();
    }
    public static String getBranchCampaignSID(){
        return getPreferences().getString("branchCampaignSID", null);
    }
    public static void setBranchCampaignSID(String branchCampaignSID){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putString("branchCampaignSID", branchCampaignSID);
        preferenceEditor.commit();
    }
    public static String getBranchInviteCode(){
        return getPreferences().getString("branchInviteCode", null);
    }
    public static void setBranchInviteCode(String branchInviteCode){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putString("branchInviteCode", branchInviteCode);
        preferenceEditor.commit();
    }
    public static String getBranchEventCode(){
        return getPreferences().getString("branchEventCode", null);
    }
    public static void setBranchEventCode(String branchEventCode){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putString("branchEventCode", branchEventCode);
        preferenceEditor.commit();
    }
    public static String getBranchEventInviteCode(){
        return getPreferences().getString("branchEventInviteCode", null);
    }
    public static void setBranchEventInviteCode(String branchEventInviteCode){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putString("branchEventInviteCode", branchEventInviteCode);
        preferenceEditor.commit();
    }
    /**
     * Primitive boolean here, unlike the boxed getters around it; the default is false either way.
     */
    public static boolean getOnboardingContacts(){
        return getPreferences().getBoolean("OnboardingContacts", false);
    }
    public static void setOnboardingContacts(boolean value){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("OnboardingContacts", value);
        preferenceEditor.commit();
    }
    public static Boolean getOnboardingInvitedSeen(){
        return getPreferences().getBoolean("onboardingInvitedSeen", false);
    }
    public static void setOnboardingInvitedSeen(Boolean seen){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("onboardingInvitedSeen", seen);
        preferenceEditor.commit();
    }
    public static Boolean getOnboardingWelcomeSeen(){
        return getPreferences().getBoolean("onboardingWelcomeSeen", false);
    }
    public static void setOnboardingWelcomeSeen(Boolean seen){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("onboardingWelcomeSeen", seen);
        preferenceEditor.commit();
    }
    public static int getOnboardingState(){
        // The onboarding stage is stored as the enum's int value, with initial as the default.
        // Migrations compare it with >= against complete, which assumes later onboarding stages
        // carry larger values.
        return getPreferences().getInt("onboardingStage", States.onboardingStage.initial.value());
    }
    public static void setOnboardingState(int state){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putInt("onboardingStage", state);
        preferenceEditor.commit();
    }
    /**
     * This overload answers equality with one stage instead of returning the raw int. With the
     * stored value equal to complete.value(), passing complete gives true and passing initial
     * gives false. It uses the same initial default, so a fresh install matches only initial.
     */
    public static Boolean getOnboardingState(States.onboardingStage state){
        return (getPreferences().getInt("onboardingStage", States.onboardingStage.initial.value()) == state.value());
    }
    public static Boolean getFirstInviteState(){
        return getPreferences().getBoolean("firstInviteState", false);
    }
    public static void setFirstInviteState(Boolean seen){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("firstInviteState", seen);
        preferenceEditor.commit();
    }
    public static Boolean getFirstExternalShareState(){
        return getPreferences().getBoolean("firstExternalShareState", false);
    }
    public static void setFirstExternalShareState(Boolean seen){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("firstExternalShareState", seen);
        preferenceEditor.commit();
    }
    public static Boolean getFirstFriendShareAllState(){
        return getPreferences().getBoolean("firstFriendShareAllState", false);
    }
    public static void setFirstFriendShareAllState(Boolean seen){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("firstFriendShareAllState", seen);
        preferenceEditor.commit();
    }
    public static Boolean getFirstReceivedState(){
        return getPreferences().getBoolean("firstReceivedState", false);
    }
    public static void setFirstReceivedState(Boolean seen){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("firstReceivedState", seen);
        preferenceEditor.commit();
    }
    public static Boolean shouldShowRewardsIndicator(){
        // Defaults to true, so the rewards indicator shows until something stores false.
        return getPreferences().getBoolean("shouldShowRewardsIndicator", true);
    }
    public static void setShouldShowRewardsIndicator(Boolean showIndicator){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("shouldShowRewardsIndicator", showIndicator);
        preferenceEditor.commit();
    }
    public static Boolean sentNoFeedUp(){
        return getPreferences().getBoolean("sentNoFeedUp", false);
    }
    public static void setSentNoFeedUp(Boolean sent){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("sentNoFeedUp", sent);
        preferenceEditor.commit();
    }

    public static Boolean isFriendProfileDownloadShown(){
        // Tip and dialog flags from here down default to false, meaning "not yet shown", and are
        // flipped to true once the UI displays them.
        return getPreferences().getBoolean("FriendProfileDownloadShown", false);
    }
    public static void setFriendProfileDownloadShown(Boolean shown){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("FriendProfileDownloadShown", shown);
        preferenceEditor.commit();
    }
    public static Boolean getAlbumMatchTipShown(){
        return getPreferences().getBoolean("AlbumMatchTipShown", false);
    }
    public static void setAlbumMatchTipShown(boolean shown){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("AlbumMatchTipShown", shown);
        preferenceEditor.commit();
    }
    public static Boolean getAlbumMatchTipRightShown(){
        return getPreferences().getBoolean("AlbumMatchTipRightShown", false);
    }
    public static void setAlbumMatchTipRightShown(boolean shown){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("AlbumMatchTipRightShown", shown);
        preferenceEditor.commit();
    }
    public static Boolean getSingleImageTagsTipShown(){
        return getPreferences().getBoolean("SingleImageTagsTipShown", false);
    }
    public static void setSingleImageTagsTipShown(boolean shown){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("SingleImageTagsTipShown", shown);
        preferenceEditor.commit();
        // Analytics fire only when the flag is set to true, so resetting the tip to false is not
        // tracked. The edit, reminder, people and trips tip setters follow the same pattern; the
        // events and the other tip setters send nothing.
        if(shown) {
            AnalyticsLib.track("friendtagtip");
        }
    }
    public static Boolean getSingleImageEditTipShown(){
        return getPreferences().getBoolean("SingleImageEditTipShown", false);
    }
    public static void setSingleImageEditTipShown(boolean shown){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("SingleImageEditTipShown", shown);
        preferenceEditor.commit();
        if(shown) {
            AnalyticsLib.track("edittip");
        }
    }
    public static Boolean getGalleryAlbumTipShown(){
        return getPreferences().getBoolean("GalleryAlbumTipShown", false);
    }
    public static void setGalleryAlbumTipShown(Boolean value){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("GalleryAlbumTipShown", value);
        preferenceEditor.commit();
    }
    public static Boolean getReminderTipShown(){
        return getPreferences().getBoolean("ReminderTipShown", false);
    }
    public static void setReminderTipShown(boolean shown){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("ReminderTipShown", shown);
        preferenceEditor.commit();
        if(shown) {
            AnalyticsLib.track("remindertip");
        }
    }
    public static Boolean getGalleryPeopleTipShown(){
        return getPreferences().getBoolean("GalleryPeopleTipShown", false);
    }
    public static void setGalleryPeopleTipShown(boolean shown){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("GalleryPeopleTipShown", shown);
        preferenceEditor.commit();
        if(shown) {
            AnalyticsLib.track("peopletip");
        }
    }
    public static Boolean getGalleryTripsTipShown(){
        return getPreferences().getBoolean("GalleryTripsTipShown", false);
    }
    public static void setGalleryTripsTipShown(boolean shown){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("GalleryTripsTipShown", shown);
        preferenceEditor.commit();
        if(shown) {
            AnalyticsLib.track("tripstip");
        }
    }
    public static Boolean getGalleryEventsTipShown(){
        return getPreferences().getBoolean("GalleryEventsTipShown", false);
    }
    public static void setGalleryEventsTipShown(boolean shown){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("GalleryEventsTipShown", shown);
        preferenceEditor.commit();
    }
    public static Boolean getInviteFriendsTipShown(){
        return getPreferences().getBoolean("InviteFriendsTipShown", false);
    }
    public static void setInviteFriendsTipShown(boolean shown){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("InviteFriendsTipShown", shown);
        preferenceEditor.commit();
    }
    public static Boolean getFacesHideTipShown(){
        return getPreferences().getBoolean("FacesHideTipShown", false);
    }
    public static void setFacesHideTipShown(boolean shown){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("FacesHideTipShown", shown);
        preferenceEditor.commit();
    }
    public static Boolean getHideSettingsTipShown(){
        return getPreferences().getBoolean("HideSettingsTipShown", false);
    }
    public static void setHideSettingsTipShown(boolean shown){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("HideSettingsTipShown", shown);
        preferenceEditor.commit();
    }
    public static Boolean getFriendsHideTipShown(){
        return getPreferences().getBoolean("FriendsHideTipShown", false);
    }
    public static void setFriendsHideTipShown(boolean shown){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("FriendsHideTipShown", shown);
        preferenceEditor.commit();
    }
    public static Boolean getMyProfileHiddenTip(){
        return getPreferences().getBoolean("MyProfileHiddenTip", false);
    }
    public static void setMyProfileHiddenTip(boolean show){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("MyProfileHiddenTip", show);
        preferenceEditor.commit();
    }
    public static Boolean getFriendsHideBtnTipShown(){
        return getPreferences().getBoolean("FriendsHideBtnTipShown", false);
    }
    public static void setFriendsHideBtnTipShown(boolean shown){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("FriendsHideBtnTipShown", shown);
        preferenceEditor.commit();
    }
    public static Boolean getTimelineHideBtnTipShown(){
        return getPreferences().getBoolean("TimelineHideBtnTipShown", false);
    }
    public static void setTimelineHideBtnTipShown(boolean shown){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("TimelineHideBtnTipShown", shown);
        preferenceEditor.commit();
    }

    public static Boolean getMobileAppTrackingEvent(String name){
        // The key is built by appending a fixed suffix to the name, so "signup" reads
        // "signupMobileAppTrackingEvent". A null name still forms a key,
        // "nullMobileAppTrackingEvent", through string concatenation.
        return getPreferences().getBoolean(name + "MobileAppTrackingEvent", false);
    }
    public static void setMobileAppTrackingEvent(String name, Boolean signalled){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean(name + "MobileAppTrackingEvent", signalled);
        preferenceEditor.commit();
    }
    public static Boolean isDriveSyncActive(){
        // The two sync flags are separate keys and both can be true at once; nothing here enforces
        // a single active sync target.
        return getPreferences().getBoolean("DriveSyncActive", false);
    }
    public static void setDriveSyncActive(boolean value){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("DriveSyncActive", value);
        preferenceEditor.commit();
    }
    public static Boolean isDropboxSyncActive(){
        return getPreferences().getBoolean("DropboxSyncActive", false);
    }
    public static void setDropboxSyncActive(boolean value){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("DropboxSyncActive", value);
        preferenceEditor.commit();
    }
    public static Boolean getGetPhotosSetting(){
        // The privacy and sound settings from here through SuccessSoundSetting default to true,
        // except GroupFacesSetting and SuggestNamesSetting, which default to false.
        // settingsMigration turns those two on for users who saw the photos-of-friends loading
        // demo.
        return getPreferences().getBoolean("GetPhotosSetting", true);
    }
    public static void setGetPhotosSetting(boolean value){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("GetPhotosSetting", value);
        preferenceEditor.commit();
    }
    public static Boolean getSharePhotosSetting(){
        return getPreferences().getBoolean("SharePhotosSetting", true);
    }
    public static void setSharePhotosSetting(boolean value){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("SharePhotosSetting", value);
        preferenceEditor.commit();
    }
    public static Boolean getFriendsPhotosSetting(){
        return getPreferences().getBoolean("FriendsPhotosSetting", true);
    }
    public static void setFriendsPhotosSetting(boolean value){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("FriendsPhotosSetting", value);
        preferenceEditor.commit();
    }
    public static Boolean getNearbyEventsSetting(){
        return getPreferences().getBoolean("NearbyEventsSetting", true);
    }
    public static void setNearbyEventsSetting(boolean value){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("NearbyEventsSetting", value);
        preferenceEditor.commit();
    }
    public static Boolean getGroupFacesSetting(){
        return getPreferences().getBoolean("GroupFacesSetting", false);
    }
    public static void setGroupFacesSetting(boolean value){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("GroupFacesSetting", value);
        preferenceEditor.commit();
    }
    public static Boolean getSuggestNamesSetting(){
        return getPreferences().getBoolean("SuggestNamesSetting", false);
    }
    public static void setSuggestNamesSetting(boolean value){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("SuggestNamesSetting", value);
        preferenceEditor.commit();
    }
    public static Boolean getAllowDownloadSetting(){
        return getPreferences().getBoolean("AllowDownloadSetting", true);
    }
    public static void setAllowDownloadSetting(boolean value){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("AllowDownloadSetting", value);
        preferenceEditor.commit();
    }
    public static Boolean getAllowSharingSetting(){
        return getPreferences().getBoolean("AllowSharingSetting", true);
    }
    public static void setAllowSharingSetting(boolean value){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("AllowSharingSetting", value);
        preferenceEditor.commit();
    }
    public static Boolean getAllowOtherScreenShotSetting(){
        return getPreferences().getBoolean("AllowOtherScreenShotSetting", true);
    }
    public static void setAllowOtherScreenShotSetting(boolean value){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("AllowOtherScreenShotSetting", value);
        preferenceEditor.commit();
    }
    public static Boolean getNotificationSoundSetting(){
        return getPreferences().getBoolean("NotificationSoundSetting", true);
    }
    public static void setNotificationSoundSetting(boolean value){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("NotificationSoundSetting", value);
        preferenceEditor.commit();
    }
    public static Boolean getTapSoundSetting(){
        return getPreferences().getBoolean("TapSoundSetting", true);
    }
    public static void setTapSoundSetting(boolean value){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("TapSoundSetting", value);
        preferenceEditor.commit();
    }
    public static Boolean getSuccessSoundSetting(){
        return getPreferences().getBoolean("SuccessSoundSetting", true);
    }
    public static void setSuccessSoundSetting(boolean value){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("SuccessSoundSetting", value);
        preferenceEditor.commit();
    }
    public static Boolean getShownHideDialog(){
        return getPreferences().getBoolean("ShownHideDialog", false);
    }
    public static void setShownHideDialog(boolean value){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("ShownHideDialog", value);
        preferenceEditor.commit();
    }

    public static Boolean isAdminTooltipShown(){
        return getPreferences().getBoolean("AdminTooltipShown", false);
    }
    public static void setAdminTooltipShown(boolean value){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("AdminTooltipShown", value);
        preferenceEditor.commit();
    }
    public static Boolean sentOBComplete(){
        return getPreferences().getBoolean("sentOBComplete", false);
    }
    public static void setSentOBComplete(boolean value){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("sentOBComplete", value);
        preferenceEditor.commit();
    }
    public static Boolean restoringBackup(){
        // restoringBackup, processingRestoredBackup and backupRestored are three separate flags.
        // Each is written independently, and no method here ties their values together or moves
        // one to the next.
        return getPreferences().getBoolean("restoringBackup", false);
    }
    public static void setRestoringBackup(boolean value){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("restoringBackup", value);
        preferenceEditor.commit();
    }
    public static Boolean processingRestoredBackup(){
        return getPreferences().getBoolean("processingRestoredBackup", false);
    }
    public static void setProcessingRestoredBackup(boolean value){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("processingRestoredBackup", value);
        preferenceEditor.commit();
    }
    public static Boolean backupRestored(){
        return getPreferences().getBoolean("backupRestored", false);
    }
    public static void setBackupRestored(boolean value){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("backupRestored", value);
        preferenceEditor.commit();
    }
    public static Boolean getTimelineFilterState(String type, String name){
        // One boolean per filter, stored under a key composed from both arguments: type "media"
        // with name "gif" reads "timeline_filter_media_gif". The default is true, so a filter
        // never touched counts as enabled. Because the parts are joined with underscores,
        // ("a_b","c") and ("a","b_c") address the same key.
        return getPreferences().getBoolean("timeline_filter_" + type + "_" + name, true);
    }
    public static void setTimelineFilterState(String type, String name, Boolean value){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("timeline_filter_" + type + "_" + name, value);
        preferenceEditor.commit();
    }
    public static Boolean getEventOBActive(){
        return getPreferences().getBoolean("EventOBActive", false);
    }
    public static void setEventOBActive(boolean value){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("EventOBActive", value);
        preferenceEditor.commit();
    }
    public static boolean isActiveMediaSent(){
        return getPreferences().getBoolean("ActiveMediaSent", false);
    }
    public static void setActiveMediaSent(boolean value){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("ActiveMediaSent", value);
        preferenceEditor.commit();
    }

    public static String getEventOBEventID(){
        // The empty string marks "no event onboarding id stored".
        return getPreferences().getString("EventOBEventID", "");
    }
    public static void setEventOBEventID(String id){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putString("EventOBEventID", id);
        preferenceEditor.commit();
    }
    public static String getGalleryTabLastOpened(String tab){
        // Per-tab dates live in one JSON object. A tab with no stored date returns the current ISO
        // time rather than an empty value, so a tab never opened looks as if it was just opened.
        // Nothing is written back.
        JSONObject lastOpened = JsonUtil.safeJsonObject(PreferencesUtil.getPreferences().getString("GalleryTabLastOpened", "{}"));
        String date = JsonUtil.safeJsonString(lastOpened, tab);
        if(TextUtils.isEmpty(date)) {
            date = TimeUtil.getISODate();
        }
        return date;
    }
    /**
     * Read-modify-write like setLibraryListLoadingShown: other tabs' dates are kept and only this
     * tab's entry is replaced.
     */
    public static void setGalleryTabLastOpened(String tab, String time){
        try {
            JSONObject lastOpened = JsonUtil.safeJsonObject(PreferencesUtil.getPreferences().getString("GalleryTabLastOpened", "{}"));
            lastOpened.put(tab, time);
            SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
            preferenceEditor.putString("GalleryTabLastOpened", lastOpened.toString());
            preferenceEditor.commit();
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

    /**
     * The user's signup date.
     * @return signup date.
     */
    public static String getSignupDate(){
        return getPreferences().getString("signupDate", "");
    }
    public static void setSignupDate(String date){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putString("signupDate", date);
        preferenceEditor.commit();
    }
    public static String getCreatedDate(){
        // Lazily fills the cache: when the key is absent, the current Device row's createdAt is
        // copied into preferences and returned. With no Device row, the result is null and nothing
        // is stored, so the next call tries again. A null createdAt is written as a key removal,
        // so that case also retries on every call.
        String createdDate = getPreferences().getString("createdDate", null);
        if(createdDate == null) {
            Device currentDevice = Device.getDevice();
            if(currentDevice != null) {
                createdDate = currentDevice.createdAt;
                SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
                preferenceEditor.putString("createdDate", createdDate);
                preferenceEditor.commit();
            }
        }
        return createdDate;
    }
    /**
     * The user's name.
     * @return user name.
     */
    public static String getName(){
        return getPreferences().getString("user_name", "");
    }
    public static String getEmail(){
        // Reads the same user_email key that updateEmail and updateEmailOnly write.
        return getPreferences().getString("user_email", "");
    }
    public static String getFacebookName(){
        // Kept apart from user_name and user_email. The loginStatus migration checks this pair and
        // the app pair separately.
        return getPreferences().getString("facebook_name", "");
    }
    public static void setFacebookName(String name){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putString("facebook_name", name);
        preferenceEditor.commit();
    }
    public static String getFacebookEmail(){
        return getPreferences().getString("facebook_email", "");
    }
    public static void setFacebookEmail(String name){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putString("facebook_email", name);
        preferenceEditor.commit();
    }
    /**
     * Writes the name with apply(), so the in-memory value changes at once while the disk write
     * happens in the background. Unlike updateName, it sends nothing to the server and posts no
     * event.
     */
    public static void updateNameForce(String name){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putString("user_name", name);
        preferenceEditor.apply();
    }
    /**
     * No server call is made in two cases. With no user id yet, the name is only held in
     * GlobalCache and preferences stay as they were. With an unchanged name, only the analytics
     * identify runs. Otherwise the name is written locally before the PUT, then confirmed on
     * success or rolled back on failure. name must be non-null because of name.equals.
     */
    public static void updateName(final String name){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getContext());
        final String oldName =  sharedPref.getString("user_name", "");
        // The analytics identify runs on every call, even when the name is unchanged or no user
        // exists yet.
        AnalyticsLib.identifyName(name);
        final String userId = Constants.user_id();
        if(userId == null){
            GlobalCache.getInstance().setUserName(name);
        }
        else {
            if (!name.equals(oldName)) {
                AnalyticsLib.changedUserName(oldName, name);
                Request request = new Request(SyncAPI.getUserUrl(""));
                RequestParams params = new RequestParams();
                params.put("name", name);
                // Optimistic local write before the request, so readers see the new name at once;
                // onFailure relies on oldName, captured above, to undo it.
                updateNameForce(name);
                SyncAPI.asyncPut(request, params, new ResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        updateNameForce(name);
                        // The event carries the current user id, letting listeners reload the
                        // displayed name after the server confirmed it.
                        EventBus.getDefault().post(new UserNameChangedEvent(Constants.user_id()));
                    }

                    @Override
                    public void onFailure() {
                        // Restores oldName, captured at the start of updateName, and still posts
                        // the event, so listeners refresh back to the previous name.
                        updateNameForce(oldName);
                        EventBus.getDefault().post(new UserNameChangedEvent(Constants.user_id()));
                    }
                });
            }
        }
    }
    /**
     * Local write only, with apply(); nothing is sent to the server and no event is posted.
     */
    public static void updateAvatarUrl(String url){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putString("avatarUrl", url);
        preferenceEditor.apply();
    }
    public static String getAvatarUrl(){
        return getPreferences().getString("avatarUrl", "");
    }
    /**
     * Local-only email write, with no analytics, server request or event, unlike updateEmail.
     */
    public static void updateEmailOnly(String email){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putString("user_email", email);
        preferenceEditor.apply();
    }
    /**
     * The equality check comes before the user id check, so an unchanged email does nothing beyond
     * the analytics identify. A changed email without a user id is held only in GlobalCache. With
     * an id, the email is written locally, sent by PUT, and then kept or reverted to oldEmail.
     * Both callbacks post UserNameChangedEvent, the same event used for name changes.
     */
    public static void updateEmail(final String email){
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getContext());
        final String oldEmail = sharedPref.getString("user_email", "");
        AnalyticsLib.identifyEmail(email);
        if(!email.equals(oldEmail)) {
            if (Constants.user_id() == null) {
                GlobalCache.getInstance().setUserEmail(email);
            } else {
                Request request = new Request(SyncAPI.getUserUrl(""));
                RequestParams params = new RequestParams();
                params.put("email", email);
                // Optimistic write, as in updateName, so the new email can be read before the
                // server answers.
                SharedPreferences.Editor preferenceEditor = sharedPref.edit();
                preferenceEditor.putString("user_email", email);
                preferenceEditor.apply();
                SyncAPI.asyncPut(request, params, new ResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        SharedPreferences.Editor preferenceEditor = sharedPref.edit();
                        preferenceEditor.putString("user_email", email);
                        preferenceEditor.apply();
                        EventBus.getDefault().post(new UserNameChangedEvent(Constants.user_id()));
                    }

                    @Override
                    public void onFailure() {
                        SharedPreferences.Editor preferenceEditor = sharedPref.edit();
                        // Reverts to the email read at the start of the call and posts the event,
                        // so the UI shows the old value again.
                        preferenceEditor.putString("user_email", oldEmail);
                        preferenceEditor.apply();
                        EventBus.getDefault().post(new UserNameChangedEvent(Constants.user_id()));
                    }
                });
            }
        }
    }

    /**
     * The user's date of birth.
     * @return date / empty
     */
    public static String getDob(){
        return getPreferences().getString("user_dob", "");
    }

    /**
     * Set the user's date of birth
     */
    public static void setDob(String date){
        // Stored as given; the date format is whatever the caller passes, and the empty default
        // means no birth date.
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putString("user_dob", date);
        preferenceEditor.commit();
    }

    /**
     * The user's gender.
     * @return gender
     */
    public static String getGender(){
        return getPreferences().getString("user_gender", "");
    }
    public static void setGender(String gender){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putString("user_gender", gender);
        preferenceEditor.commit();
    }

    /**
     * The user's phone number
     * @return phone / empty
     */
    public static String getPhone(){
        return getPreferences().getString("user_phone_number", "");
    }
    public static void setPhone(String number){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putString("user_phone_number", number);
        preferenceEditor.commit();
        // After the local write, the number is also set as the analytics people property "$phone",
        // even when it is empty.
        AnalyticsLib.setPeopleProperty("$phone", number);
    }

    /**
     * The user's phone country.
     * @return country phone / empty
     */
    public static String getPhoneCountry(){
        return getPreferences().getString("user_phone_country", "");
    }
    public static void setPhoneCountry(String country){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putString("user_phone_country", country);
        preferenceEditor.commit();
    }
    public static String getAppLastBackgrounded(){
        // When nothing is stored, the default is the current time, so an app never backgrounded
        // looks as if it was just backgrounded. The default is not saved.
        return getPreferences().getString("app_last_backgrounded", TimeUtil.getISODate());
    }
    public static void setAppLastBackgrounded(){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putString("app_last_backgrounded", TimeUtil.getISODate());
        preferenceEditor.commit();
    }

    /**
     * Last time the user opened his app, per local time. The default is two days ago.
     */
    public static String getAppLastOpened(){
        return getPreferences().getString("app_last_opened", TimeUtil.getISODate(new Date().getTime() - TimeUtil.TWO_DAYS));
    }
    /**
     * Stores the current time as the last-open moment; the default used when nothing is stored
     * lies two days back, so a fresh install looks as if it was opened two days ago.
     */
    public static void setAppLastOpened(){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putString("app_last_opened", TimeUtil.getISODate());
        preferenceEditor.commit();
        // Opening the app clears the session list of requested friends, so getRequestedFriendsList
        // holds only ids requested since the last setAppLastOpened call.
        setRequestedFriendsList(new JSONArray());
    }
    public static Integer getLastDeltaIndex(){
        // A boxed Integer that is never null here, because getInt falls back to 0.
        return getPreferences().getInt("last_delta_index", 0);
    }
    public static void setLastDeltaIndex(int index){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putInt("last_delta_index", index);
        preferenceEditor.commit();
    }
    public static Integer getLastDeltaIndexBeforeOB(){
        // -1 is the value when nothing is stored, which tells "never recorded" apart from a real
        // index of 0.
        return getPreferences().getInt("lastDeltaIndexBeforeOB", -1);
    }
    public static void setLastDeltaIndexBeforeOB(int lastIndex){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putInt("lastDeltaIndexBeforeOB", lastIndex);
        preferenceEditor.commit();
    }
    public static boolean getFetchedAllRestoreState(){
        // FetchedAllRestoreState and ProcessedRestoreState are independent flags, both false until
        // set.
        return getPreferences().getBoolean("FetchedAllRestoreState", false);
    }
    public static void setFetchedAllRestoreState(boolean state){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("FetchedAllRestoreState", state);
        preferenceEditor.commit();
    }
    public static boolean getProcessedRestoreState(){
        return getPreferences().getBoolean("ProcessedRestoreState", false);
    }
    public static void setProcessedRestoreState(boolean state){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("ProcessedRestoreState", state);
        preferenceEditor.commit();
    }
    public static boolean getShowDiscoverItems(){
        // Defaults to true, so discover items show until turned off.
        return getPreferences().getBoolean("show_discover_items", true);
    }
    public static void setShowDiscoverItem(boolean state){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("show_discover_items", state);
        preferenceEditor.commit();
        // Tracks discoveron or discoveroff on every call, even when the stored value does not
        // change.
        AnalyticsLib.track(state ? "discoveron" : "discoveroff");
    }
    public static int getShowDiscoverItemsCount(){
        return getPreferences().getInt("discover_items_count", 0);
    }
    public static void setShowDiscoverItemCount(int state){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putInt("discover_items_count", state);
        preferenceEditor.commit();
    }
    public static boolean getShowDiscoverItemsRedDot(){
        // Defaults to true, so the red dot shows until setDiscoverItemsRedDot(false) is stored.
        return getPreferences().getBoolean("discover_items_red_dot", true);
    }
    public static void setDiscoverItemsRedDot(boolean state){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("discover_items_red_dot", state);
        preferenceEditor.commit();
    }
    public static int getDiscoverFeaturesCount(){
        return getPreferences().getInt("discover_features_count", 0);
    }
    public static void setDiscoverFeaturesCount(int state){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putInt("discover_features_count", state);
        preferenceEditor.commit();
    }
    public static Integer getLastNotificationIndex(){
        // Defaults to 100. notificationsBoundsMigration clamps any larger stored value down to
        // 100, so after that migration this default is also the upper bound.
        return getPreferences().getInt("last_notification_index", 100);
    }
    public static void setLastNotificationIndex(int index){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putInt("last_notification_index", index);
        preferenceEditor.commit();
    }
    public static String getLastNotificationFetchCreatedTime(){
        // Defaults to null rather than an empty string, so callers can tell that no fetch time was
        // ever stored.
        return getPreferences().getString("LastNotificationFetchCreatedTime", null);
    }
    public static void setLastNotificationFetchCreatedTime(String time){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putString("LastNotificationFetchCreatedTime", time);
        preferenceEditor.commit();
    }
    public static boolean getLoginStatus(){
        // Defaults to false; the loginStatus migration may set it to true for users with stored
        // profile details.
        return getPreferences().getBoolean("loginStatus", false);
    }
    public static void setLoginStatus(boolean status){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("loginStatus", status);
        preferenceEditor.commit();
    }
    public static JSONArray getRequestedFriendsList(){
        // Parses the stored JSON array. If the text is not valid JSON, the error is reported and
        // an empty array is returned, so callers never receive null. The "[]" default covers the
        // never-written case.
        String requestedFriendsList = getPreferences().getString("session_requested_friends_list", "[]");
        JSONArray list;
        try {
            list = new JSONArray(requestedFriendsList);
        }
        catch(JSONException e){
            ExceptionHandler.sendException(e);
            list = new JSONArray();
        }
        return list;
    }
    /**
     * Replaces the whole array; list must be non-null, because toString() is called on it.
     */
    public static void setRequestedFriendsList(JSONArray list){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putString("session_requested_friends_list", list.toString());
        preferenceEditor.commit();
    }
    public static JSONArray getHiddenAlbumMatches(){
        // Same parse-or-empty behaviour as getRequestedFriendsList, applied to the hidden album
        // match list.
        String hiddenAlbumMatches = getPreferences().getString("hidden_album_match_list", "[]");
        JSONArray list;
        try {
            list = new JSONArray(hiddenAlbumMatches);
        }
        catch(JSONException e){
            ExceptionHandler.sendException(e);
            list = new JSONArray();
        }
        return list;
    }
    public static void setHiddenAlbumMatches(JSONArray list){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putString("hidden_album_match_list", list.toString());
        preferenceEditor.commit();
    }
    /**
     * Appends without checking for an existing entry, so calling it twice with "u1" leaves
     * ["u1","u1"]. The whole array is rewritten with commit() on each call.
     */
    public static void addToRequestedFriendsList(String otherId){
        JSONArray list = getRequestedFriendsList();
        list.put(otherId);
        setRequestedFriendsList(list);
    }
    public static JSONArray getTemporaryEventFriends(){
        // The "[]" default gives an empty array when nothing is stored.
        return JsonUtil.safeJsonArray(getPreferences().getString("event_temporary_friends", "[]"));
    }
    public static void setTemporaryEventFriends(JSONArray newFriends){
        // The new friends are merged with the stored ones through JsonUtil.mergeJSON, new list
        // first. The merged result replaces the stored array, so successive calls accumulate
        // entries instead of overwriting them.
        JSONArray allFriends = JsonUtil.mergeJSON(newFriends, getTemporaryEventFriends());
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putString("event_temporary_friends", allFriends.toString());
        preferenceEditor.commit();
    }

    /**
     * Look up a temporary event friend by its other id
     * @return A generated friend object, or null if not found
     */
    public static Friend getTemporaryEventFriend(String otherId){
        return getTemporaryEventFriend(otherId, getTemporaryEventFriends());
    }
    /**
     * Scans the array linearly and builds a Friend from the first object whose other_id equals
     * otherId. The Friend exists only in memory, with status system, avatar index 1 and a friendId
     * made from System.nanoTime(). Two calls for the same otherId therefore return objects with
     * different friendIds. Returns null when nothing matches or an element is not a JSON object.
     */
    public static Friend getTemporaryEventFriend(String otherId, JSONArray perspectiveFriends){
        try {
            for (int i = 0; i < perspectiveFriends.length(); i++) {
                JSONObject friendJson = perspectiveFriends.getJSONObject(i);
                String friendId = JsonUtil.safeJsonString(friendJson, "other_id");
                if (friendId.equals(otherId)) {
                    Friend friend = new Friend();
                    friend.name = JsonUtil.safeJsonString(friendJson, "name");
                    friend.otherId = friendId;
                    friend.friendId = "generated_" + System.nanoTime();
                    friend.status = States.status.system.value();
                    friend.avatarIndex = 1;
                    return friend;
                }
            }
        }
        catch(JSONException e){
            ExceptionHandler.sendException(e);
        }
        return null;
    }
    /**
     * Builds one generated Friend per stored object, keyed by other_id; if two objects share an
     * other_id, the later one replaces the earlier in the map. Returns null, not a partial map,
     * when any element fails to read as a JSON object.
     */
    public static Map<String, Friend> getTemporaryEventFriendsHash(){
        try {
            Map<String, Friend> result = new HashMap<>();
            JSONArray friends = getTemporaryEventFriends();
            for (int i = 0; i < friends.length(); i++) {
                JSONObject friendJson = friends.getJSONObject(i);
                String friendId = JsonUtil.safeJsonString(friendJson, "other_id");
                Friend friend = new Friend();
                friend.name = JsonUtil.safeJsonString(friendJson, "name");
                friend.otherId = friendId;
                friend.friendId = "generated_" + System.nanoTime();
                friend.status = States.status.system.value();
                friend.avatarIndex = 1;
                result.put(friendId, friend);
            }
            return result;
        }
        catch(JSONException e){
            ExceptionHandler.sendException(e);
        }
        return null;
    }
    public static Boolean getSplitUserCreated(){
        // Read by checkSplitIdMigration, which copies a true value into splitLegacyId.
        return getPreferences().getBoolean("splitUserCreated", false);
    }
    public static void setSplitUserCreated(Boolean status){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("splitUserCreated", status);
        preferenceEditor.commit();
    }
    public static Boolean getSplitLegacyId(){
        return getPreferences().getBoolean("splitLegacyId", false);
    }
    public static void setSplitLegacyId(Boolean splitLegacyId){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("splitLegacyId", splitLegacyId);
        preferenceEditor.commit();
    }
    public static Boolean getUpdateAvailable(){
        // Defaults to false and is rewritten only by checkUpdateAvailable after a successful
        // version request.
        return getPreferences().getBoolean("enterpriseUpdateAvailable", false);
    }

    /**
     * Checks the backend version api to see if a new app version is available.  This is only
     * applicable to the enterprise version of the app.
     */
    public static void checkUpdateAvailable(){
        // Does nothing unless Constants.MODE_ENTERPRISE is set. The request uses the blocking
        // api.get, whose response string comes back directly, so the calling thread waits for it.
        // The cached version and the flag are rewritten only when the request succeeds; a failed
        // request leaves the previous flag in place. Any exception is reported and swallowed.
        try {
            if (Constants.MODE_ENTERPRISE) {
                SyncAPI api = SyncAPI.getInstance();
                String url = SyncAPI.getUserUrl("/versions");
                // The platform is passed as a query parameter appended to the user versions
                // endpoint.
                url = url + "?platform=android";
                String response = api.get(new Request(url, "users/versions"));
                if (api.getSuccess()) {
                    JSONObject object = JsonUtil.safeJsonObject(response);
                    String version = JsonUtil.safeJsonString(object, "version");
                    Boolean available = false;
                    // The flag is true only when the server version is higher than the running
                    // version, comparing the numbers in them in order ("1.9 (45)" gives 1, 9, 45).
                    if (NotificationPresenter.compareVersionNames(version, Util.getFullVersion()) > 0) {
                        available = true;
                    }
                    // The server version is cached even when it is not newer, so GlobalCache holds
                    // the last version the server reported.
                    GlobalCache.getInstance().setEnterpriseVersionUpdate(version);
                    SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
                    preferenceEditor.putBoolean("enterpriseUpdateAvailable", available);
                    preferenceEditor.commit();
                }
            }
        }
        catch(Exception e){
            ExceptionHandler.sendException(e);
        }
    }
    /**
     * Two switches must both allow the demo: the build-wide Constants.MODE_DEMOS and a per-demo
     * flag stored under "onboardingInAppDemo_" plus the demo name. That flag defaults to true, so
     * a demo not yet seen shows.
     */
    public static Boolean shouldShowDemo(String demo) {
        SharedPreferences prefs = getPreferences();
        return (Constants.MODE_DEMOS && prefs.getBoolean("onboardingInAppDemo_" + demo, true));
    }
    public static void setShouldShowDemo(String demo){
        // The one-argument form marks the demo as done by storing false.
        setShouldShowDemo(demo, false);
    }
    public static void setShouldShowDemo(String demo, Boolean show){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putBoolean("onboardingInAppDemo_" + demo, show);
        preferenceEditor.commit();
    }
    public static String getFriendsTabOpened(){
        // The empty default means the friends tab was never recorded as opened.
        return getPreferences().getString("friendsTabOpened", "");
    }
    public static void setFriendsTabOpened(String opened){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putString("friendsTabOpened", opened);
        preferenceEditor.commit();
    }
    public static String getDeviceCreatedTime(){
        String deviceCreatedTime = getPreferences().getString("DeviceCreatedTime", "");
        if(deviceCreatedTime == null){
            deviceCreatedTime = "";
        }
        return deviceCreatedTime;
    }
    public static void setDeviceCreatedTime(String createdTime){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putString("DeviceCreatedTime", createdTime);
        preferenceEditor.commit();
    }
    public static String getNotificationsClearedDate(){
        return getPreferences().getString("NotificationsClearedDate", "");
    }
    public static void setNotificationsClearedDate(String clearDate){
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putString("NotificationsClearedDate", clearDate);
        preferenceEditor.commit();
    }
    public static String getLibraryTabItemCounts(){
        // Returns raw JSON text, or "{}" when nothing is stored; callers parse it themselves.
        return getPreferences().getString("LibraryTabItemCounts", new JSONObject().toString());
    }
    /**
     * Adds or replaces one field named after the tab plus "_count", so tab "albums" with count
     * "12" stores "albums_count":"12" inside the object; counts stay strings. Stored text that is
     * not valid JSON throws JSONException, which is reported, and nothing is written.
     */
    public static void setLibraryTabItemCounts(String tab, String count){
        try {
            JSONObject currentCounts = new JSONObject(getLibraryTabItemCounts());
            currentCounts.put(tab + "_count", count);
            SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
            preferenceEditor.putString("LibraryTabItemCounts", currentCounts.toString());
            preferenceEditor.commit();
        }
        catch(JSONException e){
            ExceptionHandler.sendException(e);
        }
    }
    public static String getAlbumMatchFeedCardCounts(){
        return getPreferences().getString("AlbumMatchFeedCardCounts", new JSONObject().toString());
    }
    /**
     * Overwrites the photos, faces and friends fields together as numbers; any other fields
     * already in the stored object are kept.
     */
    public static void setAlbumMatchFeedCardCounts(int photos, int faces, int friends){
        try {
            JSONObject currentCounts = new JSONObject(getAlbumMatchFeedCardCounts());
            currentCounts.put("photos", photos);
            currentCounts.put("faces", faces);
            currentCounts.put("friends", friends);
            SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
            preferenceEditor.putString("AlbumMatchFeedCardCounts", currentCounts.toString());
            preferenceEditor.commit();
        }
        catch(JSONException e){
            ExceptionHandler.sendException(e);
        }
    }

    public static boolean isSmartShareSettingsOptionsViewed() {
        return getPreferences().getBoolean("smart_share_options_settings", false);
    }

    public static void setSmartShareSettingsOptionsViewed() {
        // From here on most setters use apply(): the write returns immediately, readers in this
        // process see the new value at once, and the disk write follows. This setter can only
        // store true, so the viewed flag is reset only by wipeAllData.
        PreferencesUtil.getPreferences().edit().putBoolean("smart_share_options_settings", true).apply();
    }

    public static boolean isSmartShareOptionsTagViewed() {
        return getPreferences().getBoolean("smart_share_options_tag", false);
    }

    public static void setSmartShareOptionsTagViewed() {
        // Like the setter above, it records only true.
        PreferencesUtil.getPreferences().edit().putBoolean("smart_share_options_tag", true).apply();
    }

    public static boolean isRichMediaTipShowed() {
        return getPreferences().getBoolean("rich_media_tip_showed", false);
    }

    public static void setRichMediaTipShowed(boolean shouldShow) {
        PreferencesUtil.getPreferences().edit().putBoolean("rich_media_tip_showed", shouldShow).apply();
    }

    public static boolean isSmartShareTimerTipShowed() {
        return getPreferences().getBoolean("smart_share_timer_tooltip_showed", false);
    }

    public static void setSmartShareTimerTipShowed(boolean shown) {
        PreferencesUtil.getPreferences().edit().putBoolean("smart_share_timer_tooltip_showed", shown).apply();
    }

    public static boolean isSmartShareTimerTipSingleShowed() {
        return getPreferences().getBoolean("smart_share_timer_tooltip_single_showed", false);
    }

    public static void setSmartShareTimerTipSingleShowed(boolean shown) {
        PreferencesUtil.getPreferences().edit().putBoolean("smart_share_timer_tooltip_single_showed", shown).apply();
    }

    public static String getReminderList() {
        // Empty when nothing is stored; the format of the reminders text is left to the code that
        // writes it.
        return getPreferences().getString("reminders", "");
    }

    public static void setReminderList(String value) {
        PreferencesUtil.getPreferences().edit().putString("reminders", value).apply();
    }

    public static boolean getShowFaceParticleAnimation() {
        // Defaults to true, so the animation plays until it is turned off.
        return getPreferences().getBoolean("particleAnimation", true);
    }

    public static void setShowFaceParticleAnimation(boolean value) {
        PreferencesUtil.getPreferences().edit().putBoolean("particleAnimation", value).apply();
    }

    public static boolean isOnboardingShareAndGetShown() {
        return getPreferences().getBoolean("onboardingShareAndGet", false);
    }

    public static void setIsOnboardingShareAndGetShown(boolean value) {
        PreferencesUtil.getPreferences().edit().putBoolean("onboardingShareAndGet", value).apply();
    }

    public static boolean isOnboardingTagAndShareShown() {
        return getPreferences().getBoolean("onboardingTagAndShare", false);
    }

    public static void setIsOnboardingTagAndShareShown(boolean value) {
        PreferencesUtil.getPreferences().edit().putBoolean("onboardingTagAndShare", value).apply();
    }

    public static boolean isOnboardingViewAndShareShown() {
        return getPreferences().getBoolean("onboardingViewAndShare", false);
    }

    public static void setIsOnboardingViewAndShareShown(boolean value) {
        PreferencesUtil.getPreferences().edit().putBoolean("onboardingViewAndShare", value).apply();
    }

    public static boolean getRewardTipShown() {
        return getPreferences().getBoolean("rewardsTipShown", false);
    }

    public static void setRewardTipShown(boolean value) {
        PreferencesUtil.getPreferences().edit().putBoolean("rewardsTipShown", value).apply();
    }

    public static boolean getTapHereToViewHiddenPhotosTipShown() {
        return getPreferences().getBoolean("tapHereToViewHiddenPhotosTipShown", false);
    }

    public static void setTapHereToViewHiddenPhotosTipShown(boolean value) {
        PreferencesUtil.getPreferences().edit().putBoolean("tapHereToViewHiddenPhotosTipShown", value).apply();
    }

    public static boolean getInviteTipShown() {
        return getPreferences().getBoolean("inviteTipShown", false);
    }

    public static void setInviteTipShown(boolean value) {
        PreferencesUtil.getPreferences().edit().putBoolean("inviteTipShown", value).apply();
    }

    public static Long getLastReshuffleTimeOfFeedInvite() {
        // Returns 0 when nothing is stored, which callers can read as "never reshuffled".
        return getPreferences().getLong("LastReshuffleTimeOfFeedInvite", 0);
    }

    public static void setLastReshuffleTimeOfFeedInvite(long value) {
        PreferencesUtil.getPreferences().edit().putLong("LastReshuffleTimeOfFeedInvite", value).apply();
    }

    public static Long getLastReshuffleTimeOfFeedTag() {
        return getPreferences().getLong("LastReshuffleTimeOfFeedTag", 0);
    }

    public static void setLastReshuffleTimeOfFeedTag(long value) {
        PreferencesUtil.getPreferences().edit().putLong("LastReshuffleTimeOfFeedTag", value).apply();
    }

    /**
     * Ids are kept as a JSON array string and returned as a new mutable HashSet, so duplicates
     * collapse and order is lost. An empty stored string returns an empty set before any parsing.
     * An element that cannot be read as a string is reported, and the ids gathered before it are
     * still returned.
     */
    public static Set<String> getInviteContactsReshuffledId() {
        Set<String> ids = new HashSet<>();
        try {
            String jsonString = getPreferences().getString("InviteContactReshuffledIds", "[]");
            if (TextUtils.isEmpty(jsonString)) {
                return ids;
            }
            JSONArray jsonArray = JsonUtil.safeJsonArray(jsonString);
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    ids.add(jsonArray.getString(i));
                }
            }
        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
        }
        return ids;
    }

    /**
     * Replaces the whole stored list with the given JSON text, unchecked; the add and remove
     * methods below rebuild it from the current set instead.
     */
    public static void setInviteContactsReshuffledId(String idList) {
        PreferencesUtil.getPreferences().edit().putString("InviteContactReshuffledIds", idList).apply();
    }

    /**
     * Read-modify-write: load the set, add the id, serialize back with Util.setToJsonArray and
     * apply(). Adding an id that is already present leaves the set unchanged but still rewrites
     * the entry.
     */
    public static void addInviteContactsReshuffledId(String id) {
        SharedPreferences preferences = getPreferences();
        Set<String> existingIds = getInviteContactsReshuffledId();
        existingIds.add(id);

        JSONArray jsonIds = Util.setToJsonArray(existingIds);
        String jsonString = jsonIds.toString();
        preferences.edit().putString("InviteContactReshuffledIds", jsonString).apply();
    }


    /**
     * The same cycle as the add. Removing an id that is absent rewrites the same content.
     */
    public static void removeInviteContactsReshuffledId(String id) {
        SharedPreferences preferences = getPreferences();
        Set<String> existingIds = getInviteContactsReshuffledId();
        existingIds.remove(id);

        JSONArray jsonIds = Util.setToJsonArray(existingIds);
        String jsonString = jsonIds.toString();
        preferences.edit().putString("InviteContactReshuffledIds", jsonString).apply();
    }

    /**
     * Face-group counterpart of removeInviteContactsReshuffledId, working on the
     * FaceGroupReshuffledId key.
     */
    public static void removeFaceGroupReshuffledId(String id) {
        SharedPreferences preferences = getPreferences();
        Set<String> existingIds = getFaceGroupReshuffledId();
        existingIds.remove(id);

        JSONArray jsonIds = Util.setToJsonArray(existingIds);
        String jsonString = jsonIds.toString();
        preferences.edit().putString("FaceGroupReshuffledId", jsonString).apply();
    }

    /**
     * Same shape as getInviteContactsReshuffledId, but without the empty-string early return, so
     * an empty stored value goes straight to JsonUtil.safeJsonArray.
     */
    public static Set<String> getFaceGroupReshuffledId() {
        Set<String> ids = new HashSet<>();
        try {
            String jsonString = getPreferences().getString("FaceGroupReshuffledId", "[]");
            JSONArray jsonArray = JsonUtil.safeJsonArray(jsonString);
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    ids.add(jsonArray.getString(i));
                }
            }
        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
        }
        return ids;
    }

    public static void setFaceGroupReshuffledId(String idList) {
        PreferencesUtil.getPreferences().edit().putString("FaceGroupReshuffledId", idList).apply();
    }

    public static void addFaceGroupReshuffledId(String id) {
        SharedPreferences preferences = getPreferences();
        Set<String> existingIds = getFaceGroupReshuffledId();
        existingIds.add(id);

        JSONArray jsonIds = Util.setToJsonArray(existingIds);
        String jsonString = jsonIds.toString();
        preferences.edit().putString("FaceGroupReshuffledId", jsonString).apply();
    }

    /**
     * The empty default means no next shuffle time is recorded.
     */
    public static String getNextShuffleTime() {
        return getPreferences().getString("NextShuffleTime", "");
    }

    public static void setNextShuffleTime(String value) {
        PreferencesUtil.getPreferences().edit().putString("NextShuffleTime", value).apply();
    }

    /**
     * Assets are unique by name. If an asset with the same name and the same file URI (both null
     * counts as equal) is stored, the method returns without writing. If the name matches but the
     * URI differs, the old entry is removed and the new one appended at the end. For example,
     * stored [A(uri1), B(uri2)] plus A(uri3) becomes [B(uri2), A(uri3)].
     */
    public static void addRichMediaAsset(RichMediaModel model) {
        List<RichMediaModel> list = getRichMediaAssets();
        RichMediaModel itemToRemove = null;
        for (RichMediaModel item : list) {
            // Names are compared with item.getName().equals, so every stored asset must have a
            // non-null name.
            if (item.getName().equals(model.getName())) {
                if (item.getFileUri() == null ? model.getFileUri() == null : item.getFileUri().equals(model.getFileUri())) {
                    return;
                } else {
                    itemToRemove = item;
                    break;
                }
            }
        }
        if (itemToRemove != null) {
            list.remove(itemToRemove);
        }
        // The full list is reserialized with Gson and committed synchronously on every accepted
        // add.
        list.add(model);
        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
        preferenceEditor.putString(RICH_MEDIA_ASSETS, (new Gson().toJson(list)));
        preferenceEditor.commit();
    }

    /**
     * An absent or empty entry gives a new empty ArrayList; otherwise Gson rebuilds the list
     * through the TypeToken so the element type is kept. A fresh list is returned on each call, so
     * editing it changes nothing stored until it is written back.
     */
    public static List<RichMediaModel> getRichMediaAssets() {
        String fromPreferences = getPreferences().getString(RICH_MEDIA_ASSETS, "");
        if (TextUtils.isEmpty(fromPreferences)) {
            return new ArrayList<>();
        } else {
            Type type = new TypeToken<ArrayList<RichMediaModel>>() {
            }.getType();
            return new Gson().fromJson(fromPreferences, type);
        }
    }

    /**
     * Parses the whole list on each lookup and returns the first asset whose name equals id, or
     * null when the entry is empty or nothing matches.
     */
    public static RichMediaModel getRichMediaModel(String id) {
        String fromPreferences = getPreferences().getString(RICH_MEDIA_ASSETS, "");
        if (TextUtils.isEmpty(fromPreferences)) {
            return null;
        } else {
            Type type = new TypeToken<ArrayList<RichMediaModel>>() {
            }.getType();
            List<RichMediaModel> list = new Gson().fromJson(fromPreferences, type);
            for (RichMediaModel item : list) {
                if (item.getName().equals(id)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Returns true only when an asset with that name was found and removed. When the last asset
     * goes, an empty string is stored rather than "[]", and getRichMediaAssets reads that as an
     * empty list. Nothing is written when no asset matches.
     */
    public static boolean removeRichMediaModel(String id) {
        String fromPreferences = getPreferences().getString(RICH_MEDIA_ASSETS, "");
        if (TextUtils.isEmpty(fromPreferences)) {
            return false;
        } else {
            Type type = new TypeToken<ArrayList<RichMediaModel>>() {
            }.getType();
            Gson gson = new Gson();
            List<RichMediaModel> list = gson.fromJson(fromPreferences, type);
            boolean result = false;

            RichMediaModel itemToRemove = null;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getName().equals(id)) {
                    itemToRemove = list.get(i);
                    result = true;
                    break;
                }
            }

            if (itemToRemove != null) {
                list.remove(itemToRemove);
                if (list.size() > 0) {
                    fromPreferences = gson.toJson(list);
                } else {
                    fromPreferences = "";
                }
                SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
                preferenceEditor.putString(RICH_MEDIA_ASSETS, fromPreferences);
                preferenceEditor.commit();
            }
            return result;
        }
    }

    public static boolean getDisappearingDialogForImageShown() {
        return getPreferences().getBoolean("DisappearingDialogForImageShown", false);
    }

    public static void setDisappearingDialogForImageShown(boolean value) {
        PreferencesUtil.getPreferences().edit().putBoolean("DisappearingDialogForImageShown", value).apply();
    }

    public static boolean getDisappearingDialogForAlbumShown() {
        return getPreferences().getBoolean("DisappearingDialogForAlbumShown", false);
    }

    public static void setDisappearingDialogForAlbumShown(boolean value) {
        PreferencesUtil.getPreferences().edit().putBoolean("DisappearingDialogForAlbumShown", value).apply();
    }

    public static boolean getSmartShareSettingSave() {
        // Defaults to false; the same default applies to app_share_save below.
        return getPreferences().getBoolean("smart_share_save", false);
    }

    public static void setSmartShareSettingSave(boolean value) {
        PreferencesUtil.getPreferences().edit().putBoolean("smart_share_save", value).apply();
    }

    /**
     * An absent or empty entry returns SmartShareSettings.getDefault(). Otherwise the map is
     * rebuilt with the custom MapDeserializer registered for this exact map type, because the keys
     * are SmartShareSettings values rather than strings.
     */
    public static HashMap<SmartShareSettings,Boolean> getSmartShareType() {
        String smartSharesString = getPreferences().getString("smart_share", null);
        Type type = new TypeToken<HashMap<SmartShareSettings, Boolean>>() {}.getType();
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(type, new SmartShareSettings.MapDeserializer()).create();
        if (TextUtils.isEmpty(smartSharesString)) {
            return SmartShareSettings.getDefault();
        } else {
            return gson.fromJson(smartSharesString, type);
        }
    }

    /**
     * Serialized with the matching MapSerializer, so the stored text is in the form
     * getSmartShareType's deserializer reads. Unlike setAppShareType, the map is handed to Gson
     * without any null substitution.
     */
    public static void setSmartShareType(HashMap<SmartShareSettings, Boolean> value) {
        SharedPreferences sharedPreferences = getPreferences();
        Type type = new TypeToken<HashMap<SmartShareSettings, Boolean>>() {}.getType();
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(type, new SmartShareSettings.MapSerializer())
                .create();
        String json = gson.toJson(value, type);
        sharedPreferences.edit().putString("smart_share",json).apply();
    }

    public static boolean getAppShareSettingSave() {
        return getPreferences().getBoolean("app_share_save", false);
    }

    public static void setAppShareSettingSave(boolean value) {
        PreferencesUtil.getPreferences().edit().putBoolean("app_share_save", value).apply();
    }

    /**
     * Same scheme as getSmartShareType: defaults from AppShareSettings.getDefault() when empty,
     * otherwise the custom deserializer rebuilds the map.
     */
    public static HashMap<AppShareSettings,Boolean> getAppShareType() {
        String appSharesString = getPreferences().getString("app_share", null);
        Type type = new TypeToken<HashMap<AppShareSettings, Boolean>>() {}.getType();
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(type, new AppShareSettings.MapDeserializer()).create();
        if (TextUtils.isEmpty(appSharesString)) {
            return AppShareSettings.getDefault();
        } else {
            return gson.fromJson(appSharesString, type);
        }
    }

    /**
     * A null map is replaced by AppShareSettings.getDefault() before serializing, so the stored
     * entry always holds a full map.
     */
    public static void setAppShareType(HashMap<AppShareSettings, Boolean> value) {
        SharedPreferences sharedPreferences = getPreferences();
        HashMap<AppShareSettings, Boolean> valueToSet;
        if(value == null) {
            valueToSet = AppShareSettings.getDefault();
        } else {
            valueToSet = value;
        }
        Type type = new TypeToken<HashMap<AppShareSettings, Boolean>>() {}.getType();
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(type, new AppShareSettings.MapSerializer())
                .create();
        String json = gson.toJson(valueToSet, type);
        sharedPreferences.edit().putString("app_share",json).apply();
    }

    /**
     * SharedPreferences keeps only weak references to registered listeners, so the caller must
     * hold a strong reference for the listener to go on receiving changes.
     */
    public static void setPreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener listener){
        getPreferences().registerOnSharedPreferenceChangeListener(listener);
    }
    public static void removePreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener listener){
        getPreferences().unregisterOnSharedPreferenceChangeListener(listener);
    }


    /**
     * Groups the database and preference upgrade steps. Each level-gated method compares the
     * stored migrationLevel with its own number, runs only when the level is lower, and then
     * stores its number. In most steps, failures are reported and still followed by the level
     * bump, so a failing step is not retried. Flags such as photoAlbumIdIndex add a second guard
     * that skips work already done.
     */
    public static class Migrations{

        public static int getMigrationLevel(){
            // A store with no migrationLevel key, such as a fresh install or one just wiped, reads
            // 32, the highest level used here. Every level-gated step is skipped there; only
            // stores that recorded a lower level run them.
            return getPreferences().getInt("migrationLevel", 32);
        }

        public static void setMigrationLevel(int level){
            SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
            preferenceEditor.putInt("migrationLevel", level);
            preferenceEditor.commit();
        }

        /**
         * This migration removes duplicate photos and albums and adds unique indexes
         * on the id columns of several tables.
         */
        public static void checkUniqueIndexState(){
            // Level 3. Duplicates are deleted first, because CREATE UNIQUE INDEX fails on a table
            // that already holds repeated values in the indexed column.
            if(getMigrationLevel() < 3) {
                fireMigrationEvent();
                try {
                    if(!getUniqueIndexState()){

                        // Delete duplicate photos and albums so the unique indexes can be created.
                        List<Photo> photos = new Select().from(Photo.class).execute();
                        List<Album> albums = new Select().from(Album.class).execute();

                        Map<String, Photo> photoMap = new HashMap<>();
                        Map<String, Album> albumMap = new HashMap<>();

                        if(photos != null) {
                            for (Photo photo : photos) {
                                // Map.put returns the entry it displaces, so for each repeated id
                                // the earlier row is deleted and the last one kept. For three
                                // photos with photoId "p1", the first two are cleanDelete()d when
                                // the second and third arrive, and the third survives.
                                Photo result = photoMap.put(photo.photoId, photo);
                                if (result != null) {
                                    result.cleanDelete();
                                }
                            }
                        }
                        if(albums != null) {
                            for (Album album : albums) {
                                Album result = albumMap.put(album.albumId, album);
                                if (result != null) {
                                    result.cleanDelete();
                                }
                            }
                        }
                        // IF NOT EXISTS makes each statement harmless on a rerun. The statements
                        // run one by one outside a transaction, so a failure partway leaves the
                        // earlier indexes in place, skips setUniqueIndexState(true), and still
                        // raises the level.
                        ActiveAndroid.getDatabase().execSQL("CREATE UNIQUE INDEX IF NOT EXISTS AlbumId ON Album (AlbumId)");
                        ActiveAndroid.getDatabase().execSQL("CREATE UNIQUE INDEX IF NOT EXISTS PhotoId ON Photos (PhotoId)");
                        ActiveAndroid.getDatabase().execSQL("CREATE UNIQUE INDEX IF NOT EXISTS NotificationId ON Notification (NotificationId)");
                        ActiveAndroid.getDatabase().execSQL("CREATE UNIQUE INDEX IF NOT EXISTS EnvelopeId ON Envelope (EnvelopeId)");
                        ActiveAndroid.getDatabase().execSQL("CREATE UNIQUE INDEX IF NOT EXISTS LikeId ON Like (LikeId)");
                        ActiveAndroid.getDatabase().execSQL("CREATE UNIQUE INDEX IF NOT EXISTS PhotoCommentId ON PhotoComment (PhotoCommentId)");
                        ActiveAndroid.getDatabase().execSQL("CREATE UNIQUE INDEX IF NOT EXISTS SocialProfileId ON SocialProfile (SocialProfileId)");

                        setUniqueIndexState(true);
                    }
                }
                catch(Exception e){
                    ExceptionHandler.sendException(e);
                }
                setMigrationLevel(3);
            }
        }

        /**
         * In this migration, the Photo table is indexed by the AlbumId.
         */
        public static void checkAlbumIdIndex(){
            // Level 4. The photoAlbumIdIndex flag is set even when CREATE INDEX throws, so the
            // step is not attempted again.
            if(getMigrationLevel() < 4) {
                fireMigrationEvent();
                if (!getPreferences().getBoolean("photoAlbumIdIndex", false)) {
                    try {
                        ActiveAndroid.getDatabase().execSQL("CREATE INDEX IF NOT EXISTS index_Photos_AlbumId ON Photos (AlbumId)");
                    } catch (Exception e) {
                        ExceptionHandler.sendException(e);
                    }
                    SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
                    preferenceEditor.putBoolean("photoAlbumIdIndex", true);
                    preferenceEditor.commit();
                }
                setMigrationLevel(4);
            }
        }

        /**
         * In this migration, the local media store IDs are cached onto the user's Photo objects.
         */
        public static void checkPhotoOriginalIds(){
            // Level 5. Matches the current user's Photo rows to media store images by file path.
            // Photo.name serves as the path key, the media store is asked for the _ID and DATA of
            // images whose DATA is in that set, and each matched photo gets the store's _ID saved
            // into localId.
            if(getMigrationLevel() < 5) {
                fireMigrationEvent();
                if (!getPreferences().getBoolean("photoOriginalIds", false)) {
                    try {

                        List<Photo> cameraRoll = new Select().from(Photo.class).where("UserId = ?", Constants.user_id()).execute();
                        Map<String, Photo> photoMap = new HashMap<>();
                        SparseArray<String> photosArray = new SparseArray<>();
                        if(cameraRoll != null && !cameraRoll.isEmpty()) {
                            for (Photo photo : cameraRoll) {
                                if(photo.name != null) {
                                    // Photos with a null name are left out. If two photos share a
                                    // name, only the later one stays in the map and can receive a
                                    // localId.
                                    photoMap.put(photo.name, photo);
                                }
                            }
                            int cameraPhotoSize = photoMap.size();
                            Set<String> keySet = photoMap.keySet();
                            String[] keysArray = new String[keySet.size()];
                            keysArray = keySet.toArray(keysArray);
                            // Query the media store in batches of 999 paths
                            int count = (int) Math.ceil(cameraPhotoSize / 999.0);
                            String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
                            Uri contentURI = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            for (int i = 0; i < count; i++) {
                                // With 2500 paths, count = ceil(2500/999.0) = 3 and the slices are
                                // [0,999), [999,1998) and [1998,2500); Math.min keeps the last
                                // slice from running past the end. Each IN list thus binds 999 or
                                // fewer arguments, within SQLite's long-standing default of 999
                                // host parameters.
                                String[] localIdentifiers = Arrays.copyOfRange(keysArray, i * 999,
                                        Math.min(cameraPhotoSize, (i + 1) * 999));
                                // The selection holds one placeholder per path in this slice, and
                                // the slice itself is passed as the selection arguments.
                                String selection = MediaStore.Images.Media.DATA + " IN (" + Util.makePlaceholders(localIdentifiers.length) + ")";
                                Cursor cursor = CustomApplication.getContext().getContentResolver().query(
                                        contentURI,
                                        projection,
                                        selection,
                                        localIdentifiers,
                                        MediaStore.Images.Media._ID + " ASC"
                                );
                                if (cursor.moveToFirst()) {
                                    int fileCol = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                                    int idCol = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                                    do {
                                        String file = cursor.getString(fileCol);
                                        // id starts at -1 and changes only when getInt succeeds,
                                        // so a failed read leaves -1 and that row is skipped.
                                        Integer id = -1;
                                        try {
                                            id = cursor.getInt(idCol);
                                        } catch (Exception e) {
                                            ExceptionHandler.sendException(e);
                                        }
                                        if (id != null && id != -1) {
                                            // SparseArray keyed by media store id. Its later
                                            // iteration by index visits keys in ascending order.
                                            photosArray.put(id, file);
                                        }
                                    }
                                    while (cursor.moveToNext());
                                }
                                cursor.close();
                            }
                            int size = photosArray.size();
                            // All localId saves happen in one transaction.
                            // setTransactionSuccessful is reached only if every save completes, so
                            // an exception rolls all of them back, while the photoOriginalIds flag
                            // and level 5 are still written afterwards.
                            ActiveAndroid.beginTransaction();
                            try {
                                for (int i = 0; i < size; i++) {
                                    Integer intId = photosArray.keyAt(i);
                                    String filePath = photosArray.valueAt(i);
                                    Photo photo = photoMap.get(filePath);
                                    if(photo != null){
                                        photo.localId = intId;
                                        photo.save();
                                    }
                                }
                                ActiveAndroid.setTransactionSuccessful();
                            }
                            catch(Exception e){
                                ExceptionHandler.sendException(e);
                            }
                            finally {
                                ActiveAndroid.endTransaction();
                            }
                        }
                    }
                    catch(Exception e){
                        ExceptionHandler.sendException(e);
                    }
                    SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
                    preferenceEditor.putBoolean("photoOriginalIds", true);
                    preferenceEditor.commit();
                }
                setMigrationLevel(5);
            }
        }

        /**
         * In this migration, null Invited and Shared values of albums are set to 0.
         */
        public static void checkAlbumDefaultsMigration(){
            // Level 6. The albumDefaults flag is set inside the try, only after both updates
            // succeed, yet the level is raised regardless, so a failed run is not retried through
            // this method.
            if(getMigrationLevel() < 6) {
                fireMigrationEvent();
                if (!getPreferences().getBoolean("albumDefaults", false)) {
                    try {
                        new Update(Album.class).set("Invited = 0").where("Invited IS NULL").execute();
                        new Update(Album.class).set("Shared = 0").where("Shared IS NULL").execute();
                        SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
                        preferenceEditor.putBoolean("albumDefaults", true);
                        preferenceEditor.commit();
                    } catch (Exception e) {
                        ExceptionHandler.sendException(e);
                    }
                }
                setMigrationLevel(6);
            }
        }

        /**
         * In this migration, the separate upload, download and location columns of Photos are
         * combined into the Upload, Download, Location and External columns.
         */
        public static void checkPhotoColumnMigration(){
            // Level 8. Reads the old per-asset columns by position (0 UploadThumbnail through 9
            // PhotoId) and builds, per photo, an upload object, a download object and a location
            // array. These are then written into the new columns in one transaction. Rows are
            // collected into a map first, so the cursor is closed before any update runs.
            if(getMigrationLevel() < 8) {
                fireMigrationEvent();
                try {
                    HashMap<String, Pair<Pair<JSONObject, JSONObject>, JSONArray>> photos = new HashMap<>();
                    Cursor cursor = ActiveAndroid.getDatabase().rawQuery("SELECT UploadThumbnail, UploadMedium, UploadThumbnailStatus, UploadMediumStatus, DownloadThumbnail, DownloadMedium, DownloadThumbnailExpiry, Lat, Lng, PhotoId FROM Photos", null);
                    if(cursor.moveToFirst()){
                        do{
                            JSONArray location = new JSONArray();
                            JSONObject upload = new JSONObject();
                            JSONObject download = new JSONObject();

                            String uploadThumb = cursor.getString(0);
                            String uploadMedium = cursor.getString(1);
                            String downloadThumb = cursor.getString(4);
                            String downloadMedium = cursor.getString(5);
                            // Column 6 is DownloadThumbnailExpiry. When it is non-null, its text
                            // goes under the thumbnail key of the download object, replacing any
                            // value taken from column 4.
                            String filtered = cursor.getString(6);
                            String photoId = cursor.getString(9);


                            Boolean uploadThumbStatus = false;
                            Boolean uploadMediumStatus = false;

                            // The status columns are INTEGER: null stays false, and only 1 counts
                            // as true.
                            if(!cursor.isNull(2)){
                                uploadThumbStatus = cursor.getInt(2) == 1;
                            }
                            if(!cursor.isNull(3)){
                                uploadMediumStatus = cursor.getInt(3) == 1;
                            }

                            Double lat = null;
                            Double lng = null;
                            if(!cursor.isNull(7)){
                                lat = cursor.getDouble(7);
                            }
                            if(!cursor.isNull(8)){
                                lng = cursor.getDouble(8);
                            }
                            // Location is written only when both coordinates exist, longitude
                            // first: lat 12.9 and lng 77.6 give [77.6,12.9]. With either missing,
                            // the array stays empty.
                            if(lat != null && lng != null){
                                location.put(0, lng);
                                location.put(1, lat);
                            }
                            if(uploadThumb != null){
                                upload.put(States.AssetKeys.thumbnail.value(), uploadThumb);
                            }
                            if(uploadMedium != null){
                                upload.put(States.AssetKeys.medium.value(), uploadMedium);
                            }
                            if(uploadThumb != null){
                                upload.put(States.AssetKeys.thumbnail.value(), uploadThumb);
                            }
                            upload.put(States.AssetKeys.uploadedThumbnail.value(), uploadThumbStatus);
                            upload.put(States.AssetKeys.uploadedMedium.value(), uploadMediumStatus);

                            if(downloadThumb != null){
                                download.put(States.AssetKeys.thumbnail.value(), downloadThumb);
                            }
                            if(downloadMedium != null){
                                download.put(States.AssetKeys.medium.value(), downloadMedium);
                            }
                            if(filtered != null){
                                download.put(States.AssetKeys.thumbnail.value(), filtered);
                            }

                            // Keyed by PhotoId, so repeated ids keep only the last row's data.
                            photos.put(photoId, new Pair<>(new Pair<>(upload, download), location));
                        }
                        while(cursor.moveToNext());
                    }
                    cursor.close();
                    try {
                        ActiveAndroid.beginTransaction();
                        Set<Map.Entry<String, Pair<Pair<JSONObject, JSONObject>, JSONArray>>> entries = photos.entrySet();
                        for(Map.Entry<String, Pair<Pair<JSONObject, JSONObject>, JSONArray>> entry : entries){
                            Pair<Pair<JSONObject, JSONObject>, JSONArray> pair = entry.getValue();
                            Pair<JSONObject, JSONObject> assets = pair.first;
                            JSONObject uploads = assets.first;
                            JSONObject downloads = assets.second;
                            // External becomes 1 only when both upload statuses are true; statuses
                            // 1 and 0 give 0.
                            Boolean external = JsonUtil.safeJsonBool(uploads, States.AssetKeys.uploadedThumbnail.value(), false)
                                    && JsonUtil.safeJsonBool(uploads, States.AssetKeys.uploadedMedium.value(), false);
                            int externalInt = external ? 1 : 0;
                            String sql = "Upload = ?, Download = ?, Location = ?, External = ?";
                            // Values bind to the four placeholders in order, with External passed
                            // as the string "1" or "0".
                            new Update(Photo.class).set(sql, uploads.toString(), downloads.toString(), pair.second.toString(), String.valueOf(externalInt))
                                    .where("PhotoId = ?", entry.getKey()).execute();
                        }
                        // Reached only when every update succeeds. Any exception skips it, so
                        // endTransaction rolls back the whole batch, while the level is still set
                        // to 8 below.
                        ActiveAndroid.setTransactionSuccessful();
                    }
                    catch(Exception e){
                        ExceptionHandler.sendException(e);
                    }
                    finally {
                        ActiveAndroid.endTransaction();
                    }
                }
                catch(Exception e){
                    ExceptionHandler.sendException(e);
                }
                setMigrationLevel(8);
            }
        }

        /**
         * In this migration, the Radius column is added to the Envelope table.
         */
        public static void checkEnvelopeRadiusState(){
            // Level 2. ALTER TABLE fails if the Radius column already exists; the exception is
            // reported and the envelopeRadiusState flag is set anyway, so the step does not
            // repeat.
            if(getMigrationLevel() < 2) {
                fireMigrationEvent();
                if(!getPreferences().getBoolean("envelopeRadiusState", false)){
                    try {
                        ActiveAndroid.getDatabase().execSQL("ALTER TABLE Envelope ADD COLUMN Radius INTEGER;");
                    }
                    catch(Exception e){
                        ExceptionHandler.sendException(e);
                    }
                    SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
                    preferenceEditor.putBoolean("envelopeRadiusState", true);
                    preferenceEditor.commit();
                }
                setMigrationLevel(2);
            }
        }

        /**
         * Level 1, the lowest. For photos whose AlbumId is null, it reads the legacy integer Album
         * column of the same row, finds the album through Album.searchByRawId, and copies that
         * album's albumId into the photo. Each photo has its own try, so one bad row is reported
         * and the loop moves on. Photos with no matching album keep a null AlbumId.
         */
        public static void checkPhotoAlbumIdState(){
            if(getMigrationLevel() < 1) {
                fireMigrationEvent();
                if(!getPhotoAlbumIdState()){
                    try{
                        List<Photo> photos = new Select().from(Photo.class).where("AlbumId IS NULL").execute();
                        if(photos != null) {
                            for (Photo photo : photos) {
                                try {
                                    String[] params = new String[]{photo.photoId};
                                    Cursor cursor = ActiveAndroid.getDatabase().rawQuery("Select Album FROM Photos where PhotoId = ?", params);
                                    if (cursor.moveToFirst()) {
                                        int rawAlbumId = cursor.getInt(0);
                                        Album album = Album.searchByRawId(rawAlbumId);
                                        if (album != null) {
                                            photo.albumId = album.albumId;
                                            photo.save();
                                        }
                                    }
                                    cursor.close();
                                } catch (Exception e) {
                                    ExceptionHandler.sendException(e);
                                }
                            }
                        }
                    }
                    catch(Exception e){
                        ExceptionHandler.sendException(e);
                    }
                    // The flag is set after the loop whether or not individual photos failed.
                    setPhotoAlbumIdState(true);
                }
                setMigrationLevel(1);
            }
        }
        /**
         * Second guard for checkUniqueIndexState, set only after all seven index statements
         * succeed.
         */
        public static Boolean getUniqueIndexState(){
            return getPreferences().getBoolean("uniqueIndexesState", false);
        }

        public static void setUniqueIndexState(Boolean state){
            SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
            preferenceEditor.putBoolean("uniqueIndexesState", state);
            preferenceEditor.commit();
        }

        /**
         * Posted at the start of most steps. checkSplitIdMigration, checkLocationCoordsMigration,
         * checkEnvelopeMigration and checkShareRecommendedCount do not post it.
         */
        public static void fireMigrationEvent() {
            EventBus.getDefault().post(new PerformingMigrationEvent());
        }

        public static Boolean getPhotoAlbumIdState(){
            return getPreferences().getBoolean("photoAlbumIdState", false);
        }

        public static void setPhotoAlbumIdState(Boolean state){
            SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
            preferenceEditor.putBoolean("photoAlbumIdState", state);
            preferenceEditor.commit();
        }



        /**
         * In this migration, an API migration is flagged as required and the old photo
         * asset columns are cleared once onboarding is complete.
         */
        public static void checkAPIMigration(){
            // Level 7. Only users whose onboarding stage is at or past complete get the API
            // migration flag and have the four old asset columns blanked to empty strings; others
            // just move to level 7. The blanking is a single UPDATE with no WHERE, so it touches
            // every Photo row.
            if(getMigrationLevel() < 7) {
                fireMigrationEvent();
                if(PreferencesUtil.getOnboardingState() >= States.onboardingStage.complete.value()) {
                    setAPIMigrationRequired(true);
                    try{
                        new Update(Photo.class).set("DownloadThumbnail = '', DownloadMedium = '', UploadMedium = '', UploadThumbnail =''").execute();
                    }
                    catch(Exception e){
                        ExceptionHandler.sendException(e);
                    }
                }
                setMigrationLevel(7);
            }
        }
        /**
         * Reads the "apiMigrated" key, which setAPIMigrationRequired writes; true means the
         * migration is still required. Defaults to false.
         */
        public static Boolean requiresAPIMigration(){
            return getPreferences().getBoolean("apiMigrated", false);
        }
        public static void setAPIMigrationRequired(Boolean required){
            SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
            preferenceEditor.putBoolean("apiMigrated", required);
            preferenceEditor.commit();
        }

        /**
         * Returns null when never set, letting callers tell "no filter list" apart from an empty
         * one; stored text goes through JsonUtil.safeJsonArray.
         */
        public static JSONArray getDataAllFilters(){
            String dataAllFilters = getPreferences().getString("dataAllFilters", null);
            if(dataAllFilters == null){
                return null;
            }
            return JsonUtil.safeJsonArray(dataAllFilters);
        }
        /**
         * filters must be non-null, because toString() is called on it.
         */
        public static void setDataAllFilters(JSONArray filters){
            SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
            preferenceEditor.putString("dataAllFilters", filters.toString());
            preferenceEditor.commit();
        }

        public static Boolean requiresEnvelopeFriendMigration(){
            // Defaults to true, so this migration counts as pending until
            // setRequiresEnvelopeFriendMigration(false) is stored.
            return getPreferences().getBoolean("envelopeFriendMigration", true);
        }
        public static void setRequiresEnvelopeFriendMigration(Boolean required){
            SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
            preferenceEditor.putBoolean("envelopeFriendMigration", required);
            preferenceEditor.commit();
        }

        /**
         * If a split user was created, set the split legacy ID flag.
         */
        public static void checkSplitIdMigration() {
            // Level 9. Preferences only: no event is posted and the database is not touched.
            if(getMigrationLevel() < 9){
                if(PreferencesUtil.getSplitUserCreated()){
                    PreferencesUtil.setSplitLegacyId(true);
                }
                setMigrationLevel(9);
            }
        }


        /**
         * In this migration, the user's hidden albums are made active and their
         * active photos are hidden instead.
         */
        public static void checkHiddenAlbumMigration(){
            // Level 10. There is no try/catch, so an exception from Album or ModelUtil escapes,
            // leaves the level below 10 and ends performMigrations before the later steps; the
            // chain starts again on its next call. Each hidden album of the user becomes active,
            // and the active photos in those albums become hidden instead.
            if(getMigrationLevel() < 10) {
                fireMigrationEvent();
                List<Album> albums = Album.getUsersHidden();
                List<String> albumIds = new ArrayList<>();
                for(Album album : albums) {
                    albumIds.add(album.albumId);
                    album.setStatus(States.status.active);
                }
                ModelUtil.ParamsList paramsList = new ModelUtil.ParamsList(albumIds);
                // The collected album ids fill the AlbumId condition, so only photos of the albums
                // just changed are touched.
                List<Photo> photos = ModelUtil.searchIn(Photo.class, "Status = 'active' AND AlbumId", paramsList);
                for(Photo photo : photos) {
                    photo.setStatus(States.status.hidden);
                }
                setMigrationLevel(10);
            }
        }

        /**
         * In this migration, API and location migrations are flagged as required once
         * onboarding is complete.
         */
        public static void checkLocationCoordsMigration(){
            if(getMigrationLevel() < 11) {
                // Level 11. Both flags are set only for users past onboarding whose API migration
                // is not already pending; otherwise only the level changes.
                if(PreferencesUtil.getOnboardingState() >= States.onboardingStage.complete.value() && !requiresAPIMigration()) {
                    setAPIMigrationRequired(true);
                    setLocationMigrationRequired(true);
                }
                setMigrationLevel(11);
            }
        }

        /**
         * In this migration, we remove the envelope notifications and all envelopes
         */
        public static void checkEnvelopeMigration(){
            // Level 12. Deletes notifications of kind envelope_created or envelope_invite, then
            // every Envelope row, each through cleanDelete. There is no try/catch, so a failure
            // propagates the same way as in checkHiddenAlbumMigration.
            if(getMigrationLevel() < 12){
                List<Notification> oldNotifications = new Select().from(Notification.class).where("Kind = ? OR Kind = ?", "envelope_created", "envelope_invite").execute();
                for(Notification notification : oldNotifications){
                    notification.cleanDelete();
                }
                List<Envelope> allEnvelopes = Envelope.getAll();
                for(Envelope envelope : allEnvelopes){
                    envelope.cleanDelete();
                }
                setMigrationLevel(12);
            }
        }

        /**
         * Reads "locationsMigrated"; true means the location migration is required, the same sense
         * as requiresAPIMigration.
         */
        public static Boolean requiresLocationMigrationRequired(){
            return getPreferences().getBoolean("locationsMigrated", false);
        }

        public static void setLocationMigrationRequired(Boolean required){
            SharedPreferences.Editor preferenceEditor = getPreferenceEditor();
            preferenceEditor.putBoolean("locationsMigrated", required);
            preferenceEditor.commit();
        }

        /**
         * In this migration, an API migration is flagged as required for a logged in user
         * and the data-all fetch is limited to shares.
         */
        public static void checkShareRecommendedCount(){
            // Level 13. For a logged-in user, flags the API migration and stores the filter list
            // ["shares"] through setDataAllFilters, replacing any earlier list. Without a user id,
            // only the level moves.
            if(getMigrationLevel() < 13) {
                if(Constants.user_id() != null){
                    setAPIMigrationRequired(true);
                    JSONArray filters = new JSONArray();
                    filters.put("shares");
                    setDataAllFilters(filters);
                }
                setMigrationLevel(13);
            }
        }

        /**
         * Sets requestedAt on all requested shares.
         */
        public static void checkShareRequested(){
            // Level 14. Every share with Request = 1 gets the same requestedAt: the time the
            // migration ran, formatted by TimeUtil.getISODate.
            if(getMigrationLevel() < 14) {
                fireMigrationEvent();
                try {
                    if (Constants.user_id() != null) {
                        List<Share> shares = new Select().from(Share.class).where("Request = ?", 1).execute();
                        String time = TimeUtil.getISODate();
                        for(Share share : shares){
                            share.requestedAt = time;
                            share.save();
                        }
                    }
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                }
                setMigrationLevel(14);
            }
        }

        /**
         * Hides all photos whose internal status is hidden.
         */
        public static void checkInternalStatus() {
            // Level 15. For a logged-in user, photos whose InternalStatus is 'hidden' get the
            // hidden status through setStatus, one photo at a time.
            if(getMigrationLevel() < 15) {
                fireMigrationEvent();
                try{
                    if (Constants.user_id() != null) {
                        List<Photo> photos = new Select().from(Photo.class)
                                .where("InternalStatus IS NOT NULL AND InternalStatus = 'hidden'").execute();
                        for(Photo photo : photos){
                            photo.setStatus(States.status.hidden);
                        }
                    }
                }
                catch(Exception e){
                    ExceptionHandler.sendException(e);
                }
                setMigrationLevel(15);
            }
        }

        /**
         * Level 16. Starts GetUserDataTask in the background and raises the level at once, without
         * waiting for it, so a task that fails later is not retried by this step.
         */
        public static void checkHomeLocation() {
            if(getMigrationLevel() < 16){
                fireMigrationEvent();
                try{
                    if(Constants.user_id() != null){
                        new GetUserDataTask().executeBackground();
                    }
                }
                catch(Exception e){
                    ExceptionHandler.sendException(e);
                }
                setMigrationLevel(16);
            }
        }

        /**
         * Not tied to a level: it runs on every performMigrations call while
         * Constants.FIX_BROKEN_RECORDS is true. The known ids are every Friend OtherId plus the
         * current user id. ModelUtil.searchIn is called with that list and a trailing true; the
         * shares and photos it returns are counted in a Crashlytics log and then deleted, all in
         * one transaction.
         */
        public static void fixBrokenRecords() {
            if(Constants.FIX_BROKEN_RECORDS) {
                fireMigrationEvent();
                try {
                    ActiveAndroid.beginTransaction();
                    List<String> existing = ModelUtil.search(Friend.class, "OtherId", "1=1", null);
                    existing.add(Constants.user_id());
                    ModelUtil.ParamsList list = new ModelUtil.ParamsList(existing);
                    List<Share> shares = ModelUtil.searchIn(Share.class, "OtherId", list, true);
                    List<Photo> photos = ModelUtil.searchIn(Photo.class, "UserId", list, true);
                    if(!shares.isEmpty() || !photos.isEmpty()) {
                        Crashlytics.log("There were " + shares.size() + " shares and " + photos.size() + " photos that were not associated to any user");
                    }
                    for(Photo photo : photos) {
                        photo.cleanDelete();
                    }
                    for(Share share : shares) {
                        share.forceDelete();
                    }
                    ActiveAndroid.setTransactionSuccessful();
                }
                catch(Exception e) {
                    ExceptionHandler.sendException(e);
                }
                // Because the catch swallows every Exception, this endTransaction runs after both
                // success and handled failure; the work commits only when setTransactionSuccessful
                // was reached.
                ActiveAndroid.endTransaction();
            }
        }

        /**
         * Level 17. Seeds ContactsImporter and merges contacts; if there are deletions or updates,
         * both go to the bulk contacts endpoint in one POST. ContactMigrationStateEvent carries
         * the stage: 1 after merging, 2 once the POST returns (success or not), and 3 when the
         * step ends without an exception, including when nothing had to be sent.
         */
        public static void updateContacts() {
            if(getMigrationLevel() < 17){
                fireMigrationEvent();
                try{
                    ContactsImporter contactsImporter = new ContactsImporter();
                    contactsImporter.seed();
                    contactsImporter.createMergedContacts();
                    EventBus.getDefault().post(new ContactMigrationStateEvent(1));
                    JSONArray deleteContacts = contactsImporter.getDeleteContacts();
                    JSONObject updatedContacts = contactsImporter.getUpdatedContacts();
                    // The network call is skipped when both collections are null or empty.
                    if((deleteContacts != null && deleteContacts.length() > 0) || (updatedContacts != null && updatedContacts.length() > 0)) {
                        JSONObject object = new JSONObject();
                        object.put("delete", deleteContacts);
                        object.put("update", updatedContacts);
                        SyncAPI api = SyncAPI.getInstance();
                        Request request = new Request(SyncAPI.getUserUrlV2("/bulk_updates/contacts"), "bulk_updates/contacts");
                        // The read timeout is changed only around this one POST and reset right
                        // after it returns.
                        SyncAPI.setReadTimeOut(0);
                        String response = api.post(request, object);
                        SyncAPI.resetReadTimeOut();
                        EventBus.getDefault().post(new ContactMigrationStateEvent(2));
                        // Local deletions and the server's returned contacts are applied only on
                        // success. A failed POST leaves the Contact table as the importer left it,
                        // while the level still moves to 17.
                        if (api.getSuccess()) {
                            if (deleteContacts != null && deleteContacts.length() > 0) {
                                String[] contactIds = new String[deleteContacts.length()];
                                for (int i = 0; i < deleteContacts.length(); i++) {
                                    contactIds[i] = deleteContacts.getString(i);
                                }
                                // Deleted ids come from the deleteContacts array, read element by
                                // element; ModelUtil.makeQuery turns them into the text inside
                                // IN(...).
                                String condition = "ContactId IN(" + ModelUtil.makeQuery(contactIds) + ")";
                                new Delete().from(Contact.class).where(condition).execute();
                            }
                            // The response body must be a JSON array of contact objects; each is
                            // converted with JsonUtil.convertJson and passed to
                            // updateMigrationContacts.
                            JSONArray array = new JSONArray(response);
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject contactJson = array.getJSONObject(i);
                                contactsImporter.updateMigrationContacts(JsonUtil.convertJson(contactJson));
                            }
                        }
                    }
                    EventBus.getDefault().post(new ContactMigrationStateEvent(3));
                }
                catch(Exception e){
                    ExceptionHandler.sendException(e);
                }
                setMigrationLevel(17);
            }
        }


        /**
         * Level 18. Marks every album as read at the current time. TimeUtil.getISODate() is
         * evaluated once per album, so albums handled later may get a slightly later timestamp.
         */
        public static void albumReadAt() {
            if(getMigrationLevel() < 18) {
                fireMigrationEvent();
                try {
                    List<Album> albums = Album.getAllAlbums();
                    for(Album album : albums) {
                        album.readAt(TimeUtil.getISODate());
                    }
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                }
                setMigrationLevel(18);
            }
        }

        /**
         * Level 19. Sets every envelope's status to active through setStatus; one failure stops
         * the rest, since the try wraps the whole loop.
         */
        public static void envelopeStatus() {
            if(getMigrationLevel() < 19) {
                fireMigrationEvent();
                try {
                    List<Envelope> envelopes = Envelope.getAll();
                    for(Envelope envelope : envelopes) {
                        envelope.setStatus(States.status.active);
                    }
                }
                catch(Exception e) {
                    ExceptionHandler.sendException(e);
                }
                setMigrationLevel(19);
            }
        }

        /**
         * Level 20. Sets loginStatus to true when either the facebook_name and facebook_email pair
         * or the user_name and user_email pair is stored. With neither pair, loginStatus is left
         * as it was rather than set to false.
         */
        public static void loginStatus() {
            if(getMigrationLevel() < 20) {
                fireMigrationEvent();
                try {
                    if (!TextUtils.isEmpty(getFacebookEmail()) && !TextUtils.isEmpty(getFacebookName())) {
                        setLoginStatus(true);
                    }
                    if (!TextUtils.isEmpty(getName()) && !TextUtils.isEmpty(getEmail())) {
                        setLoginStatus(true);
                    }
                }
                catch(Exception e) {
                    ExceptionHandler.sendException(e);
                }
                setMigrationLevel(20);
            }
        }

        /**
         * Level 21. Resets the video fields of every share, then rewrites each envelope: the video
         * and album id lists are cleared, the first photo id becomes the only cover and
         * totalPhotos is recomputed. Raw DELETEs remove rows from the Photo and Video tables that
         * belong to other users and appear in the envelope. The try wraps the whole step, so one
         * failing envelope stops the rest.
         */
        public static void videoMigrations() {
            if(getMigrationLevel() < 21) {
                fireMigrationEvent();
                try {
                    List<Share> shares = Share.getAll();
                    for (Share share : shares) {
                        share.recommendedVideosCount = 0;
                        share.downloadableVideoIds = "[]";
                        share.videoIds = "[]";
                        share.save();
                    }
                    List<Envelope> envelopes = Envelope.getAll();
                    for (Envelope envelope : envelopes) {
                        envelope.videoIds = "[]";
                        envelope.albumIds = "[]";
                        JSONArray photoIds = envelope.getPhotoIds();
                        JSONArray videoIds = envelope.getVideoIds();
                        int count = 0;
                        if(photoIds != null && photoIds.length() > 0){
                            count = photoIds.length();
                            final JSONArray coverPhotos = new JSONArray();
                            coverPhotos.put(photoIds.get(0));
                            envelope.coverPhotoIds = coverPhotos.toString();
                            envelope.totalPhotos = photoIds.length();
                            final String[] originalPhotoIds = JsonUtil.toStringArray(photoIds);
                            // deleteArgs puts the current user id first, for the UserId != ?
                            // placeholder, then the ids in order for the IN list. User "u1" with
                            // photoIds ["a","b"] gives args ["u1","a","b"], and
                            // Util.makePlaceholders supplies the two placeholders for the ids.
                            Object[] deleteArgs = new Object[originalPhotoIds.length + 1];
                            deleteArgs[0] = String.valueOf(Constants.user_id());
                            System.arraycopy(originalPhotoIds, 0, deleteArgs, 1, originalPhotoIds.length);
                            String deleteOld = "DELETE FROM Photo WHERE UserId != ?"
                                    + " AND PhotoId IN "
                                    + "("
                                    + Util.makePlaceholders(originalPhotoIds.length)
                                    + ")";
                            ActiveAndroid.getDatabase().execSQL(deleteOld, deleteArgs);
                        }

                        if(videoIds != null && videoIds.length() > 0){
                            // totalPhotos counts photos plus videos: 2 photo ids and 3 video ids
                            // give 5. With no photos, count stays 0 and the total is the video
                            // count alone.
                            envelope.totalPhotos = count + videoIds.length();
                            final String[] originalVideoIds = JsonUtil.toStringArray(videoIds);
                            Object[] deleteArgs = new Object[originalVideoIds.length + 1];
                            deleteArgs[0] = String.valueOf(Constants.user_id());
                            System.arraycopy(originalVideoIds, 0, deleteArgs, 1, originalVideoIds.length);
                            String deleteOld = "DELETE FROM Video WHERE UserId != ?"
                                    + " AND VideoId IN "
                                    + "("
                                    + Util.makePlaceholders(originalVideoIds.length)
                                    + ")";
                            ActiveAndroid.getDatabase().execSQL(deleteOld, deleteArgs);
                        }
                        envelope.save();
                    }
                }
                catch(Exception e) {
                    ExceptionHandler.sendException(e);
                }
                setMigrationLevel(21);
            }
        }

        /**
         * Acts only on destroy deltas: Trip models get cleanDelete and Share models forceDelete,
         * and any other model type is skipped. The delta is marked processed even when the set is
         * empty, so a destroy whose target no longer exists is closed as well.
         */
        private static void processModel(Delta delta, Set<? extends Model> models) {
            if (delta.action(Delta.Action.destroy)) {
                for(Model model : models) {
                    if (model instanceof Trip) {
                        ((Trip) model).cleanDelete();
                    } else if (model instanceof Share) {
                        ((Share) model).forceDelete();
                    }
                }
                delta.processed(true);
            }
        }

        /**
         * Collects models for a delta from the prepared map: each id in its target-id list, or its
         * single targetId when there is no list. Ids without a loaded model are skipped, and the
         * Set drops duplicates.
         */
        private static <T extends Model> Set<T> getByDelta(Delta delta, Map<String, T> modelMap) {
            Set<T> models = new HashSet<>();
            if(delta.hasTargetIds()) {
                for(String id : delta.getTargetIds()) {
                    T model = modelMap.get(id);
                    if(model != null) {
                        models.add(model);
                    }
                }
            }
            else {
                T model = modelMap.get(delta.targetId);
                if(model != null) {
                    models.add(model);
                }
            }
            return models;
        }

        /**
         * Only trip and share targets contribute ids; deltas for other targets are ignored here.
         */
        private static void addId(Delta delta, String id, Set<String> ids) {
            if (delta.target(Delta.Target.trip) || delta.target(Delta.Target.share)) {
                ids.add(id);
            }
        }

        /**
         * Keeps the latest delta per target id. When a key repeats, the earlier delta is handed
         * the later one through checkActionOverriten, following the order of the list.
         */
        private static void checkExistingDelta(Delta delta, String key, Map<String, Delta> deltasById) {
            Delta existingDelta = deltasById.put(key, delta);
            if (existingDelta != null) {
                existingDelta.checkActionOverriten(delta);
            }
        }

        // target = 0 -> trip, target =1 -> share
        private static void getIds(List<Delta> deltas, Set<String> ids, Map<String, ? extends Model> modelMap, int target) {
            // Precondition: modelMap must really be a Map<String, Trip> when target is 0 and a
            // Map<String, Share> otherwise, because the puts below use unchecked casts. The method
            // gathers ids from all deltas and loads the matching trips or shares into modelMap.
            // For create deltas that are not reloads, it then removes every id already loaded.
            HashMap<String, Delta> deltasById = new HashMap<>();
            for (Delta delta : deltas) {
                if (delta.hasTargetIds()) {
                    for(String id : delta.getTargetIds()) {
                        checkExistingDelta(delta, id, deltasById);
                        addId(delta, id, ids);
                    }
                }
                else if (delta.targetId != null) {
                    checkExistingDelta(delta, delta.targetId, deltasById);
                    addId(delta, delta.targetId, ids);
                }
            }

            if (target == 0) {
                // Any target value other than 0 takes the share branch.
                List<Trip> trips = ModelUtil.searchIn(Trip.class, "TripId", new ModelUtil.ParamsList(ids));
                for(Trip trip : trips) {
                    ((Map<String, Trip>)modelMap).put(trip.tripId, trip);
                }
            }
            else {
                List<Share> shares = ModelUtil.searchIn(Share.class, "ShareId", new ModelUtil.ParamsList(ids));
                for(Share share : shares) {
                    ((Map<String, Share>)modelMap).put(share.shareId, share);
                }
            }

            for (Delta d : deltas) {
                if (d.action(Delta.Action.create) && !d.reload) {
                    if (d.hasTargetIds()) {
                        for (String id : d.getTargetIds()) {
                            cleanupTargetIds(d, id, ids,  modelMap);
                        }
                    } else {
                        cleanupTargetIds(d, d.targetId, ids,  modelMap);
                    }
                }
            }
        }

        /**
         * Removes the id only when the delta targets a trip or a share and a model for that id was
         * loaded; the two branches differ only in which target they test.
         */
        private static void cleanupTargetIds(Delta delta, String id, Set<String> ids, Map<String, ? extends Model> modelMap) {
            if(delta.target(Delta.Target.trip) && modelMap.get(id) != null) {
                ids.remove(id);
            }
            else if(delta.target(Delta.Target.share) && modelMap.get(id) != null) {
                ids.remove(id);
            }
        }

        /**
         * Level 22. Replays destroy deltas for trips that were already marked processed. getIds
         * collects the trip ids and loads local trips, ModelUtil.fetchIndex is given the ids and
         * its result merged into the same map, and each trip delta then deletes its trips.
         * AnalyticsLib.setModelCounts runs only when at least one such delta exists.
         */
        public static void tripDeltaMigrations() {
            if(getMigrationLevel() < 22) {
                fireMigrationEvent();
                try {
                    List<Delta> deltas = new Select().from(Delta.class)
                            .where("Processed = 1 AND DeltaAction = ? AND TargetType = ?", Delta.Action.destroy.value(), Delta.Target.trip.value())
                            .execute();
                    Set<String> ids = new HashSet<String>();
                    Map<String, Trip> modelMap = new HashMap<String, Trip>();
                    getIds(deltas, ids, modelMap,0);
                    Map<String, Trip> byExistingIds = ModelUtil.fetchIndex(ids, Trip.class);
                    modelMap.putAll(byExistingIds);
                    for(Delta delta : deltas) {
                        if(delta.target(Delta.Target.trip)) {
                            processModel(delta, getByDelta(delta, modelMap));
                        }
                    }
                    if(!deltas.isEmpty()) {
                        AnalyticsLib.setModelCounts();
                    }
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                }
                setMigrationLevel(22);
            }
        }

        /**
         * Level 23. Same flow as tripDeltaMigrations for share deltas: target 1 selects the Share
         * branch of getIds, and processModel uses forceDelete.
         */
        public static void shareDeltaMigrations() {
            if(getMigrationLevel() < 23) {
                fireMigrationEvent();
                try {
                    List<Delta> deltas = new Select().from(Delta.class)
                            .where("Processed = 1 AND DeltaAction = ? AND TargetType = ?", Delta.Action.destroy.value(), Delta.Target.share.value())
                            .execute();
                    Set<String> ids = new HashSet<String>();
                    Map<String, Share> modelMap = new HashMap<String, Share>();
                    getIds(deltas, ids, modelMap, 1);
                    Map<String, Share> byExistingIds = ModelUtil.fetchIndex(ids, Share.class);
                    modelMap.putAll(byExistingIds);
                    for(Delta delta : deltas) {
                        if(delta.target(Delta.Target.share)) {
                            processModel(delta, getByDelta(delta, modelMap));
                        }
                    }
                    if(!deltas.isEmpty()) {
                        AnalyticsLib.setModelCounts();
                    }
                }
                catch(Exception e) {
                    ExceptionHandler.sendException(e);
                }
                setMigrationLevel(23);
            }
        }

        /**
         * Level 24. Stores each trip's computed getTitle() into its title field and saves it, so
         * the column holds the same text the getter produces.
         */
        public static void tripTitleMigrations() {
            if(getMigrationLevel() < 24) {
                fireMigrationEvent();
                try {
                    List<Trip> trips = new Select().from(Trip.class).execute();
                    for(Trip trip : trips) {
                        trip.title = trip.getTitle();
                        trip.save();
                    }
                }
                catch(Exception e) {
                    ExceptionHandler.sendException(e);
                }
                setMigrationLevel(24);
            }
        }

        /**
         * Level 25. Sets FaceCount to -1 on every photo with a positive count, leaving 0 and
         * negative values alone.
         */
        public static void faceCropMigrations() {
            if(getMigrationLevel() < 25){
                fireMigrationEvent();
                try{
                    new Update(Photo.class).set("FaceCount = -1").where("FaceCount > 0").execute();
                }
                catch(Exception e) {
                    ExceptionHandler.sendException(e);
                }
                setMigrationLevel(25);
            }
        }

        /**
         * Level 27. Collects faces whose Download value is null or empty and hands their ids to
         * ModelUtil.fetchIndex.
         */
        public static void triggerFaceDownloadUrlMigration() {
            if(getMigrationLevel() < 27){
                fireMigrationEvent();
                try{
                    List<String> ids = ModelUtil.search(Face.class, "FaceId", "Download IS NULL OR Download = ''", new String[0]);
                    ModelUtil.fetchIndex(new HashSet<String>(ids), Face.class);
                }
                catch(Exception e) {
                    ExceptionHandler.sendException(e);
                }
                setMigrationLevel(27);
            }
        }

        /**
         * Level 28. Users who saw the photos-of-friends loading demo get GroupFacesSetting and
         * SuggestNamesSetting turned on; everyone else keeps the false defaults or their own
         * choice.
         */
        public static void settingsMigration() {
            if(getMigrationLevel() < 28 ){
                fireMigrationEvent();
                try{
                    if(PreferencesUtil.getShownPhotosOfFriendsLoadingDemo()){
                        PreferencesUtil.setGroupFacesSetting(true);
                        PreferencesUtil.setSuggestNamesSetting(true);
                    }
                }
                catch(Exception e){
                    ExceptionHandler.sendException(e);
                }
                setMigrationLevel(28);
            }
        }

        /**
         * Level 29. A single UPDATE sets the ViewStatus of every face to the active status value.
         */
        public static void faceViewStatusMigration() {
            if(getMigrationLevel() < 29) {
                fireMigrationEvent();
                try {
                    new Update(Face.class).set("ViewStatus = ?", States.status.active.value()).execute();
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                }
                setMigrationLevel(29);
            }
        }

        /**
         * Level 30. For shares with any recommended photos or videos, copies the current counts
         * into the old-count fields.
         */
        public static void newMatchedPhotosMigration() {
            if(getMigrationLevel() < 30) {
                fireMigrationEvent();
                try{
                    List<Share> shares = new Select().from(Share.class)
                            .where("RecommendedPhotosCount > 0 OR RecommendedVideosCount > 0")
                            .execute();
                    for(Share share : shares){
                        share.oldRecommendedPhotosCount = share.recommendedPhotosCount;
                        share.oldRecommendedVideosCount = share.recommendedVideosCount;
                        share.save();
                    }
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                }
                setMigrationLevel(30);
            }
        }

        /**
         * Level 31. First, every photo and video with Network = 6 gets media type 'others' and
         * subtype 'Others' in two bulk UPDATEs. Every other photo and video with a name is then
         * classified one by one from its path.
         */
        public static void mediaTypeMigration() {
            if(getMigrationLevel() < 31) {
                fireMigrationEvent();
                try {
                    new Update(Photo.class).set("MediaType = 'others', NetworkSubtype = 'Others'")
                            .where("Network = 6")
                            .execute();
                    new Update(Video.class).set("MediaType = 'others', NetworkSubtype = 'Others'")
                            .where("Network = 6")
                            .execute();

                    List<Photo> photos = new Select().from(Photo.class).where("Network != 6").execute();
                    List<Video> videos = new Select().from(Video.class).where("Network != 6").execute();
                    for(Photo photo : photos) {
                        if(!TextUtils.isEmpty(photo.getName())) {
                            String name = photo.getName();
                            String folder = FileUtil.getFolderName(name);
                            String mediaType = States.mediaType.camera.value();
                            boolean recording = name.toLowerCase().contains("record");
                            boolean gif = name.toLowerCase().endsWith("gif");
                            int orientation = FileUtil.getCameraPhotoOrientation(name);

                            // The order settles ties: gif beats orientation, orientation beats
                            // recording, and camera is the fallback. So "screen_record.gif" gives
                            // gif, "record_1.jpg" with orientation 1 gives portrait, and
                            // "record_1.jpg" with any other orientation gives recording.
                            if (gif) {
                                mediaType = States.mediaType.gif.value();
                            } else if (orientation == 1) {
                                mediaType = States.mediaType.portrait.value();
                            } else if (orientation == 2) {
                                mediaType = States.mediaType.landscape.value();
                            } else if (recording) {
                                mediaType = States.mediaType.recording.value();
                            }
                            photo.networkSubtype = folder;
                            photo.mediaType = mediaType;
                            photo.save();
                        }
                    }
                    // Videos skip the gif and orientation checks; only a name containing "record",
                    // in any case, makes one recording instead of camera.
                    for(Video video : videos) {
                        if(!TextUtils.isEmpty(video.getName())) {
                            String name = video.getName();
                            String folder = FileUtil.getFolderName(name);
                            String mediaType = States.mediaType.camera.value();
                            boolean recording = name.toLowerCase().contains("record");
                            if (recording) {
                                mediaType = States.mediaType.recording.value();
                            }
                            video.networkSubtype = folder;
                            video.mediaType = mediaType;
                            video.save();
                        }
                    }
                }
                catch(Exception e) {
                    ExceptionHandler.sendException(e);
                }
                setMigrationLevel(31);
            }
        }

        /**
         * Level 32. Clamps the stored notification index to at most 100: a stored 250 becomes 100,
         * while 40 stays 40.
         */
        public static void notificationsBoundsMigration() {
            if (getMigrationLevel() < 32) {
                fireMigrationEvent();
                if (PreferencesUtil.getLastNotificationIndex() > 100) {
                    PreferencesUtil.setLastNotificationIndex(100);
                }
                setMigrationLevel(32);
            }
        }

        /**
         * Runs every migration in order; each one checks the stored migration level
         * to decide whether it still has to run.
         */
        public static void performMigrations(){
            // The calls run in ascending level order (1, 2, 3 and so on), which matters because
            // every gate compares with one stored level. A higher step run first would raise the
            // level past the lower steps and skip them. fixBrokenRecords sits between levels 16
            // and 17, but its constant gates it, not the level.
            checkPhotoAlbumIdState();
            checkEnvelopeRadiusState();
            checkUniqueIndexState();
            checkAlbumIdIndex();
            checkPhotoOriginalIds();
            checkAlbumDefaultsMigration();
            checkAPIMigration();
            checkPhotoColumnMigration();
            checkSplitIdMigration();
            checkHiddenAlbumMigration();
            checkLocationCoordsMigration();
            checkEnvelopeMigration();
            checkShareRecommendedCount();
            checkShareRequested();
            checkInternalStatus();
            checkHomeLocation();
            fixBrokenRecords();
            updateContacts();
            albumReadAt();
            envelopeStatus();
            loginStatus();
            videoMigrations();
            tripDeltaMigrations();
            shareDeltaMigrations();
            tripTitleMigrations();
            faceCropMigrations();
            triggerFaceDownloadUrlMigration();
            settingsMigration();
            faceViewStatusMigration();
            newMatchedPhotosMigration();
            mediaTypeMigration();
            notificationsBoundsMigration();
        }
    }
}
