/*
 * Holds the steps shared by the share tasks. generateFriendLists turns the chosen recipients into
 * an id set plus an id-to-model map, which isContact later reads to tell a Contact from a Friend.
 * parseShareResponse stores what the server returns from a share: shares, each asset's upload
 * info, friends and notifications. It ends by calling the subclass's createInvite with the
 * response's "invite" object. The other helpers fill request fields and analytics from smart share
 * settings.
 */
package com.brivora.shoto.threads.tasks;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.activeandroid.Model;
import com.brivora.shoto.R;
import com.brivora.shoto.feature.smartShare.model.SmartShareSettings;
import com.brivora.shoto.feature.smartShare.model.SmartShareType;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.NotificationUtil;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.threads.queues.LongQueue;
import com.brivora.shoto.threads.workers.UserImporterWorker;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Base Class for all Sharing tasks.
 *
 */
public abstract class BaseShareTask extends ResultTask {

    /**
     * Held weakly, so the Context can be collected while the task runs and get() may then return
     * null.
     */
    protected WeakReference<Context> context;

    // Retrieves the list of Friend and Contact ids and maps each id to its object
    protected Pair<Set<String>, Map<String, Model>> generateFriendLists(final Set<Model> sharers) {
        final Set<String> otherIds = new HashSet<>();
        final Map<String, Model> shareable = new HashMap<>();
        // A Friend is keyed by otherId and a Contact by contactId; any other model, or a null id,
        // is skipped. Two models with the same id leave one entry in the set, and the later one
        // replaces the earlier in the map.
        for (Model m : sharers) {
            String id = null;
            if (m instanceof Friend) {
                id = ((Friend) m).otherId;
            } else if (m instanceof Contact) {
                id = ((Contact) m).contactId;
            }

            if (id != null) {
                otherIds.add(id);
                shareable.put(id, m);
            }
        }
        return new Pair<>(otherIds, shareable);
    }

    protected Boolean isContact(String otherId, Map<String, Model> shareable) {
        // Decide if the ID is for a Friend or Contact
        final Model m = shareable.get(otherId);
        // An id missing from the map yields false, because null is never an instance of Contact.
        return (m instanceof Contact);
    }

    protected void parseShareResponse(
            final JSONArray otherIds,
            final String response,
            Collection<AssetInterface> assets,
            AlbumInterface album
    ) {
        // Parse the response
        final JSONObject json = JsonUtil.safeJsonObject(response);

        // Separate out the JSON objects into the individual data types: shares, users and notifications
        final JSONArray shares      = JsonUtil.safeJsonArray(json, "shares");
        final JSONArray users       = JsonUtil.safeJsonArray(json, "friends");
        final JSONArray notes       = JsonUtil.safeJsonArray(json, "notifications");

        // Store the shares and the upload info of the assets
        for (int i = 0; i < shares.length(); i++) {
            try {
                final JSONObject o = shares.getJSONObject(i);

                Share.updateOrCreate(JsonUtil.convertJson(o));
                // Each share carries an "upload" object keyed by asset id. Every asset takes its
                // own entry from it, so with several shares each later share calls setUploadInfo
                // again for every asset.
                JSONObject uploadMap = JsonUtil.safeJsonObject(o, "upload");

                for( AssetInterface a : assets) {
                    a.setUploadInfo(JsonUtil.safeJsonObject(uploadMap, a.getAssetId()));
                }

            } catch (JSONException e) {
                // A malformed share is reported and skipped, and the loop goes on with the rest.
                ExceptionHandler.sendException(e);
            }
        }

        // Parse the users/friends, and kick off a background task to import the friends if necessary
        if (users.length() > 0) {
            for (int i = 0; i < users.length(); i++) {
                try {
                    JSONObject o = users.getJSONObject(i);
                    Friend.updateOrCreate(JsonUtil.convertJson(o));
                } catch (JSONException e) {
                    ExceptionHandler.sendException(e);
                }
            }
            // Queued once per response, and only when at least one friend entry came back, after
            // all of them are stored.
            LongQueue.getInstance().enqueueTask(new UserImporterWorker());
        }

        // Parse the notifications that have been returned
        for (int i = 0; i < notes.length(); i++) {
            try {
                JSONObject json2 = notes.getJSONObject(i);
                Notification n = Notification.updateOrCreate(JsonUtil.convertJson(json2));
                NotificationUtil.validateNotification(n);
            } catch (JSONException e) {
                ExceptionHandler.sendException(e);
            }
        }

        // Create the invitation JSONObject
        final JSONObject invitation = JsonUtil.safeJsonObject(json, "invite");
        // Called last, after the shares, friends and notifications have been written.
        createInvite(otherIds, invitation, album);
    }

    // Create the invitation JSONObject
    protected abstract void createInvite(final JSONArray otherIds, final JSONObject invitation, AlbumInterface album);

    protected void addDownloadablePhotoIds(JSONObject json, JSONArray photoIds, Boolean shouldAddDownloadingExtras) throws JSONException {
        // The key is always written: the given ids when the flag is true, otherwise an empty
        // array, so the request never lacks downloadable_photo_ids. The Boolean flag is unboxed
        // here, so it must be non-null.
        if (shouldAddDownloadingExtras) {
            json.put("downloadable_photo_ids", photoIds);
        }
        else {
            json.put("downloadable_photo_ids", new JSONArray());
        }
    }

    protected void addDownloadableVideoIds(JSONObject json, JSONArray videoIds, Boolean shouldAddDownloadingExtras) throws JSONException {
        if (shouldAddDownloadingExtras) {
            json.put("downloadable_video_ids", videoIds);
        }
        else {
            json.put("downloadable_video_ids", new JSONArray());
        }
    }

    /**
     * Same rule as the JSONObject overloads above, applied to RequestParams.
     */
    protected void addDownloadablePhotoIds(RequestParams p, JSONArray photoIds, Boolean shouldAddDownloadingExtras) {
        if (shouldAddDownloadingExtras) {
            p.put("downloadable_photo_ids", photoIds);
        }
        else {
            p.put("downloadable_photo_ids", new JSONArray());
        }
    }

    protected void addDownloadableVideoIds(RequestParams p, JSONArray videoIds, Boolean shouldAddDownloadingExtras) {
        if (shouldAddDownloadingExtras) {
            p.put("downloadable_video_ids", videoIds);
        }
        else {
            p.put("downloadable_video_ids", new JSONArray());
        }
    }

    /**
     * Returns false as soon as any STORY_OPTIONS entry is enabled, and true otherwise, including
     * for an empty map. Example: {STORY_OPTIONS: true, QUALITY_OPTIONS: true} gives false, while
     * {STORY_OPTIONS: false, PUBLIC_OPTIONS: true} gives true.
     */
    public boolean shouldUpdateShareRecord(HashMap<SmartShareSettings, Boolean> settingsHasMap) {
        boolean updateShare = true;
        for (Map.Entry<SmartShareSettings, Boolean> entry : settingsHasMap.entrySet()) {
            boolean enabled = entry.getValue();

            switch (entry.getKey().getType()){
                case STORY_OPTIONS:
                    if (enabled){
                        updateShare = false;
                    }
                    break;
            }

            // Stops scanning once the answer is false, since no later entry can turn it back to
            // true.
            if (!updateShare) break;
        }

        return updateShare;
    }

    // Log share settings enabled
    public void sendAnalyticsOfSmartShare(HashMap<SmartShareSettings, Boolean> settingsHashMap) {
        String sharedSettingStatus = "";
        // When several settings are enabled, only one label is sent: the one from the last enabled
        // entry in HashMap iteration order, which the map does not fix. Example: with story and
        // public both on, either label may be tracked.
        for (Map.Entry<SmartShareSettings, Boolean> entry : settingsHashMap.entrySet()) {
            boolean enabled = entry.getValue();

            SmartShareSettings smartShareSettings = entry.getKey();

            switch (smartShareSettings.getType()){
                case STORY_OPTIONS:
                    if (enabled) sharedSettingStatus = Util.getString(R.string.shared_as_story);
                    break;
                case QUALITY_OPTIONS:
                    if (enabled) sharedSettingStatus = Util.getString(R.string.high_resolution);
                    break;
                case PUBLIC_OPTIONS:
                    if (enabled) {
                        sharedSettingStatus = Util.getString(R.string.public_);
                    }
                    break;
            }
        }
        // Only send if a setting is applied.
        if (!TextUtils.isEmpty(sharedSettingStatus)) AnalyticsLib.track("f_share", new EventProperties("Share Settings Applied", sharedSettingStatus));
    }
}
