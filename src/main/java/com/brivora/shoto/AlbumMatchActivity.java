package com.brivora.shoto;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.activeandroid.Model;
import com.facebook.CallbackManager;
import com.brivora.shoto.adapters.lists.AlbumMatchAdapter;
import com.brivora.shoto.adapters.lists.data.AlbumMatchData;
import com.brivora.shoto.fragments.activities.mapview.SuggestionCardsMapActivity;
import com.brivora.shoto.interfaces.AlbumMatchDataActivityCallback;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumCreatedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumDeletedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumStatusEvent;
import com.brivora.shoto.lib.eventbus.events.ShareRecordEvent;
import com.brivora.shoto.lib.eventbus.events.TripDataCreatedEvent;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.views.AlbumMatchRecyclerView;
import com.brivora.shoto.views.DetailedLoadingScreen;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen list of the album matches (albums and faces found for the user, with their share
 * and request actions), opened from the feed. AlbumMatchData builds the cards and calls back here;
 * HallOfFacesActivity reuses the screen with cards handed to it.
 */
public class AlbumMatchActivity extends AbstractAppCompatActivity implements AlbumMatchDataActivityCallback {

    protected AlbumMatchRecyclerView recyclerView;
    protected AlbumMatchAdapter adapter;
    protected DetailedLoadingScreen loadingScreen;
    protected View viewOnMap;
    protected AlbumMatchData albumMatchData;
    CallbackManager callbackManager;

    /**
     * Requests within 100 ms of each other collapse into one getData.
     */
    Handler refreshHandler = new Handler();
    Runnable refreshRunnable = this::getData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_match);

        findViewById(R.id.image_back).setOnClickListener(v -> onBackPressed());
        loadingScreen = findViewById(R.id.loadingScreen);
        loadingScreen.startLoading();

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AlbumMatchAdapter();
        callbackManager = CallbackManager.Factory.create();
        adapter.setCallbackManager(callbackManager);
        recyclerView.setAdapter(adapter);

        viewOnMap = findViewById(R.id.viewOnMap);
        viewOnMap.setVisibility(View.VISIBLE);
        viewOnMap.setOnClickListener(v -> {
            AnalyticsLib.track("MV_ViewOnMap_tapped");
            startActivity(new Intent(this, SuggestionCardsMapActivity.class));
        });

        albumMatchData = new AlbumMatchData();
        setupDataFetcher();
        getData();

        AnalyticsLib.track("Album Match View Opened");
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Facebook shares started from the cards report back through the callback manager.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        refreshHandler.removeCallbacks(refreshRunnable);
        EventBus.getDefault().unregister(this);
    }

    protected void setupDataFetcher() {
        albumMatchData.setCallback(this);
    }

    protected void getData() {
        albumMatchData.getData(null);
    }

    /**
     * Refetches after something the cards show has changed.
     */
    protected void reloadData() {
        getData();
    }

    @Override
    public void onDataSet(List<Model> noActionAlbums, List<Model> newAlbums, List<Notification> taggedFacesNotifications, List<Album> filteredAlbums,
                          List<Album> facesAlbums, List<Notification> faceMatchShares, List<String> shareableFaceAlbumIds) {
        loadingScreen.stopLoading();
        adapter.setData(newAlbums, taggedFacesNotifications, filteredAlbums, facesAlbums, faceMatchShares, shareableFaceAlbumIds);
        PreferencesUtil.setAMCardsLastShownTime(TimeUtil.getISODate());
    }

    @Override
    public void onEmptyDataSet() {
        loadingScreen.stopLoading();
        adapter.setData(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        PreferencesUtil.setAMCardsLastShownTime(TimeUtil.getISODate());
    }

    @Override
    public void onRefreshAwaited() {
        refreshHandler.removeCallbacks(refreshRunnable);
        refreshHandler.postDelayed(refreshRunnable, 100);
    }

    /**
     * Album matches need the trips: a first load that found none waits for them here.
     */
    public void onEvent(TripDataCreatedEvent event) {
        ThreadUtil.postToUiThread(this::reloadData);
    }

    public void onEvent(ShareRecordEvent event) {
        ThreadUtil.postToUiThread(this::reloadData);
    }

    public void onEvent(AlbumCreatedEvent event) {
        ThreadUtil.postToUiThread(this::reloadData);
    }

    public void onEvent(AlbumDeletedEvent event) {
        ThreadUtil.postToUiThread(this::reloadData);
    }

    /**
     * An album hidden (deleted) from its detail screen leaves the suggestions.
     */
    public void onEvent(AlbumStatusEvent event) {
        ThreadUtil.postToUiThread(this::reloadData);
    }
}
