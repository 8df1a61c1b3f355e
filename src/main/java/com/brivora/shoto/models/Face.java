/*
 * Stores a detected face on a photo through ActiveAndroid and keeps the rest of the app informed
 * of its changes over the event bus. The updateOrCreate variants find a row by server id or by
 * local id, then update merges the incoming map, saves, and compares status and tag fields before
 * and after. A new face posts FaceAddedEvent. An existing face is hidden through HideUtil when its
 * group or tagged friend is hidden; otherwise it posts FaceChangedEvent if a tracked field
 * changed. Tagging is held in otherId and contactId, and both untag and cleanDelete also post
 * UserFaceChangedEvent.
 */
package com.brivora.shoto.models;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.FaceAddedEvent;
import com.brivora.shoto.lib.eventbus.events.FaceChangedEvent;
import com.brivora.shoto.lib.eventbus.events.UserFaceChangedEvent;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.HideUtil;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.StringUtil;
import com.brivora.shoto.lib.util.TimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

@Table(name = "Face")
public class Face extends Model {

    @Column(name = "Coordinates")
    public String coordinates;

    @Column(name = "Name")
    public String name;

    @Column(name = "CreatedAt")
    public String createdAt;

    @Column(name = "UpdatedAt")
    public String updatedAt;

    @Column(name = "Status")
    public String status;

    @Column(name = "ViewStatus")
    public String viewStatus;

    @Column(name = "LocalId")
    public String localId;

    /**
     * Indexed because searchByPhotoId filters on this column to list a photo's faces.
     */
    @Column(index = true, indexGroups = {"sharedIndex"}, name = "PhotoId")
    public String photoId;

    @Column(name = "Source")
    public String source;

    @Column(name = "UserId")
    public String userId;

    @Column(name = "ContactId")
    public String contactId;

    @Column(name = "OtherId")
    public String otherId;

    @Column(name = "External")
    public Integer external = 0;

    @Column(name = "Phones")
    public String phones = "[]";

    @Column(name = "Emails")
    public String emails = "[]";

    @Column(name = "Upload")
    public String upload;

    @Column(name = "Download")
    public String download;

    /**
     * Unique with REPLACE, so saving another instance with the same FaceId makes SQLite drop the
     * old row and insert this one.
     */
    @Column(name = "FaceId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public String faceId;

    @Column(name = "GroupId")
    public String groupId;

    @Column(name = "NextAvailableDate")
    public String nextAvailableDate;

    /**
     * Nullable; getManualDismiss reads null as 0.
     */
    @Column(name = "ManualDismiss")
    public Integer manualDismiss;

    /**
     * groupId starts as "" rather than null, and searchByGroupId treats "" as no group.
     */
    public Face() {
        // Set faces default groupId as empty
        groupId = "";
    }

    /**
     * Fields are filled from the map first, and only then is faceId taken from the "id" entry, so
     * that entry overrides any faceId value createFromHash set; the row is saved at once. The
     * second parameter is not read.
     */
    public Face(Map<String, Object> data, String extra) {
        this();

        JsonUtil.createFromHash(data, this);

        faceId = (String) data.get("id");

        save();
    }

    /**
     * Uses the map's own "id" entry as the lookup key.
     */
    public static Face updateOrCreate(Map<String, Object> data) {
        return Face.updateOrCreate((String) data.get("id"), data);
    }


    /**
     * A null id skips the lookup and creates a new face, which update then handles as new.
     */
    public static Face updateOrCreate(String id, Map<String, Object> data) {
        Boolean  create = false;
        Face     face   = Face.searchById(id);

        if (face == null) {
            face    = new Face();
            create  = true;
        }

        face.faceId = id;

        face.update(data, create);

        return  face;
    }

    /**
     * Matches on LocalId but then sets faceId from the map's "id", so a row first saved locally
     * takes on its server id here; when no row matches, a new face is created.
     */
    public static Face updateOrCreateByLocalId(String id, Map<String, Object> data) {
        Boolean  create = false;
        Face     face   = Face.searchByLocalId(id);

        if (face == null) {
            face    = new Face();
            create  = true;
        }

        face.faceId = (String) data.get("id");

        face.update(data, create);

        return  face;
    }

    /**
     * For a null key this single-row search, like the ones after it, returns null without
     * querying; otherwise it returns the first matching row, or null.
     */
    public static Face searchById(String faceId) {
        if (faceId == null) return null;
        return new Select().from(Face.class).where("FaceId = ?", faceId).executeSingle();
    }

    /**
     * Returns null for a null photo id; otherwise returns a list, which may be empty.
     */
    public static List<Face> searchByPhotoId(String photoId) {
        if (photoId == null) return null;
        return new Select().from(Face.class).where("PhotoId = ?", photoId).execute();
    }

    public static Face searchByOtherId(String otherId) {
        if (otherId == null) return null;
        return new Select().from(Face.class).where("OtherId = ?", otherId).executeSingle();
    }

    public static Face searchByContactId(String contactId) {
        if (contactId == null) return null;
        return new Select().from(Face.class).where("ContactId = ?", contactId).executeSingle();
    }

    /**
     * Also returns null for "", and matches only faces whose Status is active.
     */
    public static Face searchByGroupId(String groupId) {
        if (TextUtils.isEmpty(groupId)) return null;
        return new Select().from(Face.class).where("Status  = ? AND GroupId = ?", States.status.active.value(), groupId).executeSingle();
    }

    public static Face searchByLocalId(String localId) {
        if (localId == null) return null;
        return new Select().from(Face.class).where("LocalId = ?", localId).executeSingle();
    }

    public static List<Face> getAll() {
        return new Select().from(Face.class).execute();
    }

    /**
     * isNew decides the path: a new face only posts FaceAddedEvent, and only when it has a
     * photoId, while existing faces get the hide check and the change comparison.
     */
    public void update(Map<String, Object> data, boolean isNew) {

        // Save current hash value for detecting changes
        Map<String, Object> hash = ModelUtil.toHash(this);
        // The snapshot taken just before this merge has to come first, because hasChanged compares
        // it with the snapshot taken after the save.
        JsonUtil.createFromHash(data, this);
        save();

        // Save new value and compare
        Map<String, Object> newHash = ModelUtil.toHash(this);
        if (isNew) {
            if (photoId != null) EventBus.getDefault().post(new FaceAddedEvent(photoId));
        }
        else {

            // Hide this face if its group or its tagged friend is hidden
            if (groupId == null) groupId = "";
            // Nulls become "" here so the group check can call isEmpty and the friend query binds
            // a string instead of null.
            if (otherId == null) otherId = "";
            // An empty groupId is not a group, so it never counts as hidden by face.
            Boolean hiddenByFace   = !groupId.isEmpty() && new Select().from(Face.class)
                                                 .where("GroupId = ? AND ViewStatus = ?", groupId, States.status.hidden.value())
                                                 .exists();

            // For an untagged face this repeats hiddenByFace; for a tagged one it checks whether a
            // Friend with this otherId has hidden status. A face tagged only by contactId still
            // runs the query, with otherId set to "".
            Boolean hiddenByFriend = (!isTagged()) ? hiddenByFace : new Select().from(Friend.class)
                                                                                .where("OtherId = ? AND Status = ?", otherId, States.status.hidden.value())
                                                                                .exists();

            // If either flag is set, this face alone goes to HideUtil.hideFaces, and no
            // FaceChangedEvent is posted here even if tracked fields changed.
            if (hiddenByFace || hiddenByFriend) {

                Set<Face> set = new HashSet<>();
                set.add(this);

                HideUtil.hideFaces(CustomApplication.getContext(), set, null, false);

            }
            else {
                if (hasChanged(hash, newHash)) {
                    sendFaceUpdatedEvent();
                }

            }

        }

    }

    /**
     * Only status, otherId and contactId count as changes; edits to fields such as coordinates or
     * the URLs post no event. For example, otherId going from "" to "u1" returns true.
     */
    private boolean hasChanged(Map<String, Object> hash, Map<String, Object> newHash) {
        return !Util.safeEquals(hash.get("status"), newHash.get("status"))
                || !Util.safeEquals(hash.get("otherId"), newHash.get("otherId"))
                || !Util.safeEquals(hash.get("contactId"), newHash.get("contactId"));
    }

    private void sendFaceUpdatedEvent(){
        EventBus.getDefault().post(new FaceChangedEvent(this));
    }
    
    /**
     * The events are posted after the row is deleted, so listeners receive this in-memory instance
     * while its row is already gone.
     */
    public void cleanDelete() {
        this.delete();
        EventBus.getDefault().post(new FaceChangedEvent(this, true));
        EventBus.getDefault().post(new UserFaceChangedEvent(faceId, otherId, true));
    }

    /**
     * Parses the stored JSON array text into a list; if parsing fails, the error is reported and
     * the entries read so far are returned, possibly none.
     */
    public List<String> phones() {
        List<String>    phones = new ArrayList<String>();
        JSONArray       array;

        try {
            array = new JSONArray(this.phones);

            for (int i = 0; i < array.length(); i++) {
                String string = array.getString(i);
                phones.add(string);
            }

        }
        catch (Exception ex) {
            ExceptionHandler.sendException(ex);
        }

        return phones;
    }

    public List<String> emails() {
        List<String>    emails = new ArrayList<String>();
        JSONArray       array;

        try {
            array = new JSONArray(this.emails);

            for (int i = 0; i < array.length(); i++) {
                String string = array.getString(i);
                emails.add(string);
            }

        }
        catch (Exception ex) {
            ExceptionHandler.sendException(ex);
        }

        return emails;
    }

    /**
     * Compares with the stored string, so a null status never matches.
     */
    public Boolean status(States.status inputStatus) {
        return inputStatus.value().equals(status);
    }

    /**
     * Saves immediately, unlike setNextAvailableDate, which only sets the field.
     */
    public void setStatus(States.status newStatus) {
        this.status = newStatus.value();
        save();
    }

    public String getStatus() {
        return status;
    }

    public Boolean viewStatus(States.status inputStatus) {
        return inputStatus.value().equals(viewStatus);
    }

    public void setViewStatus(States.status newStatus) {
        this.viewStatus = newStatus.value();
        save();
    }

    /**
     * The former tag's id is captured before both fields are cleared: otherId if it is set,
     * otherwise contactId. This lets UserFaceChangedEvent still name whom the face was untagged
     * from.
     */
    public void untag() {
        String id =  TextUtils.isEmpty(this.otherId) ? this.contactId : this.otherId;

        this.otherId     = "";
        this.contactId   = "";
        save();

        AnalyticsLib.track("Face circle untagged");

        EventBus.getDefault().post(new FaceChangedEvent(this));

        EventBus.getDefault().post(new UserFaceChangedEvent(faceId, id, true));
    }

    /**
     * A face counts as tagged when either the app user id or the contact id is non-empty.
     */
    public Boolean isTagged() {
        return !TextUtils.isEmpty(otherId) || !TextUtils.isEmpty(contactId);
    }

    /**
     * A face counts as uploaded when it is marked external (value 1) or has an upload URL.
     */
    public Boolean uploaded() {
        return this.external == 1 || !TextUtils.isEmpty(this.upload);
    }

    public String getUploadUrl() {
        return this.upload;
    }

    /**
     * Reads the Expires query parameter of the stored link as seconds and multiplies it by 1000 to
     * get milliseconds, e.g. 120 becomes 120000. A link that has not expired is returned as it is.
     * An empty parameter or an expired link leads to a fresh SyncAPI URL for
     * "/faces/<faceId>.jpg". Any exception is reported and the stored link is returned.
     */
    public String getDownloadUrl() {
        String  downloadUrl = download;

        try {

            String  expirationTimestamp = StringUtil.getQueryValue(download, "Expires");
            Boolean validUrl            = !expirationTimestamp.isEmpty();

            if (validUrl) {
                long    time      = Long.parseLong(expirationTimestamp);
                String  isoDate   = TimeUtil.getISODate(Long.valueOf(time * 1000L));
                Boolean expired   = TimeUtil.isExpired(isoDate);

                if (!expired) {
                    return downloadUrl;
                }

            }

            // No expiration or expired link: build a fresh one
            String pathKey      = "/faces/" + faceId + ".jpg";
            String params       = "";
            return SyncAPI.getUserUrlV2(pathKey, params);
        }
        catch (Exception ex) {
            ExceptionHandler.sendException(ex);
        }

        return downloadUrl;
    }


    public String getDisplayUrl() {
        String displayUrl   = "file://" + name;
        String imgUrl       = null;
        try {
            File file =  new File (name);
            if (file.exists()) {
                imgUrl = displayUrl;
            }
        }
        catch (Exception ex) {
            ExceptionHandler.sendException(ex);
        }

        if (TextUtils.isEmpty(imgUrl)) imgUrl = getDownloadUrl();

        return imgUrl;
    }




    @Override public SparseArray<String> getColumnHash(Cursor c) {
        return super.getColumnHash(c);
    }

    @Override public void loadFromCursor(Cursor cursor) {
        SparseArray<String> hash = super.getColumnHash(cursor);

        for (int i = 0; i < hash.size(); i++) {
            Integer         index       = hash.keyAt(i);
            // Key and value are guarded so the switch never receives null; a column name with no
            // case leaves every field unchanged.
            Integer         colIndex    = index != null ? index : 0;
            String          colValue    = hash.valueAt(i);
            String          safeColumn  = colValue != null ? colValue : "";

            switch (safeColumn) {

                case "Id"          :  this.setInternalId(cursor.getLong(colIndex));        break;
                case "Name"        :  this.name = cursor.getString(colIndex);              break;
                case "FaceId"      :  this.faceId = cursor.getString(colIndex);            break;
                case "CreatedAt"   :  this.createdAt = cursor.getString(colIndex);         break;
                case "UpdatedAt"   :  this.updatedAt = cursor.getString(colIndex);         break;
                case "Status"      :  this.status = cursor.getString(colIndex);            break;
                case "LocalId"     :  this.localId = cursor.getString(colIndex);           break;
                case "PhotoId"     :  this.photoId = cursor.getString(colIndex);           break;
                case "Source"      :  this.source = cursor.getString(colIndex);            break;
                case "UserId"      :  this.userId = cursor.getString(colIndex);            break;
                case "ContactId"   :  this.contactId = cursor.getString(colIndex);         break;
                case "OtherId"     :  this.otherId = cursor.getString(colIndex);           break;
                case "Emails"      :  this.emails = cursor.getString(colIndex);            break;
                case "Phones"      :  this.phones = cursor.getString(colIndex);            break;
                case "External"    :  this.external = getInteger(cursor, colIndex);         break;
                case "Coordinates" :  this.coordinates = cursor.getString(colIndex);       break;
                case "Upload"      :  this.upload = cursor.getString(colIndex);            break;
                case "Download"    :  this.download = cursor.getString(colIndex);          break;
                case "GroupId"     :  this.groupId = cursor.getString(colIndex);           break;
                case "ViewStatus"  :  this.viewStatus = cursor.getString(colIndex);        break;
                case "NextAvailableDate" :  this.nextAvailableDate = cursor.getString(colIndex); break;
                case "ManualDismiss" :  this.manualDismiss = getInteger(cursor, colIndex);   break;
            }
        }

        // Registers the fully loaded instance in ActiveAndroid's entity cache once every column
        // has been applied.
        Cache.addEntity(this);
    }

    public String getContactId(){
        return this.contactId;
    }

    /**
     * The same test as TextUtils.isEmpty, written out: both null and "" count as empty.
     */
    public boolean isContactIdEmpty(){
        if(this.getContactId() == null || this.getContactId().equals("")){
            return true;
        }
        return false;
    }

    public boolean isOtherIdEmpty() {
        return TextUtils.isEmpty(otherId);
    }

    public String getNextAvailableDate() {
        return nextAvailableDate;
    }

    /**
     * Only sets the field; the caller has to save for the value to persist.
     */
    public void setNextAvailableDate(String nextAvailableDate) {
        this.nextAvailableDate = nextAvailableDate;
    }

    public Integer getManualDismiss() {
        return manualDismiss == null ? 0 : manualDismiss;
    }
}
