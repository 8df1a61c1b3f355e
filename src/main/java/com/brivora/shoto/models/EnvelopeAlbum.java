/*
 * Persists an album row through ActiveAndroid, keyed by a server id, and stores its photo, video
 * and user memberships as JSON array strings in text columns. updateOrCreate looks the row up by
 * that id, then update copies the incoming map onto the fields and saves. The id getters parse
 * those strings and pass the id sets to ModelUtil.searchIn, which fetches the matching active
 * Photo and Video rows. Display getters derive names, titles and times from the stored fields, and
 * loadFromCursor fills the fields back from a query result by column name.
 */
package com.brivora.shoto.models;

import android.database.Cursor;
import android.util.SparseArray;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.TimeUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

@Table(name = "EnvelopeAlbum")
public class EnvelopeAlbum extends Model {

    /**
     * Unique with a REPLACE conflict action, so saving a second instance with the same id makes
     * SQLite replace the existing row instead of failing the insert.
     */
    @Column(name = "EnvelopeAlbumId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public String envelopeAlbumId;

    @Column(name = "EnvelopeId")
    public String envelopeId;

    @Column(name = "Name")
    public String name = "";

    @Column(name = "Title")
    public String title = "";

    @Column(name = "CreatedAt")
    public String createdAt;

    @Column(name = "UpdatedAt")
    public String updatedAt;

    /**
     * JSON array text with a default of "[]", so a fresh instance parses as an empty array in the
     * id getters below.
     */
    @Column(name = "UserIds")
    public String userIds = "[]";

    @Column(name = "PhotoIds")
    public String photoIds = "[]";

    @Column(name = "VideoIds")
    public String videoIds = "[]";

    @Column(name = "Total")
    public Integer total = 0;


    /**
     * A null id returns null without querying; otherwise this returns the first row whose
     * EnvelopeAlbumId matches, or null when none does.
     */
    public static EnvelopeAlbum searchByEnvelopeAlbumId(String envelopeAlbumId) {
        EnvelopeAlbum envelopeAlbum = null;

        if (envelopeAlbumId != null) {
            envelopeAlbum = new Select() .from(EnvelopeAlbum.class).where("EnvelopeAlbumId = ?", envelopeAlbumId).executeSingle();
        }

        return  envelopeAlbum;
    };

    /**
     * The map's "id" entry is the lookup key; a missing or null id skips the query and creates a
     * new instance. The id is set before update so the saved row carries it.
     */
    public static EnvelopeAlbum updateOrCreate(Map<String, Object> data) {
        String                  envelopeAlbumId =  (String) data.get("id");
        EnvelopeAlbum           envelopeAlbum   =  searchByEnvelopeAlbumId(envelopeAlbumId);

        if (envelopeAlbum == null) {
            envelopeAlbum = new EnvelopeAlbum();
        }

        envelopeAlbum.envelopeAlbumId = envelopeAlbumId;
        envelopeAlbum.update(data);

        return envelopeAlbum;
    }

    /**
     * Counts the entries of the stored JSON array, e.g. "[\"a\",\"b\"]" gives 2; text that does
     * not parse is reported and counted as 0.
     */
    public int getPhotoCount() {
        try {
            return new JSONArray(photoIds).length();
        } catch (Exception ex) {
            ExceptionHandler.sendException(ex);
            return 0;
        }
    }

    public int getVideoCount() {
        try {
            return new JSONArray(videoIds).length();
        } catch (Exception ex) {
            ExceptionHandler.sendException(ex);
            return 0;
        }
    }

    /**
     * The sum of both counts, so two photo ids and a video list of "[]" give 2.
     */
    public int getAssetCount() {
        return getPhotoCount() + getVideoCount();
    }

    public JSONArray getPhotoIds() {
        return JsonUtil.safeJsonArray(photoIds);
    }

    public Set<String>  getPhotoIdList() {
        JSONArray photoIds = getPhotoIds();
        return  JsonUtil.toSet(photoIds);
    }

    /**
     * Returns only Photo rows whose PhotoId is in the stored id set and whose Status equals the
     * active status value; ids with no row, or with a row in another status, are left out.
     */
    public List<Photo> getPhotos() {
        final  String       photoIdKey      = "PhotoId";
        final  String       activeStatus    = States.status.active.value();
        final  String       statusWhere     = "Status = " + "'" + activeStatus + "'";
        Set<String>         idsList         = getPhotoIdList();

        ModelUtil.ParamsList paramsList = new ModelUtil.ParamsList(idsList);
        return ModelUtil.searchIn(Photo.class, photoIdKey, statusWhere, paramsList);
    }

    public JSONArray getVideoIds() {
        return JsonUtil.safeJsonArray(videoIds);
    }

    public Set<String>  getVideoIdList() {
        JSONArray videoIds = getVideoIds();
        return  JsonUtil.toSet(videoIds);
    }

    /**
     * The same lookup as getPhotos, run against the Video table's VideoId column and again limited
     * to active rows.
     */
    public List<Video> getVideos() {
        final String        videoIdKey   = "VideoId";
        final String        activeStatus = States.status.active.value();
        final String        statusWhere  = "Status = " + "'" + activeStatus + "'";
        Set<String>         idsList      = getVideoIdList();

        ModelUtil.ParamsList paramsList = new ModelUtil.ParamsList(idsList);
        return ModelUtil.searchIn(Video.class, videoIdKey, statusWhere, paramsList);
    }

    /**
     * Copies the map's entries onto this instance through JsonUtil.createFromHash and then saves,
     * so the written row holds the merged values.
     */
    public void update(Map<String, Object> data) {
        ModelUtil.toHash(this);
        JsonUtil.createFromHash(data, this);
        this.save();
        ModelUtil.toHash(this);
    }

    /**
     * Only the photos getPhotos returns, which are the active ones, are cleaned up through their
     * own cleanDelete before the album row is deleted.
     */
    public void cleanDelete() {
        List<Photo> photos = getPhotos();

        if (!photos.isEmpty()) {
            for (Photo photo : photos) {
                photo.cleanDelete();
            }
        }

        delete();
    }

    public Boolean hasName() {
        return name != null && !name.isEmpty();
    }

    public Boolean hasTitle() {
        return title != null && !title.isEmpty();
    }

    public String  getName() {
        return !hasName() ? "" : name;
    }

    /**
     * Returns the text before the first comma, e.g. "Ann,Ben" gives "Ann"; a name without commas
     * is returned whole, and an empty name gives "".
     */
    public String  getPartialName() {
        String[] names       = getName().split(",");
        return names[0];
    }

    /**
     * Falls back to the name when no title is set, and to "" when neither is set.
     */
    public String getTitle() {
        return hasTitle() ? title : getName();
    }

    /**
     * Writes only when the value differs, so repeated calls with the same title do not save again;
     * passing null over a non-null title counts as a change and is saved.
     */
    public void setTitle(String title) {
        if (this.title == null || !this.title.equals(title)) {
            this.title = title;
            save();
        }
    }

    public String getUnformattedDate() {
        return  createdAt;
    }

    /**
     * Reads createdAt as an ISO string for TimeUtil; the header variant below passes the same
     * createdAt to TimeUtil.formatDate instead.
     */
    public String getFormattedDate() {
        String  unformattedDate = getUnformattedDate();
        return  TimeUtil.formatDateFromISOString(unformattedDate);
    }

    public String getFormattedHeaderDate() {
        String albumDay = getAlbumDay();
        return TimeUtil.formatDate(albumDay);
    }

    public String getAlbumDay() {
        return createdAt;
    }

    /**
     * The pattern "h':'mma" gives the hour without padding, a literal colon, two-digit minutes and
     * the AM/PM marker, e.g. 3:05PM; getHours uses "ha" and gives 3PM.
     */
    public String getTime() {
        String  unformattedDate = getUnformattedDate();
        Date                date        = TimeUtil.stringToDate(unformattedDate);
        return  TimeUtil.formatDate(date, true, "h':'mma");
    }

    public String getHours() {
        String  unformattedDate = getUnformattedDate();
        Date                date        = TimeUtil.stringToDate(unformattedDate);
        return  TimeUtil.formatDate(date, true, "ha");
    }

    /**
     * Unlike getTitle, returns the stored title as it is, with no fallback to the name, including
     * null or "".
     */
    public String getRawTitle() {
        return title;
    }

    @Override public SparseArray<String> getColumnHash(Cursor c) {
        return super.getColumnHash(c);
    }

    /**
     * Columns are matched by name; a column with no case here leaves its field unset. The loaded
     * instance is then registered in the ActiveAndroid cache.
     */
    @Override public void loadFromCursor(Cursor cursor) {
        // Each entry pairs a cursor column index (the key) with its column name (the value); the
        // switch uses the name to choose the field and the index to read it.
        SparseArray<String> hash = super.getColumnHash(cursor);

        for (int i = 0; i < hash.size(); i++) {
            Integer         index       = hash.keyAt(i);

            switch (hash.valueAt(i)) {

                // Restores the internal row id, so later save and delete calls act on this loaded
                // row.
                case "Id"                :  this.setInternalId(cursor.getLong(index));       break;
                case "EnvelopeAlbumId"   :  this.envelopeAlbumId = cursor.getString(index);  break;
                case "Name"              :  this.name = cursor.getString(index);             break;
                case "Title"             :  this.title = cursor.getString(index);            break;
                case "CreatedAt"         :  this.createdAt = cursor.getString(index);        break;
                case "UpdatedAt"         :  this.updatedAt = cursor.getString(index);        break;
                case "UserIds"           :  this.userIds = cursor.getString(index);          break;
                case "PhotoIds"          :  this.photoIds = cursor.getString(index);         break;
                case "VideoIds"          :  this.videoIds = cursor.getString(index);         break;
                case "Total"             :  this.total = cursor.getInt(index);               break;
                case "EnvelopeId"        :  this.envelopeId = cursor.getString(index);       break;
            }
        }

        Cache.addEntity(this);
    }
}
