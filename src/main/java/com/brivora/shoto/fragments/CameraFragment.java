/*
 * Builds the camera list from the current user's own photos and videos whose Network is 0, on a
 * background task. In getData, items listed in active envelopes are removed unless the user
 * created them, items without an album are dropped, and new items go to a leading "new_assets"
 * group. The remaining items are sorted newest first into date sections. Unlike the video tab, no
 * received-album step runs, so setAdapter gets nulls for the received data. getAlbumsData adds
 * items from given albums but keeps only the user's own. Both methods share the inherited
 * currentlyFetching guard.
 */
package com.brivora.shoto.fragments;

import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.SortUtil;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.presenter.libraryFragment.AllPhotosFragmentPresenter;
import com.brivora.shoto.presenter.libraryFragment.AllVideosFragmentPresenter;
import com.brivora.shoto.threads.queues.executors.TimelineExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CameraFragment extends AllPhotosFragment {


    @Override
    protected boolean getFirstTimeLoaderSetting() {
        // The "camera" key keeps this tab's first-load flag separate from the other library tabs.
        return PreferencesUtil.getLibraryListLoadingShown("camera");
    }

    @Override
    protected void setFirstTimeLoaderSetting(boolean firstTimeLoading) {
        PreferencesUtil.setLibraryListLoadingShown("camera", firstTimeLoading);
    }

    @Override
    public void getData() {
        if(currentlyFetching.get()) return;
        currentlyFetching.set(true);
        new VoidTask() {
            HashArrayList<Object, AssetInterface> sortedPhotosList;
            List<Object> photosSortKeys = new ArrayList<>();
            List<AssetInterface> toBeShownAssets = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... voids) {

                // One condition serves both tables: Network 0, active or just taken, and uploaded
                // by the current user.
                String whereMediaCondition = "Network = 0 AND (Status = 'active' OR Status = 'justTaken') AND UserId = '" + Constants.user_id() + "'";

                List<String> idsOfPhotos = ModelUtil.search(Photo.class, "PhotoId", whereMediaCondition);
                List<String> idsOfVideos = ModelUtil.search(Video.class, "VideoId", whereMediaCondition);

                // Photo and video id lists are read from every active envelope and processed
                // separately per media type.
                List<String> envelopePhotoIdsJson = ModelUtil.search(Envelope.class, "PhotoIds", "Status = 'active'");
                List<String> envelopeVideoIdsJson = ModelUtil.search(Envelope.class, "VideoIds", "Status = 'active'");

                // Sets, so an id listed in several envelopes counts once.
                Set<String> allPhotoIdsArray = new SetNotifier<>();
                Set<String> allVideoIdsArray = new SetNotifier<>();

                for(String envelopeItem : envelopePhotoIdsJson) {
                    List<String> envelopePhotoIds = JsonUtil.toList(JsonUtil.safeJsonArray(envelopeItem));
                    allPhotoIdsArray.addAll(envelopePhotoIds);
                }
                for(String envelopeItem : envelopeVideoIdsJson) {
                    List<String> envelopeVideoIds = JsonUtil.toList(JsonUtil.safeJsonArray(envelopeItem));
                    allVideoIdsArray.addAll(envelopeVideoIds);
                }

                // Each lookup runs only when some envelope lists that type; otherwise nothing is
                // removed.
                if(!allPhotoIdsArray.isEmpty()) {
                    ModelUtil.ParamsList envelopePhotoIdsParamsList = new ModelUtil.ParamsList(allPhotoIdsArray);

                    List<String> createdEnvelopePhotoIds = ModelUtil.getColumnIn(Photo.class, "PhotoId", "PhotoId", envelopePhotoIdsParamsList,
                            "UserId = '" + Constants.user_id() + "'");
                    // Only envelope items by other users stay in the set to be removed.
                    allPhotoIdsArray.removeAll(createdEnvelopePhotoIds);
                }

                if(!allVideoIdsArray.isEmpty()) {
                    ModelUtil.ParamsList envelopeVideoIdsParamsList = new ModelUtil.ParamsList(allVideoIdsArray);

                    List<String> createdEnvelopeVideoIds = ModelUtil.getColumnIn(Video.class, "VideoId", "VideoId", envelopeVideoIdsParamsList,
                            "UserId = '" + Constants.user_id() + "'");
                    allVideoIdsArray.removeAll(createdEnvelopeVideoIds);
                }

                // Example: own photos P1 and P2, with P2 in an envelope that the user created; the
                // set ends empty, so both photos stay.
                idsOfPhotos.removeAll(allPhotoIdsArray);
                idsOfVideos.removeAll(allVideoIdsArray);

                List<Photo> searchedPhotos = ModelUtil.searchIn(Photo.class, "PhotoId", new ModelUtil.ParamsList(idsOfPhotos));
                List<Video> searchedVideos = ModelUtil.searchIn(Video.class, "VideoId", new ModelUtil.ParamsList(idsOfVideos));

                toBeShownAssets.addAll(searchedPhotos);
                toBeShownAssets.addAll(searchedVideos);


                Set<AssetInterface> notToShowAssets = new HashSet<>();
                Set<AssetInterface> newAssets = new HashSet<>();
                Set<String> albumIdsOfAssets = new HashSet<>();

                for(AssetInterface ai : toBeShownAssets) {
                    final String albumId = ai.getAlbumId();
                    // Items without an album are never shown and never counted as new.
                    if(albumId == null) {
                        notToShowAssets.add(ai);
                        continue;
                    }

                    albumIdsOfAssets.add(albumId);

                    if(allPhotosFragmentPresenter.isNewAsset(ai)) {
                        newAssets.add(ai);
                    }
                }

                toBeShownAssets.removeAll(notToShowAssets);
                // New items are kept out of the dated list so they appear only in the "new_assets"
                // group.
                toBeShownAssets.removeAll(newAssets);


                // Newest first by getStartedAt, so the date sections come out in descending order.
                Collections.sort(toBeShownAssets, (ai1, ai2) -> ai2.getStartedAt().compareTo(ai1.getStartedAt()));

                sortedPhotosList = SortUtil.sortDataByDate(toBeShownAssets, photosSortKeys);

                if(!newAssets.isEmpty()) {
                    // Index 0 puts the new group before every date section.
                    photosSortKeys.add(0, "new_assets");
                    sortedPhotosList.put("new_assets", new ArrayList<AssetInterface>(newAssets));
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (!sortedPhotosList.isEmpty()) {
                    // No received-album data is computed here, so nulls and true are passed for
                    // those arguments.
                    setAdapter(toBeShownAssets, sortedPhotosList, photosSortKeys, null,null, true);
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

                // The album query has no UserId condition, which is why the loop below keeps only
                // the user's own items.
                List<Photo> searchedPhotos = ModelUtil.searchIn(Photo.class, "AlbumId", "Network = 0 AND (Status = 'active' OR Status = 'justTaken')", new ModelUtil.ParamsList(albumIds));

                List<Video> searchedVideos = ModelUtil.searchIn(Video.class, "AlbumId", "Network = 0 AND (Status = 'active' OR Status = 'justTaken')", new ModelUtil.ParamsList(albumIds));

                // Photos come first, then videos; nothing is sorted here before onAddData.
                List<AssetInterface> searchedAssets = new ArrayList<>(searchedPhotos);
                searchedAssets.addAll(searchedVideos);
                // Only the user's own items belong here, as in getData.
                for (AssetInterface asset : searchedAssets) {
                    if (asset.isUsers()) {
                        toBeShownAssets.add(asset);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The flag is cleared before the UI update, and an empty result adds nothing.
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
        // The video presenter class is reused, tagged "camera".
        return new AllVideosFragmentPresenter("camera", this::onBackPressed);
    }

    @Override
    protected String getFavouriteTapSource() {
        return "Camera Tab";
    }
}
