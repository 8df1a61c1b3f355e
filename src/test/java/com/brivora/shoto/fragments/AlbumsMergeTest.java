package com.brivora.shoto.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.AlbumsTestData;
import com.brivora.shoto.OtherPhone;
import com.brivora.shoto.PhoneMedia;
import com.brivora.shoto.R;
import com.brivora.shoto.ShadowNativeMemoryChunk;
import com.brivora.shoto.TimelineActivity;
import com.brivora.shoto.adapters.CreateAlbumAdapter;
import com.brivora.shoto.adapters.fragments.AlbumsFragmentAdapter;
import com.brivora.shoto.adapters.lists.AlbumLibraryAdapter;
import com.brivora.shoto.adapters.lists.envelopes.EnvelopeAdapter;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumNameChangedEvent;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.pojo.SmartAlbumData;
import com.brivora.shoto.stubs.server.StandInServer;
import com.brivora.shoto.threads.queues.HighPriorityQueue;
import com.brivora.shoto.threads.queues.PeriodicQueue;
import com.brivora.shoto.threads.queues.executors.ListAdapterExecutor;
import com.brivora.shoto.threads.workers.PeriodicWorker;
import com.brivora.shoto.threads.workers.Worker;
import com.brivora.shoto.views.dialogs.CreateMergeDialog;
import com.brivora.shoto.views.textViews.BaseEditText;

import org.json.JSONArray;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library's smart albums as a person tidies them: a long press starts selecting, and the
 * library's bar merges the selected albums into one or deletes them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi", shadows = ShadowNativeMemoryChunk.class, instrumentedPackages = "com.facebook.imagepipeline.memory")
public class AlbumsMergeTest {
    private static final long DAY = 24 * 3600_000L, T0 = 1_700_000_000_000L;
    private ActivityController<TimelineActivity> screen;
    private String first, second;
    private OtherPhone otherPhone;
    private String goa, fjord;

    /** The screen closes and the app goes to the background; the queues finish what they hold. */
    @After
    public void close() throws InterruptedException {
        if (screen != null) screen.pause().stop().destroy();
        PhoneMedia.drain(PeriodicQueue.getInstance());
        PhoneMedia.drain(HighPriorityQueue.getInstance());
    }

    @Test
    public void twoSelectedAlbumsMergeIntoTheChosenOne() throws Exception {
        SmartAlbumsFragment smart = albumsTab("+14155550914");
        Menu bar = select(smart, 0, 1);
        LibraryFragmentTest.snap(screen.get(), "albums-edit-mode");
        assertEquals("2 selected", LibraryFragmentTest.find(screen.get(), LibraryFragment.class).actionBarTitle.getText().toString());

        assertTrue(bar.performIdentifierAction(R.id.mergeAlbums, 0));
        CreateMergeDialog merge = (CreateMergeDialog) ShadowDialog.getLatestDialog();
        RecyclerView rows = merge.findViewById(R.id.recyclerView);
        PhoneMedia.waitFor(() -> rows.getChildCount() == 2);
        // The album kept is the one picked in the list; its name stays unless one is typed.
        rows.getChildAt(0).performClick();
        merge.findViewById(R.id.addPhotos).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        PhoneMedia.waitFor(() -> !merge.isShowing());
        StandInServer.Call put = AlbumsTestData.server().callsTo("/merge").get(0);
        String kept = put.path.replaceAll(".*/albums/([0-9a-f]+)/merge\\.json", "$1");
        String gone = kept.equals(first) ? second : first;
        assertEquals("PUT", put.method);
        assertTrue(put.body, put.body.contains(first) && put.body.contains(second));
        assertEquals("deleted", AlbumsTestData.server().backend.find("albums", gone).get("status").getAsString());
        assertEquals(0, new Album().getPhotosFromAlbumId(gone).size());
        assertEquals(4, new Album().getPhotosFromAlbumId(kept).size());
        // Edit mode ends and the list shows the one album left.
        PhoneMedia.waitFor(() -> !smart.isEditable() && ((AlbumLibraryAdapter) smart.adapter).getActualItemCount() == 1);
    }

    @Test
    public void aSelectedAlbumIsDeleted() throws Exception {
        SmartAlbumsFragment smart = albumsTab("+14155550242");
        Album album = ((AlbumLibraryAdapter) smart.adapter).getSmartAlbumDataList().get(0).getModel();
        // Back leaves selecting and gives the library's bar back.
        select(smart, 0);
        screen.get().onBackPressed();
        assertFalse(smart.isEditable());
        assertEquals(null, bar(smart).findItem(R.id.deleteAlbums));
        PhoneMedia.waitFor(() -> !smart.recyclerView.isLayoutRequested());
        Menu bar = select(smart, 0);
        assertFalse(bar.findItem(R.id.mergeAlbums).isVisible());

        assertTrue(bar.performIdentifierAction(R.id.deleteAlbums, 0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        PhoneMedia.waitFor(() -> !smart.isEditable() && ((AlbumLibraryAdapter) smart.adapter).getActualItemCount() == 1);
        assertEquals("deleted", AlbumsTestData.server().backend.find("albums", album.albumId).get("status").getAsString());
        assertEquals("deleted", Album.searchByAlbumId(album.albumId).status_2);
    }

    @Test
    public void anAlbumMadeOnTheOtherPhoneShowsInMyAlbumsWithoutARestart() throws Exception {
        albumsTab("+14155550243");
        MyAlbumsFragment mine = LibraryFragmentTest.find(screen.get(), MyAlbumsFragment.class);
        PhoneMedia.waitFor(() -> mine.emptyView2.getVisibility() == View.VISIBLE);
        // The same person makes an album of a new photo on their other phone; this phone's sync brings it.
        OtherPhone otherPhone = OtherPhone.signUp("+14155550243", "Ravi");
        String photoId = otherPhone.reportPhotos("2024-05-06T08:00:00Z", 1).getJSONArray("photos").getJSONObject(0).getString("id");
        String albums = "api/v2/users/" + otherPhone.userId + "/albums";
        String albumId = otherPhone.call("POST", albums + ".json", new JSONObject().put("name", "Goa").put("created_by", "user")).getString("id");
        otherPhone.call("POST", albums + "/add_media.json", new JSONObject().put("id", albumId).put("photo_ids", new JSONArray().put(photoId)));
        AlbumsTestData.sync();

        LibraryFragmentTest.find(screen.get(), AlbumsFragment.class).showFragment(AlbumsFragmentAdapter.MY_ALBUM_POS);
        PhoneMedia.waitFor(() -> ((EnvelopeAdapter) mine.adapter).getEnvelopeDataList() != null
                && ((EnvelopeAdapter) mine.adapter).getEnvelopeDataList().size() == 1 && mine.emptyView2.getVisibility() == View.GONE);
        assertEquals(albumId, ((Album) ((SmartAlbumData<?>) ((EnvelopeAdapter) mine.adapter).getEnvelopeDataList().get(0)).getModel()).albumId);
        // Then they make an album there of this phone's two photos of a day, a photo at a time. Each sync
        // step moves one from its day album while the list's load of the step before is still to show.
        String fjord = otherPhone.call("POST", albums + ".json", new JSONObject().put("name", "Fjord kayaking").put("created_by", "user")).getString("id");
        for (Photo photo : new Album().getPhotosFromAlbumId(first)) {
            otherPhone.call("POST", albums + "/add_media.json", new JSONObject().put("id", fjord).put("photo_ids", new JSONArray().put(photo.photoId)));
            AlbumsTestData.sync();
            CyclicBarrier listThreadsFree = new CyclicBarrier(3);
            for (int k = 0; k < 2; k++) ListAdapterExecutor.getExecutor().execute(() -> await(listThreadsFree));
            await(listThreadsFree);
        }
        PhoneMedia.waitFor(() -> !mine.currentlyFetching.get());
        List<String> shown = new ArrayList<>();
        for (Object row : ((EnvelopeAdapter) mine.adapter).getEnvelopeDataList()) {
            shown.add(((Album) ((SmartAlbumData<?>) row).getModel()).getTitle() + " (" + ((SmartAlbumData<?>) row).getAssetsCount() + ")");
        }
        assertEquals("[Goa (1), Fjord kayaking (2)]", shown.toString());
    }

    @Test
    public void anAlbumMadeInTheAppShowsInMyAlbumsWithBothCounts() throws Exception {
        MyAlbumsFragment mine = myTwoAlbums("+14155550244");
        // The library's create: "Create new album", pick one photo of Goa, name the album, done.
        LibraryFragmentTest.find(screen.get(), LibraryFragment.class).create.performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, 0, 0);
        Dialog pick = ShadowDialog.getLatestDialog();
        RecyclerView photos = pick.findViewById(R.id.recyclerView);
        PhoneMedia.waitFor(() -> photos.getChildCount() == 4);
        List<Object> cells = ((CreateAlbumAdapter) photos.getAdapter()).getPositionList();
        int cell = 0;
        while (!goa.equals(((Photo) cells.get(cell)).albumId)) cell++;
        photos.findViewHolderForAdapterPosition(cell).itemView.performClick();
        pick.findViewById(R.id.addPhotos).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        ((BaseEditText) name.findViewById(R.id.editTitle)).setText("Trek");
        name.findViewById(R.id.spinnerButton).performClick();
        PhoneMedia.waitFor(() -> shadowOf(screen.get()).peekNextStartedActivity() != null);
        // The new album's screen opens; Back comes to the list again.
        screen.pause().stop().restart().resume();
        assertEquals("[Trek (1), Goa (1), Fjord (2)]", shown(mine).toString());
    }

    @Test
    public void anAlbumRenamedOnTheOtherPhoneShowsItsNewNameInMyAlbums() throws Exception {
        MyAlbumsFragment mine = myTwoAlbums("+14155550245");
        otherPhone.call("PUT", "api/v2/users/" + otherPhone.userId + "/albums/" + fjord + ".json", new JSONObject().put("title", "Fjord kayaking"));
        AlbumsTestData.sync();
        assertEquals("[Goa (2), Fjord kayaking (2)]", shown(mine).toString());
    }

    @Test
    public void anAlbumOpenedFromMyAlbumsGetsTheListsAlbumsToGoOnTo() throws Exception {
        MyAlbumsFragment mine = myTwoAlbums("+14155550247");
        mine.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent open = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(goa, open.getStringExtra(States.extras.albumId.value()));
        assertEquals(Arrays.asList(goa, fjord), open.getStringArrayListExtra(States.extras.albumIdList.value()));
    }

    @Test
    public void myAlbumsShowsTheSyncedAlbumsThoughItsLoadsReadTheRowsWhileTheSyncAppliesThem() throws Exception {
        MyAlbumsFragment mine = myTwoAlbums("+14155550246");
        // On the other phone the Fjord photos go into a new untitled album, then into "Lysefjord", renamed
        // "Lysefjord ferry" before it got them.
        String albums = "api/v2/users/" + otherPhone.userId + "/albums";
        JSONArray fjordPhotos = new JSONArray();
        for (Photo photo : new Album().getPhotosFromAlbumId(fjord)) fjordPhotos.put(photo.photoId);
        String untitled = otherPhone.call("POST", albums + ".json", new JSONObject().put("created_by", "user")).getString("id");
        otherPhone.call("POST", albums + "/add_media.json", new JSONObject().put("id", untitled).put("photo_ids", fjordPhotos));
        String ferry = otherPhone.call("POST", albums + ".json", new JSONObject().put("name", "Lysefjord").put("created_by", "user")).getString("id");
        otherPhone.call("PUT", albums + "/" + ferry + ".json", new JSONObject().put("name", "Lysefjord ferry"));
        otherPhone.call("POST", albums + "/add_media.json", new JSONObject().put("id", ferry).put("photo_ids", fjordPhotos));
        // The sync writes the rows as they are now, then applies each change again in turn: the photos pass
        // through the untitled album and the album through its first name. At each rename it applies, the
        // list's loads run to their end before it goes on.
        SyncHeldAtRenames sync = new SyncHeldAtRenames();
        EventBus.getDefault().register(sync);
        PeriodicQueue.getInstance().enqueueTask(sync);
        do {
            assertTrue(sync.atRename.tryAcquire(60, TimeUnit.SECONDS));
            PhoneMedia.waitFor(() -> !mine.currentlyFetching.get());
            sync.goOn.release();
        } while (!sync.done);
        EventBus.getDefault().unregister(sync);
        assertEquals("[Goa (2), Lysefjord ferry (2)]", shown(mine).toString());
    }

    /** The app's sync on its queue, held at each album rename it applies (and at its end) until the test lets it go on. */
    public static class SyncHeldAtRenames extends Worker {
        final Semaphore atRename = new Semaphore(0), goOn = new Semaphore(0);
        volatile boolean done;

        @Override
        public void run() {
            AlbumsTestData.sync();
            done = true;
            atRename.release();
        }

        public void onEvent(AlbumNameChangedEvent event) throws InterruptedException {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                atRename.release();
                goOn.tryAcquire(60, TimeUnit.SECONDS);
            }
        }
    }

    /** The user's other phone makes an album of each of this phone's two days; the sync brings them, and the user opens My albums. */
    private MyAlbumsFragment myTwoAlbums(String phone) throws Exception {
        albumsTab(phone);
        otherPhone = OtherPhone.signUp(phone, "Ravi");
        goa = userAlbum("Goa", first);
        fjord = userAlbum("Fjord", second);
        AlbumsTestData.sync();
        LibraryFragmentTest.find(screen.get(), AlbumsFragment.class).showFragment(AlbumsFragmentAdapter.MY_ALBUM_POS);
        MyAlbumsFragment mine = LibraryFragmentTest.find(screen.get(), MyAlbumsFragment.class);
        PhoneMedia.waitFor(() -> ((EnvelopeAdapter) mine.adapter).getEnvelopeDataList() != null && ((EnvelopeAdapter) mine.adapter).getEnvelopeDataList().size() == 2);
        assertEquals("[Goa (2), Fjord (2)]", shown(mine).toString());
        return mine;
    }

    private String userAlbum(String name, String dayAlbum) throws Exception {
        String albums = "api/v2/users/" + otherPhone.userId + "/albums";
        String id = otherPhone.call("POST", albums + ".json", new JSONObject().put("name", name).put("created_by", "user")).getString("id");
        JSONArray photoIds = new JSONArray();
        for (Photo photo : new Album().getPhotosFromAlbumId(dayAlbum)) photoIds.put(photo.photoId);
        otherPhone.call("POST", albums + "/add_media.json", new JSONObject().put("id", id).put("photo_ids", photoIds));
        return id;
    }

    /** My albums' rows once laid out: the title each row shows (its album count). */
    private static List<String> shown(MyAlbumsFragment mine) throws InterruptedException {
        PhoneMedia.drain(PeriodicQueue.getInstance()); // a periodic sync running beside the test's own has ended
        PhoneMedia.waitFor(() -> !mine.currentlyFetching.get() && !mine.recyclerView.isLayoutRequested());
        List<String> shown = new ArrayList<>();
        List<Object> rows = ((EnvelopeAdapter) mine.adapter).getEnvelopeDataList();
        for (int k = 0; k < rows.size(); k++) {
            TextView title = mine.recyclerView.findViewHolderForAdapterPosition(k).itemView.findViewById(R.id.title);
            shown.add(title.getText() + " (" + ((SmartAlbumData<?>) rows.get(k)).getAssetsCount() + ")");
        }
        return shown;
    }

    static void await(CyclicBarrier barrier) {
        try {
            barrier.await(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A user whose phone holds two days of two pictures each opens the library's albums tab. */
    private SmartAlbumsFragment albumsTab(String phone) throws Exception {
        PhoneMedia.signUp(phone);
        PhoneMedia.add("DCIM/Camera/IMG_1.jpg", 20_000, T0);
        PhoneMedia.add("DCIM/Camera/IMG_2.jpg", 20_000, T0 + 3600_000L);
        PhoneMedia.add("DCIM/Camera/IMG_3.jpg", 20_000, T0 + 10 * DAY);
        PhoneMedia.add("DCIM/Camera/IMG_4.jpg", 20_000, T0 + 10 * DAY + 3600_000L);

        PhoneMedia.framesWithClock();
        // The splash's way to the timeline: the periodic sync starts, then the timeline opens.
        PeriodicQueue.getInstance().enqueueTask(new PeriodicWorker());
        screen = Robolectric.buildActivity(TimelineActivity.class).setup().visible();
        TimelineActivity activity = screen.get();
        ((View) LibraryFragmentTest.find(activity, TimelineFragment.class).getTabView().getTabItemAtPosition(0)).performClick();
        PhoneMedia.waitFor(() -> LibraryFragmentTest.find(activity, SmartAlbumsFragment.class) != null);
        LibraryFragmentTest.find(activity, LibraryFragment.class).tabView.getTabAt(1).select();
        SmartAlbumsFragment smart = LibraryFragmentTest.find(activity, SmartAlbumsFragment.class);
        PhoneMedia.waitFor(() -> ((AlbumLibraryAdapter) smart.adapter).getActualItemCount() == 2 && smart.recyclerView.getChildCount() > 2);
        first = ((AlbumLibraryAdapter) smart.adapter).getSmartAlbumDataList().get(0).getModel().albumId;
        second = ((AlbumLibraryAdapter) smart.adapter).getSmartAlbumDataList().get(1).getModel().albumId;
        AlbumsTestData.server().clearCalls();
        return smart;
    }

    /** Long-presses the first position, taps the others; returns the library's bar once it shows the edit menu. */
    private Menu select(SmartAlbumsFragment smart, int... positions) throws InterruptedException {
        smart.recyclerView.findViewHolderForAdapterPosition(positions[0]).itemView.performLongClick();
        PhoneMedia.waitFor(() -> smart.isEditable() && !smart.recyclerView.isLayoutRequested());
        for (int i = 1; i < positions.length; i++) smart.recyclerView.findViewHolderForAdapterPosition(positions[i]).itemView.performClick();
        Menu bar = bar(smart);
        PhoneMedia.waitFor(() -> bar.findItem(R.id.deleteAlbums) != null);
        assertEquals(positions.length, ((AlbumLibraryAdapter) smart.adapter).getList().size());
        return bar;
    }

    private Menu bar(SmartAlbumsFragment smart) {
        return smart.getLibraryFragment().getToolbar().getMenu();
    }
}
