/*
 * Stores a photos request as an ActiveAndroid row: the sender (UserId), another user id, a request
 * type and a target given by type and id. The target type tells album requests from trip requests,
 * and createdAt is stamped when the object is built.
 */
package com.brivora.shoto.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.util.TimeUtil;

import java.util.List;

@Table(name = "PhotosRequest")
public class PhotosRequest extends Model {

    @Column(name = "RequestType")
    public String requestType;

    // User who send the request
    @Column(name = "UserId")
    public String userId;

    @Column(name = "OtherId")
    public String otherId;

    @Column(name = "TargetType")
    public String targetType;

    @Column(name = "TargetId")
    public String targetId;

    @Column(name = "RequestedAt")
    public String requestedAt;

    // Record creation time
    @Column(name = "CreatedAt")
    public String createdAt = TimeUtil.getISODate();

    /**
     * The field initializer stamps createdAt with the current time on every construction, and
     * values loaded from the table then overwrite it.
     */
    public PhotosRequest() {
    }

    public PhotosRequest(String requestType, String userId, String otherId,
                         String targetType, String targetId) {

        // Calling this() keeps the same initialization path as the no-argument constructor.
        this();
        this.requestType = requestType;
        this.userId = userId;
        this.otherId = otherId;
        this.targetType = targetType;
        this.targetId = targetId;
    }

    /**
     * requestedAt is not set by the constructor and stays null until this is called.
     */
    public void setRequestedAt(String requestedAt) {
        this.requestedAt = requestedAt;
    }

    public boolean isAlbumRequest() {
        // The comparison handles null, so a null targetType is neither an album nor a trip
        // request.
        return targetType != null && targetType.equals(States.targetType.album.value());
    }

    public boolean isTripRequest() {
        return targetType != null && targetType.equals(States.targetType.trip.value());
    }

    /**
     * Looks up by the library's internal row id, not by a server id, and returns null when no row
     * matches.
     */
    public static PhotosRequest searchById(Long id) {
        return new Select().from(PhotosRequest.class).where("Id = ?", id).executeSingle();
    }

    public static List<PhotosRequest> getAll() {
        return new Select().from(PhotosRequest.class).execute();
    }
}
