/*
 * Runs the app's main tabbed screen. A paging-disabled-by-default ViewPager holds the feed,
 * library and me pages, built by TimelineFragmentAdapter, and an IconTabView bar is bound to it.
 * setupData reads the arguments first, then setupViews builds the pager, so the "view" argument
 * can choose the starting page and may open the import dialog. Tab-selection and page-change
 * listeners keep the tab bar, analytics, edit modes and the library's nested pagers in step. A
 * second tab listener scrolls a page to the top or opens an outbox overlay on the child back
 * stack. EventBus handlers and public methods let other code switch tabs or reach the child
 * fragments while the bus registration, made in onCreateView and dropped in onDestroyView, is
 * active.
 */
package com.brivora.shoto.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.activeandroid.query.Delete;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.fragments.LibraryFragmentAdapter;
import com.brivora.shoto.adapters.fragments.PhotosFragmentAdapter;
import com.brivora.shoto.adapters.fragments.TimelineFragmentAdapter;
import com.brivora.shoto.feature.share.UnShareHelper;
import com.brivora.shoto.fragments.social.ProfileFragmentNew;
import com.brivora.shoto.lib.SoundHelper;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.OpenFacesTabEvent;
import com.brivora.shoto.lib.eventbus.events.OpenMeSectionEvent;
import com.brivora.shoto.lib.eventbus.events.OpenPlacesEvent;
import com.brivora.shoto.lib.eventbus.events.ScrollGalleryScreenEvent;
import com.brivora.shoto.lib.split.Split;
import com.brivora.shoto.lib.util.JobUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.ShotoSnackBarUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.models.Job;
import com.brivora.shoto.views.IconTabView;
import com.brivora.shoto.views.NonSwipeableViewPager;
import com.brivora.shoto.views.ShotoSnackBar;
import com.brivora.shoto.views.dialogs.ImportPhotosDialog;
import com.brivora.shoto.views.tabItems.CountImageTabItem;
import com.brivora.shoto.views.tabItems.HomeTabItem;
import com.brivora.shoto.views.tabItems.TabItem;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.Random;
import java.util.UUID;

public class TimelineFragment extends AbstractFragment implements ShotoFeedFragment.ShotoFeedFragmentCallback {

    /**
     * Set from the import_photos argument; when true, landing on the library page also tries to
     * open the import dialog.
     */
    Boolean showImportPhotos = false;
    /**
     * Never reset, so the offline snackbar appears at most once per fragment instance, even if the
     * view is rebuilt.
     */
    boolean shownNetworkMessage = false;
    /**
     * Starting-page key taken from the "view" argument; empty when no argument was given.
     */
    String viewScreen;

    NonSwipeableViewPager viewPager;
    TimelineFragmentAdapter adapter;
    IconTabView tabView;
    Button btnRemoveJobs, btnAddShare, btnStartJobs;
    View relativeLayout;
    /**
     * One event object, reused for every library scroll-to-top post.
     */
    ScrollGalleryScreenEvent scrollGalleryScreenEvent;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_timeline_main, container, false);

        // setupData must run before setupViews, because setupViews reads viewScreen and
        // showImportPhotos to pick the first page.
        setupData();
        setupViews(rootView);

        // Registration lets the onEvent handlers below receive events; onDestroyView unregisters,
        // so events stop once the view is gone.
        EventBus.getDefault().register(this);
        scrollGalleryScreenEvent = new ScrollGalleryScreenEvent();
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Calls onResume directly on the feed and me pages to make them reload, and asks the library
     * to refresh its own children; any page the adapter has not created yet is skipped.
     */
    public void refreshFragments() {
        Fragment fragment = adapter.getFragment(TimelineFragmentAdapter.FEED_POS);
        if (fragment != null) {
            fragment.onResume();
        }
        fragment = adapter.getFragment(TimelineFragmentAdapter.LIBRARY_POS);
        if (fragment != null && fragment instanceof LibraryFragment) {
            ((LibraryFragment) fragment).refreshFragments();
        }
        fragment = adapter.getFragment(TimelineFragmentAdapter.ME_POS);
        if (fragment != null) {
            fragment.onResume();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for this fragment to take part in onCreateOptionsMenu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Returns false after asking the feed tab item to go home, but only when this fragment is
     * visible on the library or me page. It returns true everywhere else, including on the feed
     * page.
     */
    @Override
    public boolean onBackPressed() {
        if (isVisible() && (viewPager.getCurrentItem() == TimelineFragmentAdapter.LIBRARY_POS || viewPager.getCurrentItem() == TimelineFragmentAdapter.ME_POS)) {
            HomeTabItem item = (HomeTabItem) tabView.getTabItemAtPosition(TimelineFragmentAdapter.FEED_POS);
            if (item != null)
                item.setHome();
            return false;
        }
        return true;
    }

    protected void setupData() {
        // Starts as an empty string so a missing argument bundle still leaves a non-null value;
        // getString with a default also yields "" when the key is absent.
        viewScreen = "";
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            viewScreen = arguments.getString("view", "");
            showImportPhotos = arguments.getBoolean(States.extras.import_photos.value(), false);
        }
    }

    @Override
    protected void setupViews(ViewGroup view) {
        super.setupViews(view);

        btnRemoveJobs = view.findViewById(R.id.btn_remove_jobs);
        btnAddShare = view.findViewById(R.id.btn_add_share);
        btnStartJobs = view.findViewById(R.id.btn_start_jobs);

        relativeLayout = view.findViewById(R.id.relativeLayout);
        // The outbox overlay container stays hidden until showOutboxFragment makes it visible.
        relativeLayout.setVisibility(View.GONE);

        viewPager = view.findViewById(R.id.viewPager);
        viewPager.setPagingEnabled(true);
        adapter = new TimelineFragmentAdapter(getChildFragmentManager(), getArguments());
        // Keeps every page alive off screen, so adapter.getFragment can find pages that are not
        // currently shown. For example, with three pages the limit is 2.
        viewPager.setOffscreenPageLimit(adapter.getCount() - 1);
        viewPager.setAdapter(adapter);
        // Asks parent views not to intercept touch events, leaving gesture handling to the pager
        // and its pages.
        viewPager.requestDisallowInterceptTouchEvent(true);

        tabView = view.findViewById(R.id.iconTabView);
        tabView.setViewPager(viewPager);
        // Runs when a tab is selected. It plays a tap sound and, on the feed tab, hands this
        // fragment to the feed page as its callback so setOutboxCount calls reach here.
        tabView.setTabSelectionListener(((position, title) -> {

            SoundHelper.getInstance().playTap();

            if (position == TimelineFragmentAdapter.FEED_POS) {
                ShotoFeedFragment fragment = (ShotoFeedFragment) adapter.getFragment(TimelineFragmentAdapter.FEED_POS);
                if (fragment != null)
                    fragment.setCallback(this);
            }

            //REMOVE EDITABLES
            if (position != TimelineFragmentAdapter.LIBRARY_POS) {
                //EDITABLE FEED GRID OR FACE MERGE
                AbstractFragment f = adapter.getFragment(TimelineFragmentAdapter.ME_POS);
                // An editable me page is taken out of edit mode by sending it a back press through
                // removeEditableView. Leaving any page other than the library also clears the
                // library's editables.
                if (f != null && f.isEditable()) {
                    removeEditableView(f);
                }
                LibraryFragment libraryFragment = (LibraryFragment) adapter.getFragment(TimelineFragmentAdapter.LIBRARY_POS);
                if (libraryFragment != null) {
                    libraryFragment.removeEditables();
                }
            } else {
                PreferencesUtil.getFirstTimelineOpen().booleanValue();
            }

            // Each tab reports its own analytics event; the me tab sends two.
            if(position == TimelineFragmentAdapter.LIBRARY_POS){
                AnalyticsLib.track("Library View Opened");
            }
            else if(position ==TimelineFragmentAdapter.FEED_POS){
                AnalyticsLib.track("FeedTab_Tapped");
            }
            else if(position == TimelineFragmentAdapter.ME_POS){
                AnalyticsLib.track("My profile");
                AnalyticsLib.track("me");
            }
        }));

        // Called with the position of a tapped tab. It first scrolls that page to the top, then
        // either opens the outbox or pops one child back-stack entry, which closes an outbox
        // opened earlier.
        tabView.setIconTabViewListener(position -> {
            scrollUpMeSection(position);

            // position 4 is the outbox tab
            if (position == 4) {

                AnalyticsLib.track("Outbox_Tapped");

                showOutboxFragment();
            } else {
                FragmentManager fm = getChildFragmentManager();
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack();
                }
            }
        });

        // Checks the network one second after setup. If offline and no message was shown yet, it
        // shows the network-error snackbar on the root view.
        ThreadUtil.postToUiThreadDelayed(() -> {

            if (!Util.getNetworkAvailable()) {
                if (!shownNetworkMessage) {
                    shownNetworkMessage = true;
                    ShotoSnackBar.make(view, 0).showNetworkError();
                }
            }
        }, 1000L);


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab bar in step with the page, including swipes and programmatic
                // changes. Leaving the library also resets its nested pagers.
                tabView.setCurrentSelectedPosition(position);
                tabView.collapseTabs(position);
                tabView.toggleHomeButton();
                updateSelectedTabInGallery(position);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        // Starts on the feed, then lets viewScreen override it. "timeline", "events" and
        // "attend_event" open the library, plus the import dialog if requested. "friends" opens
        // the me page. Any other value, including "", stays on the feed.
        viewPager.setCurrentItem(TimelineFragmentAdapter.FEED_POS);
        if (viewScreen != null) {
            if ("timeline".equals(viewScreen) || "events".equals(viewScreen) || "attend_event".equals(viewScreen)) {
                viewPager.setCurrentItem(TimelineFragmentAdapter.LIBRARY_POS);
                tabView.setSelectedTabPosition(TimelineFragmentAdapter.LIBRARY_POS, false);
                if (showImportPhotos) {
                    showImportDialog();
                }
            } else if ("friends".equals(viewScreen)) {
                viewPager.setCurrentItem(TimelineFragmentAdapter.ME_POS);
                tabView.setSelectedTabPosition(TimelineFragmentAdapter.ME_POS, false);
            } else {
                tabView.setSelectedTabPosition(TimelineFragmentAdapter.FEED_POS, false);
            }
        } else {
            tabView.setSelectedTabPosition(TimelineFragmentAdapter.FEED_POS, false);
        }

        // Loads every stored job through JobUtil.
        btnStartJobs.setOnClickListener(view1 -> JobUtil.INSTANCE.loadAllJobs(getContext()));

        // Generates a random share id and a content length from 1 to 10, because nextInt(10) gives
        // 0–9 plus 1. It registers the id for unsharing, then enqueues a share-progress snackbar
        // for it.
        btnAddShare.setOnClickListener(view1 -> {
            int contentLength = new Random().nextInt(10) + 1;
            String sharerId = UUID.randomUUID().toString();
            UnShareHelper.getInstance().addShareTargetIdForUnShare(sharerId, null, null);

            ShotoSnackBarUtil.enqueueShareProgress(sharerId, contentLength);
        });
        // Deletes, on an IO thread, every Job row whose ClassName is JOB_SHARE_CONTROLLER. The
        // outcome is only logged, and both callbacks run on the IO thread since no observeOn is
        // applied.
        btnRemoveJobs.setOnClickListener(view1 -> {
            Single
                    .fromCallable(() -> {
                        new Delete().from(Job.class).where("ClassName = ?", "JOB_SHARE_CONTROLLER").execute();
                        return 1;
                    })
                    .subscribeOn(Schedulers.io())
                    .subscribe((integer)-> Log.wtf("JOB UTIL", "delete success"),(error) -> Log.wtf("JOB UTIL", "delete fail"));
        });
    }

    /**
     * Forwards results to the feed and me pages, but only when those pages exist and have the
     * expected types.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Fragment fragment = adapter.getFragment(TimelineFragmentAdapter.FEED_POS);
        if (fragment != null && fragment instanceof ShotoFeedFragment) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }

        fragment = adapter.getFragment(TimelineFragmentAdapter.ME_POS);
        if (fragment != null && fragment instanceof ProfileFragmentNew) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Scrolls the page at the given position to the top. The library is reached indirectly through
     * an EventBus post, while the feed and me pages are called directly. Any other position, such
     * as the outbox tab, does nothing here.
     */
    private void scrollUpMeSection(int position) {
        AbstractFragment fragment = adapter.getFragment(position);
        switch (position) {
            case TimelineFragmentAdapter.LIBRARY_POS:
                if (fragment != null && fragment instanceof LibraryFragment)
                    EventBus.getDefault().post(scrollGalleryScreenEvent);
                break;
            case TimelineFragmentAdapter.FEED_POS:
                if (fragment != null && fragment instanceof ShotoFeedFragment)
                    ((ShotoFeedFragment) fragment).scrollToTop();
                break;
            case TimelineFragmentAdapter.ME_POS:
                if (fragment != null && fragment instanceof ProfileFragmentNew)
                    ((ProfileFragmentNew) fragment).scrollToTop();
                break;
        }
    }

    private void removeEditableView(AbstractFragment fragment) {
        // Edit mode is left by simulating a back press on the page.
        fragment.onBackPressed();
    }

    private void showImportDialog() {
        // Shows the import dialog only when the split variable equals 1. If the variable is unset,
        // the default of 0 skips the dialog. The first-open preference is cleared before the
        // dialog slides up.
        Boolean isImportEnabled = ((Split.getInstance().getVariable("number:enable_third_backup", 0)) == 1);
        if (isImportEnabled) {
            PreferencesUtil.setFirstTimelineOpen(false);
            new ImportPhotosDialog(getContext()).slideUp();
        }
    }

    /**
     * When the feed or me page is selected, the library is reset to its photos sub-page and the
     * photos pager to its timeline page, so a return to the library shows the timeline. Each pager
     * is moved only if it is elsewhere. The instanceof checks also cover pages that have not been
     * created.
     */
    private void updateSelectedTabInGallery(int position) {
        if (position == TimelineFragmentAdapter.FEED_POS || position == TimelineFragmentAdapter.ME_POS) {
            AbstractFragment fragment = adapter.getFragment(TimelineFragmentAdapter.LIBRARY_POS);
            if (fragment instanceof LibraryFragment) {
                LibraryFragment libraryFragment = (LibraryFragment) fragment;
                if (libraryFragment.viewPager.getCurrentItem() != LibraryFragmentAdapter.PHOTOS_POS) {
                    libraryFragment.viewPager.setCurrentItem(LibraryFragmentAdapter.PHOTOS_POS);
                }

                fragment = libraryFragment.adapter.getFragment(LibraryFragmentAdapter.PHOTOS_POS);
                if (fragment instanceof PhotosFragment) {
                    PhotosFragment photosFragment = (PhotosFragment) fragment;
                    if (photosFragment.viewPager.getCurrentItem() != PhotosFragmentAdapter.TIMELINE_POS) {
                        photosFragment.viewPager.setCurrentItem(PhotosFragmentAdapter.TIMELINE_POS);
                    }
                }
            }
        }
    }

    /**
     * Puts a new OutboxFragment tagged "outbox" into the overlay container and adds it to the back
     * stack, so the tab listener's popBackStack can remove it. Each call adds another entry.
     */
    public void showOutboxFragment() {
        relativeLayout.setVisibility(View.VISIBLE);
        Fragment fragment = new OutboxFragment();
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.relativeLayout,
                fragment, "outbox");
        ft.addToBackStack("outbox");
        ft.commit();

        AnalyticsLib.track("Notification_tapped");
    }

    /**
     * Does nothing until the views exist and the adapter has more than one page. A position of
     * PHOTOS_POS or ALBUMS_POS opens that library sub-page with libPosition and isFaceMeta passed
     * through. Any other value only switches to the library tab.
     */
    public void showLibraryTimeline(final int position, final int libPosition, final boolean isFaceMeta) {
        if (viewPager == null || adapter.getCount() <= 1 || tabView == null)
            return;

        viewPager.setCurrentItem(TimelineFragmentAdapter.LIBRARY_POS);
        tabView.setSelectedTabPosition(TimelineFragmentAdapter.LIBRARY_POS, false);
        if (showImportPhotos) {
            showImportDialog();
        }
        LibraryFragment fragment = (LibraryFragment) adapter.getFragment(TimelineFragmentAdapter.LIBRARY_POS);

        if (fragment != null) {
            if (position == LibraryFragmentAdapter.PHOTOS_POS) {
                fragment.showPhotos(libPosition, isFaceMeta);
            } else if (position == LibraryFragmentAdapter.ALBUMS_POS) {
                fragment.showAlbums(libPosition, isFaceMeta);
            }
        }
    }

    /**
     * Switches to the page and sets its edit flag, for example showFragment(ME_POS, true) opens
     * the me page in edit mode. It uses the same guard as showLibraryTimeline.
     */
    public void showFragment(int position, boolean isEditable) {
        if (viewPager == null || adapter.getCount() <= 1 || tabView == null)
            return;

        viewPager.setCurrentItem(position);
        tabView.setSelectedTabPosition(position, false);
        AbstractFragment fragment = adapter.getFragment(position);
        if (fragment != null) {
            fragment.setEditable(isEditable);
        }
    }

    /**
     * Returns -1 before setupViews has created the pager.
     */
    public int getPagerPosition() {
        if (viewPager != null)
            return viewPager.getCurrentItem();

        return -1;
    }

    /**
     * For the library page, returns the library's own active child, so callers get the innermost
     * visible page. It returns null before the adapter exists.
     */
    public AbstractFragment getActiveTimelineFragment() {
        AbstractFragment activeFragment = null;
        if (adapter != null) {
            activeFragment = adapter.getFragment(viewPager.getCurrentItem());
            if (activeFragment instanceof LibraryFragment) {
                LibraryFragment libraryFragment = (LibraryFragment) activeFragment;
                activeFragment = libraryFragment.getActiveFragment();
            }
        }
        return activeFragment;
    }

    public void hideActionBar() {
        // The cast assumes the feed page is a ShotoFeedFragment; when that page is not created
        // yet, nothing happens.
        ShotoFeedFragment fragment = (ShotoFeedFragment) getFragment(TimelineFragmentAdapter.FEED_POS);
        if (fragment != null) {
            fragment.hideActionBar();
        }
    }

    public void unhideActionBar() {
        ShotoFeedFragment fragment = (ShotoFeedFragment) getFragment(TimelineFragmentAdapter.FEED_POS);
        if (fragment != null) {
            fragment.unhideActionBar();
        }
    }

    /**
     * Returns null before onCreateView, or when the adapter has not created that page.
     */
    public AbstractFragment getFragment(int position) {
        if (adapter != null)
            return adapter.getFragment(position);
        return null;
    }

    /**
     * The me page is opened by clicking its tab item, so the selection listener runs, and null is
     * returned. Callers must fetch the me page later through getFragment. Other positions switch
     * the pager directly and return that page.
     */
    public AbstractFragment showAndGetFragment(int position) {
        AbstractFragment fragment = null;
        if (viewPager != null) {
            if (position == TimelineFragmentAdapter.ME_POS) {
                tabView.getTabItemAtPosition(TimelineFragmentAdapter.ME_POS).performClick();
                return null;
            } else {
                viewPager.setCurrentItem(position);
            }
        }
        if (adapter != null)
            fragment = adapter.getFragment(position);

        return fragment;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public IconTabView getTabView() {
        return tabView;
    }

    /**
     * Returns "" before setup or while the library page is showing; otherwise returns the tab
     * bar's title.
     */
    public String getSelectedItemTitle() {
        if (tabView == null || viewPager.getCurrentItem() == TimelineFragmentAdapter.LIBRARY_POS)
            return "";

        return tabView.getSelectedItemTitle();
    }

    /**
     * The count is applied only when the feed tab item is a CountImageTabItem.
     */
    public void setFeedNotifierCount(int count) {
        if (tabView.getTabItemAtPosition(TimelineFragmentAdapter.FEED_POS) instanceof CountImageTabItem) {
            ((CountImageTabItem) tabView.getTabItemAtPosition(TimelineFragmentAdapter.FEED_POS)).setCount(count);
        }
    }

    /**
     * true starts the feed tab's indicator animation; false resets it when the item is a
     * CountImageTabItem.
     */
    public void showFeedNotifier(boolean show) {
        if (show) {
            ((CountImageTabItem) tabView.getTabItemAtPosition(TimelineFragmentAdapter.FEED_POS)).startIndicatorAnimation();
        } else {
            if (tabView.getTabItemAtPosition(TimelineFragmentAdapter.FEED_POS) instanceof CountImageTabItem) {
                ((CountImageTabItem) tabView.getTabItemAtPosition(TimelineFragmentAdapter.FEED_POS)).reset();
            }
        }
    }

    /**
     * Feed callback. A positive count shows the notification dot on the feed tab and zero hides
     * it; for example, 3 shows it and 0 hides it.
     */
    @Override
    public void setOutboxCount(int count) {
        TabItem item = tabView.getTabItemAtPosition(TimelineFragmentAdapter.FEED_POS);
        if (item instanceof HomeTabItem)
            ((HomeTabItem) item).toggleNotificationDot(count > 0);
    }

    /**
     * EventBus handler, delivered only while registered. Clicking the tab item runs the usual
     * selection listener.
     */
    public void onEvent(OpenMeSectionEvent event) {
        tabView.getTabItemAtPosition(TimelineFragmentAdapter.ME_POS).performClick();
    }

    /**
     * After switching to the library tab, asks the library to show its people view.
     */
    public void onEvent(OpenFacesTabEvent event) {
        tabView.getTabItemAtPosition(TimelineFragmentAdapter.LIBRARY_POS).performClick();

        AbstractFragment fragment = adapter.getFragment(TimelineFragmentAdapter.LIBRARY_POS);
        if (fragment instanceof LibraryFragment) {
            ((LibraryFragment) fragment).showPeople();
        }
    }

    /**
     * After switching to the library tab, asks the library to show its places view.
     */
    public void onEvent(OpenPlacesEvent event) {
        tabView.getTabItemAtPosition(TimelineFragmentAdapter.LIBRARY_POS).performClick();

        AbstractFragment fragment = adapter.getFragment(TimelineFragmentAdapter.LIBRARY_POS);
        if (fragment instanceof LibraryFragment) {
            ((LibraryFragment) fragment).showPlaces();
        }
    }

    /**
     * Opens the library's albums sub-page at index 0 with isFaceMeta false.
     */
    public void openSmartAlbums() {
        tabView.getTabItemAtPosition(TimelineFragmentAdapter.LIBRARY_POS).performClick();

        AbstractFragment fragment = adapter.getFragment(TimelineFragmentAdapter.LIBRARY_POS);
        if (fragment instanceof LibraryFragment) {
            ((LibraryFragment) fragment).showAlbums(0, false);
        }
    }
}
