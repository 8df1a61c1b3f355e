/*
 * Holds one photo comment as Gson reads and writes it, each field tied to its snake_case JSON key
 * through @SerializedName and marked @Expose for Gson builders that only handle annotated fields.
 * Comments can also be built on the device through createTempComment rather than parsed from JSON.
 */
package com.brivora.shoto.GsonModels;

import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.TimeUtil;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CommentModelForFriend {

    @SerializedName("avatar")
    @Expose
    public String avatar;
    @SerializedName("created_at")
    @Expose
    public String createdAt;
    @SerializedName("id")
    @Expose
    public String id;
    @SerializedName("message")
    @Expose
    public String message;
    @SerializedName("owner_id")
    @Expose
    public String ownerId;
    @SerializedName("owner_type")
    @Expose
    public String ownerType;
    @SerializedName("photo_id")
    @Expose
    public String photoId;
    /**
     * Declared as Object, so Gson keeps whatever JSON value arrives here, whether string, number,
     * object or null, without forcing a type.
     */
    @SerializedName("social_user_id")
    @Expose
    public Object socialUserId;
    @SerializedName("source")
    @Expose
    public String source;
    @SerializedName("started_at")
    @Expose
    public String startedAt;
    @SerializedName("status")
    @Expose
    public String status;
    @SerializedName("updated_at")
    @Expose
    public String updatedAt;
    @SerializedName("user_id")
    @Expose
    public String userId;
    @SerializedName("username")
    @Expose
    public String username;

    /**
     * Fills only the text, the current time as startedAt, the id from Constants.user_id and the
     * name and avatar URL stored in PreferencesUtil; id, photoId, status and the other timestamps
     * stay null.
     */
    public static CommentModelForFriend createTempComment(String commentText) {
        CommentModelForFriend comment = new CommentModelForFriend();
        comment.message = commentText;
        comment.startedAt = TimeUtil.getISODate();
        comment.userId = Constants.user_id();
        comment.username = PreferencesUtil.getName();
        comment.avatar = PreferencesUtil.getAvatarUrl();
        return comment;
    }
}
