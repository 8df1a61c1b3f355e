/*
 * Opens the single-image screen for a tapped asset, passing it either a caller-supplied asset list
 * through the global cache or id lists and a start position built from a feed's mixed list of
 * items. Feed items are walked in order: photo and video entries are counted directly, and string
 * keys marked as collapsed are resolved through collapseWrappers and mapHasCollapsedPhotos into
 * the assets they stand for. getKeyFromObject maps several model types to their id strings.
 */
package com.brivora.shoto.lib.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.brivora.shoto.SingleImageActivity;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.ReceivedPhotoOnClickInterface;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.EnvelopeAlbum;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.SocialUser;
import com.brivora.shoto.models.Video;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OpenAssetHelper {
    /**
     * Does nothing when assetTapped is null. When passedInSingleImageViewAssets is given, the feed
     * is not scanned and no position or id list extras are set; the tapped id, reverse flag,
     * envelope id and cover-photo flag are added in both cases.
     */
    public static void openAsset(Context context,
                                 AssetInterface assetTapped,
                                 List<String>  albumIds,
                                 HashArrayList<String, String> albumMembershipAlbumsUsers,
                                 Boolean isTrip, final ReceivedPhotoOnClickInterface onClickInterface,
                                 List<Object> objects,
                                 Map<Object, Util.ExpandFilterWrapper> collapseWrappers,
                                 HashArrayList<Object, AssetInterface> mapHasCollapsedPhotos,
                                 boolean reverse,
                                 String envelopeId,
                                 List<AssetInterface> passedInSingleImageViewAssets) {

        if (assetTapped == null) {
            return;
        }

        if (!TextUtils.isEmpty(assetTapped.getAlbumId())) {
            albumIds.contains(assetTapped.getAlbumId());
        }

        if (albumMembershipAlbumsUsers.containsKey(assetTapped.getAlbumId()) && !TextUtils.isEmpty(assetTapped.getUserId())) {
            albumMembershipAlbumsUsers.get(assetTapped.getAlbumId()).contains(assetTapped.getUserId());
        }

        List<String> photoIdList = new ArrayList<>();
        List<String> videoIdList = new ArrayList<>();
        String photoId = assetTapped.getAssetId();

        Intent intent = new Intent(context, SingleImageActivity.class);

        // Stays 0 when the tapped asset is not found, so the screen opens at the first asset.
        int currentIdx = 0;
        // Position among assets only, counting expanded collapsed assets too.
        int assetIndex = 0;

        if (passedInSingleImageViewAssets != null) {
            GlobalCache.getInstance().setSingleImageViewAssets(passedInSingleImageViewAssets);
        } else {

            // Example: objects [photo A, a header, a collapsed key holding videos V1 and V2, photo
            // B] with B tapped give photoIds [A, B], videoIds [V1, V2] and position 3, because
            // non-asset items are skipped and each collapsed asset counts.
            for (int i = 0; i < objects.size(); i++) {
                Object object = objects.get(i);

                if (object instanceof AssetInterface) {
                    AssetInterface element = (AssetInterface)object;
                    String assetId = element.getAssetId();

                    if (element instanceof Photo) {
                        photoIdList.add(assetId);
                        if (assetTapped.getAssetId().equals(assetId)) {
                            currentIdx = assetIndex;
                        }
                    } else if (element instanceof Video) {
                        videoIdList.add(assetId);
                        if (assetTapped.getAssetId().equals(assetId)) {
                            currentIdx = assetIndex;
                        }
                    }
                    // The index advances for every asset, so the position counts photos and videos
                    // together even though their ids go into separate lists; an asset that is
                    // neither type still takes a slot.
                    assetIndex++;
                } else if (object instanceof Long || object instanceof String) {
                    if (object instanceof String) {
                        String storedKey = (String)object;
                        // Both prefixes reduce to the same key form, so COLLAPSED_PHOTO_x and
                        // COLLAPSED_VIDEO_x both look up COLLAPSED_x in collapseWrappers.
                        if (storedKey.startsWith("COLLAPSED_PHOTO")) {
                            storedKey = storedKey.replace("_PHOTO","");
                        } else if (storedKey.startsWith("COLLAPSED_VIDEO")) {
                            storedKey = storedKey.replace("_VIDEO","");
                        }

                        // A collapsed entry stands for all of its assets.
                        Util.ExpandFilterWrapper wrapper = collapseWrappers.get(storedKey);
                        // A key with no wrapper, or a wrapper with no stored asset list,
                        // contributes no assets and does not move the index.
                        if (wrapper != null) {
                            List<AssetInterface> assets = mapHasCollapsedPhotos.get(wrapper.getId());
                            if (assets != null) {
                                for (AssetInterface item : assets) {
                                    String assetId = item.getAssetId();

                                    if (item instanceof Photo) {
                                        photoIdList.add(assetId);
                                        if (assetTapped.getAssetId().equals(assetId)) {
                                            currentIdx = assetIndex;
                                        }
                                    } else if (item instanceof Video) {
                                        videoIdList.add(assetId);
                                        if (assetTapped.getAssetId().equals(assetId)) {
                                            currentIdx = assetIndex;
                                        }
                                    }
                                    assetIndex++;
                                }
                            }
                        }
                    }
                }
            }

            // These extras are set only when the list was built here from objects.
            intent.putExtra(States.extras.currentPosition.value(), currentIdx);
            intent.putExtra(States.extras.photoIds.value(), photoIdList.toArray(new String[photoIdList.size()]));
            intent.putExtra(States.extras.videoIds.value(), videoIdList.toArray(new String[videoIdList.size()]));
        }

        intent.putExtra(States.extras.currentPhotoId.value(), photoId);

        if (reverse) {
            intent.putExtra(States.extras.reverse.value(), true);
        }

        if (envelopeId != null && !envelopeId.isEmpty()) {
            intent.putExtra(States.extras.envelopeId.value(), envelopeId);
        }

        // Set on every launch from this helper.
        intent.putExtra("forceHideSetAsCoverPhoto", true);

        context.startActivity(intent);
    }

    /**
     * Gives the id field of a Friend (otherId), Album, EnvelopeAlbum, Notification or SocialUser;
     * any other type, null included, gives an empty string, and a matched object still yields null
     * if its id field is null.
     */
    public static String getKeyFromObject(Object object) {
        String key = "";
        if (object instanceof Friend) {
            Friend friend = (Friend)object;
            key = friend.otherId;
        } else if (object instanceof Album) {
            Album currentAlbum = (Album)object;
            key = currentAlbum.albumId;
        } else if (object instanceof EnvelopeAlbum) {
            EnvelopeAlbum envelopeAlbum = (EnvelopeAlbum)object;
            key = envelopeAlbum.envelopeAlbumId;
        } else if (object instanceof Notification) {
            Notification notification = (Notification)object;
            key = notification.notificationId;
        } else if (object instanceof SocialUser) {
            SocialUser socialUser = (SocialUser)object;
            key = socialUser.socialUserId;
        }
        return key;
    }
}
