/*
 * Holds one photo like as Gson maps it, each field bound to its snake_case JSON key and marked
 * @Expose. It has no behaviour of its own and carries the comment model's user and timestamp
 * fields without the message, owner or social-user fields.
 */
package com.brivora.shoto.GsonModels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LikeModelForFriend {

    @SerializedName("avatar")
    @Expose
    public String avatar;
    @SerializedName("created_at")
    @Expose
    public String createdAt;
    @SerializedName("id")
    @Expose
    public String id;
    @SerializedName("photo_id")
    @Expose
    public String photoId;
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

}
