/*
 * Shares chosen photos with one friend: submit starts a SharePhotosToFriendTask on the shared
 * share-and-request executor, giving it a weak reference to the context and this controller, then
 * closes the dialog at once.
 */
package com.brivora.shoto.lib.controllers;

import android.content.Context;

import com.brivora.shoto.models.Friend;
import com.brivora.shoto.threads.queues.executors.ShareAndRequestTaskExecutor;
import com.brivora.shoto.threads.tasks.SharePhotosToFriendTask;

import java.lang.ref.WeakReference;

public class SharePhotosToFriendController extends RequestController {

    Friend friend;

    public SharePhotosToFriendController(Friend friend) {
        this.friend = friend;
    }

    public Friend getFriend(){
        return friend;
    }

    @Override
    public void submit(Context context) {
        SharePhotosToFriendTask task = new SharePhotosToFriendTask(new WeakReference<Context>(context),this);
        task.executeOnExecutor(ShareAndRequestTaskExecutor.getExecutor());
        close();
    }

}
