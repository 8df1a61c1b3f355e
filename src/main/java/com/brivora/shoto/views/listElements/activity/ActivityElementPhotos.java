/*
 * Shows an activity card whose cover assets appear in a nested grid of thumbnails. It also shows
 * the friends the assets were shared with and a timer. setupElements builds the grid and its
 * adapter once when the view is set up. Each setCardDetails call then pushes the current
 * notification, cover assets, hidden photos, total count and asset ids into the adapter.
 */
package com.brivora.shoto.views.listElements.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.ActivityElementPhotosAdapter;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.layoutManagers.BaseGridlayoutManager;
import com.brivora.shoto.views.listElements.GridItemDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActivityElementPhotos extends ActivityElement{

    protected ActivityElementPhotosAdapter adapter;
    protected BaseRecyclerView recyclerView;
    /**
     * Kept in a field as well as passed to the adapter, so it holds the friends list from the
     * latest bind.
     */
    protected List<Model> friends;

    protected ActivityElementPhotos(View v) {
        super(v);

        EventBus.getDefault().register(this);
    }

    public static ActivityElementPhotos init(Context context) {
        return new ActivityElementPhotos(LayoutInflater.from(context).inflate(R.layout.list_item_activity_photos, null));
    }

    @Override
    protected void setupElements(View view){
        super.setupElements(view);

        recyclerView = (BaseRecyclerView)view.findViewById(R.id.recyclerView);

        setupRecyclerView(view.getContext());
    }

    @Override
    protected RecyclerView.LayoutParams getRootLayoutParams(){
        // Creates full-width, wrap-height params when the parent-less inflated view has none.
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams)rootView.getLayoutParams();

        if(layoutParams == null) {
            layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        }

        return layoutParams;
    }

    @Override
    protected void setCardDetails(){
        // The count is photos plus videos from the presenter, which can be larger than the number
        // of cover assets handed to the adapter.
        int numberOfAssets = activityData.getPresenter().getPhotoCount() + activityData.getPresenter().getVideoCount();

        adapter.setNotification(notification);

        List<String> stringList = new ArrayList<>();
        // Copies the asset ids into an ArrayList, because Arrays.asList returns a fixed-size list
        // that cannot be resized.
        stringList.addAll(Arrays.asList(activityData.getNotification().getAssetIds()));

        friends = activityData.getPresenter().getSharedWithFriends();
        adapter.setData(activityData.getPresenter().getCoverAssets(), activityData.getPresenter().hiddenPhotos(), numberOfAssets, stringList);
        adapter.setFriends(friends);

        setTimerData();
    }

    @Override
    public void clearView() {
        dismissedCard = false;
        // Only the flags are reset; the adapter keeps the previous card's data until
        // setCardDetails runs again.
        handlingClick = false;
    }

    protected void setupRecyclerView(Context context) {

        BaseGridlayoutManager layoutManager = new BaseGridlayoutManager(context, Util.getNumberOfGridColumns());
        // Auto-measure lets the nested grid wrap its content inside the outer list row.
        layoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new ActivityElementPhotosAdapter();
        // The notification is set again on every bind in setCardDetails, so this first value does
        // not have to be the current one.
        adapter.setNotification(notification);
        recyclerView.setAdapter(adapter);

        recyclerView.addItemDecoration(new GridItemDecoration(Util.getCellPadding(), true));
        // Nested scrolling is turned off so that scroll gestures go to the outer list and not to
        // this grid.
        recyclerView.setNestedScrollingEnabled(false);

        // Thumbnails are square, with a 30dp margin reserved, the same margin the locked-photos
        // card uses.
        int dimentions = Util.getPhotoThumbWidth(Util.dpToPx(30));
        adapter.setDimentions(dimentions, dimentions);
    }
}
