/*
 * Shows the current user's active envelopes and their own albums in one grid, newest start time
 * first. loadData runs on the list executor, where it queries the envelopes and the qualifying
 * albums and asks the presenter for each one's assets and asset count, stored in maps keyed by id.
 * Back on the main thread, both lists are merged, sorted by start time and passed to the
 * EnvelopeAdapter through onSetEnvelopeData. The currentlyFetching flag and the presenter's
 * new-data flag let a load that was requested during another one run once that one ends. When both
 * queries return nothing, onEmptyDataSet is called, and this class's empty state is emptyView2
 * with its create-album button.
 */
package com.brivora.shoto.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.envelopes.EnvelopeAdapter;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.eventbus.events.AlbumNameChangedEvent;
import com.brivora.shoto.lib.eventbus.events.NewAlbumCreatedEvent;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.pojo.SmartAlbumData;
import com.brivora.shoto.threads.queues.executors.ListAdapterExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.dialogs.CreateAlbumDialog;
import com.brivora.shoto.views.textViews.AlphaBaseText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class MyAlbumsFragment extends SmartAlbumsFragment {


    /**
     * Empty state used in place of the base class's emptyView, which showEmptyView always hides.
     */
    View emptyView2;
    AlphaBaseText createAlbumButton;

    /**
     * Receives the merged, sorted list of albums and envelopes along with the id-keyed asset and
     * count maps built in loadData.
     */
    public void onSetEnvelopeData(List<Object> mergeList, HashArrayList<String, AssetInterface> assetHashMap, Map<String, Integer> assetCountMap) {

        // Under _force, the running loader is stopped first, so the result below can be applied.
        if (_force && listLoadingView != null)
            stopListLoader();

        // The adapter is updated only when no loading view remains, and otherwise this result is
        // not applied.
        if (listLoadingView == null) {

            ((EnvelopeAdapter) adapter).setData(mergeList, assetHashMap, assetCountMap);
            ((EnvelopeAdapter) adapter).setAttachSunSetFooter(true);

            onItemsLoadComplete();
            showEmptyView(false);
        }
    }

    @Override
    protected boolean shouldLoadData() {
        // Asks for data when the adapter is empty. It also asks when the count is 2 with the
        // sunset footer attached, or 1 without it. For example, with the footer attached, a count
        // of 3 returns false.
        return adapter.getItemCount() == 0 ? true :

                (((EnvelopeAdapter) adapter).getAttachSunSetFooter() ?
                        adapter.getItemCount() == 2 :
                        adapter.getItemCount() == 1);

    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_my_albums;
    }

    @Override
    protected void setFirstTimeLoaderSetting(boolean b) {

    }

    @Override
    protected boolean getFirstTimeLoaderSetting() {
        // Always true, and the matching setter ignores its argument, so this screen never records
        // a first-time state.
        return true;
    }

    @Override
    protected void setupViews(ViewGroup v) {

        super.setupViews(v);

        emptyView2 = v.findViewById(R.id.emptyView2);


        createAlbumButton = v.findViewById(R.id.createAlbumButton);
        createAlbumButton.setOnClickListener(view -> {
            new CreateAlbumDialog(requireContext(), null).slideUp();
        });

    }

    @Override
    protected void showEmptyView(boolean shouldShow) {

        // The inherited empty view stays hidden in both branches, and only emptyView2 is toggled.
        emptyView.setVisibility(View.GONE);

        if (shouldShow) {
            emptyView2.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            // Swipe is disabled while the list is hidden and enabled again when it is shown.
            disableSwipe(true);
        } else {
            emptyView2.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            disableSwipe(false);
        }
    }

    @Override
    protected void setupScrollAnimations() {
        //no scroll animations on this screen
    }


    @Override
    protected int getSpan(int position) {

        // Items of view type 100 fill two grid columns, and every other type fills one.
        if (adapter.getItemViewType(position) == 100)
            return 2;

        return 1;
    }

    @Override
    protected void createAdapter() {
        adapter = new EnvelopeAdapter();
    }

    @Override
    protected void addLifeCycleObserver() {

        //noop
    }

    @Override
    protected void loadData() {

        // Skips overlapping loads; one asked for meanwhile is made when this one ends.
        if (currentlyFetching.get())
            return;

        currentlyFetching.set(true);
        // Cleared before the load starts, so only requests made while this load runs will set it
        // again and trigger the reload at the end.
        smartAlbumFragmentPresenter.updateHasNewData(false);

        new VoidTask() {
            List<Envelope> envelopes;
            List<SmartAlbumData<Album>> smartAlbumDataList = new ArrayList<>();
            // The database handle is taken when the task is built, on the calling thread, and used
            // later in doInBackground.
            SQLiteDatabase database = ActiveAndroid.getDatabase();
            Cursor cursor;
            HashArrayList<String, AssetInterface> assetsHash;
            Map<String, Integer> assetsCountMap;


            @Override
            protected Void doInBackground(Void... voids) {

                assetsHash = new HashArrayList<>();
                assetsCountMap = new HashMap<>();
                // Active envelopes of the current user, newest start time first.
                envelopes = new Select()
                        .from(Envelope.class)
                        .where("Status = 'active' AND UserId = ?", Constants.user_id())
                        .orderBy("StartedAt DESC")
                        .execute();


                for (Envelope each : envelopes) {
                    List<AssetInterface> assets = smartAlbumFragmentPresenter.getAssets(each);
                    int assetCount = smartAlbumFragmentPresenter.getAssetCount(each);
                    assetsHash.put(each.envelopeId, assets);
                    assetsCountMap.put(each.envelopeId, assetCount);
                }

                // Albums qualify when they are active, not invited, created by the user, and have
                // at least one active photo or video whose network is not the "others" type.
                String sql = "SELECT *, Id AS _id, Album.StartedAt AS SortColumn FROM Album"
                        + " WHERE (Album.Invited IS NULL OR Album.Invited = 0)"
                        + " AND Status = 'active'"
                        + " AND (EXISTS (SELECT Id FROM Photo"
                        + " WHERE Photo.AlbumId = Album.AlbumId"
                        + " AND Photo.Status = 'active'"
                        + " AND Photo.Network != " + States.networkType.others.value() + ")"

                        + " OR EXISTS (SELECT Id FROM Video"
                        + " WHERE Video.AlbumId = Album.AlbumId"
                        + " AND Video.Status = 'active'"
                        + " AND Video.Network != " + States.networkType.others.value() + "))"

                        + " AND CreatedBy = 'user'";


                sql = sql + "ORDER BY SortColumn DESC ";


                cursor = database.rawQuery(sql, null);

                if (cursor != null) {

                    cursor.getCount();

                    if (cursor.moveToFirst()) {

                        do {
                            Album album = new Album();
                            // A fresh Album is filled from each cursor row, and its assets and
                            // count are added to the same maps as the envelopes.
                            album.loadFromCursor(cursor);

                            List<AssetInterface> assets = smartAlbumFragmentPresenter.getAssets(album, true);
                            int assetCount = smartAlbumFragmentPresenter.getAssetCount(album, true);
                            assetsHash.put(album.albumId, assets);
                            // Album ids and envelope ids share these maps. In the HashMap, an
                            // album entry put later replaces an envelope entry with the same key.
                            assetsCountMap.put(album.albumId, assetCount);

                            smartAlbumDataList.add(new SmartAlbumData<>(album, assetCount));
                        } while (cursor.moveToNext());
                    }

                    cursor.close();
                }


                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (envelopes.isEmpty() && smartAlbumDataList.isEmpty())
                    onEmptyDataSet();
                else {
                    List<Object> mergeList = new ArrayList<>();
                    // Albums are added before envelopes. Collections.sort is stable, so an album
                    // and an envelope with equal start times keep the album first.
                    mergeList.addAll(smartAlbumDataList);
                    mergeList.addAll(envelopes);
                    Collections.sort(mergeList, new Sortbyroll());
                    onSetEnvelopeData(mergeList, assetsHash, assetsCountMap);
                }

                // If the fragment is editable, onBackPressed is called after every load.
                if (isEditable())
                    onBackPressed();

                // The flag is released before the check, so the repeated loadData call is not
                // skipped by its own guard.
                currentlyFetching.set(false);
                if (smartAlbumFragmentPresenter.getHasNewData().get())
                    loadData();
            }

        }.executeOnExecutor(ListAdapterExecutor.getExecutor());
    }

    /**
     * Orders items by their startedAt strings in descending string order. For example, with values
     * "a" and "b", compare returns "b".compareTo("a") > 0, so the "b" item comes first. An object
     * of any other type compares as "" and sorts after every non-empty date.
     */
    class Sortbyroll implements Comparator<Object> {
        @Override
        public int compare(Object o1, Object o2) {

            String date1 = "";
            String date2 = "";

            if (o1 instanceof Envelope) {
                date1 = ((Envelope) o1).startedAt;
            } else if (o1 instanceof SmartAlbumData) {
                date1 = ((Album) ((SmartAlbumData) o1).getModel()).startedAt;
            }

            if (o2 instanceof Envelope) {
                date2 = ((Envelope) o2).startedAt;
            } else if (o2 instanceof SmartAlbumData) {
                date2 = ((Album) ((SmartAlbumData) o2).getModel()).startedAt;
            }

            return date2.compareTo(date1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets this fragment add items to the host's options menu.
        setHasOptionsMenu(true);
    }

    /**
     * An album made in the app (its photos moved by a direct update, so the sync hears no move)
     * and an album renamed by sync reload the list as well.
     */
    public void onEvent(NewAlbumCreatedEvent event) {
        // getData is called with no arguments here, so the fragment reloads for any new album,
        // whatever the event holds.
        getData();
    }

    public void onEvent(AlbumNameChangedEvent event) {
        getData();
    }

}
