/*
 * Keeps a list of pending share-notification records in shared preferences as one JSON string, and
 * replays them on request. Every public method is synchronized, reloads the list from preferences
 * first and, when it changes the list, writes the whole list back. The two overloads of
 * addNotificationModal and addNotificationModalWithShares merge by share target id, and
 * sendPendingNotifications starts one background task per stored record. An in-memory set of
 * cancelled target ids lets a cancel that arrives before any record exists stop a later add from
 * creating one.
 */
package com.brivora.shoto.feature.share;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.brivora.shoto.feature.smartShare.model.SmartShareSettings;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.threads.queues.executors.ShareAndRequestTaskExecutor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

public class SendNotificationHelper {
    /**
     * Volatile so that the unlocked first check in getInstance sees a fully built instance once
     * another thread has published it.
     */
    private static volatile SendNotificationHelper instance;

    /**
     * Preferences key under which the whole list is stored as a single Gson JSON array.
     */
    public static final String NAME="SEND_NOTIFICATION_MODELS";
    //add entire List of Send Notification for Backup
    private List<SendNotificationModel> notificationModels =new ArrayList<>();

    //Edge case -> Shot sent notification to refer, and cancelled it after a while
    private final Set<String> cancelledShareTargetIds = new HashSet<>();

    private SendNotificationHelper() {}
    /**
     * Double-checked locking: only the first calls take the class lock, and the second null check
     * stops two threads from each creating an instance.
     */
    public static SendNotificationHelper getInstance() {
        if (instance == null) {
            synchronized (SendNotificationHelper.class) {
                if (instance == null) {
                    instance = new SendNotificationHelper();
                }
            }
        }
        return instance;
    }
    /**
     * Skips the model if a stored entry already has the same share target id (exact match). A
     * model with an empty target id is never seen as a duplicate, so it is always added. This
     * reloads the list from preferences first, then overwrites the stored list
     * with it.
     */
    public synchronized  void addNotificationModal(SendNotificationModel model){
        notificationModels = getSendNotificationModels();
        if(notificationModels != null){
            boolean isNotCreated = true;
            for (int i = 0; i < notificationModels.size(); i++) {
                // Uses a case-sensitive equals, while the overloads below match ignoring case, so
                // "AbC" and "abc" are two entries here but the same entry there.
                if(!TextUtils.isEmpty(model.getShareTargetId()) && model.getShareTargetId().equals(notificationModels.get(i).getShareTargetId())){
                    isNotCreated = false;
                    break;
                }
            }
            if(isNotCreated){
                this.notificationModels.add(model);
                saveInSharedPrefs(notificationModels);
            }
        }
    }

    /**
     * Creates a record from the parts, or, when one with the same target id exists, only updates
     * its response and notification id and leaves the other fields as they were.
     */
    public synchronized  void addNotificationModal(String shareTargetId, String albumId,
                                                   boolean tagShare,String notificationResponse,Set<String> photoIds,Set<String> userId,
                                                   boolean isTrip, String requestedAt, boolean viewAndShareFirstTime,
                                                   HashMap<SmartShareSettings, Boolean> settings,
                                                   String notificationId){

        notificationModels = getSendNotificationModels();

        boolean created = false;
        for (int i = 0; i < notificationModels.size(); i++) {
            // Case-insensitive match: a stored "AbC" is updated by a call with "abc".
            if(shareTargetId.equalsIgnoreCase(notificationModels.get(i).getShareTargetId())){
                // setRespone stores the raw response and appends the share ids parsed from it to
                // the entry's existing list.
                notificationModels.get(i).setRespone(notificationResponse);
                notificationModels.get(i).setNotificationId(notificationId);
                created = true;
                break;
            }
        }
        // A target id that was cancelled before any record existed is not recreated, so a late
        // response for a cancelled share is dropped.
        if(!created && !cancelledShareTargetIds.contains(shareTargetId)){
            SendNotificationModel model = new SendNotificationModel(shareTargetId, albumId, tagShare, photoIds, userId,
                    isTrip, requestedAt, viewAndShareFirstTime, settings);
            model.setRespone(notificationResponse);
            model.setNotificationId(notificationId);
            this.notificationModels.add(model);

        }
        // Writes the list back even when no entry was added or changed.
        saveInSharedPrefs(notificationModels);
    }

    /**
     * Same merge as addNotificationModal, except the share id list is supplied directly and
     * replaces the entry's list instead of being parsed from a response.
     */
    public synchronized  void addNotificationModalWithShares(String shareTargetId, String albumId,
                                                   boolean tagShare,List<String>  shares,Set<String> photoIds,Set<String> userId,
                                                   boolean isTrip, String requestedAt, boolean viewAndShareFirstTime,
                                                   HashMap<SmartShareSettings, Boolean> settings
            ,String notificationId){

        notificationModels = getSendNotificationModels();

        boolean created = false;
        for (int i = 0; i < notificationModels.size(); i++) {
            if(shareTargetId.equalsIgnoreCase(notificationModels.get(i).getShareTargetId())){
                notificationModels.get(i).setShareIds(shares);
                notificationModels.get(i).setNotificationId(notificationId);
                created = true;
                break;
            }
        }
        if(!created && !cancelledShareTargetIds.contains(shareTargetId)){
            SendNotificationModel model = new SendNotificationModel(shareTargetId, albumId, tagShare, photoIds, userId,
                    isTrip, requestedAt, viewAndShareFirstTime, settings);
            model.setShareIds(shares);
            model.setNotificationId(notificationId);
            this.notificationModels.add(model);

        }
        saveInSharedPrefs(notificationModels);
    }

    /**
     * Looks for an exact match on target id in a freshly reloaded list and returns null when there
     * is none.
     */
    public synchronized  SendNotificationModel getNotificationModal(String shareTargetId){
        notificationModels = getSendNotificationModels();
        SendNotificationModel notificationModel=null;
        for(SendNotificationModel mNotificationModel : notificationModels){
            if(mNotificationModel.getShareTargetId().equals(shareTargetId)){
                notificationModel = mNotificationModel;
                break;
            }
        }
        return notificationModel;
    }

    /**
     * Replaces the stored JSON with the full list; apply() writes to disk in the background, and
     * the in-memory preferences change right away.
     */
    private synchronized  void saveInSharedPrefs(List<SendNotificationModel> sendNotificationModels){
        SharedPreferences sharedPreferences = PreferencesUtil.getPreferences();
        Gson gson = new Gson();
        String json = gson.toJson( sendNotificationModels);
        sharedPreferences.edit().putString(NAME ,json).apply();
    }

    private synchronized  List<SendNotificationModel> getSendNotificationModels(){
        SharedPreferences sharedPreferences = PreferencesUtil.getPreferences();
        // An absent key yields "", which leaves an empty list instead of calling Gson.
        String response= sharedPreferences.getString(NAME, "");
        List<SendNotificationModel> sendNotificationModels = new ArrayList<>();

        if(!response.isEmpty()){
            Gson gson = new Gson();
            // TypeToken keeps the generic element type, so Gson builds SendNotificationModel
            // objects rather than untyped maps.
            Type type = new TypeToken<List<SendNotificationModel>>() {
            }.getType();
            List<SendNotificationModel> sendNotificationModelsResponse = gson.fromJson(response, type);
            sendNotificationModels = sendNotificationModelsResponse;
        }
        return sendNotificationModels;
    }

    private synchronized void removeSendNotificationModelsFromPrefs(String shareTargetId) {
        SharedPreferences sharedPreferences = PreferencesUtil.getPreferences();
        String response = sharedPreferences.getString(NAME, "");
        List<SendNotificationModel> sendNotificationModels = new ArrayList<>();

        if (!response.isEmpty()) {
            Gson gson = new Gson();
            Type type = new TypeToken<List<SendNotificationModel>>() {}.getType();
            List<SendNotificationModel> sendNotificationModelsResponse = gson.fromJson(response, type);
            if (sendNotificationModelsResponse != null) {
                for (int i = 0; i < sendNotificationModelsResponse.size(); i++) {
                    if (sendNotificationModelsResponse.get(i).getShareTargetId().equals(shareTargetId)) {
                        sendNotificationModelsResponse.remove(i);
                        break;
                    }
                }
            }
        }
    }


    /**
     * Starts one SendNotificationAsyncTask per stored record on the shared share/request executor;
     * records stay in storage here.
     */
    public synchronized void sendPendingNotifications() {

        List<SendNotificationModel> sendNotificationModels = getSendNotificationModels();
        for (SendNotificationModel model: sendNotificationModels) {
                SendNotificationAsyncTask sendNotificationAsyncTask = new SendNotificationAsyncTask(model);
                Executor executor = ShareAndRequestTaskExecutor.getExecutor();
                sendNotificationAsyncTask.executeOnExecutor(executor);
            }

    }

    /**
     * Returns true only when the id was in the cancelled set before this call.
     */
    private synchronized boolean removeCancellableShareTargetId(String shareTargetId){
        removeSendNotificationModelsFromPrefs(shareTargetId);
        return cancelledShareTargetIds.remove(shareTargetId);
    }

    /**
     * With deleteFromLibrary true, the matching record is removed and the list saved, then the id
     * is cleared from the cancelled set. With false, the list is not saved, and an id with no
     * stored record is marked cancelled.
     */
    public synchronized void removeSendNotification(String shareTargetId, boolean deleteFromLibrary){
        List<SendNotificationModel> sendNotificationModels = getSendNotificationModels();
        boolean isRemoved = false;
        for (int i = 0; i < sendNotificationModels.size(); i++) {
            if (shareTargetId.equals(sendNotificationModels.get(i).getShareTargetId())) {
                sendNotificationModels.remove(i);
                isRemoved = true;
                if (deleteFromLibrary){
                    saveInSharedPrefs(sendNotificationModels);
                }
                break;
            }
        }
        if (deleteFromLibrary) removeCancellableShareTargetId(shareTargetId);
        else if (!isRemoved){
            // Covers a cancel that comes before the notification response, so that the add
            // overloads later skip this id.
            cancelledShareTargetIds.add(shareTargetId);
        }
    }

}
