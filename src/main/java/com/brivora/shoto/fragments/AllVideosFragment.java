/*
 * Builds the video-only library list on a background task and hands it to the inherited adapter
 * methods on the main thread. getData starts from active or just-taken videos and drops those
 * listed in active envelopes unless the current user created them. It then drops videos without an
 * album and, depending on a Split variable, videos from other users. Videos the presenter reports
 * as new go into a leading "new_assets" group, and the rest are sorted newest first into date
 * sections. getData and getAlbumsData share the inherited currentlyFetching flag: each sets it
 * before starting its task and clears it in onPostExecute, and any call made while it is set
 * returns at once.
 */
package com.brivora.shoto.fragments;

import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.split.Split;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.SortUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.presenter.libraryFragment.AllPhotosFragmentPresenter;
import com.brivora.shoto.presenter.libraryFragment.AllVideosFragmentPresenter;
import com.brivora.shoto.threads.queues.executors.TimelineExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AllVideosFragment extends AllPhotosFragment {


    @Override
    protected boolean getFirstTimeLoaderSetting() {
        // The "all_videos" key keeps this tab's first-load flag apart from the "camera" and
        // "favourite" tabs.
        return PreferencesUtil.getLibraryListLoadingShown("all_videos");
    }

    @Override
    protected void setFirstTimeLoaderSetting(boolean firstTimeLoading) {
        PreferencesUtil.setLibraryListLoadingShown("all_videos", firstTimeLoading);
    }

    @Override
    protected void setupEmptyView() {
        emptyView.setupForAllVideos();
    }


    @Override
    public void getData() {
        // The flag is cleared only in onPostExecute, so every call made before the running task
        // finishes is dropped, not queued.
        if(currentlyFetching.get()) return;
        currentlyFetching.set(true);
        new VoidTask() {
            // These task fields are filled in doInBackground and read in onPostExecute;
            // sortedPhotosList stays null until doInBackground assigns it.
            HashArrayList<Object, AssetInterface> sortedPhotosList;
            List<Object> photosSortKeys = new ArrayList<>();
            List<String> albumsIdsReceived = new ArrayList<>();
            HashArrayList<String, String> sharedAlbumIdToFriendIdsHash = new HashArrayList<>();
            // Stays false, and the received-album lists stay empty, unless the Split check below
            // turns hiding on.
            boolean shouldHideReceived = false;
            List<AssetInterface> toBeShownAssets = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... voids) {
                // With 0 passed as the default, hiding is on for every value except exactly 1, so
                // 0 or 2 both hide received videos.
                shouldHideReceived = Split
                        .getInstance()
                        .getVariable("number:show_received_photos_before_share", Integer.valueOf(0)).intValue() != 1;

                if (shouldHideReceived) {

                    // Subquery that is true when the album holds an active video uploaded by
                    // someone other than the current user.
                    String otherUsersVideos = "EXISTS (SELECT Id FROM Video WHERE Video.AlbumId = Album.AlbumId AND Video.Status = 'active' AND Video.UserId != '" + Constants.user_id() + "')";
                    // Received albums are invited, active albums that contain such a video from
                    // another user.
                    String receivedAlbums = "(Album.Invited IS NOT NULL AND Album.Invited = 1) AND Status = '" + States.status.active.value() + "' AND (" + otherUsersVideos + ")";
                    // Albums the user was not invited to that are active and hold at least one
                    // active video of the user's own whose Network is not 6.
                    String filledSharedAlbums = "(Invited IS NULL OR Invited = 0) AND Album.Status = 'active' AND (EXISTS (SELECT Id FROM Video WHERE Video.AlbumId = Album.AlbumId AND Video.Network != 6 AND Video.Status = 'active' AND Video.UserId = '" + Constants.user_id() + "'))";
                    List<String> notReceivedAlbums = ModelUtil.search(Album.class, "AlbumId", filledSharedAlbums);
                    albumsIdsReceived = ModelUtil.search(Album.class, "AlbumId", receivedAlbums);
                    // An album found by both queries is treated as received, so it never also
                    // counts as not received.
                    notReceivedAlbums.removeAll(albumsIdsReceived);
                    String activeStatus = States.status.active.value();
                    // For the remaining albums, active shares created as "recommended" record each
                    // album's otherId under that albumId, and the loop below checks uploaders
                    // against them.
                    List<Share> notReceivedSharedAlbums = ModelUtil.searchIn(Share.class, "AlbumId", "Status = '" + activeStatus + "' AND CreatedStatus = 'recommended'", new ModelUtil.ParamsList(notReceivedAlbums));
                    for (Share share : notReceivedSharedAlbums) {
                        sharedAlbumIdToFriendIdsHash.put(share.albumId, share.otherId);
                    }
                }

                // Candidate ids come from all active or just-taken videos; the envelope step below
                // narrows them.
                List<String> idsOfVideos = ModelUtil.search(Video.class, "VideoId", "Status = 'active' OR Status = 'justTaken'");
                List<String> envelopesIds = ModelUtil.search(Envelope.class, "EnvelopeId", "Status = ?", new String[]{States.status.active.value()});

                // Each active envelope keeps its video ids as one JSON array string in the
                // VideoIds column.
                List<String> videoIdsJsons = ModelUtil.getColumnIn(Envelope.class, "VideoIds", "EnvelopeId", new ModelUtil.ParamsList(envelopesIds), null);

                // A set, so an id listed in several envelopes is removed only once.
                Set<String> allVideoIdsArray = new SetNotifier<>();

                for(String envelopeItem : videoIdsJsons) {
                    List<String> envelopeVideoIds = JsonUtil.toList(JsonUtil.safeJsonArray(envelopeItem));
                    allVideoIdsArray.addAll(envelopeVideoIds);
                }
                // Skips the lookup when no envelope lists a video.
                if(!allVideoIdsArray.isEmpty()) {
                    ModelUtil.ParamsList envelopeVideoIdsParamsList = new ModelUtil.ParamsList(allVideoIdsArray);

                    // the user's own videos stay visible even when they are in an envelope
                    List<String> createdEnvelopeVideoIds = ModelUtil.getColumnIn(Video.class, "VideoId", "VideoId", envelopeVideoIdsParamsList,
                            "UserId = '" + Constants.user_id() + "'");
                    allVideoIdsArray.removeAll(createdEnvelopeVideoIds);
                }

                // Example: videos A, B and C, with B and C in envelopes and C the user's own; the
                // set is reduced to {B}, so A and C stay.
                idsOfVideos.removeAll(allVideoIdsArray);

                List<Video> searchedVideos = ModelUtil.searchIn(Video.class, "VideoId", new ModelUtil.ParamsList(idsOfVideos));

                toBeShownAssets.addAll(searchedVideos);

                Set<AssetInterface> notToShowAssets = new HashSet<>();
                Set<AssetInterface> newAssets = new HashSet<>();
                Set<String> albumIdsOfAssets = new HashSet<>();

                for(AssetInterface ai : toBeShownAssets) {
                    final String albumId = ai.getAlbumId();
                    // A video with no album is never shown and never counted as new.
                    if(albumId == null) {
                        notToShowAssets.add(ai);
                        continue;
                    }

                    albumIdsOfAssets.add(albumId);

                    // The new-asset check runs before the visibility check below, which takes a
                    // hidden video back out of the "new_assets" group.
                    if(allPhotosFragmentPresenter.isNewAsset(ai)) {
                        newAssets.add(ai);
                    }

                    // hide all received photos

                    List<String> recipientHash = sharedAlbumIdToFriendIdsHash.get(ai.getAlbumId());

                    // Example: a friend's video in non-received album X is hidden unless a
                    // recommended share for X lists that friend. Likewise, when no shares are
                    // recorded for X, recipientHash is null and the video is hidden.
                    if(!ai.isUsers() && !albumsIdsReceived.contains(ai.getAlbumId())) {
                        if(recipientHash == null || !recipientHash.contains(ai.getUserId())) {
                            notToShowAssets.add(ai);
                            newAssets.remove(ai);
                        }
                    }
                }

                toBeShownAssets.removeAll(notToShowAssets);

                // New videos are taken out of the dated list so they appear only in the
                // "new_assets" group.
                toBeShownAssets.removeAll(newAssets);

                // Orders by getStartedAt with the newest first before the items are split into
                // date sections.
                Collections.sort(toBeShownAssets, new Comparator<AssetInterface>() {
                    @Override
                    public int compare(AssetInterface o1, AssetInterface o2) {
                        return o2.getStartedAt().compareTo(o1.getStartedAt());
                    }
                });

                // photosSortKeys is passed in empty and is then used as the order of the adapter's
                // section keys.
                sortedPhotosList = SortUtil.sortDataByDate(toBeShownAssets, photosSortKeys);

                if(!newAssets.isEmpty()) {
                    // Index 0 puts the new group ahead of every date section; its items come from
                    // a HashSet, so their order within the group is not fixed.
                    photosSortKeys.add(0, "new_assets");
                    sortedPhotosList.put("new_assets", new ArrayList<AssetInterface>(newAssets));
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The check uses the grouped map, so a result made only of new videos still
                // reaches the adapter.
                if (!sortedPhotosList.isEmpty()) {
                    setAdapter(toBeShownAssets, sortedPhotosList, photosSortKeys, albumsIdsReceived, sharedAlbumIdToFriendIdsHash, shouldHideReceived);
                } else {
                    onEmptyDataSet();
                }
                currentlyFetching.set(false);
            }
        }.executeOnExecutor(TimelineExecutor.getExecutor());

    }

    @Override
    public void getAlbumsData(final Set<String> albumIds) {
        if(currentlyFetching.get()) return;
        currentlyFetching.set(true);


        new VoidTask() {
            List<AssetInterface> toBeShownAssets = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... voids) {


                List<Video> searchedVideos = ModelUtil.searchIn(Video.class, "AlbumId", "Status = 'active' OR Status = 'justTaken'", new ModelUtil.ParamsList(albumIds));

                toBeShownAssets.addAll(searchedVideos);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Unlike getData, the flag is cleared before the UI update, and an empty result
                // adds nothing.
                currentlyFetching.set(false);
                if(!toBeShownAssets.isEmpty())
                    onAddData(toBeShownAssets);
            }
        }.executeOnExecutor(TimelineExecutor.getExecutor());
    }



    @Override
    protected void setupCallback() {

    }

    @Override
    protected void signalNewAnalytics() {

    }


    @Override
    protected AllPhotosFragmentPresenter provideAllPhotosFragmentPresenter() {
        // The presenter is tagged "videos" and is given this fragment's onBackPressed as a method
        // reference.
        return new AllVideosFragmentPresenter("videos", this::onBackPressed);
    }

    @Override
    protected String getFavouriteTapSource() {
        // Label reported as the source when a favourite is tapped on this tab.
        return "Videos Tab";
    }
}
