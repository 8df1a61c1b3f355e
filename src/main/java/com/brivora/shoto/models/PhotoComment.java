/*
 * Stores one comment on a photo or video as an ActiveAndroid row, keyed by the server id in
 * PhotoCommentId. Server data goes through updateOrCreate, and the asset queries choose the
 * PhotoId or VideoId column from the asset's type and order comments by StartedAt. A comment's
 * author is an app user (UserId) or a social user (SocialUserId), and getName resolves them in
 * that order. loadFromCursor replaces the library's column loading with a hand-written mapping, so
 * that mapping must cover every stored column.
 */
package com.brivora.shoto.models;

import android.database.Cursor;
import android.util.SparseArray;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.cache.SocialUserCache;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@Table(name = "PhotoComment")
public class PhotoComment extends Model {

    /**
     * REPLACE means that saving a duplicate PhotoCommentId replaces the old row rather than
     * failing.
     */
    @Column(name = "PhotoCommentId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public String photoCommentId;

    @Column(name = "CreatedAt")
    public String createdAt;

    @Column(name = "UpdatedAt")
    public String updatedAt;

    @Column(name = "UserId")
    public String userId;

    @Column(name = "PhotoId")
    public String photoId;

    @Column(name = "VideoId")
    public String videoId;

    @Column(name = "OwnerId")
    public String ownerId;

    @Column(name = "StartedAt")
    public String startedAt;

    @Column(name = "Status")
    public String status;

    @Column(name = "Message")
    public String message;

    // Normal social user

    @Column(name = "SocialUserId")
    public String socialUserId;

    /**
     * Builds an unsaved comment by the current user, stamped with the current ISO time. It has no
     * PhotoCommentId or asset id until those are set.
     */
    public static PhotoComment createTempComment(String message) {
        PhotoComment comment = new PhotoComment();
        comment.startedAt = TimeUtil.getISODate();
        comment.userId = Constants.user_id();
        comment.message = message;
        return comment;
    }

    /**
     * Fetches the row for the map's "id" or creates one, copies the map in, then sets
     * photoCommentId to that id and saves. new_record is only ever set to true and is never
     * cleared here.
     */
    public static PhotoComment updateOrCreate(Map<String, Object> data, final AtomicBoolean new_record) {

        String id = (String) data.get("id");

        PhotoComment comment = searchbyId(id);
        if (comment == null) {
            comment = new PhotoComment();
            new_record.set(true);
        }

        // parse through the values received

        JsonUtil.createFromHash(data, comment);
        comment.photoCommentId = id;
        comment.save();

        return comment;
    }

    /**
     * The flag starts true, so this overload cannot tell the caller whether a row was created.
     */
    public static PhotoComment updateOrCreate(Map<String, Object> data) {
        return updateOrCreate(data, new AtomicBoolean(true));
    }

    public static PhotoComment searchbyId(String id) {

        return new Select().from(PhotoComment.class).where("PhotoCommentId = ?", id).executeSingle();

    }

    /**
     * Returns comments oldest first by StartedAt. It gives an empty list, never null, for other
     * asset types or an empty result.
     */
    public static List<PhotoComment> getByAsset(AssetInterface asset) {
        List<PhotoComment> comments = null;

        if (asset instanceof Photo) {
            comments =  new Select().from(PhotoComment.class).where("PhotoId = ?", asset.getAssetId()).orderBy("StartedAt ASC").execute();
        } else if (asset instanceof Video) {
            comments =  new Select().from(PhotoComment.class).where("VideoId = ?", asset.getAssetId()).orderBy("StartedAt ASC").execute();
        }

        if (comments == null) {
            comments = new ArrayList<>();
        }
        return comments;
    }

    /**
     * Counts in SQL, where the ordering does not change the result. It returns 0 for other asset
     * types.
     */
    public static int getByAssetCount(AssetInterface asset) {

        if (asset instanceof Photo) {
            return  new Select().from(PhotoComment.class).where("PhotoId = ?", asset.getAssetId()).orderBy("StartedAt ASC").count();
        } else if (asset instanceof Video) {
            return  new Select().from(PhotoComment.class).where("VideoId = ?", asset.getAssetId()).orderBy("StartedAt ASC").count();
        }

        return 0;
    }

    public static List<PhotoComment> searchByUser(String user_id) {
        List<PhotoComment> comments =  new Select().from(PhotoComment.class).where("UserId = ?", user_id).execute();

        if (comments == null) {
            comments = new ArrayList<>();
        }
        return comments;
    }

    public Boolean isUsers() {
        // The null check means a comment without a userId, such as one from a social user, never
        // counts as the current user's.
        return userId != null && userId.equals(Constants.user_id());
    }

    public String getAssetId() {
        return photoId == null ? videoId : photoId;
    }

    /**
     * Resolves the author in this order: the current user gives "You". Any other userId is looked
     * up as a Friend, giving "Anonymous" when none matches, and socialUserId is not checked in
     * that case. Only without a userId is the social user tried, first from the local table and
     * then through fetchDetails. Every other case gives "Anonymous".
     */
    public String getName() {
        if (isUsers()) {
            return "You";
        }

        if (userId != null) {
            Friend friend = Friend.searchByOtherId(userId);
            if (friend == null)
                return "Anonymous";
            return friend.name;
        }

        if (socialUserId != null) {
            SocialUser socialUser = SocialUser.searchById(socialUserId);

            if (socialUser == null) {
                socialUser = SocialUser.fetchDetails(socialUserId);

                // Only a non-null result is cached, so a failed fetch is tried again on the next
                // call.
                if (socialUser != null) {
                    SocialUserCache.getInstance().put(socialUserId, socialUser);
                }
            }

            if (socialUser == null)
                return "Anonymous";
            return socialUser.fullName;
        }

        return "Anonymous";
    }

    public String getFormattedDate() {
        // Formats startedAt, which createTempComment fills with an ISO date.
        return TimeUtil.formatDateFromISOString(startedAt);
    }

    public void cleanDelete() {
        super.delete();
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        SparseArray<String> columnsMap = super.getColumnHash(cursor);

        for (int i = 0; i < columnsMap.size(); i++) {
            Integer columnIndex = columnsMap.keyAt(i);
            switch (columnsMap.valueAt(i)) {
                case "Id":
                    // "Id" is the library's internal row id, and setInternalId ties this object to
                    // its existing row.
                    setInternalId(cursor.getLong(columnIndex));
                    break;
                case "PhotoCommentId":
                    photoCommentId = cursor.getString(columnIndex);
                    break;
                case "CreatedAt":
                    createdAt = cursor.getString(columnIndex);
                    break;
                case "UpdatedAt":
                    updatedAt = cursor.getString(columnIndex);
                    break;
                case "UserId":
                    userId = cursor.getString(columnIndex);
                    break;
                case "PhotoId":
                    photoId = cursor.getString(columnIndex);
                    break;
                case "VideoId":
                    videoId = cursor.getString(columnIndex);
                    break;
                case "OwnerId":
                    ownerId = cursor.getString(columnIndex);
                    break;
                case "StartedAt":
                    startedAt = cursor.getString(columnIndex);
                    break;
                case "Status":
                    status = cursor.getString(columnIndex);
                    break;
                case "Message":
                    message = cursor.getString(columnIndex);
                    break;
                case "SocialUserId":
                    socialUserId = cursor.getString(columnIndex);
                    break;
            }
        }
        // Registers the loaded object in the library's entity cache once all columns are read.
        Cache.addEntity(this);
    }
}
