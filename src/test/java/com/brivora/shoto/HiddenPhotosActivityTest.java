package com.brivora.shoto;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.interfaces.HiddenPhotosVerificationCallback;
import com.andrognito.patternlockview.PatternLockView;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.PushNotificationFactory;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.pinview.PinView;
import com.brivora.shoto.lib.util.FileUtil;
import com.brivora.shoto.lib.util.HideUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.models.Face;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.stubs.server.StandInServer;
import com.brivora.shoto.threads.queues.HighPriorityQueue;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.workers.PhotoCreatorWorker;

import com.onesignal.NotificationExtenderService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi", shadows = ShadowNativeMemoryChunk.class, instrumentedPackages = "com.facebook.imagepipeline.memory")
public class HiddenPhotosActivityTest {

    @org.junit.After
    public void close() {
        EditProfileActivityTest.closeAll();
    }

    /** A camera photo on the phone, imported by the app's photo scan; returns its row. */
    static Photo cameraPhoto(String path, int color) throws Exception {
        File file = PhoneMedia.add(path, 20_000, 1_700_000_000_000L);
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileUtil.writeBitmap(bitmap, file.getAbsolutePath());
        new PhotoCreatorWorker().run();
        // The scan's follow-up (its first one queues the active-media report, which reads every photo row back into
        // the loaded rows) ends first: a read back between a field set and its save would save the old value.
        PhoneMedia.drain(HighPriorityQueue.getInstance());
        return new com.activeandroid.query.Select().from(Photo.class).where("Name = ?", file.getAbsolutePath()).executeSingle();
    }

    /** The Me tab's "Hidden" row: verify, then open the hidden view as authenticated. */
    static void openHidden(Activity from) throws InterruptedException {
        Util.openHidden(from, new HiddenPhotosVerificationCallback() {
            @Override public void onVerificationSuccess() {
                from.startActivity(new Intent(from, HiddenPhotosActivity.class).putExtra("authenticated", true));
            }
            @Override public void onVerificationError() { }
            @Override public void onVerificationExited() { }
        }, true);
        PhoneMedia.waitFor(() -> true);
    }

    /** The photos grid of the hidden view (its pager lays it out on the first frame), once it lists the photo. */
    static RecyclerView grid(Activity activity) throws InterruptedException {
        PhoneMedia.waitFor(() -> activity.findViewById(R.id.recyclerView) != null
                && ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 3
                && ((RecyclerView) activity.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(1) != null);
        return activity.findViewById(R.id.recyclerView);
    }

    static void type(String pin) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((PinView) dialog.findViewById(R.id.pinView)).setText(pin);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hiddenPhotoOpensOnlyWithThePinUntilUnhidden() throws Exception {
        FakeAndroidKeyStore.install();
        PhoneMedia.pauseFrames();
        PhoneMedia.signUp("+14155550191");
        Photo photo = cameraPhoto("DCIM/Camera/IMG_H1.jpg", Color.RED);
        File file = new File(photo.name);
        byte[] original = Files.readAllBytes(file.toPath());

        // The photo viewer's "hide" action encrypts the file and marks the row hidden.
        Intent view = new Intent(RuntimeEnvironment.getApplication(), SingleImageActivity.class)
                .putExtra(States.extras.photoIds.value(), new String[]{photo.photoId})
                .putExtra(States.extras.videoIds.value(), new String[]{})
                .putExtra(States.extras.currentPhotoId.value(), photo.photoId);
        SingleImageActivity viewer = Robolectric.buildActivity(SingleImageActivity.class, view).setup().get();
        PhoneMedia.waitFor(() -> viewer.getCurrentAsset() != null);
        shadowOf(viewer).clickMenuItem(R.id.hide);
        PhoneMedia.waitFor(() -> Photo.searchById(photo.photoId).hidden()
                && ShadowDialog.getLatestDialog() instanceof com.brivora.shoto.views.tutorials.HiddenPhotosDialog);
        assertFalse(file.exists());
        File encrypted = new File(HideUtil.getEncryptedPath(photo.photoId + ".bin"));
        assertTrue(encrypted.exists());
        StandInServer server = StandInServer.shared();
        PhoneMedia.waitFor(() -> !server.callsTo("/photos/" + photo.photoId).isEmpty());

        // No lock yet: the hidden view opens at once, and its options button sets a PIN (typed twice).
        openHidden(viewer);
        Intent hidden = shadowOf(viewer).getNextStartedActivity();
        ActivityController<HiddenPhotosActivity> first = Robolectric.buildActivity(HiddenPhotosActivity.class, hidden).setup();
        first.get().findViewById(R.id.hiddenOptions).performClick();
        type("1234");
        type("1234");
        assertEquals(1, PreferencesUtil.getHiddenProtectedType());
        first.pause().stop().destroy();

        // A wrong PIN is refused; the right one opens the hidden view.
        openHidden(viewer);
        type("4321");
        assertNull(shadowOf(viewer).getNextStartedActivity());
        openHidden(viewer);
        type("1234");
        hidden = shadowOf(viewer).getNextStartedActivity();
        HiddenPhotosActivity activity = Robolectric.buildActivity(HiddenPhotosActivity.class, hidden).setup().visible().get();
        RecyclerView grid = grid(activity);

        // Tapping the photo opens it (decrypted) in the viewer.
        View cell = grid.findViewHolderForAdapterPosition(1).itemView;
        cell.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertTrue(opened.getBooleanExtra(States.extras.encrypted.value(), false));

        // Long-press selects it for unhiding: the file comes back as it was, the row is visible again.
        cell.performLongClick();
        activity.findViewById(R.id.unhideBtn).performClick();
        PhoneMedia.waitFor(() -> Photo.searchById(photo.photoId).status(States.status.active) && file.exists());
        // The row is active and the file made as the decryption starts: its task has ended once the executor's next one runs.
        DialogLoaderExecutor.getExecutor().submit(() -> { }).get(60, TimeUnit.SECONDS);
        assertArrayEquals(original, Files.readAllBytes(file.toPath()));
        assertFalse(encrypted.exists());
        assertEquals(Constants.user_id(), photo.userId);
    }

    @Test
    public void aHiddenFileWithoutItsRowIsUnhiddenIntoTheDecryptedFolder() throws Exception {
        FakeAndroidKeyStore.install();
        PhoneMedia.pauseFrames();
        PhoneMedia.signUp("+14155550187");
        // A hidden copy left in the hidden folder with no photo row (the app's data was cleared).
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.MAGENTA);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        byte[] original = jpeg.toByteArray();
        File encrypted = new File(HideUtil.getEncryptedPath("photo-left.bin"));
        encrypted.getParentFile().mkdirs();
        java.io.ByteArrayOutputStream content = new java.io.ByteArrayOutputStream();
        content.write(Constants.user_id().getBytes());
        content.write(original);
        Files.write(encrypted.toPath(), content.toByteArray());

        // The hidden view lists it; long-press and "unhide" write it out to the decrypted folder.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), HiddenPhotosActivity.class).putExtra("authenticated", true);
        HiddenPhotosActivity activity = Robolectric.buildActivity(HiddenPhotosActivity.class, open).setup().visible().get();
        grid(activity).findViewHolderForAdapterPosition(1).itemView.performLongClick();
        activity.findViewById(R.id.unhideBtn).performClick();
        DialogLoaderExecutor.getExecutor().submit(() -> { }).get(60, TimeUnit.SECONDS);
        File decrypted = new File(HideUtil.getDecryptedPath("photo-left.jpg"));
        assertTrue(decrypted.exists());
        assertArrayEquals(original, Files.readAllBytes(decrypted.toPath()));
        assertFalse(encrypted.exists());
    }

    @Test
    public void aPinWithALeadingZeroIsNotConfirmedWithoutIt() throws Exception {
        FakeAndroidKeyStore.install();
        PhoneMedia.pauseFrames();
        PhoneMedia.signUp("+14155550186");
        Intent hidden = new Intent(RuntimeEnvironment.getApplication(), HiddenPhotosActivity.class).putExtra("authenticated", true);
        HiddenPhotosActivity activity = Robolectric.buildActivity(HiddenPhotosActivity.class, hidden).setup().get();
        activity.findViewById(R.id.hiddenOptions).performClick();
        // "0123", then "123" confirmed with the button: no match, nothing is stored.
        type("0123");
        type("123");
        ShadowDialog.getLatestDialog().findViewById(R.id.actionButton).performClick();
        assertEquals(0, PreferencesUtil.getHiddenProtectedType());
        type("0123");
        assertEquals(1, PreferencesUtil.getHiddenProtectedType());
    }

    @Test
    public void resetPushBringsHiddenPhotosBackAndClearsTheLock() throws Exception {
        FakeAndroidKeyStore.install();
        PhoneMedia.pauseFrames();
        PhoneMedia.signUp("+14155550198");
        PreferencesUtil.setOnboardingState(States.onboardingStage.complete.value());
        Photo photo = cameraPhoto("DCIM/Camera/IMG_H2.jpg", Color.GREEN);
        File file = new File(photo.name);
        byte[] original = Files.readAllBytes(file.toPath());
        // Hidden, but kept in the hidden folder unencrypted (the code reads such files as they are).
        File kept = new File(HideUtil.getEncryptedPath(photo.photoId + ".bin"));
        kept.getParentFile().mkdirs();
        Files.move(file.toPath(), kept.toPath());
        photo.hide();
        PreferencesUtil.setHiddenProtectedType(1);
        PreferencesUtil.setHidePhotosEncryptedPin("pin");

        // Support resets the hidden folder with a push carrying the user's token.
        String token = android.util.Base64.encodeToString((Constants.user_id() + "12345678").getBytes(), android.util.Base64.DEFAULT);
        JSONObject data = new JSONObject().put("reset_hidden", true).put("token", token);
        JSONObject payload = new JSONObject().put("alert", "").put("custom", new JSONObject().put("i", "push-reset").put("a", data));
        Intent push = new Intent(RuntimeEnvironment.getApplication(), PushNotificationFactory.class)
                .putExtra(NotificationExtenderService.EXTRA_PAYLOAD, payload.toString());
        Robolectric.buildService(PushNotificationFactory.class, push).create().startCommand(0, 1);

        PhoneMedia.waitFor(() -> Photo.searchById(photo.photoId).status(States.status.active) && file.exists() && !kept.exists());
        assertArrayEquals(original, Files.readAllBytes(file.toPath()));
        assertEquals(0, PreferencesUtil.getHiddenProtectedType());
        assertEquals("", PreferencesUtil.getHidePhotosEncryptedPin());
    }

    @Test
    public void aPhotoThatCannotBeCopiedToTheHiddenFolderStaysVisible() throws Exception {
        FakeAndroidKeyStore.install();
        PhoneMedia.pauseFrames();
        PhoneMedia.signUp("+14155550181");
        Photo photo = cameraPhoto("DCIM/Camera/IMG_H5.jpg", Color.YELLOW);
        File file = new File(photo.name);
        // The hidden folder cannot take the copy: a folder stands where the encrypted file goes.
        new File(HideUtil.getEncryptedPath(photo.photoId + ".bin"), "in-the-way").mkdirs();

        HideUtil.hideFiles(RuntimeEnvironment.getApplication(), new java.util.HashSet<>(java.util.Collections.singleton(photo)), null, false);
        DialogLoaderExecutor.getExecutor().submit(() -> { }).get(60, TimeUnit.SECONDS);
        PhoneMedia.waitFor(() -> true);

        // The original is still in the gallery, so the photo is not marked hidden here.
        assertTrue(file.exists());
        assertFalse(Photo.searchById(photo.photoId).hidden());
    }

    @Test
    public void facesHiddenWithAFriendComeBackWhenHeIsUnhidden() throws Exception {
        FakeAndroidKeyStore.install();
        EditProfileActivityTest.signUp("+14155550183");
        Friend bob = OtherPhone.befriend("+14155550184", "Bob Tan").friend();
        Photo photo = cameraPhoto("DCIM/Camera/IMG_H6.jpg", Color.CYAN);
        File file = new File(photo.name);
        // A face in the photo, tagged with Bob.
        Face face = new Face();
        face.faceId = "face-of-bob";
        face.photoId = photo.photoId;
        face.otherId = bob.otherId;
        face.status = States.status.active.value();
        face.save();

        // Hiding Bob hides his face and the photo it is in.
        HideUtil.hideFriends(RuntimeEnvironment.getApplication(), new java.util.HashSet<>(java.util.Collections.singleton(bob)), null);
        PhoneMedia.waitFor(() -> Face.searchById(face.faceId).viewStatus(States.status.hidden) && !file.exists());

        // Unhiding him, as the hidden view's People tab does, brings both back.
        java.util.Map<String, com.brivora.shoto.interfaces.AssetInterface> paths = new java.util.HashMap<>();
        HideUtil.getHiddenAssets(paths, false);
        HideUtil.unhideFriends(RuntimeEnvironment.getApplication(), new java.util.HashSet<>(java.util.Collections.singleton(Friend.searchByOtherId(bob.otherId))), null, paths, false);
        PhoneMedia.waitFor(() -> Friend.searchByOtherId(bob.otherId).status(States.status.active));
        DialogLoaderExecutor.getExecutor().submit(() -> { }).get(60, TimeUnit.SECONDS);
        assertTrue(Face.searchById(face.faceId).viewStatus(States.status.active));
        assertFalse(Photo.searchById(photo.photoId).hidden());
        assertTrue(file.exists());
    }

    /** Draws the pattern (dot indexes row * 3 + column) across the lock view of the dialog on top. */
    static void draw(int... dots) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        PatternLockView lock = ShadowDialog.getLatestDialog().findViewById(R.id.pattern_lock_view);
        float cell = lock.getWidth() / 3f;
        long t = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            float x = cell * (dots[i] % 3 + 0.5f), y = cell * (dots[i] / 3 + 0.5f);
            lock.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, i == 0 ? 0 : 2, x, y, 0));
            if (i == dots.length - 1) lock.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 1, x, y, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
    }

    @Test
    public void patternGuardsTheHiddenViewWhereAPhotoIsDeleted() throws Exception {
        FakeAndroidKeyStore.install();
        PhoneMedia.pauseFrames();
        PhoneMedia.signUp("+14155550199");
        Photo photo = cameraPhoto("DCIM/Camera/IMG_H3.jpg", Color.BLUE);
        HideUtil.hideFiles(RuntimeEnvironment.getApplication(), new java.util.HashSet<>(java.util.Collections.singleton(photo)), null, false);
        // The first hide ends with the tutorial on how to reach hidden photos; it is closed.
        PhoneMedia.waitFor(() -> Photo.searchById(photo.photoId).hidden()
                && ShadowDialog.getLatestDialog() instanceof com.brivora.shoto.views.tutorials.HiddenPhotosDialog);
        ShadowDialog.getLatestDialog().dismiss();
        File encrypted = new File(HideUtil.getEncryptedPath(photo.photoId + ".bin"));

        // Options, then "pattern" instead of a PIN: a different second drawing is refused, the same one saves it.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), HiddenPhotosActivity.class).putExtra("authenticated", true);
        ActivityController<HiddenPhotosActivity> first = Robolectric.buildActivity(HiddenPhotosActivity.class, open).setup().visible();
        first.get().findViewById(R.id.hiddenOptions).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.setPattern).performClick();
        draw(0, 3, 6, 7, 8);
        draw(0, 1, 2);
        assertEquals(0, PreferencesUtil.getHiddenProtectedType());
        draw(0, 3, 6, 7, 8);
        assertEquals(2, PreferencesUtil.getHiddenProtectedType());
        first.pause();

        // A wrong pattern is refused; the right one opens the hidden view.
        openHidden(first.get());
        draw(0, 1, 2);
        assertNull(shadowOf(first.get()).getNextStartedActivity());
        openHidden(first.get());
        draw(0, 3, 6, 7, 8);
        HiddenPhotosActivity activity = Robolectric.buildActivity(HiddenPhotosActivity.class,
                shadowOf(first.get()).getNextStartedActivity()).setup().visible().get();
        RecyclerView grid = grid(activity);

        // Select it, delete, confirm: the encrypted file and the row are gone.
        grid.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        shadowOf(activity).clickMenuItem(R.id.deleteBtn);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        PhoneMedia.waitFor(() -> Photo.searchById(photo.photoId) == null);
        assertFalse(encrypted.exists());
    }

    /** The list row (a child of the list) that shows the text, or null. */
    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (shows(list.getChildAt(i), text)) return list.getChildAt(i);
        return null;
    }

    static boolean shows(View v, String text) {
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) return true;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                if (shows(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void aFriendHiddenInTheMeTabIsUnhiddenInTheHiddenView() throws Exception {
        FakeAndroidKeyStore.install();
        EditProfileActivityTest.signUp("+14155550906");
        Friend bob = OtherPhone.befriend("+14155550905", "Bob Tan").friend();
        StandInServer server = StandInServer.shared();

        // Me tab: long-press Bob, then "hide": he is hidden here and on the server.
        TimelineActivity timeline = EditProfileActivityTest.meTab();
        RecyclerView list = timeline.findViewById(R.id.rv);
        PhoneMedia.waitFor(() -> row(list, "Bob Tan") != null);
        row(list, "Bob Tan").findViewById(R.id.wrapper).performLongClick();
        View profile = (View) list.getParent();
        while (profile.findViewById(R.id.hideBtn) == null) profile = (View) profile.getParent();
        profile.findViewById(R.id.hideBtn).performClick();
        PhoneMedia.waitFor(() -> Friend.searchByOtherId(bob.otherId).status(States.status.hidden)
                && !server.callsTo("/friends/" + bob.friendId).isEmpty());
        assertEquals("hidden", server.callsTo("/friends/" + bob.friendId).get(0).json().getAsJsonObject().get("status").getAsString());

        // The hidden view's People tab lists him; long-press, tap and "unhide" make him a friend again.
        HiddenPhotosActivity hidden = EditProfileActivityTest.start(HiddenPhotosActivity.class,
                new Intent(timeline, HiddenPhotosActivity.class).putExtra("authenticated", true));
        ((com.google.android.material.tabs.TabLayout) hidden.findViewById(R.id.tab_layout)).getTabAt(1).select();
        androidx.fragment.app.Fragment[] tab = {null};
        PhoneMedia.waitFor(() -> {
            for (androidx.fragment.app.Fragment f : hidden.getSupportFragmentManager().getFragments())
                if (f instanceof com.brivora.shoto.fragments.HiddenPeopleFragment && f.getView() != null) tab[0] = f;
            return tab[0] != null;
        });
        RecyclerView people = tab[0].getView().findViewById(R.id.recyclerView);
        PhoneMedia.waitFor(() -> people.getChildCount() == 2);
        people.getChildAt(1).performLongClick();
        PhoneMedia.waitFor(() -> true);
        people.getChildAt(1).performClick();
        hidden.findViewById(R.id.unhideBtn).performClick();
        PhoneMedia.waitFor(() -> Friend.searchByOtherId(bob.otherId).status(States.status.active));
    }
}
