package com.brivora.shoto.models;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.brivora.shoto.R;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.pojo.TempUser;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/**
 * Model class for Notifications
 */

@Table(name = "Notification")
public class Notification extends Model {
    /**
     * The default 3 differs from the 0, 1 and 2 that updateReminderStateAfterRemind assigns.
     */
    public int reminderState = 3;

    @Retention(RetentionPolicy.SOURCE)
    public @interface RemindState {
    }

    @Column(name = "CreatedAt")
    public String createdAt;
    @Column(name = "Kind")
    public String kind;
    @Column(name = "Message")
    public String message = "";
    @Column(name = "TargetId")
    public String targetId;
    @Column(name = "UpdatedRecently")
    public Integer updatedRecently;
    @Column(name = "RemindedAt")
    public String remindedAt;

    protected String lockedPhotosShareId;

    /**
     * Not a column, so it resets to false whenever the row is reloaded.
     */
    boolean friendShared =false; // not for persistance



    /**
     * Not a column, so it is null until set again after a reload.
     */
    ArrayList<TempUser> tempUserList;// not persitable

    Set<String> envelopePhotoUrl  = new HashSet<>();
    Set<String> envelopeAvatarUrlList =  new HashSet<>();
    private  boolean isFbConnected  = false;

    private List<Trip> trips = new ArrayList<Trip>();
    Contact contact;

    /**
     * A photo comment's target is the photo, so the album comes from that photo. For every other
     * kind, targetId is returned as the album id.
     */
    public String getAlbumId() {
        if (kind(States.notificationType.photoComment)) {
            return getPhoto().albumId;
        } else {
            return targetId;
        }
    }

    /**
     * Writes the row to the database at once.
     */
    public void setValidity(States.notificationState newState){
        this.updatedRecently=newState.value();
        this.save();
    }

    public void cleanDelete(){
        super.delete();
    }

    /**
     * Only banners can expire. Their expiry time is the fifth item (index 4), so a banner with
     * fewer than five items never expires. Any exception is reported and counted as not expired.
     */
    public boolean isExpired(){
        boolean expired = false;
        try{
            if(kind(States.notificationType.banner)){
                JSONArray items = getItems();
                String expires_at= null;
                if(items.length()>=5) expires_at = items.getString(4);
                if(expires_at!=null){
                    expired = TimeUtil.isExpired(expires_at);
                }
            }
        }catch(Exception e){
            ExceptionHandler.sendException(e);
        }
        return expired;
    }

    public boolean isFriendShared() {
        return friendShared;
    }

    public ArrayList<TempUser> getTempUserList() {
        return tempUserList;
    }

    public  String  getFormattedDate(){
        String date = TimeUtil.formatDateFromIS0String(this.createdAt, false);
        return date;
    }

    private  boolean getFriendsForEnvelopeKinds(){
        return  (kind(States.notificationType.envelopeStarted)||
                kind(States.notificationType.envelopeEnded)||
                kind(States.notificationType.envelopeCreated));
    }

    private String getJournalTitle(Date date) {
        String  title = Util.getString(R.string.journal);
        return title;
    }


    /**
     * Only Photo and Video are counted. Any other type returns 0 without a query.
     */
    protected int getAssetCountFromNotifcationAndDb(Class type, Set<String> searchIds, String userId) {
        List result;
        String name = "PhotoId";
        if (type.equals(Photo.class)) {
            name = "PhotoId";
        } else if (type.equals(Video.class)) {
            name = "VideoId";
        } else {
            return 0;
        }
        // escape quotes so the id cannot break out of the SQL literal
        String safeUserId = userId == null ? null : userId.replace("'", "''");
        // Counts only ids from searchIds whose rows are active and belong to userId.
        result = ModelUtil.getColumnIn(type, name, name, new ModelUtil.ParamsList(searchIds), "Status = 'active' AND UserId = '" + safeUserId + "'");
        return result.size();
    }

    /**
     * Returns immediately. fetchPhotos runs on the shared AsyncTaskExecutor.
     */
    public void fetchPhotosInBackground(){
        new VoidTask(){
            @Override
            protected Void doInBackground(Void... params) {
                fetchPhotos();
                return null;
            }
        }.executeOnExecutor(
                AsyncTaskExecutor.getExecutor(),               // task executor
                new Void[]{});

    }

    /**
     * Sets reminderState to 2 once remindedAt is set, to 1 when more than 86400 seconds (24 hours)
     * have passed since the last update, and to 0 otherwise.
     */
    public void updateReminderStateAfterRemind(){

        Date updatedAt = TimeUtil.stringToDate(getUpdatedAt());
        Date updatePlusOne = TimeUtil.stringToDate(getUpdatedAt());
        // The current time goes through the same ISO formatting and parsing as the stored update
        // time before the two are subtracted.
        String nowString = TimeUtil.getISODate(new Date());
        Date now = TimeUtil.stringToDate(nowString);
        long difference = now.getTime() - updatedAt.getTime();
        long dayDiffSeconds = TimeUnit.MILLISECONDS.toSeconds(difference);
        boolean  remindedAtExists = !TextUtils.isEmpty(remindedAt);
        if(remindedAtExists){
            reminderState=2;
        }else if (!remindedAtExists && (updatedAt.getTime()) >= updatePlusOne.getTime() && dayDiffSeconds > 86400) {
            // older than 24 hours
            reminderState=1;

        }else{
            reminderState=0;
        }

    }

    public String getDateRangeAndLocationText(String locationname,String start_at,String end_at) {
        String dateRange =  TimeUtil.getFeedDateRange(start_at, end_at);

        String finalMessage=dateRange;
        // The location is added after a spaced dot separator only when it is non-empty. Otherwise
        // the date range stands alone.
        if(!TextUtils.isEmpty(locationname)) {
            finalMessage= finalMessage +" "+ Util.getString(R.string.dot) + " " + locationname;
        }
        return  finalMessage;
    }

    public boolean isFbConnected() {
        return isFbConnected;
    }

    public void setFbConnected(boolean isFbConnected) {
        this.isFbConnected = isFbConnected;
    }

    public String getLockedPhotosShareId() {
        return lockedPhotosShareId;
    }

    public void setLockedPhotosShareId(String lockedPhotosShareId) {
        this.lockedPhotosShareId = lockedPhotosShareId;
    }

    public Contact getContact() {
        return contact;
    }

    public List<Trip> getTrips() {
        return trips;
    }

    public void setReminderState(int reminderState) {
        this.reminderState = reminderState;
    }

    public Set<String> getEnvelopeAvatarUrlList() {
        return envelopeAvatarUrlList;
    }

    public Set<String> getEnvelopePhotoUrl() {
        return envelopePhotoUrl;
    }


    public String getShareEndedAt() {
        // Parses message as a JSON object through the safe helpers.
        return JsonUtil.safeJsonString(JsonUtil.safeJsonObject(message), "share_ended_at");
    }
}
