/*
 * Contract for an album. It covers identity and titles, user, invitee and contributor id sets, a
 * formatted date range, and boxed Boolean flags for just-taken, invited and shared. It also
 * exposes asset, photo and video counts, either in total, per social user id, or as per-user maps.
 * Because the flags are boxed Boolean, an implementation may return null, and unboxing that null
 * throws a NullPointerException.
 */
package com.brivora.shoto.interfaces;

import android.text.SpannableString;

import com.brivora.shoto.models.Share;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public interface AlbumInterface {
    List<String> userIds();
    Set<String> getInvitedList();
    String getName();
    String getRawTitle();
    String getTargetId();

    String generateCode();

    String getFirstAlbumId();

    String getTitle();
    /**
     * The int colour is passed in by the caller and is not fixed by the album, so the same album
     * can render its subtitle in different colours.
     */
    SpannableString getSubtitle(int subtitleCustomColor);

    Set<String> contributors();

    String getFormattedDateRange();

    Boolean isJustTaken();

    Boolean invited();

    Boolean shared();

    int getAssetCount();
    int getPhotoCount();
    int getVideoCount();

    /**
     * Per-user counts. negation is a boxed Boolean, so null can be passed; implementers decide
     * how to treat it.
     */
    int getPhotoCount(String socialUserId, Boolean negation);
    int getVideoCount(String socialUserId, Boolean negation);
    int getAssetCount(String socialUserId, Boolean negation);

    /**
     * The maps are keyed by user id, and get on an absent id returns null rather than 0. Unboxing
     * that result directly into an int then throws.
     */
    HashMap<String, Integer> getVideoCountByUser();
    HashMap<String, Integer> getPhotoCountByUser();

    List<Share> getAllShares();
}
