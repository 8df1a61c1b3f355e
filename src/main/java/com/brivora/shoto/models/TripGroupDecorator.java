/*
 * Wraps a Trip as an AlbumGroup over the trip's album ids so AlbumInterface code can treat the
 * trip like an album. The display name comes from the trip's stored names, or else from the most
 * common place among its albums. Cover media and per-user photo and video counts are queried
 * across all the trip's albums. Recommended friends are active Friend rows for recommended shares
 * on the given albums whose other user is not already in the trip's other ids.
 */
package com.brivora.shoto.models;

import android.database.Cursor;
import android.text.SpannableString;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.util.Base62Util;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class TripGroupDecorator extends AlbumGroup implements AlbumInterface {
    /**
     * The id set given to super is captured at construction, while the count queries and
     * getFirstAlbumId read the trip's album ids again on every call.
     */
    Trip trip;

    public TripGroupDecorator(Trip trip) {
        super(trip.getAlbumIds());
        this.trip = trip;
    }

    /**
     * The trip row must exist, since a null search result fails in the other constructor.
     */
    public TripGroupDecorator(String tripId) {
        this(Trip.searchById(tripId));
    }

    public String getTripId() {
        return this.trip.tripId;
    }

    public Trip getTrip() {
        return this.trip;
    }

    @Override
    public Boolean shared() {
        return false;
    }

    @Override
    public Boolean invited() {
        return this.trip.invited();
    }

    @Override
    public Boolean isJustTaken() {
        return false;
    }

    @Override
    public String getFormattedDateRange() {
        return this.trip.getDateRange();
    }

    @Override
    public String getRawTitle() {
        return getName();
    }

    @Override
    public String getTitle() {
        return getName();
    }

    /**
     * Returns the stored title even when it is empty; only a null title falls back to the derived
     * name.
     */
    public String getTripTitle() {
        return this.trip.title != null ? this.trip.title : getName();
    }

    /**
     * Uses the first stored name; otherwise counts the part before the first comma of each album
     * name, skipping the localized "somewhere" text, and returns the most frequent place. Example:
     * "Rome, Italy", "Rome, Italy", "Paris, France" gives "Rome". No albums gives an empty string;
     * an exception is reported and gives null.
     */
    @Override
    public String getName() {
        try {
            if (this.trip.names != null && this.trip.getNames()
                    .length() > 0) {
                return this.trip.getNames()
                        .getString(0);
            } else {
                List<Album> albums = getAlbums();
                String majorityPlace = "";
                int praticipationCount = 0;
                HashMap<String, Integer> places = new HashMap<>();

                String somewhereUntranslated = Util.getString(R.string.somewhere);

                for (Album album : albums) {
                    String curPlace = StringUtil.stringSplit(album.getName(), ",")
                            .get(0);
                    if (!curPlace.equals(somewhereUntranslated)) {
                        Integer count = places.get(curPlace);
                        count = count == null ? 0 : count;
                        places.put(curPlace, ++count);
                    }
                }

                for (Map.Entry<String, Integer> entry : places.entrySet()) {
                    Integer curCount = entry.getValue();
                    // Strict comparison keeps the first leader found in HashMap iteration order
                    // when counts tie, and that order is not the album order.
                    if (curCount > praticipationCount) {
                        majorityPlace = entry.getKey();
                        praticipationCount = curCount;
                    }
                }
                return majorityPlace;
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
        return null;
    }

    /**
     * Joins names with ", " and a final " & ", e.g. ["Rome","Paris","Oslo"] gives "Rome, Paris &
     * Oslo"; an empty array falls back to getName.
     */
    public String getFullName() {
        JSONArray names = this.trip.getNames();
        String result = "";
        try {
            for (int i = 0; i < names.length(); i++) {
                if (i != 0) {
                    result += i == names.length() - 1 ? " & " : ", ";
                }
                result += names.getString(i);
            }
        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
        }
        return result.isEmpty() ? getName() : result;
    }

    @Override
    public SpannableString getSubtitle(int count) {
        // Singular only when count is exactly 1; 0 uses the plural string.
        String subtitle = getName() + " " + Util.getString(R.string.dot) + " " + count + " " + Util.getString(count == 1 ? R.string.photo : R.string.photos);
        return new SpannableString(subtitle);
    }

    /**
     * Returns an empty list early when there are no albums or no recommended shares; recommended
     * users already in the trip's other ids are skipped, and the remaining ids are loaded as
     * active Friend rows.
     */
    @Override
    public List<Model> getRecommendedFriends(List<Album> albums) {
        List<Model> friends = new ArrayList<>();
        Set<String > albumIds = new HashSet<>();
        for (Album album : albums) {
            albumIds.add(album.albumId);
        }
        if (albumIds.isEmpty()) {
            return friends;
        }
        List<Share> shares = ModelUtil.searchIn(Share.class, "AlbumId", "Status = 'recommended'", new ModelUtil.ParamsList(albumIds));
        if (shares.isEmpty()) {
            return friends;
        }

        Set<String> friendsToFetch = new HashSet<>();

        Set<String> existingFriends = this.trip.getOtherIds();
        for (Object m : shares) {
            Share s = (Share) m;

            if (!existingFriends.contains(s.otherId)) {
                friendsToFetch.add(s.otherId);
            }
        }

        return (List) ModelUtil.searchIn(Friend.class, "OtherId", "Status = 'active'", new ModelUtil.ParamsList(friendsToFetch));
    }

    /**
     * Newest active photo across the group's albums, or null when there is none; album ids go
     * through ModelUtil.makeSafeQuery while the status is bound.
     */
    @Override
    public Photo getCoverPhoto() {
        return new Select()
                .from(Photo.class)
                .where("Status = ? AND AlbumId IN (" + ModelUtil.makeSafeQuery(this.albumIds.toArray(new String[this.albumIds.size()])) + ")", States.status.active.value())
                .orderBy("StartedAt DESC")
                .executeSingle();
    }

    /**
     * Same query as getCoverPhoto, against the Video table.
     */
    @Override
    public Video getCoverVideo2() {
        return new Select()
                .from(Video.class)
                .where("Status = ? AND AlbumId IN (" + ModelUtil.makeSafeQuery(this.albumIds.toArray(new String[this.albumIds.size()])) + ")", States.status.active.value())
                .orderBy("StartedAt DESC")
                .executeSingle();
    }

    @Override
    public Set<String> getInvitedList() {
        return this.trip.getOtherIds();
    }

    /**
     * One map entry per user with matching photos, so users with none are absent; rows with
     * Network 6 are excluded and the cursor is closed after reading.
     */
    @Override
    public HashMap<String, Integer> getPhotoCountByUser() {
        HashMap<String, Integer> photos = new HashMap<>();
        String[] albumIdArgs = albumIdArgs(this.trip.getAlbumIdsJSON());
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery("SELECT UserId, COUNT(*) FROM Photo WHERE Status = 'active' AND Network != 6 AND AlbumId IN(" + placeholders(albumIdArgs.length) + ") GROUP BY UserId", albumIdArgs);
        // make sure that we got results
        if (cursor != null && cursor.getCount() > 0) {
            // The cursor starts before its first row, and the count check guarantees the do-while
            // body sees a row.
            cursor.moveToFirst();
            do {
                photos.put(cursor.getString(0), cursor.getInt(1));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return photos;
    }

    /**
     * Same grouping as getPhotoCountByUser, against the Video table.
     */
    @Override
    public HashMap<String, Integer> getVideoCountByUser() {
        HashMap<String, Integer> videos = new HashMap<>();
        String[] albumIdArgs = albumIdArgs(this.trip.getAlbumIdsJSON());
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery("SELECT UserId, COUNT(*) FROM Video WHERE Status = 'active' AND Network != 6 AND AlbumId IN(" + placeholders(albumIdArgs.length) + ") GROUP BY UserId", albumIdArgs);
        // make sure that we got results
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                videos.put(cursor.getString(0), cursor.getInt(1));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return videos;
    }

    @Override
    public String generateCode() {
        // The share code is derived only from the trip id, so the same trip always gives the same
        // code.
        return Base62Util.fromString(this.trip.tripId);
    }

    @Override
    public String getTargetId() { return this.trip.tripId; }

    @Override
    public String getFirstAlbumId() {
        // Returns the first id in the parsed set's iteration order; a trip with no albums makes
        // next() throw NoSuchElementException.
        return this.trip.getAlbumIds().iterator().next();
    }

    public String getUserId() {
        return this.trip.userId;
    }

    /**
     * Converts each entry with optString so every id is bound as text.
     */
    private static String[] albumIdArgs(JSONArray ids) {
        String[] args = new String[ids.length()];
        for (int i = 0; i < ids.length(); i++) {
            args[i] = ids.optString(i);
        }
        return args;
    }

    /**
     * Produces one "?" per bound id, e.g. 2 gives "?,?", so the IN list length matches
     * albumIdArgs.
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        return sb.toString();
    }
}
