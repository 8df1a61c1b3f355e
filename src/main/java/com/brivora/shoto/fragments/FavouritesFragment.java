/*
 * Lists every active photo and video marked as a favourite, sorted newest first into date
 * sections, without the envelope, received-album or new-asset filtering of the other tabs. The
 * task runs on ServiceTasksExecutor, and the inherited currentlyFetching flag blocks overlapping
 * loads. Tapping the favourite control on an item flips its flag and then calls onBackPressed. A
 * FavouriteChangedEvent either triggers a full loadData or reruns getData. getAlbumsData is left
 * empty, so album-based additions do nothing on this tab.
 */
package com.brivora.shoto.fragments;

import android.os.Handler;
import android.view.View;

import com.activeandroid.query.Select;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.eventbus.events.FavouriteChangedEvent;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.SortUtil;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.executors.ServiceTasksExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class FavouritesFragment extends AllPhotosFragment {


    Handler handler;




    @Override
    protected boolean getFirstTimeLoaderSetting() {
        // The "favourite" key keeps this tab's first-load flag apart from the camera and video
        // tabs.
        return PreferencesUtil.getLibraryListLoadingShown("favourite");
    }

    @Override
    protected void setFirstTimeLoaderSetting(boolean firstTimeLoading) {
        PreferencesUtil.setLibraryListLoadingShown("favourite", firstTimeLoading);
    }


    @Override
    protected void setupViews(View view) {
        // Created before the base setup runs; the no-argument Handler binds to the looper of the
        // calling thread.
        handler = new Handler();
        super.setupViews(view);
    }

    @Override
    protected void setFavourites(final AssetInterface ai) {
        if(ai != null) {
            // Flips the current flag; true is passed as the second argument.
            ai.setFavourite(!ai.isFavourite(),true);
            onBackPressed();
        }
    }

    @Override
    protected void setupEmptyView() {
        emptyView.setupForFav();
    }

    @Override
    public void getData() {
        if(currentlyFetching.get()) return;
        currentlyFetching.set(true);
        new VoidTask() {
            HashArrayList<Object, AssetInterface> sortedPhotosList;
            List<Object> photosSortKeys = new ArrayList<>();
            // These stay empty or false and are passed to setAdapter unchanged, since no received
            // filtering runs here.
            List<String> albumsIdsReceived = new ArrayList<>();
            HashArrayList<String, String> sharedAlbumIdToFriendIdsHash = new HashArrayList<>();
            boolean shouldHideReceived = false;
            List<AssetInterface> toBeShownAssets = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... voids) {


                // Only active items qualify, so just-taken favourites are left out, unlike on the
                // camera and video tabs.
                String whereMediaCondition = "Favourite = 1 AND Status = '" + States.status.active.value() + "'";

                List<Photo> favouritePhotos = new Select().from(Photo.class).where(whereMediaCondition).execute();
                List<Video> favouriteVideos = new Select().from(Video.class).where(whereMediaCondition).execute();

                toBeShownAssets.addAll(favouritePhotos);
                toBeShownAssets.addAll(favouriteVideos);

                // Newest first by getStartedAt before the items are split into date sections.
                Collections.sort(toBeShownAssets, (ai1, ai2) -> ai2.getStartedAt().compareTo(ai1.getStartedAt()));

                sortedPhotosList = SortUtil.sortDataByDate(toBeShownAssets, photosSortKeys);

                return null;
            }




            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (!sortedPhotosList.isEmpty()) {
                    setAdapter(toBeShownAssets, sortedPhotosList, photosSortKeys, albumsIdsReceived, sharedAlbumIdToFriendIdsHash, shouldHideReceived);
                } else {
                    onEmptyDataSet();
                }
                currentlyFetching.set(false);
            }
        }.executeOnExecutor(ServiceTasksExecutor.getExecutor());

    }


    protected void refreshList(final FavouriteChangedEvent event) {
        // The event's details are ignored. getData returns at once if a fetch is already running,
        // so this refresh is dropped in that case.
        getData();
    }


    @Override
    public void onEvent(FavouriteChangedEvent event) {

        // A refresh-all event goes through loadData; any other change only reruns getData.
        if(event.isRefreshAll())
            loadData();
        else
            refreshList(event);
    }

    @Override
    public void getAlbumsData(final Set<String> albumIds) {

    }


    @Override
    protected void setupCallback() {

    }

    @Override
    protected void signalNewAnalytics() {

    }

    @Override
    protected String getFavouriteTapSource() {
        return "Favourites Tab";
    }
}
