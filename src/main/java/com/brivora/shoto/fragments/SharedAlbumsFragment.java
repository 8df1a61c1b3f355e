/*
 * Builds the shared-albums list from two local sources: active envelopes started by other users,
 * and invited active albums that hold at least one active photo or video and are not in the trip
 * header set. loadData gathers both on the list-adapter executor, records each entry's assets and
 * asset count, and sorts all entries by startedAt, largest first. On the main thread it then
 * publishes the envelope codes and passes the data to the adapter through onSetEnvelopeData. The
 * currentlyFetching flag keeps a second load from starting while one runs, and each bus event
 * handled here reloads through getData.
 */
package com.brivora.shoto.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.brivora.shoto.adapters.lists.SharedAlbumsAdapter;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.CheckEnvelopeJoinInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.events.AssetsDeletedEvent;
import com.brivora.shoto.lib.eventbus.events.EnvelopeAssetsChangedEvent;
import com.brivora.shoto.lib.eventbus.events.EnvelopeCreatedEvent;
import com.brivora.shoto.lib.eventbus.events.EnvelopeSubmittedEvent;
import com.brivora.shoto.lib.eventbus.events.EnvelopeUpdatedEvent;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.pojo.SharedAlbumData;
import com.brivora.shoto.threads.queues.executors.ListAdapterExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class SharedAlbumsFragment extends SmartAlbumsFragment implements CheckEnvelopeJoinInterface {

    /**
     * Upper-cased codes from the last completed load, replaced whole in onPostExecute; until then
     * it is empty, so shouldProceed returns true for any code.
     */
    List<String> envelopeCodes = new ArrayList<>();

    /**
     * Data is applied only if listLoadingView is null at the second check; otherwise the lists
     * passed in are dropped and the adapter keeps its old contents.
     */
    public void onSetEnvelopeData(List<SharedAlbumData<Model>> sharedAlbumDataList, HashArrayList<String, AssetInterface> assetsHashArrayList, Map<String, Integer> assetsCounts) {
        if (_force) {
            if (listLoadingView != null) {
                stopListLoader();
            }
        }
        if (listLoadingView == null) {

            ((SharedAlbumsAdapter) adapter).setData(sharedAlbumDataList, assetsHashArrayList, assetsCounts);

            ((SharedAlbumsAdapter) adapter).setAttachSunSetFooter(true);

            onItemsLoadComplete();
            showEmptyView(false);
        }
    }

    @Override
    protected boolean shouldLoadData() {
        // The baseline count is 2 with the footer attached and 1 without; only a count equal to it
        // returns true, so 5 items with the footer returns false.
        int toCount = ((SharedAlbumsAdapter) adapter).getAttachSunSetFooter() ? 2 : 1;
        return adapter.getItemCount() == toCount;
    }

    @Override
    protected int getSpan(int position) {
        // view type 100 spans the full row
        return (adapter.getItemViewType(position) == 100) ? 2 : 1;
    }

    @Override
    protected void createAdapter() {
        adapter = new SharedAlbumsAdapter();
        ((SharedAlbumsAdapter) adapter).setExtraData(rootView, SharedAlbumsFragment.this);
    }

    @Override
    protected void loadData() {
        boolean isLoading = currentlyFetching.get();
        // The load is skipped while a previous one runs; the flag is cleared only at the end of
        // onPostExecute.
        if (!isLoading) {
            currentlyFetching.set(true);
            new VoidTask() {

                List<SharedAlbumData<Model>> sharedAlbumDataList;
                HashArrayList<String, AssetInterface> assetsHash;
                Map<String, Integer> assetsCountMap;
                List<String> codes;

                @Override
                protected Void doInBackground(Void... args) {
                    sharedAlbumDataList = new ArrayList<>();

                    assetsHash = new HashArrayList<>();
                    assetsCountMap = new HashMap<>();
                    // Constants.user_id() fills the ? placeholder, so the user's own envelopes are
                    // left out.
                    List<Envelope> envelopeslist = new Select().from(Envelope.class).where("Status = 'active' AND UserId != ?", Constants.user_id()).orderBy("StartedAt DESC").execute();

                    // This list is filled on the background thread and handed to envelopeCodes
                    // on the main thread, where shouldProceed reads it.
                    codes = new ArrayList<>();
                    for (Envelope model : envelopeslist) {
                        // Envelopes without a code are left out of every collection, so they are
                        // neither listed nor matched by shouldProceed.
                        if (model != null && !TextUtils.isEmpty(model.code)) {
                            // shouldProceed upper-cases its argument too, so "ab12" and a stored
                            // "AB12" compare equal.
                            codes.add(model.code.toUpperCase());
                            List<AssetInterface> assets = smartAlbumFragmentPresenter.getAssets(model);
                            int assetsCount = smartAlbumFragmentPresenter.getAssetCount(model);
                            // Envelopes are keyed by envelopeId here and albums by albumId below,
                            // in the same two maps the adapter receives.
                            assetsHash.put(model.envelopeId, assets);
                            assetsCountMap.put(model.envelopeId, assetsCount);
                            sharedAlbumDataList.add(new SharedAlbumData<>(model, false, assetsCount));
                        }
                    }

                    final SQLiteDatabase sqLiteDatabase = ActiveAndroid.getDatabase();

                    Set<String> generalTripIds = GlobalCache.getInstance().getTripHeaderData().first;

                    // A null trip header set becomes an empty set, so the NOT IN list is built
                    // from no ids rather than failing.
                    if (generalTripIds == null) {
                        generalTripIds = new HashSet<>();
                    }

                    // The trip ids are joined into the text placed inside the NOT IN (...) clause
                    // of the album query below.
                    final String excludedTripIds = ModelUtil.makeSafeQuery(generalTripIds.toArray(new String[generalTripIds.size()]));

                    TimeUtil.getISODate();

                    List<Album> albums = new ArrayList<>();

                    // invited, active albums outside the trip header that hold at least one active photo or video
                    Cursor c = sqLiteDatabase.rawQuery("SELECT *, Id AS _id, Album.StartedAt AS SortColumn FROM Album WHERE (Album.Invited = 1) AND Status = 'active' AND AlbumId NOT IN ("
                            + excludedTripIds
                            + ") AND (EXISTS (SELECT Id FROM Photo WHERE Photo.AlbumId = Album.AlbumId AND Photo.Status = 'active' AND Photo.Network != 6) OR EXISTS (SELECT Id FROM Video WHERE Video.AlbumId = Album.AlbumId AND Video.Status = 'active' AND Video.Network != 6)) ORDER BY SortColumn DESC ", null);

                    if (c != null) {
                        c.getCount();
                        // Each row becomes one Album through loadFromCursor, in the query's
                        // SortColumn order, and the cursor is closed once all rows are read.
                        if (c.moveToFirst()) {
                            do {
                                Album album = new Album();
                                album.loadFromCursor(c);
                                albums.add(album);
                            } while (c.moveToNext());
                        }
                        c.close();
                    }

                    for (Album album : albums) {
                        Trip trip = Util.getTrip(album);
                        List<AssetInterface> assets = smartAlbumFragmentPresenter.getAssets(album, false);
                        int assetsCount = smartAlbumFragmentPresenter.getAssetCount(album, false);
                        assetsHash.put(album.albumId, assets);
                        assetsCountMap.put(album.albumId, assetsCount);
                        // Albums linked to a trip are flagged true and carry that trip; the others
                        // are flagged false and get the null trip.
                        if (trip != null) {
                            sharedAlbumDataList.add(new SharedAlbumData<>(album, true, assetsCount, trip));
                        } else {
                            sharedAlbumDataList.add(new SharedAlbumData<>(album, false, assetsCount, trip));
                        }
                    }

                    // Envelopes and albums are merged into one order by comparing their startedAt
                    // strings lexically in descending order, so the two kinds interleave rather
                    // than stay grouped.
                    Collections.sort(sharedAlbumDataList, (sharedAlbumData, t1) -> {
                        String date1 = (sharedAlbumData.getModel() instanceof Envelope) ? ((Envelope) sharedAlbumData.getModel()).startedAt : ((Album) sharedAlbumData.getModel()).startedAt;
                        String date2 = (t1.getModel() instanceof Envelope) ? ((Envelope) t1.getModel()).startedAt : ((Album) t1.getModel()).startedAt;
                        return date2.compareTo(date1);
                    });
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    // The codes are swapped in on the main thread before the adapter update, so
                    // shouldProceed sees the same set of envelopes that is shown.
                    envelopeCodes = codes;
                    onSetEnvelopeData(sharedAlbumDataList, assetsHash, assetsCountMap);
                    // If the fragment is in its editable state when fresh data arrives,
                    // onBackPressed is invoked after the adapter is filled.
                    if (SharedAlbumsFragment.this.isEditable()) {
                        SharedAlbumsFragment.this.onBackPressed();
                    }
                    // The flag is cleared last, so a getData call made during the update above
                    // does not start an overlapping load.
                    currentlyFetching.set(false);
                }
            }.executeOnExecutor(ListAdapterExecutor.getExecutor());
        }
    }

    @Override
    protected void addLifeCycleObserver() {
    }

    @Override
    protected boolean getFirstTimeLoaderSetting() {
        // Always true, and the setter below ignores its value, so this setting never changes here.
        return true;
    }

    @Override
    protected void setFirstTimeLoaderSetting(boolean value) {
    }

    @Override
    protected void setupScrollAnimations() {
    }

    @Override
    public boolean shouldProceed(String code) {
        // The match ignores case: with "AB12" loaded, both "ab12" and "AB12" return false, and a
        // code not among the loaded envelopes returns true.
        return !envelopeCodes.contains(code.toUpperCase());
    }

    public void onEvent(EnvelopeCreatedEvent event) {
        // The event is tracked before the list reloads.
        AnalyticsLib.track("Create Event Finish");
        getData();
    }

    public void onEvent(EnvelopeUpdatedEvent event) {
        getData();
    }

    /**
     * Only successful submissions trigger a reload; failed ones leave the list as it is.
     */
    public void onEvent(EnvelopeSubmittedEvent event) {
        if (event.isSuccess()) {
            getData();
        }
    }

    /**
     * Asset changes alter the per-envelope asset lists and counts, so the whole list is rebuilt.
     */
    public void onEvent(EnvelopeAssetsChangedEvent event) {
        getData();
    }

    /**
     * Deleted assets can empty an album, which then fails the EXISTS test in the album query and
     * drops out on reload.
     */
    public void onEvent(AssetsDeletedEvent event) {
        getData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment take part in the options menu.
        setHasOptionsMenu(true);
    }
}
