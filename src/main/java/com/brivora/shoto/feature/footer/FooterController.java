/*
 * Moves an AlbumFooterView through translationY so it follows the end of a RecyclerView under a
 * collapsing AppBarLayout. init takes the container bottom and the recycler height and bottom in
 * pixels. attachInitialListener registers listeners that keep appBarState and rvScrollRemain
 * current, and doYourJob places the footer once with setInitialView and then attaches listeners
 * that move it on app bar offset changes and recycler scrolls. Those movement listeners read the
 * state the first pair records, so the collapsed-list cases depend on attachInitialListener having
 * been called. A translation of 0 leaves the footer at its laid-out position, and positive values
 * push it down.
 */
package com.brivora.shoto.feature.footer;

import android.view.View;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.brivora.shoto.adapters.lists.albums.AlbumViewSectionedPhotosAdapter;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.util.LogUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class FooterController {
    /**
     * Written only by setAppBarState from the app bar's offset.
     */
    public static final int APP_BAR_EXPANDED = 0;
    public static final int APP_BAR_COLLAPSED = 1;
    public static final int APP_BAR_MOVING = 3;


    /**
     * Footer height in pixels; setInitialView treats the band this tall above containerBottom as
     * the footer's slot.
     */
    final int FOOTER_VIEW_HEIGHT = Util.dpToPx(85);
    final int FOOTER_VIEW_PADDING = Util.dpToPx(15);

    AppBarLayout appBarLayout;
    RecyclerView recyclerView;
    @Nullable
    AlbumViewSectionedPhotosAdapter adapter;
    AlbumFooterView albumFooterView;

    /**
     * Pixel measurements supplied through init; every translation formula compares against them.
     */
    int containerBottom = 0;
    int rvHeight = 0;
    int rvBottom = 0;
    int initialExtraHeight = 0;

    /**
     * True for the first setInitialView pass only; that pass sets it false, and
     * setInitialView(boolean) can restore it.
     */
    boolean initialView = true;

    /**
     * Written by appBarListener: how far the app bar can still collapse.
     */
    int appBarScrollRemain = 0;
    /**
     * Written by rvUniversalScrollListener: pixels left before the list reaches its end; it stays
     * 0 until a scroll is seen.
     */
    int rvScrollRemain = 0;
    String TAG = getClass().getSimpleName();

    @IntDef({APP_BAR_EXPANDED, APP_BAR_COLLAPSED, APP_BAR_MOVING})
    @Retention(RetentionPolicy.SOURCE)
    public @interface SharingState {
    }

    int appBarState = APP_BAR_EXPANDED;

    public FooterController(AppBarLayout appBarLayout, RecyclerView recyclerView, @Nullable AlbumViewSectionedPhotosAdapter adapter,
                            AlbumFooterView albumFooterView) {
        this.appBarLayout = appBarLayout;
        this.recyclerView = recyclerView;
        this.adapter = adapter;
        this.albumFooterView = albumFooterView;
    }

    public void init(int containerBottom, int rvHeight, int rvBottom) {
        this.containerBottom = containerBottom;
        this.rvHeight = rvHeight;
        this.rvBottom = rvBottom;
    }

    public void setInitialExtraHeight(int initialExtraHeight) {
        this.initialExtraHeight = initialExtraHeight;
    }

    /**
     * Removes the movement listeners first so repeated calls do not register them twice, then
     * places and shows the footer.
     */
    public void doYourJob() {

        appBarLayout.removeOnOffsetChangedListener(appBarListener);
        appBarLayout.removeOnOffsetChangedListener(appBarListenerForRv);
        recyclerView.removeOnScrollListener(scrollListener);

        setInitialView();

        attachListener();
        albumFooterView.setVisibility(View.VISIBLE);
    }

    private void attachListener() {


        recyclerView.addOnScrollListener(scrollListener);
        appBarLayout.addOnOffsetChangedListener(appBarListener);
        if (rvHeight >= (containerBottom - Util.dpToPx(100))) {
        }

    }

    /**
     * With scroll range 300 and offset -100, remain is 200; with rvHeight 1600 the list bottom is
     * 1800. With containerBottom 2000 and 110dp taken as 330px, the limit is 1670, so case 3
     * applies and the footer moves down 130.
     */
    AppBarLayout.OnOffsetChangedListener appBarListener = new AppBarLayout.OnOffsetChangedListener() {
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

            int final_dest_trans = 0;
            appBarScrollRemain = appBarLayout.getTotalScrollRange() - Math.abs(verticalOffset);

            int currentRvBottom = appBarScrollRemain + rvHeight;
            final int innerFinalDest = containerBottom - Util.dpToPx(110);
            String logCase;

            if (currentRvBottom <= innerFinalDest) {
                //not end of list case
                final_dest_trans = 0;
                logCase = "case 1";
            } else if (rvScrollRemain == 0 && appBarState == APP_BAR_COLLAPSED && currentRvBottom == rvHeight) {
                //scrolled to top recycler view case
                final_dest_trans = 0;
                logCase = "case 2";
            } else {
                //reach at bottom of list case
                final_dest_trans = Math.abs(currentRvBottom - (containerBottom - Util.dpToPx(110)));
                logCase = "case 3";
            }

            // Both this listener and scrollListener set translationY, so whichever event comes
            // last decides the position.
            albumFooterView.setTranslationY(final_dest_trans);

            LogUtil.controlledLog(TAG, "onOffsetChanged" + " appScrollRemain = " + appBarScrollRemain
                    + ", currBottom = " + currentRvBottom + ", appBarState = " + appBarState
                    + ", cb = " + containerBottom + appBarState + ", case = " + logCase
                    + ", rvBottom = " + rvBottom + ", rvHeight = " + rvHeight + ", rvScrollRemain = " + rvScrollRemain
            );
        }
    };

    AppBarLayout.OnOffsetChangedListener appBarListenerForRv = new AppBarLayout.OnOffsetChangedListener() {
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            // Uses the recycler's current bottom instead of rvHeight; otherwise it matches
            // appBarListener without its case 2.
            final int currentRvBottom = appBarLayout.getTotalScrollRange() - Math.abs(verticalOffset) + recyclerView.getBottom();

            if (currentRvBottom <= (containerBottom - Util.dpToPx(110))) {
                //not end of list case
                albumFooterView.setTranslationY(0);

            } else {
                //reach at bottom of list case
                int difference = currentRvBottom - (containerBottom - Util.dpToPx(110));
                albumFooterView.setTranslationY(Math.abs(difference));
            }
        }
    };

    /**
     * Translation equals the distance left to scroll: with range 5000 and extent 1800 the end
     * point is 3200, so y 3000 pushes the footer down 200, and y 3200 puts it back at 0.
     */
    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            //scroll calculation here to support both appBar expanded/collapsed
            final int y = recyclerView.computeVerticalScrollOffset();
            final int extent = recyclerView.computeVerticalScrollExtent();
            final int range = recyclerView.computeVerticalScrollRange();
            final int percent = (y != 0) ? (100 * y) / (range - extent) : 0;

            final int endPoint = range - extent;
            final int needed = endPoint - Util.dpToPx(100);

            final int distanceFromBottom = endPoint - y;
            int translateY = distanceFromBottom;

            albumFooterView.setTranslationY(translateY);
            LogUtil.controlledLog(TAG, "y = " + y + ", extent = " + extent + ", percent scroll = "
                    + percent + ", range = " + range + ", endPoint = " + endPoint + ", needed = "
                    + needed + ", translateY = " + translateY);
        }
    };


    AppBarLayout.OnOffsetChangedListener appBarUniversalListener = new AppBarLayout.OnOffsetChangedListener() {
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            setAppBarState(verticalOffset);
        }
    };

    /**
     * Offset 0 is expanded, an offset at least the full scroll range is collapsed, and anything
     * between is moving.
     */
    private void setAppBarState(int verticalOffset) {
        if (verticalOffset == 0)
            appBarState = APP_BAR_EXPANDED;
        else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
            appBarState = APP_BAR_COLLAPSED;
        } else {
            appBarState = APP_BAR_MOVING;
        }
    }

    /**
     * Records only the remaining scroll distance, using the same formula as scrollListener, for
     * appBarListener and setInitialView to read.
     */
    RecyclerView.OnScrollListener rvUniversalScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            final int y = recyclerView.computeVerticalScrollOffset();
            final int extent = recyclerView.computeVerticalScrollExtent();
            final int range = recyclerView.computeVerticalScrollRange();
            final int percent = (y != 0) ? (100 * y) / (range - extent) : 0;

            final int endPoint = range - extent;
            final int needed = endPoint - Util.dpToPx(100);

            final int distanceFromBottom = endPoint - y;

            rvScrollRemain = distanceFromBottom;

        }
    };

    /**
     * With containerBottom 2000 and 85dp taken as 255px, the slot starts at 1745: rvBottom 1700
     * gives 0 and rvBottom 1900 gives 155. The first pass uses cases 1 to 3 and later passes cases
     * 4 to 7.
     */
    private void setInitialView() {

        int finalTranslationY = 0;
        String logCase = "";

        if (initialView) {

            if (rvBottom <= (containerBottom - FOOTER_VIEW_HEIGHT)) {
                //not end of list case
                finalTranslationY = 0;
                logCase = "case 1";
            } else if (appBarState == APP_BAR_COLLAPSED && rvBottom == containerBottom) {
                //scrolled to top recycler view case

                finalTranslationY = 0;
                logCase = "case 2";

            } else {
                //reach at bottom of list (means both... recycler view and app bar are expanded)
                finalTranslationY = rvBottom - (containerBottom - FOOTER_VIEW_HEIGHT);
                logCase = "case 3";
            }

            initialView = false;
        } else {

            // A recycler that reaches the container bottom but has not been scrolled keeps the
            // footer in place.
            if (rvBottom == (containerBottom) && recyclerView.computeVerticalScrollOffset() == 0) {
                //at top case
                finalTranslationY = 0;
                logCase = "case 4";
            } else if (rvBottom <= (containerBottom - FOOTER_VIEW_HEIGHT)) {
                //not end of list case
                finalTranslationY = 0;
                logCase = "case 5";
            } else if (appBarState == APP_BAR_COLLAPSED && rvBottom == containerBottom && rvScrollRemain == 0) {
                //scrolled to top recycler view case
                finalTranslationY = 0;
                logCase = "case 6";
            } else {
                //reach at bottom of list (means both... recycler view and app bar are expanded), or rv scrollable
                finalTranslationY = rvBottom - (containerBottom - FOOTER_VIEW_HEIGHT);
                logCase = "case 7";
            }
        }

        albumFooterView.setTranslationY(finalTranslationY);
        LogUtil.controlledLog(TAG, "set initial = " + "trans = " + finalTranslationY + ", height = " + rvBottom +
                ", rvHeight = " + rvHeight + ", cb = " + containerBottom + ", case = " + logCase + ", appBar state = " +
                appBarState + ", rvRemainScroll = " + rvScrollRemain + ", curRvBottom = " + recyclerView.getBottom() + initialExtraHeight);
    }

    /**
     * Remove-then-add keeps a single registration of each listener however often this is called.
     */
    public void attachInitialListener() {
        appBarLayout.removeOnOffsetChangedListener(appBarUniversalListener);
        appBarLayout.addOnOffsetChangedListener(appBarUniversalListener);

        recyclerView.removeOnScrollListener(rvUniversalScrollListener);
        recyclerView.addOnScrollListener(rvUniversalScrollListener);
    }

    /**
     * Passing true makes the next doYourJob use the first-pass cases again.
     */
    public void setInitialView(boolean initialView) {
        this.initialView = initialView;
    }
}
