package com.brivora.shoto.lib.util;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.AlbumViewActivityNew;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.views.dialogs.photos.DownloadAlbumPhotoDialog;
import com.brivora.shoto.views.dialogs.sharing.PhotosShareDialog;
import org.robolectric.Robolectric;
import com.activeandroid.query.Select;
import com.brivora.shoto.threads.workers.PhotoCreatorWorker;
import java.util.List;
import com.brivora.shoto.OtherPhone;
import com.brivora.shoto.PhoneMedia;
import com.brivora.shoto.R;
import com.brivora.shoto.ShadowNativeMemoryChunk;
import com.brivora.shoto.SingleImageActivity;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.stubs.server.StandInServer;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.tasks.PublicAlbumTask;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.brivora.shoto.ShareTestData.cameraPhoto;
import static com.brivora.shoto.ShareTestData.openShare;
import static com.brivora.shoto.ShareTestData.settle;
import static com.brivora.shoto.ShareTestData.shot;
import static com.brivora.shoto.ShareTestData.textShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi", shadows = ShadowNativeMemoryChunk.class, instrumentedPackages = "com.facebook.imagepipeline.memory")
public class InviteUtilTest {

    @Before
    public void framesFollowTheClock() {
        ShadowChoreographer.setPaused(true);
    }

    /** Another app on the phone that takes shared text (the host's part). */
    static void installChatApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.chat";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "Chat";
        info.applicationInfo.name = "Chat";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ComponentName send = new ComponentName(info.packageName, "com.example.chat.SendActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(send);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(send, filter);
    }

    @Test
    public void photoLinkGoesToTheChosenApp() throws Exception {
        StandInServer server = StandInServer.shared();
        server.clearCalls();
        PhoneMedia.signUp("+14155550921");
        OtherPhone.befriend("+14155550922", "Eve");
        installChatApp();
        String photoId = cameraPhoto("DCIM/Camera/sea.jpg").photoId;

        ActivityController<?>[] viewer = new ActivityController<?>[1];
        Dialog dialog = openShare(photoId, viewer);
        RecyclerView apps = dialog.findViewById(R.id.rv_apps);
        settle(() -> apps.getChildCount() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shot(dialog.getWindow().getDecorView(), "share-outside");
        apps.getChildAt(0).performClick();
        settle(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);

        JsonObject invite = server.callsTo("/invites").get(0).json().getAsJsonObject();
        assertEquals("[\"" + photoId + "\"]", invite.get("photo_ids").toString());
        assertEquals("Chat", invite.get("network").getAsString());
        String code = server.backend.list("invites").stream()
                .filter(i -> "Chat".equals(i.get("network").getAsString())).findFirst().get().get("code").getAsString();
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.example.chat", sent.getPackage());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).endsWith(Util.generateInviteUrl(code)));
        // The photo is uploaded (thumbnail, medium, large) for whoever opens the link.
        settle(() -> server.backend.objectKeys().stream().filter(key -> key.contains(photoId)).count() == 3);
        viewer[0].pause().stop().destroy();
    }

    @Test
    public void publicLinkMakesTheAlbumPublicAndHandsOnItsLink() throws Exception {
        StandInServer server = StandInServer.shared();
        server.clearCalls();
        PhoneMedia.signUp("+14155550411");
        OtherPhone.befriend("+14155550412", "Hal");
        for (int i = 0; i < 2; i++) PhoneMedia.add("DCIM/Camera/dune" + i + ".jpg", 20_000, 1_700_000_000_000L + i * 60_000L);
        new PhotoCreatorWorker().run();
        List<Photo> photos = new Select().from(Photo.class).execute();
        Album album = photos.get(0).getAlbum();
        ActivityController<AlbumViewActivityNew> screen = Robolectric.buildActivity(AlbumViewActivityNew.class,
                new Intent(RuntimeEnvironment.getApplication(), AlbumViewActivityNew.class)
                        .putExtra(States.extras.albumId.value(), album.albumId)).setup();
        settle(() -> textShown(screen.get().getWindow().getDecorView(), "Photo"));

        // The share that the photo selection (PhotoSelectionDialog.openSmartShare, card type unknown)
        // opens for two chosen photos; the user taps "link".
        PhotosShareDialog dialog = new PhotosShareDialog(screen.get(), album, new String[]{photos.get(0).photoId, photos.get(1).photoId},
                PhotosShareDialog.TYPE_INVITE_TO_APP, null, false, true);
        dialog.slideUp();
        settle(() -> dialog.findViewById(R.id.shareLink).getWidth() > 0
                && !textShown(dialog.getWindow().getDecorView(), Util.getString(R.string.please_wait)));
        shot(dialog.getWindow().getDecorView(), "public-link");
        dialog.findViewById(R.id.shareLink).performClick();
        settle(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);

        JsonObject made = server.callsTo("/albums/" + album.albumId).stream().map(c -> c.json().getAsJsonObject())
                .filter(body -> body.has("public_at")).findFirst().get();
        assertEquals(2, made.getAsJsonArray("public_photo_ids").size());
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(Util.generatePublishUrl(album.generateCode())));
        assertEquals(States.privacy.world.value(), Photo.searchById(photos.get(1).photoId).privacy);
        screen.pause().stop().destroy();
    }

    /** A photo chosen for an album's public link is uploaded, so whoever opens the link sees it. */
    @Test
    public void publicLinkUploadsTheChosenPhotos() throws Exception {
        StandInServer server = StandInServer.shared();
        PhoneMedia.signUp("+14155550421");
        Photo photo = cameraPhoto("DCIM/Camera/reef.jpg");
        ActivityController<AlbumViewActivityNew> screen = Robolectric.buildActivity(AlbumViewActivityNew.class,
                new Intent(RuntimeEnvironment.getApplication(), AlbumViewActivityNew.class)
                        .putExtra(States.extras.albumId.value(), photo.albumId)).setup();
        HashArrayList<String, AssetInterface> chosen = new HashArrayList<>();
        chosen.put(photo.albumId, photo);

        // As ShareExternalView.startPublicSharing does when the user asks for the album's link.
        new PublicAlbumTask(screen.get(), photo.getAlbum(), chosen).executeOnExecutor(AsyncTaskExecutor.getExecutor());

        settle(() -> server.backend.objectKeys().stream().filter(key -> key.contains(photo.photoId)).count() == 3);
        screen.pause().stop().destroy();
    }

    /** A public link made while the album's download dialog is open keeps it open; once closed, the dialog takes no more results. */
    @Test
    public void publicLinkNeitherBreaksNorReachesTheDownloadDialog() throws Exception {
        PhoneMedia.signUp("+14155550431");
        Photo photo = cameraPhoto("DCIM/Camera/cove.jpg");
        ActivityController<AlbumViewActivityNew> screen = Robolectric.buildActivity(AlbumViewActivityNew.class,
                new Intent(RuntimeEnvironment.getApplication(), AlbumViewActivityNew.class)
                        .putExtra(States.extras.albumId.value(), photo.albumId)).setup();
        HashArrayList<String, AssetInterface> chosen = new HashArrayList<>();
        chosen.put(photo.albumId, photo);
        // As the album's download menu opens it.
        DownloadAlbumPhotoDialog download = new DownloadAlbumPhotoDialog(photo.getAlbum(), screen.get());
        download.slideUp();

        // The link is made while the download dialog is open.
        new PublicAlbumTask(screen.get(), photo.getAlbum(), chosen).executeOnExecutor(AsyncTaskExecutor.getExecutor());
        linkHandedOn();
        assertTrue(download.isShowing());

        // And again after the dialog is closed: the closed dialog shows nothing.
        download.findViewById(R.id.action_cancel).performClick();
        ShadowToast.reset();
        new PublicAlbumTask(screen.get(), photo.getAlbum(), chosen).executeOnExecutor(AsyncTaskExecutor.getExecutor());
        linkHandedOn();
        assertFalse(ShadowToast.showedToast(Util.getString(R.string.request_photos_public_success_msg)));
        screen.pause().stop().destroy();
    }

    /** Waits for the public link to go to the share chooser, and for what the link's result posts. */
    private static void linkHandedOn() throws InterruptedException {
        settle(() -> {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return started != null && Intent.ACTION_CHOOSER.equals(started.getAction());
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
