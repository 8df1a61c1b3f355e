/*
 * Stores one like on a photo or a video as an ActiveAndroid row, keyed by the server id in LikeId,
 * and answers questions about it for the current user. Server data enters through updateOrCreate,
 * which reuses the existing row for that id or makes a new one. The asset queries pick the PhotoId
 * or VideoId column by checking whether the asset is a Photo or a Video. The "liked by me" checks
 * and the like text compare UserId with Constants.user_id(), so they depend on that value.
 */
package com.brivora.shoto.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@Table(name = "Like")
public class Like extends Model {

    /**
     * Unique with REPLACE means that saving a row with a LikeId that already exists makes SQLite
     * replace the old row instead of failing.
     */
    @Column(name = "LikeId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public String likeId;

    @Column(name = "VideoId")
    public String videoId;

    @Column(name = "PhotoId")
    public String photoId;

    @Column(name = "UserId")
    public String userId;

    @Column(name = "CreatedAt")
    public String createdAt;

    @Column(name = "UpdatedAt")
    public String updatedAt;

    @Column(name = "StartedAt")
    public String startedAt;

    @Column(name = "Status")
    public String status;

    /**
     * Looks up the row by the map's "id" entry, fills it from the map and saves it. new_record is
     * set to true only when no row existed and is left unchanged otherwise, so a caller must pass
     * a flag that starts false to learn whether a row was created.
     */
    public static Like updateOrCreate(Map<String, Object> data, final AtomicBoolean new_record) {

        String id = (String) data.get("id");

        Like like = searchbyId(id);
        if (like == null) {
            like = new Like();
            new_record.set(true);
        }

        JsonUtil.createFromHash(data, like);
        // likeId is assigned after the map copy, so the saved row carries the lookup id whatever
        // the copy put in that field.
        like.likeId = id;
        like.save();

        return like;
        
    }

    /**
     * Passes a flag that is already true, so this overload cannot report a new row apart from an
     * updated one.
     */
    public static Like updateOrCreate(Map<String, Object> data) {
        return updateOrCreate(data, new AtomicBoolean(true));
    }

    /**
     * Returns the first matching row, or null when none exists.
     */
    public static Like searchbyId(String id) {

        return new Select().from(Like.class).where("LikeId = ?", id).executeSingle();

    }

    /**
     * Matches only rows whose Status is "active". An asset that is neither a Photo nor a Video
     * gives false without a query.
     */
    public static Boolean likedByMe(AssetInterface asset) {
        if (asset instanceof Photo) {
            return new Select().from(Like.class).where("PhotoId = ? AND Status = ? AND UserId = ?", asset.getAssetId(), "active", Constants.user_id()).exists();
        } else if (asset instanceof Video) {
            return new Select().from(Like.class).where("VideoId = ? AND Status = ? AND UserId = ?", asset.getAssetId(), "active", Constants.user_id()).exists();
        }
        return false;
    }

    /**
     * Works on an in-memory list, unlike the asset overload, and does not filter by Status. It
     * stops at the first like by the current user.
     */
    public static Boolean likedByMe(List<Like> likes) {
        Boolean result = false;

        for (Like like : likes) {
            if (like.userId.equals(Constants.user_id())) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Chooses a string from the count and from whether the current user is among the likers. For
     * example, three likes that include the user's give photo_comments_you_many with "2", the
     * number of other likers, while three likes by others give photo_comments_many with "3".
     */
    public static String getLikeText(List<Like> likes) {
        String text;
        int likeCount = likes.size();

        if (likeCount == 0) {
            text = Util.getString(R.string.photo_comments_first);
        } else if (likedByMe(likes)) {
            if (likeCount == 1) {
                text = Util.getString(R.string.photo_comments_you);
            } else if (likeCount == 2) {
                text = Util.getString(R.string.photo_comments_you_one);
            } else {
                text = Util.getString(R.string.photo_comments_you_many, "" + (likeCount - 1));
            }
        } else {
            if (likeCount > 1) {
                text = Util.getString(R.string.photo_comments_many, "" + likeCount);
            } else {
                text = Util.getString(R.string.photo_comments_one);
            }
        }

        return text;

    }

    /**
     * Unlike likedByMe, this does not filter by Status, so it can return an inactive like. It
     * returns null for other asset types or when no row matches.
     */
    public static Like getMyLike(AssetInterface asset) {
        if (asset instanceof Photo) {
            return new Select().from(Like.class).where("PhotoId = ? AND UserId = ?", asset.getAssetId(), Constants.user_id()).executeSingle();
        } else if (asset instanceof Video) {
            return new Select().from(Like.class).where("VideoId = ? AND UserId = ?", asset.getAssetId(), Constants.user_id()).executeSingle();
        }
        return null;
    }

    /**
     * Never returns null: other asset types or a null query result become an empty list.
     */
    public static List<Like> getByAsset(AssetInterface asset) {
        List<Like> likes = null;

        if (asset instanceof Photo) {
            likes = new Select().from(Like.class).where("PhotoId = ?", asset.getAssetId()).execute();
        } else if (asset instanceof Video) {
            likes = new Select().from(Like.class).where("VideoId = ?", asset.getAssetId()).execute();
        }

        if (likes == null) {
            likes = new ArrayList<>();
        }
        return likes;
    }

    /**
     * Same lookup as getByAsset, but limited to Status "active".
     */
    public static List<Like> getActiveByAsset(AssetInterface asset) {
        List<Like> likes = null;

        if (asset instanceof Photo) {
            likes = new Select().from(Like.class).where("PhotoId = ? AND Status = ?", asset.getAssetId(), "active").execute();
        } else if (asset instanceof Video) {
            likes = new Select().from(Like.class).where("VideoId = ? AND Status = ?", asset.getAssetId(), "active").execute();
        }

        if (likes == null) {
            likes = new ArrayList<>();
        }
        return likes;
    }

    /**
     * Counts in SQL without loading any rows, and gives 0 for assets that are neither a Photo nor
     * a Video.
     */
    public static int getActiveByAssetCount(AssetInterface asset) {
        if (asset instanceof Photo) {
            return new Select().from(Like.class).where("PhotoId = ? AND Status = ?", asset.getAssetId(), "active").count();
        } else if (asset instanceof Video) {
            return new Select().from(Like.class).where("VideoId = ? AND Status = ?", asset.getAssetId(), "active").count();
        }

        return 0;
    }

    public static List<Like> searchByUser(String user_id) {
        List<Like> likes =  new Select().from(Like.class).where("UserId = ?", user_id).execute();

        if (likes == null) {
            likes = new ArrayList<>();
        }
        return likes;
    }

    public Boolean isUsers() {
        return userId.equals(Constants.user_id());
    }

    public String getAssetId() {
        // Prefers photoId and falls back to videoId only when photoId is null.
        return photoId == null ? videoId : photoId;
    }

    public Friend getFriend() {
        return Friend.searchByOtherId(userId);
    }

    public void cleanDelete() {
        // Calls the base Model.delete directly to remove this row.
        super.delete();
    }
}
