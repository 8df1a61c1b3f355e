/*
 * Builds a list entry that prompts the user to tag and share the faces found in an album.
 * setAsyncDetails starts a BriefTask on the list executor. Its getAssets supplies preview items,
 * the photos with the most faces first and then videos to fill the remaining slots, drawn from
 * every album of a trip or from the single album. Its doInBackground collects face groups from
 * valid faces-found notifications for the album and decides showTagShareFullView. The flag is true
 * when any face in those groups is untagged, or when the tagged users have fewer active shares of
 * the album than their number. That flag controls the action button's visibility and is passed to
 * the album screen.
 */
package com.brivora.shoto.views.listElements.albums;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.activeandroid.query.Select;
import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.models.Face;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.executors.ListElementExecutor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AlbumMatchUntaggedFacesElement extends AlbumMatchElement {
    /**
     * Starts true and is recomputed on each BriefTask run; the button is visible and the
     * tag-and-share view is requested only while it is true.
     */
    boolean showTagShareFullView = true;

    public AlbumMatchUntaggedFacesElement(Context context, boolean ignoreTrip, int cardPosition) {
        super(context, ignoreTrip, cardPosition);
    }

    @Override
    protected int getLayout() {
        // The card form and the timeline form use different layouts.
        if (showAsCard) {
            return R.layout.list_item_album_match_faces_timeline_card;
        }
        
        return R.layout.list_item_album_match_faces_timeline;
    }

    @Override
    protected void setAsyncDetails(String albumId) {
        // Cancels the task left from an earlier binding before starting a new one on the list
        // executor.
        if (briefTask != null) {
            briefTask.cancel(true);
            briefTask = null;
        }
        briefTask = new BriefTask(albumId);
        briefTask.executeOnExecutor(ListElementExecutor.getExecutor());
    }

    @Override
    protected void setupActionButton() {
        if (actionButton != null) {
            actionButton.setText(Util.getString(R.string.tag_and_share));
            actionButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendEvent();
                    openAlbumActivity(getContext(), true, false);
                }
            });
        }
    }

    @Override
    protected void sendEvent() {
        EventProperties properties = new EventProperties();
        properties.put("Type", "Tag & Share");
        // The Section property is sent only for the list form, not the card form.
        if (!showAsCard) {
            properties.put("Section", isRecentlyAdded ? "Recently Added" : "Tag & Share");
        }
        // A label set elsewhere is kept; otherwise one is picked from the display form and stored
        // for later taps.
        if (TextUtils.isEmpty(analyticsLabel)) {
            if (!showAsCard) {
                analyticsLabel = "allsuggestionscard";
            } else {
                analyticsLabel = "albummatchcard";
            }
        }

        AnalyticsLib.track(analyticsLabel, properties);
    }

    @Override
    protected void sendPhotosClickEvent() {
        if (showAsCard) {
             AnalyticsLib.track("allphotosactivitytab", new EventProperties("Type", "Tag & Share"));
        } else {
            AnalyticsLib.track("allphotosactivitytab");
        }
    }

    @Override
    protected void setExtraParams(Intent intent) {
        // The flag is sent whenever a trip or album is loaded, and omitted when neither is.
        if (trip != null) {
            intent.putExtra("showTagShareFullView", showTagShareFullView);
        } else if (album != null) {
            intent.putExtra("showTagShareFullView", showTagShareFullView);
        }
    }

    @Override
    protected void enableActionButton() {
        if (!showTagShareFullView) {
            actionButton.setVisibility(GONE);
        } else {
            actionButton.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void setAssets(List<AssetInterface> photos, int totalPhotos, int totalVideos) {
        super.setAssets(photos, totalPhotos, totalVideos);
        LogUtil.controlledLog("ZEUS", "setAssets total : " + (totalPhotos + totalVideos));
    }

    protected class BriefTask extends AlbumMatchElement.BriefTask {
        public BriefTask(String albumId) {
            super(albumId);
        }

        @Override
        protected List<AssetInterface> getAssets() {
            List<AssetInterface> result = new ArrayList<>();
            List<Photo> thisPhotos = new ArrayList<>();

            TripGroupDecorator decorator = null;

            // With a trip, previews come from every album in the trip's group through
            // TripGroupDecorator; otherwise they come from the single album.
            if (trip != null) {
                decorator = new TripGroupDecorator(trip);
            }

            if (decorator != null) {
                // ParamsList yields the album ids as String arrays, each used in its own IN query
                // limited to 3, so two arrays can collect up to six photos.
                ModelUtil.ParamsList paramsList = new ModelUtil.ParamsList(decorator.getAlbumIds());
                String where1 = "Status = '" + States.status.active.value() + "' AND UserId = '" + Constants.user_id() + "'";

                Iterator iterator = paramsList.iterator();
                while (iterator.hasNext()) {
                    String where = "AlbumId IN (" + ModelUtil.makeQuery((String[]) iterator.next()) + ")" + " AND " + where1;
                    List<Photo> photoList1 = new Select().from(Photo.class)
                            .where(where).orderBy("FaceCount DESC").limit(3).execute();
                    if (photoList1 != null) {
                        thisPhotos.addAll(photoList1);
                    }
                }
            } else {
                // Single album: up to three of the current user's active photos, those with the
                // most faces first.
                thisPhotos = new Select().from(Photo.class)
                        .where("AlbumId = ? AND Status = ? AND UserId = ?",
                                album.albumId, States.status.active.value(), Constants.user_id())
                        .orderBy("FaceCount DESC")
                        .limit(3)
                        .execute();
            }
            // A null query result is treated as no photos, so the size check below still works.
            if (thisPhotos == null)
                thisPhotos = new ArrayList<>();

            result.addAll(thisPhotos);

            // A cancelled task returns null instead of a partial list.
            if (isCancelling()) return null;

            int photoCount = thisPhotos.size();
            // Videos only fill the remaining slots; with 1 photo at most 2 are asked for. With 3
            // or more photos, which a trip can exceed, no video query runs, so 3 - photoCount
            // below is always positive.
            if (photoCount < 3) {
                List<Video> videoList = null;
                if (decorator != null) {
                    String where1 = "Status = '" + States.status.active.value() + "' AND UserId = '" + Constants.user_id() + "'";
                    videoList = ModelUtil.searchIn(Video.class, "AlbumId", where1,
                            new ModelUtil.ParamsList(decorator.getAlbumIds()), false, (3 - photoCount));

                } else {
                    // For a single album the newest videos are taken first.
                    videoList = new Select().from(Video.class)
                            .where("AlbumId = ? AND Status = ? AND UserId = ?",
                                    album.albumId, States.status.active.value(), Constants.user_id())
                            .orderBy("StartedAt DESC")
                            .limit((3 - photoCount))
                            .execute();
                }

                if (videoList != null) {
                    result.addAll(videoList);
                }
            }
            return result;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The base task's background work runs first; everything below reads album and then
            // writes the header fields.
            super.doInBackground(params);

            // Reads only notifications that are marked valid in UpdatedRecently, have the
            // faces_found kind and activity type, and target this album; their items serve as face
            // group ids.
            String where = "UpdatedRecently = '" + States.notificationState.valid.value() +
                    "' AND Kind = ? AND TargetId = ? AND Type = 'activity'";
            List<Notification> notifications = new Select().from(Notification.class)
                    .where(where, States.notificationType.faces_found.value(), album.albumId)
                    .execute();

            // A set merges group ids repeated across notifications.
            Set<String> groups = new HashSet<>();
            for (Notification n : notifications) {
                groups.addAll(JsonUtil.toSet(n.getItems()));
            }

            try {
                // Reset before the scan, so a failure early in the try leaves it false and the
                // button hidden.
                showTagShareFullView = false;

                String albumId = album.albumId;
                
                // Active photo ids of this album, used to count only the tagged faces that appear
                // in it.
                List<String> photoIds = ModelUtil.search(Photo.class, "PhotoId",
                        "Status = 'active' AND AlbumId = '" + albumId + "'", new String[0]);

                List<Face> faces = ModelUtil.searchIn(Face.class, "GroupId", "Status = 'active'", new ModelUtil.ParamsList(groups));

                Set<String> otherIds = new HashSet<>();
                Set<String> contactIds = new HashSet<>();

                // The first untagged face in the groups ends the scan with the flag true,
                // whichever photo it is on. Tagged faces on this album's photos are grouped by
                // identity, with an other id taking precedence over a contact id; tagged faces
                // elsewhere are ignored.
                for (Face face : faces) {
                    if (!face.isTagged()) {
                        showTagShareFullView = true;
                        break;
                    } else if (photoIds.contains(face.photoId) && !face.isOtherIdEmpty()) {
                        otherIds.add(face.otherId);
                    } else if (photoIds.contains(face.photoId) && !face.isContactIdEmpty()) {
                        contactIds.add(face.contactId);
                    }
                }

                // Contact-only tags do not change the result: with no other ids, isShared stays
                // false and the flag becomes true.
                if (!showTagShareFullView) {
                    boolean isShared = false;

                    if (!otherIds.isEmpty()) {
                        // check if already shared
                        List<String> shareIds = ModelUtil.getColumnIn(Share.class, "ShareId",
                                "OtherId", new ModelUtil.ParamsList(otherIds),
                                "Status = 'active' AND AlbumId ='" + album.albumId + "'");

                        // Shared when there are at least as many share rows as people. For
                        // example, 2 people with 2 shares counts as shared.
                        isShared = shareIds.size() >= otherIds.size();
                    }

                    showTagShareFullView = !isShared;
                }

            } catch (Exception e) {
                // Failures are reported, and the header below is still set.
                ExceptionHandler.sendException(e);
            }

            // The header is the same fixed title and the quoted album title, whatever the scan
            // decided.
            headerTitle = Util.getString(R.string.face_found_match_title);
            headerSubtitle = "\"" + album.getTitle() + "\"";

            return null;
        }
    }

}
