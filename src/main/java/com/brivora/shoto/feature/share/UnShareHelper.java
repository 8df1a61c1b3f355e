/*
 * In-memory registry of UnShareModal objects, one per share target id, that collects what a later
 * unshare needs. addShareTargetIdForUnShare must come first: it replaces any modal for the id and
 * attaches the task. addShareIdAndTargetShare then adds a SharePojo per share id, and
 * addShareIdAndValues fills a SharePojo with params, JSON and photo, video and notification ids. A
 * separate set holds target ids marked as cancelable.
 */
package com.brivora.shoto.feature.share;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.brivora.shoto.lib.controllers.ShareController;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.util.LogUtil;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class UnShareHelper {
    String TAG = "UnShareHelper";
    public Set<UnShareModal> unShareModalSet = new HashSet<>();
    private  Set<String> cancelAbleShareTargetIdSet=new HashSet<>();

    private static volatile UnShareHelper instance;

    private UnShareHelper() {}

    public static UnShareHelper getInstance() {
        if (instance == null) {
            synchronized (UnShareHelper.class) {
                if (instance == null) {
                    instance = new UnShareHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Needs a modal already registered for the target id; otherwise nothing is recorded.
     */
    public synchronized void addShareIdAndTargetShare(String shareTargetId, Set<String> shareIdsList) {
        addShareListInUnShareModal(shareIdsList, shareTargetId);
    }

    /**
     * Null photo or video sets become empty sets, so the SharePojo never holds null for them. The
     * SharePojo must already exist through addShareIdAndTargetShare, or the values go to a
     * detached placeholder.
     */
    public synchronized void addShareIdAndValues(String shareTargetId, String shareIdFromJson,
                                                 RequestParams params, JSONObject jsonObject
                                                , Set<String> shareIdsList, Set<String> photoIds, Set<String> videoIds, Set<String> notificationCodes) {
        if (photoIds == null) photoIds = new HashSet<>();
        if (videoIds == null) videoIds = new HashSet<>();
        addParamsForUnShare(shareIdsList, shareIdFromJson, params, shareTargetId);
        addPhotosAndVideosForUnSharing(shareTargetId, shareIdFromJson, photoIds, videoIds, notificationCodes);
        addParamsForUnShare(shareTargetId, shareIdFromJson, jsonObject);
    }

    private synchronized void addShareListInUnShareModal(Set<String> shareIdsList, String shareTargetId) {
        UnShareModal unShareModal = getUnShareModal(shareTargetId);
        if (unShareModal != null) {
            unShareModal.setShareIds(shareIdsList);
            // Adds one empty SharePojo per share id for addShareIdAndValues to fill in later.
            for(String shareId:shareIdsList){
                unShareModal.addShareList(new SharePojo(shareId));
            }
        }
    }

    private synchronized void addParamsForUnShare(Set<String> shareIdsList, String shareIdFromJson, RequestParams requestParams, String shareTargetId) {
        SharePojo pojo = getShare(shareTargetId, shareIdFromJson);
        if(pojo != null){
            pojo.setParams(requestParams);
        }
    }

    /**
     * Returns the live set, not a copy.
     */
    public synchronized Set<UnShareModal> getUnShareModalSet() {
        return unShareModalSet;
    }

    /**
     * Clears the cancelable mark and drops any earlier modal for the id, so the new modal starts
     * with no SharePojos, then records the task both weakly and in the modal's task list.
     */
    public synchronized void addShareTargetIdForUnShare(String shareTargetId, AsyncTask asyncTask,ShareController shareController) {
        removeCancelAbleShareTargetIdSet(shareTargetId);
        removeUnShareModal(shareTargetId);
        boolean allowCurrent = true;
        for (UnShareModal mUnShareModal : unShareModalSet) {
            if (mUnShareModal.getShareTargetId().equals(shareTargetId)) {
                allowCurrent = false;
            }
        }
        if (allowCurrent) {
            UnShareModal unShareModal = new UnShareModal(shareTargetId);
            unShareModal.setShareController(shareController);
            unShareModalSet.add(unShareModal);
        }
        addTaskForUnShare(asyncTask, shareTargetId);
    }

    /**
     * Requires a modal already registered under a non-empty id, because the looked-up modal is
     * used without a null check.
     */
    public synchronized void addShareControllerForShareTargetId(String shareTargetId, ShareController shareController) {

            UnShareModal unShareModal=getUnShareModal(shareTargetId);
            unShareModal.setShareController(shareController);

    }



    private synchronized void addTaskForUnShare(AsyncTask taskForUnSharing, String shareTargetId) {
        for (UnShareModal mUnShareModal : unShareModalSet) {
            if(mUnShareModal.getShareTargetId().equals(shareTargetId)){
                mUnShareModal.setWeakTask(new WeakReference<>(taskForUnSharing));
                mUnShareModal.addVoidTaskList(taskForUnSharing);
                break;
            }
        }
    }



    /**
     * Returns null for a null or empty id; if several modals share the id, the last one met in
     * iteration order is returned.
     */
    public synchronized UnShareModal getUnShareModal(String shareTargetId) {
        if(TextUtils.isEmpty(shareTargetId)) return null;
        UnShareModal unShareModal = null;
        for (UnShareModal mUnShareModal : unShareModalSet) {
            if(mUnShareModal.getShareTargetId().equals(shareTargetId)){
                unShareModal = mUnShareModal;
            }
        }
        return unShareModal;
    }
    private synchronized void addParamsForUnShare(String shareTargetId, String shareId, JSONObject jsonObject) {

        SharePojo pojo = getShare(shareTargetId, shareId);
        if(pojo != null){
            pojo.setJsonObject(jsonObject);
        }

    }
    private synchronized void addPhotosAndVideosForUnSharing(String currentShareTargetId, String shareId,
                                                             Set<String> photoIds, Set<String> videoIds, Set<String> notificationCodes) {

        SharePojo pojo = getShare(currentShareTargetId, shareId);
        if (pojo != null) {
            pojo.setPhotoIds(photoIds);
            pojo.setVideoIds(videoIds);
            pojo.setNotificationCodes(notificationCodes);
        }
    }
    /**
     * Removes only the first modal found for the id.
     */
    private synchronized void removeUnShareModal(String shareTargetId){
        LogUtil.controlledLog(TAG, "unshare -> remove from global cache started, shareTargetId = "+shareTargetId);
        UnShareModal unShareModal = null;
        for(UnShareModal mUnShareModal : unShareModalSet){
            if(mUnShareModal.getShareTargetId().equals(shareTargetId)){
                unShareModal = mUnShareModal;
                break;
            }
        }
        if(unShareModal != null) {
            unShareModalSet.remove(unShareModal);
            LogUtil.controlledLog(TAG, "unshare -> remove from global cache success, shareTargetId = "+shareTargetId);
        }
    }

    /**
     * Returns the live set; this and the two methods below are not synchronized, unlike the rest
     * of the class.
     */
    public Set<String> getcancelAbleShareTargetIdSet() {
        return cancelAbleShareTargetIdSet;
    }

    public void addCancelAbleShareTargetIdSet(String shareTargetId) {
        this.cancelAbleShareTargetIdSet.add(shareTargetId);
    }
    public void removeCancelAbleShareTargetIdSet(String shareTargetId) {
        this.cancelAbleShareTargetIdSet.remove(shareTargetId);
    }

    /**
     * Never returns null: when no modal or SharePojo matches, it returns a new SharePojo(""), and
     * writes to it are lost.
     */
    private SharePojo getShare(String currentShareTargetId, String shareId){
        SharePojo pojo = new SharePojo("");

        UnShareModal unShareModal = getUnShareModal(currentShareTargetId);
        if(unShareModal != null){
            for(SharePojo p:unShareModal.getSharePojoList()){
                if(p.getShareId().equals(shareId)){
                    pojo = p;
                    break;
                }
            }
        }
        return pojo;
    }


}
