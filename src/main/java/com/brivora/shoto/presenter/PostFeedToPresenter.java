/*
 * Posts one photo or video to the user's feed and reports the result in snackbars keyed by a share
 * tag. uploadAsset ignores an asset whose id is already in flight. An asset that is not yet
 * external is first uploaded through ShareDataHolder, and the feed post starts once the
 * "medium_key" upload reports done. An asset that is already external goes straight to
 * callFeedPostApi after a 2000 ms delay. callFeedPostApi makes the asset external through
 * setExternalTrue, calls post_to_feed, stores the returned notification, and makes the asset
 * world-visible when it is not already.
 */
package com.brivora.shoto.presenter;

import com.brivora.shoto.R;
import com.brivora.shoto.feature.upload.controllers.UploadCallback;
import com.brivora.shoto.feature.upload.dataHolders.ShareDataHolder;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.NotificationUtil;
import com.brivora.shoto.lib.util.ShotoSnackBarUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor;
import com.brivora.shoto.threads.tasks.UpdatePrivacyTask;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.ProfilePickerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import kotlin.jvm.functions.Function1;

public class PostFeedToPresenter {
    /**
     * Ids of assets being uploaded or posted. This guards against a second tap starting a
     * duplicate post. The id is cleared on each upload status report or when the post result
     * arrives.
     */
    private Set<String> uploadingAssetIdSet = new HashSet<>();

    public void uploadAsset(AssetInterface asset) {
        if (uploadingAssetIdSet.contains(asset.getAssetId())) {
            return;
        }
        uploadingAssetIdSet.add(asset.getAssetId());
        // The tag ties the progress, success and failure snackbars of one share together, and the
        // current time keeps it distinct from other shares.
        String shareTag = ShotoSnackBarUtil.FEED_POST + "_" + TimeUtil.getISODate();
        // A null external flag counts as not external, so the file is uploaded before it is
        // posted.
        if (asset.getExternal() == null || asset.getExternal().intValue() != 1) {
            final ArrayList<AssetInterface> assetInterfaceArrayList = new ArrayList<>();
            assetInterfaceArrayList.add(asset);
            ShareDataHolder.INSTANCE.startUploading(shareTag, assetInterfaceArrayList, new UploadCallback() {
                @Override
                public void onUploadStatus(String uploadingKey, String tag, boolean isUploadingDone, AssetInterface assetInterface) {
                    // The id is cleared on every status report, including intermediate ones, so
                    // the same asset can be queued again right after the first report.
                    uploadingAssetIdSet.remove(asset.getAssetId());
                    if (!isUploadingDone) {
                        ToastUtil.makeLongToast(Util.getString(R.string.unable_to_upload));
                        ShotoSnackBarUtil.enqueueSharingFailed(tag);
                    } else if (uploadingKey.equals("medium_key")) {
                        //Uploading done. Now we can call the api
                        callFeedPostApi(asset, isFeedPostDone -> {
                            if (isFeedPostDone) {
                                ShotoSnackBarUtil.enqueueSharingSuccess(tag, true);
                            } else {
                                ShotoSnackBarUtil.enqueueSharingFailed(tag);
                            }
                            return null;
                        }, 0);
                    }
                    // The uploading flag is reset after each status report, whether the upload
                    // failed, finished or is still in progress.
                    ProfilePickerView.IS_UPLOADING.set(false);
                }

                @Override
                public void onUploadProgressChanged(int progress) {

                }
            }, true);
        } else {
            ShotoSnackBarUtil.enqueueShareProgress(shareTag, 1);
            // The result lambda runs on the background thread, so the snackbar utility is called
            // from there.
            callFeedPostApi(asset, isFeedPostDone -> {
                if (isFeedPostDone) {
                    ShotoSnackBarUtil.enqueueSharingSuccess(shareTag, true);
                } else {
                    ShotoSnackBarUtil.enqueueSharingFailed(shareTag);
                }
                uploadingAssetIdSet.remove(asset.getAssetId());
                ProfilePickerView.IS_UPLOADING.set(false);
                return null;
            }, 2000);
        }
    }

    /**
     * Sleeps for delayInMillis, ensures the asset is external, then posts it. onResult receives
     * false when the external update fails. It also receives false if an exception is thrown, and
     * it runs on the background thread.
     */
    private void callFeedPostApi(AssetInterface asset, Function1<Boolean, Integer> onResult, long delayInMillis) {
        new VoidTask() {

            @Override
            protected Void doInBackground(Void... params) {

                try {
                    Thread.sleep(delayInMillis);
                    boolean isSuccess = setExternalTrue(asset);
                    if (isSuccess) {
                        final SyncAPI api = SyncAPI.getInstance();
                        final String url = SyncAPI.getUserUrlV2("/photos/post_to_feed");
                        final Request request = new Request(url, "");
                        RequestParams requestParams = new RequestParams();
                        // The endpoint is the photos path for both photos and videos, and the
                        // asset is named by its id.
                        requestParams.put("id", asset.getAssetId());
                        final String jsonResponse = api.post(request, requestParams);
                        // Success is read from the API object's state after the post, not from the
                        // response body.
                        isSuccess = api.getSuccess();
                        if (isSuccess) {
                            // The response's "notification" object is saved or merged locally and
                            // validated, so the new feed post can appear without a sync.
                            Notification notification = Notification.updateOrCreate(
                                    JsonUtil.convertJson(
                                            JsonUtil.safeJsonObject(
                                                    JsonUtil.safeJsonObject(jsonResponse)
                                                    , "notification"
                                            )
                                    ));
                            NotificationUtil.validateNotification(notification);
                            //Make the asset public if it is not public already
                            if (!asset.privacy(States.privacy.world)) {
                                // The privacy change runs as its own task, so onResult is called
                                // without waiting for it.
                                new UpdatePrivacyTask(asset, States.privacy.world).executeBackground();
                            }
                        }
                        onResult.invoke(isSuccess);
                    } else {
                        onResult.invoke(false);
                    }
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                    onResult.invoke(false);
                }
                return null;
            }

        }.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
    }

    /**
     * Returns true at once when the flag is already 1. Otherwise it sends PUT external=true to the
     * video or photo endpoint. On success it sets the flag locally and saves the model, so a later
     * call skips the network.
     */
    private boolean setExternalTrue(AssetInterface ai) throws Exception {
        if (ai.getExternal() != null && ai.getExternal() == 1) {
            return true;
        }
        final SyncAPI api = SyncAPI.getInstance();
        boolean video = ai instanceof Video;
        final String url = SyncAPI.getUserUrlV2(video ? "/videos/" + ai.getAssetId() : "/photos/" + ai.getAssetId());
        final Request request = new Request(url, "users/photos");
        final RequestParams params = new RequestParams();
        params.put("external", true);
        api.put(request, params);
        if (api.getSuccess()) {
            ai.setExternal(1);
            // Only Photo and Video objects are saved. Any other AssetInterface gets the flag set
            // in memory only.
            if (ai instanceof Photo) {
                Photo photo = (Photo) ai;
                photo.save();
            } else if (video) {
                Video videoObj = (Video) ai;
                videoObj.save();
            }
        }
        return api.getSuccess();
    }
}
