/*
 * Lists WhatsApp photos and videos from the local database on a background task and hands them to
 * the inherited AllPhotosFragment display. getData loads every matching asset and pulls out those
 * the presenter reports as new. It sorts the rest newest first, groups them by date through
 * SortUtil and puts a "new_assets" group in front. getAlbumsData loads the matching assets of a
 * given set of albums and appends them through onAddData. Both methods share the inherited
 * currentlyFetching flag, so a call made while a load is running is dropped.
 */
package com.brivora.shoto.fragments;

import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.SortUtil;
import com.brivora.shoto.models.Photo;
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

public class WhatsappFragment extends AllPhotosFragment {
    @Override
    protected boolean getFirstTimeLoaderSetting() {
        // The "whatsapp" key keeps this tab's first-load flag apart from other library lists;
        // setFirstTimeLoaderSetting writes the same key.
        return PreferencesUtil.getLibraryListLoadingShown("whatsapp");
    }

    @Override
    protected void setFirstTimeLoaderSetting(boolean value) {
        PreferencesUtil.setLibraryListLoadingShown("whatsapp", value);
    }

    @Override
    protected void setupEmptyView() {
        emptyView.setupForWhatsapp();
    }

    /**
     * Overrides the inherited hook with no action, so this tab sets up no callback.
     */
    @Override
    protected void setupCallback() {
    }

    @Override
    public void getData() {
        // The check-then-set on currentlyFetching ignores a call made while a load is running; the
        // flag is cleared in onPostExecute after the adapter or empty view is updated.
        if (!currentlyFetching.get()) {
            currentlyFetching.set(true);
            new VoidTask() {
                // These fields are filled on the background thread and read in onPostExecute.
                // albumsIdsReceived, sharedAlbumIdToFriendIdsHash and shouldHideReceived are never
                // filled here, so setAdapter receives them empty or false.
                HashArrayList<Object, AssetInterface> sortedPhotosList;
                List<Object> photosSortKeys = new ArrayList<>();
                List<String> albumsIdsReceived = new ArrayList<>();
                HashArrayList<String, String> sharedAlbumIdToFriendIdsHash = new HashArrayList<>();
                boolean shouldHideReceived = false;
                List<AssetInterface> toBeShownAssets = new ArrayList<>();

                @Override
                protected Void doInBackground(Void... voids) {
                    String whereStatement = "Network = 6 AND NetworkSubtype = 'WhatsApp' AND (Status = 'active' OR Status = 'justTaken')";
                    // The lookup has two steps: it finds the ids of matching rows, then loads the
                    // full Photo and Video rows for those ids, using the same filter for both
                    // tables.
                    List<String> photoIds = ModelUtil.search(Photo.class, "PhotoId", whereStatement, new String[0]);
                    List<String> videoIds = ModelUtil.search(Video.class, "VideoId", whereStatement, new String[0]);
                    List<Photo> photos = ModelUtil.searchIn(Photo.class, "PhotoId", new ModelUtil.ParamsList(photoIds));
                    List<Video> videos = ModelUtil.searchIn(Video.class, "VideoId", new ModelUtil.ParamsList(videoIds));
                    toBeShownAssets.addAll(photos);
                    toBeShownAssets.addAll(videos);

                    Set<AssetInterface> newAssets = new HashSet<>();
                    // Assets the presenter flags as new are taken out of the dated list so each
                    // appears only once, in its own group; because they are held in a HashSet,
                    // that group has no fixed order.
                    for (AssetInterface asset : toBeShownAssets) {
                        if (allPhotosFragmentPresenter.isNewAsset(asset)) {
                            newAssets.add(asset);
                        }
                    }
                    toBeShownAssets.removeAll(newAssets);

                    // Sorts newest first by start time, so assets started at 10:00 and 09:00 stay
                    // in that order. SortUtil then groups them by date and fills photosSortKeys
                    // with the group keys.
                    Collections.sort(toBeShownAssets, new Comparator<AssetInterface>() {
                        @Override
                        public int compare(AssetInterface lhs, AssetInterface rhs) {
                            return rhs.getStartedAt().compareTo(lhs.getStartedAt());
                        }
                    });

                    sortedPhotosList = SortUtil.sortDataByDate(toBeShownAssets, photosSortKeys);
                    if (!newAssets.isEmpty()) {
                        // Inserting "new_assets" at index 0 of photosSortKeys puts that group
                        // before every date group; the group is added only when at least one new
                        // asset exists.
                        photosSortKeys.add(0, "new_assets");
                        ArrayList<AssetInterface> newAssetsList = new ArrayList<>(newAssets);
                        sortedPhotosList.put("new_assets", newAssetsList);
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    // When sortedPhotosList holds nothing, the empty view is shown instead of
                    // setting the adapter.
                    if (!sortedPhotosList.isEmpty()) {
                        setAdapter(toBeShownAssets, sortedPhotosList, photosSortKeys, albumsIdsReceived, sharedAlbumIdToFriendIdsHash, shouldHideReceived);
                    } else {
                        onEmptyDataSet();
                    }
                    currentlyFetching.set(false);
                }
            }.executeOnExecutor(TimelineExecutor.getExecutor());
        }
    }

    @Override
    public void getAlbumsData(final Set<String> albumIds) {
        if (!currentlyFetching.get()) {
            currentlyFetching.set(true);
            new VoidTask() {
                List<AssetInterface> toBeShownAssets = new ArrayList<>();

                @Override
                protected Void doInBackground(Void... voids) {
                    // Uses the same filter as getData, narrowed to rows whose AlbumId is in
                    // albumIds, with one query per table.
                    String whereStatement = "Network = 6 AND NetworkSubtype = 'WhatsApp' AND (Status = 'active' OR Status = 'justTaken')";

                    List<Photo> photos = ModelUtil.searchIn(Photo.class, "AlbumId", whereStatement, new ModelUtil.ParamsList(albumIds));
                    List<Video> videos = ModelUtil.searchIn(Video.class, "AlbumId", whereStatement, new ModelUtil.ParamsList(albumIds));

                    toBeShownAssets.addAll(photos);
                    toBeShownAssets.addAll(videos);

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    // The flag is released before the result is applied. An empty result never
                    // calls onAddData, so the shown list stays as it was.
                    currentlyFetching.set(false);
                    if (!toBeShownAssets.isEmpty()) {
                        onAddData(toBeShownAssets);
                    }
                }
            }.executeOnExecutor(TimelineExecutor.getExecutor());
        }
    }

    @Override
    protected void signalNewAnalytics() {
    }

    @Override
    protected AllPhotosFragmentPresenter provideAllPhotosFragmentPresenter() {
        // The presenter receives the "whatsapp" key and onBackPressed as its back action.
        return new AllVideosFragmentPresenter("whatsapp", this::onBackPressed);
    }

    @Override
    protected String getFavouriteTapSource() {
        // Label returned as the favourite tap source for this tab.
        return "Whatsapp Tab";
    }
}
