package com.brivora.shoto.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.ActiveAndroid;
import com.brivora.shoto.AlbumsTestData;
import com.brivora.shoto.OtherPhone;
import com.brivora.shoto.PhoneMedia;
import com.brivora.shoto.R;
import com.brivora.shoto.SectionFullViewActivity;
import com.brivora.shoto.ShadowNativeMemoryChunk;
import com.brivora.shoto.TimelineActivity;
import com.brivora.shoto.adapters.lists.AlbumLibraryAdapter;
import com.brivora.shoto.adapters.lists.AssetTimelineAdapter;
import com.brivora.shoto.adapters.lists.TripLibraryAdapter;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.events.TripDataCreatedEvent;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.pojo.SmartAlbumData;
import com.brivora.shoto.threads.queues.HighPriorityQueue;
import com.brivora.shoto.threads.queues.PeriodicQueue;
import com.brivora.shoto.threads.queues.executors.TimelineExecutor;
import com.brivora.shoto.threads.workers.PeriodicWorker;
import com.brivora.shoto.views.tabs.BaseTabLayout;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CyclicBarrier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library, as a person browses it: the phone's pictures and videos are imported when the
 * timeline opens and show in the tabs that hold them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi", shadows = ShadowNativeMemoryChunk.class, instrumentedPackages = "com.facebook.imagepipeline.memory")
public class LibraryFragmentTest {
    private static final long DAY = 24 * 3600_000L, T0 = 1_700_000_000_000L;
    private final List<ActivityController<?>> open = new ArrayList<>();

    /** The screens close and the app goes to the background; the queues finish what they hold. */
    @After
    public void close() throws InterruptedException {
        for (ActivityController<?> screen : open) screen.pause().stop().destroy();
        PhoneMedia.drain(PeriodicQueue.getInstance());
        PhoneMedia.drain(HighPriorityQueue.getInstance());
    }

    @Test
    public void phoneMediaFillsTheLibraryTabs() throws Exception {
        PhoneMedia.signUp("+14155550915");
        PhoneMedia.add("DCIM/Camera/IMG_1.jpg", 20_000, T0, 15.50, 73.80);
        PhoneMedia.add("DCIM/Camera/IMG_2.jpg", 20_000, T0 + DAY, 15.55, 73.75);
        PhoneMedia.add("DCIM/Camera/VID_1.mp4", 200_000, T0 + 2 * DAY);
        PhoneMedia.add("WhatsApp/Media/WhatsApp Images/IMG-WA1.jpg", 20_000, T0 + 3 * DAY);
        PhoneMedia.add("Pictures/Screenshots/Screenshot_1.png", 20_000, T0 + 4 * DAY);

        PhoneMedia.framesWithClock();
        // The splash's way to the timeline: the periodic sync starts, then the timeline opens.
        PeriodicQueue.getInstance().enqueueTask(new PeriodicWorker());
        TimelineActivity activity = opened(Robolectric.buildActivity(TimelineActivity.class));
        ((View) find(activity, TimelineFragment.class).getTabView().getTabItemAtPosition(0)).performClick();

        AllPhotosFragment all = shows(activity, AllPhotosFragment.class, 5);
        shows(activity, AllVideosFragment.class, 1);
        shows(activity, CameraFragment.class, 3);
        shows(activity, WhatsappFragment.class, 1);
        // The two located days make a trip (on the server, back through the sync); the smart albums
        // hold it once, the trip's other day and the video's day.
        AlbumLibraryAdapter smart = (AlbumLibraryAdapter) find(activity, SmartAlbumsFragment.class).adapter;
        PhoneMedia.waitFor(() -> ((TripLibraryAdapter) find(activity, TripListFragment.class).adapter).getActualItemCount() == 1
                && smart.getActualItemCount() == 3 && smart.getSmartAlbumDataList().stream().filter(SmartAlbumData::isOpenTrip).count() == 1);
        PhoneMedia.waitFor(() -> all.recyclerView.getChildCount() > 1);
        snap(activity, "library");

        // A long press starts selecting; tap the photo, then the star in the edit bar: it is stored
        // and shows in Favourites.
        Photo photo = (Photo) all.adapter.getPositionList().get(1);
        PhoneMedia.waitFor(() -> all.recyclerView.findViewHolderForAdapterPosition(1) != null);
        all.recyclerView.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        PhoneMedia.waitFor(() -> all.isEditable() && !all.recyclerView.isLayoutRequested());
        all.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        Menu bar = find(activity, LibraryFragment.class).getToolbar().getMenu();
        PhoneMedia.waitFor(() -> bar.findItem(R.id.favourite) != null && bar.findItem(R.id.favourite).isVisible());
        assertTrue(bar.performIdentifierAction(R.id.favourite, 0));
        assertEquals(Integer.valueOf(1), Photo.searchById(photo.photoId).favourite);
        shows(activity, FavouritesFragment.class, 1);

        // Others holds a folder per source; tapping one opens it in full.
        OthersFragment others = find(activity, OthersFragment.class);
        PhoneMedia.waitFor(() -> others.adapter.getItemCount() >= 3);
        find(activity, PhotosFragment.class).showFragment(7);
        PhoneMedia.waitFor(() -> others.recyclerView.getChildCount() >= 3);
        View screenshots = null;
        for (int i = 0; i < others.adapter.getItemCount() - 1; i++) {
            View folder = others.recyclerView.findViewHolderForAdapterPosition(i).itemView;
            if ("Screenshots".equals(((TextView) folder.findViewById(R.id.title)).getText().toString())) screenshots = folder;
        }
        screenshots.performClick();
        Intent section = shadowOf(activity).getNextStartedActivity();
        assertEquals("Screenshots", section.getStringExtra("sectionName"));
        SectionFullViewActivity full = opened(Robolectric.buildActivity(SectionFullViewActivity.class, section));
        RecyclerView grid = full.findViewById(R.id.recyclerView);
        PhoneMedia.waitFor(() -> assets(((AssetTimelineAdapter) grid.getAdapter()).getPositionList()).size() == 1 && grid.getChildCount() > 1);
        snap(full, "library-section");

        // A trip change heard while the trip list loads shows once that load ends. Forced here: the load has read
        // its rows, every photo then joins the trip's first album, and the change is heard before the load's result
        // shows.
        TripListFragment trips = find(activity, TripListFragment.class);
        String header = GlobalCache.getInstance().getTripHeaderData().second.get(0);
        trips.onEvent(new TripDataCreatedEvent());
        CyclicBarrier loadRead = new CyclicBarrier(3);
        for (int k = 0; k < 2; k++) TimelineExecutor.getExecutor().execute(() -> AlbumsMergeTest.await(loadRead));
        AlbumsMergeTest.await(loadRead);
        ActiveAndroid.getDatabase().execSQL("UPDATE Photo SET AlbumId = ?", new Object[]{header});
        trips.onEvent(new TripDataCreatedEvent());
        PhoneMedia.waitFor(() -> !trips.currentlyFetching.get());
        assertEquals(new Album().getPhotosFromAlbumId(header).size(), ((TripLibraryAdapter) trips.adapter).getSmartAlbumDataList().get(0).getAssetsCount());
    }

    @Test
    public void moreThanFourTripsEndInGetMore() {
        List<SmartAlbumData<Album>> five = new ArrayList<>();
        for (int i = 0; i < 5; i++) five.add(new SmartAlbumData<>(new Album(), 1));
        TripLibraryAdapter trips = new TripLibraryAdapter();
        trips.setData(five, new HashArrayList<>(), new HashMap<>(), new HashMap<>(), new ArrayList<>());
        // Four trips, then the "get more" cell.
        assertEquals(5, trips.getItemCount());
        assertEquals(2, trips.getItemViewType(4));
    }

    @Test
    public void aHiddenReceivedPhotoLeavesOthers() throws Exception {
        PhoneMedia.signUp("+14155550916");
        PhoneMedia.add("DCIM/Camera/IMG_1.jpg", 20_000, T0);
        OtherPhone gus = OtherPhone.befriend("+14155550917", "Gus");
        JSONObject reported = gus.reportPhotos("2024-05-01T09:00:00.000Z", 2);
        gus.share(reported, Constants.user_id());
        AlbumsTestData.sync();
        // The user hides one of the two photos Gus shared; Received holds the other one.
        Photo.searchById(reported.getJSONArray("photos").getJSONObject(0).getString("id")).hide();

        PhoneMedia.framesWithClock();
        PeriodicQueue.getInstance().enqueueTask(new PeriodicWorker());
        TimelineActivity activity = opened(Robolectric.buildActivity(TimelineActivity.class));
        ((View) find(activity, TimelineFragment.class).getTabView().getTabItemAtPosition(0)).performClick();
        PhoneMedia.waitFor(() -> find(activity, OthersFragment.class) != null);
        find(activity, PhotosFragment.class).showFragment(7);
        OthersFragment others = find(activity, OthersFragment.class);
        PhoneMedia.waitFor(() -> folder(others, "Received") != null);
        folder(others, "Received").performClick();
        SectionFullViewActivity full = opened(Robolectric.buildActivity(SectionFullViewActivity.class, shadowOf(activity).getNextStartedActivity()));
        RecyclerView grid = full.findViewById(R.id.recyclerView);
        PhoneMedia.waitFor(() -> grid.getAdapter() != null && ((AssetTimelineAdapter) grid.getAdapter()).getData() != null
                && !assets(((AssetTimelineAdapter) grid.getAdapter()).getPositionList()).isEmpty());
        assertEquals(1, assets(((AssetTimelineAdapter) grid.getAdapter()).getPositionList()).size());
    }

    /** The library's tab bars follow each other with signal false: such a move reaches no listener, a tap still does. */
    @Test
    public void aTabMovedWithoutSignalTellsNoListener() {
        BaseTabLayout bar = new BaseTabLayout(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        bar.addTab(bar.newTab());
        bar.addTab(bar.newTab());
        List<Integer> heard = new ArrayList<>();
        bar.setTabSelectionListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                heard.add(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        bar.setSelectedTabPosition(1, false);
        bar.getTabAt(0).select();
        assertEquals(List.of(0), heard);
    }

    /** The shown folder of that name in Others, or null. */
    private static View folder(OthersFragment others, String name) {
        for (int i = 0; i < others.recyclerView.getChildCount(); i++) {
            TextView title = others.recyclerView.getChildAt(i).findViewById(R.id.title);
            if (title != null && name.equals(title.getText().toString())) return others.recyclerView.getChildAt(i);
        }
        return null;
    }

    private <A extends Activity> A opened(ActivityController<A> screen) {
        open.add(screen);
        return screen.setup().visible().get();
    }

    /** Waits until the tab's grid shows that many photos and videos. */
    static <T extends AllPhotosFragment> T shows(FragmentActivity activity, Class<T> tab, int count) throws InterruptedException {
        PhoneMedia.waitFor(() -> find(activity, tab) != null && find(activity, tab).adapter.getData() != null
                && assets(find(activity, tab).adapter.getPositionList()).size() == count);
        return find(activity, tab);
    }

    static List<AssetInterface> assets(List<Object> cells) {
        List<AssetInterface> out = new ArrayList<>();
        for (Object cell : cells) if (cell instanceof AssetInterface) out.add((AssetInterface) cell);
        return out;
    }

    /** The fragment of that type the screen holds now, at any depth, or null. */
    public static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        List<Fragment> open = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        for (int i = 0; i < open.size(); i++) {
            Fragment fragment = open.get(i);
            if (fragment.getClass() == type) return type.cast(fragment);
            if (fragment.isAdded()) open.addAll(fragment.getChildFragmentManager().getFragments());
        }
        return null;
    }

    static void snap(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("screens.dir", "target/screens"), name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
