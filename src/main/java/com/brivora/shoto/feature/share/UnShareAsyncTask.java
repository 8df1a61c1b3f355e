/*
 * Background task that removes part or all of one share on the server. performUnShare takes the
 * share's current photo and video ids and subtracts those in the matching SharePojo of the given
 * UnShareModal. It then PUTs the remaining ids with a status chosen from what is left. On success,
 * it deletes the listed local notifications, saves the returned shares, posts OnShareCancelled and
 * records an analytics event.
 */
package com.brivora.shoto.feature.share;

import android.os.AsyncTask;

import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.share.OnShareCancelled;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Share;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnShareAsyncTask extends AsyncTask {
    RequestParams params;
    private String shareId;
    private Boolean success=false;
    private boolean isUnShare = false;
    String TAG = getClass().getSimpleName();
    private UnShareModal unShareModal;

    /**
     * The unShareModal must not be null, because performUnShare reads its SharePojo list.
     */
    public UnShareAsyncTask(String shareId, States.status status, boolean isUnShare, UnShareModal unShareModal) {
        this.shareId=shareId;
        this.isUnShare = isUnShare;
        this.unShareModal = unShareModal;
        params=new RequestParams();
        params.put("status", status.value());
    }

    @Override
    protected Object doInBackground(Object[] params) {
        performUnShare(shareId);
        return null;
    }

    /**
     * Returns false when no local share has this id, and otherwise returns the API success flag.
     */
    public boolean performUnShare(String shareIdFromList) {
        LogUtil.controlledLog(TAG, "unshare -> perform unshare api started shareId = " + shareIdFromList);
        Share share = Share.searchById(shareIdFromList);
        if(share == null) return false;

        Set<String> photoIds = share.getPhotoIdSet();
        Set<String> videoIds = share.getVideoIdSet();
        // An empty placeholder whose sets are empty, so when no SharePojo matches, nothing is
        // subtracted and every current id is sent.
        SharePojo sharePojo = new SharePojo("");

        for(SharePojo pojo : unShareModal.getSharePojoList()){
            if(pojo.getShareId().equals(shareIdFromList)){
                sharePojo = pojo;
                break;
            }
        }
        if (photoIds==null){
            photoIds=new HashSet<>();
        }
        if (videoIds==null){
            videoIds=new HashSet<>();
        }

        // What remains is what the share keeps: photos {a, b} minus pojo photos {a} leaves {b},
        // which is sent as active with photo_ids ["b"].
        photoIds.removeAll(sharePojo.getPhotoIds());
        videoIds.removeAll(sharePojo.getVideoIds());

        Share mShare = Share.searchById(shareIdFromList);
        RequestParams params=new RequestParams();

        if(mShare!=null){
            // When nothing remains, a share that was recommended goes back to recommended with
            // requested_at cleared; otherwise it is deleted.
            if (photoIds.size()+videoIds.size()==0&&mShare.wasRecommended()){
                params.put("status", States.status.recommended.value());
                params.put("requested_at", "");
            }else {
                params.put("status", (photoIds.size() + videoIds.size()==0)?States.status.deleted.value():States.status.active.value());
            }
        }else {
            params.put("status", (photoIds.size() + videoIds.size()==0)?States.status.deleted.value():States.status.active.value());
        }



        params.put("v3",  true);
        params.put("v4",  true);
        params.put("photo_ids",  new JSONArray(photoIds));
        params.put("video_ids",  new JSONArray(videoIds));

        LogUtil.controlledLog("ZEUS", "cancel Share requestParams = " + params.toString());

        SyncAPI syncAPI=SyncAPI.getInstance();
        String url=SyncAPI.getUserUrlV2("/shares/"+shareIdFromList);
        Request request=new Request(url);
        String response=syncAPI.put(request,params);
        // Success is read from the SyncAPI singleton after the call.
        boolean isSuccess = syncAPI.getSuccess();

        if (isSuccess) {
            try {
                JSONObject jsonObject=JsonUtil.safeJsonObject(response);

                JSONArray jsonArray=JsonUtil.safeJsonArray(jsonObject,"shares");
                JSONArray notificationArray = JsonUtil.safeJsonArray(jsonObject, "notifications");

                //remove notifications
                for (String notificationCode : sharePojo.getNotificationCodes()) {
                    Notification notification = Notification.searchByCode(notificationCode);
                    if (notification != null) {
                        notification.delete();
                    }
                }

                List<Share> shares=new ArrayList<>();
                for(int a=0;a<jsonArray.length();a++){
                    try{
                        Share mshare = Share.updateOrCreate(JsonUtil.convertJson(jsonArray.getJSONObject(a)));
                        shares.add(mshare);

                        LogUtil.controlledLog("ZEUS", "updated Share with status = "+mshare.getStatus()+" and id = "+ mshare.getShareId());
                    }catch(JSONException e){
                        ExceptionHandler.sendException(e);
                    }
                }

                // The event is posted only when at least one share was updated.
                if(shares.size() > 0){
                    EventBus.getDefault().post(new OnShareCancelled(shares));
                }

            } catch (Exception e) {
                ExceptionHandler.sendException(e);
                // After a processing error, the method still returns the server result, so the
                // caller sees success.
                return isSuccess;
            }

            try {
                AnalyticsLib.track("cancel share backend");
            } catch (Exception e) {
                ExceptionHandler.sendException(e);
            }
        }
        return isSuccess;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        if(o instanceof Boolean){
            ((Boolean) o).booleanValue();
        }
    }
}
