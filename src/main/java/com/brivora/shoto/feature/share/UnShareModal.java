/*
 * Holds the state of one unshare operation as a plain mutable holder with no logic of its own: the
 * share target id, a set of share ids, a list of SharePojo entries, the async tasks started for
 * it, a weakly held task, a cancel flag and an optional ShareController. The constructor starts
 * every collection empty and the controller null, so callers fill them through the add and set
 * methods. The getters hand back the live collections rather than copies.
 */
package com.brivora.shoto.feature.share;

import android.os.AsyncTask;

import com.brivora.shoto.lib.controllers.ShareController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UnShareModal {
    /**
     * A HashSet, so adding the same task instance twice keeps a single entry.
     */
    Set<AsyncTask> voidTaskList;
    String shareTargetId;
    Set<String> shareIds;
    /**
     * Held weakly, so this holder does not by itself keep the task from being garbage collected,
     * and get() on it may return null.
     */
    WeakReference<AsyncTask> weakTask;
    boolean shouldCancel = false;
    List<SharePojo> sharePojoList;

    ShareController shareController;



    public UnShareModal(String shareTargetId) {
        this.shareTargetId = shareTargetId;
        this.shareIds = new HashSet<>();
        this.voidTaskList = new HashSet<>();

        this.sharePojoList = new ArrayList<>();
        this.shareController = null;
    }

    public List<SharePojo> getSharePojoList() {
        return sharePojoList;
    }

    public void addShareList(SharePojo sharePojo) {
        this.sharePojoList.add(sharePojo);
    }

    public void setShareTargetId(String shareTargetId) {
        this.shareTargetId = shareTargetId;
    }

    public String getShareTargetId() {
        return shareTargetId;
    }

    public Set<String> getShareIds() {
        return shareIds;
    }

    public void setShareIds(Set<String> shareIds) {
        // Replaces the set made in the constructor instead of adding to it.
        this.shareIds = shareIds;
    }

    public void setWeakTask(WeakReference<AsyncTask> weakTask) {
        this.weakTask = weakTask;
    }

    public Set<AsyncTask> getVoidTaskList() {
        return voidTaskList;
    }

    public void addVoidTaskList(AsyncTask asyncTask) {
        this.voidTaskList.add(asyncTask);
    }

    public WeakReference<AsyncTask> getWeakTask() {
        return weakTask;
    }

    public void setShouldCancel(boolean shouldCancel) {
        this.shouldCancel = shouldCancel;
    }

    public boolean isShouldCancel() {
        return shouldCancel;
    }

    public ShareController getShareController() {
        return shareController;
    }

    public void setShareController(ShareController shareController) {
        this.shareController = shareController;
    }
}
