/*
 * Contract for one media asset. It covers ids for the asset, album and owners, dates, location in
 * three forms, status and privacy tests against States enums, and deleted, hidden and shared
 * flags. It also covers per-size paths and URLs, upload and download metadata as JSON, and like
 * and favourite state. Most predicates return boxed Boolean, so callers that unbox a null result
 * get a NullPointerException.
 */
package com.brivora.shoto.interfaces;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.views.images.BaseImageView;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

public interface AssetInterface {
    String getAssetId();
    String getMediaType();
    Integer getLocalId();
    String getStatus();
    JSONObject getPermissions();
    Album getAlbum();
    void setAlbum(Album album);
    String getAlbumId();
    String getUserId();
    String getSocialUserId();
    String getStartedAt();
    String getCreatedAt();
    String getName();
    Integer getExternal();
    Integer getNetwork();
    String getNetworkSubtype();
    /**
     * Location is offered in three shapes here and below: an Android Location, a Maps LatLng, and
     * a raw JSONArray.
     */
    Location getLocationPoint();
    LatLng getLocationPair();
    JSONArray getLocation();
    String getPrivacy();
    int getViews();

    String getFormattedDate();

    Boolean deleted();
    Boolean hidden();
    Boolean shared();

    String getMediumPath();
    String getLargePath();
    String getRichMediaPath();
    String getThumbnailPath();

    Boolean existsOnStorage();

    String getUploadKey(String key);

    Boolean isPublic();
    Boolean isSocialUsers();
    Boolean isUsers();

    /**
     * Each setter is paired with a Boolean test against one enum constant, both here for status
     * and below for privacy.
     */
    void setStatus(States.status s);
    Boolean status(States.status s);

    void setPrivacy(States.privacy p);

    Boolean privacy(States.privacy p);
    Boolean isJustTaken();

    void update(Map<String, Object> object);
    void setExternal(Integer external);

    JSONObject getUploadParams();

    Boolean missingUploadData();

    /**
     * An AtomicReference is mutable, so an implementation can write a size back into it for the
     * caller alongside the returned URL.
     */
    String getUrl(BaseImageView.size size, AtomicReference<BaseImageView.size> baseImageViewSize);

    String getUrl(BaseImageView.size size);
    String getUploadUrl(BaseImageView.size size);
    String getRemoteDownload(BaseImageView.size deviceSize, AtomicReference<BaseImageView.size> baseImageViewSize);

    JSONObject getUploadInfo();

    void cleanDelete();
    /**
     * Upload info can be set one key at a time through a States.AssetKeys value, or all at once
     * from a JSONObject.
     */
    void setUploadInfo(States.AssetKeys assetKeys, Object value);
    void setUploadInfo(JSONObject object);

    Boolean isDownloadable();
    Boolean downloadable();

    JSONObject getDownloadInfo();

    void setDownloadInfo(JSONObject downloadInfo);

    void hide();
    void unHide();

    void setTempLiked(Boolean liked);
    Boolean isTempLiked();
    Boolean isLikedByUser();
    void setFavourite(Boolean favourite, boolean withRefresh);
    Boolean isFavourite();

    void setLocalId();

    /**
     * Upload checks are split per size (large, medium, thumbnail), and there is also a separate
     * overall uploaded test.
     */
    Boolean uploadedLarge();
    Boolean uploadedMedium();
    Boolean uploadedThumbnail();

    Boolean uploaded();
}
