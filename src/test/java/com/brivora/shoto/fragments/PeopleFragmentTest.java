package com.brivora.shoto.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.FaceDetector;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.brivora.shoto.FaceDetailViewActivity;
import com.brivora.shoto.FakeAndroidKeyStore;
import com.brivora.shoto.OtherPhone;
import com.brivora.shoto.PhoneMedia;
import com.brivora.shoto.R;
import com.brivora.shoto.ShadowNativeMemoryChunk;
import com.brivora.shoto.TimelineActivity;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.util.FileUtil;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.models.Device;
import com.brivora.shoto.models.Face;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.receivers.PhotoOperationsService;
import com.brivora.shoto.stubs.server.StandInServer;
import com.brivora.shoto.threads.workers.NotificationWorker;
import com.brivora.shoto.threads.workers.PhotoCreatorWorker;
import com.brivora.shoto.views.FacePhotosView;
import com.brivora.shoto.views.IconTabView;
import com.brivora.shoto.views.images.ToggleShareAvatarIconView;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi", shadows = {ShadowNativeMemoryChunk.class, PeopleFragmentTest.ShadowFaceDetector.class},
        instrumentedPackages = "com.facebook.imagepipeline.memory")
public class PeopleFragmentTest {

    static final int SKIN = 0xFFE0AC69;

    /**
     * The host's part of the platform face detector (its native library is not here): a face is the
     * box of skin-coloured pixels in the picture, reported by its eyes' midpoint and distance.
     */
    @Implements(FaceDetector.class)
    public static class ShadowFaceDetector {
        private int left, top, right, bottom;

        @Implementation
        protected int fft_detect(Bitmap bitmap) {
            left = top = Integer.MAX_VALUE;
            right = bottom = -1;
            for (int y = 0; y < bitmap.getHeight(); y++)
                for (int x = 0; x < bitmap.getWidth(); x++) {
                    int p = bitmap.getPixel(x, y);
                    if (Math.abs(Color.red(p) - Color.red(SKIN)) < 16 && Math.abs(Color.green(p) - Color.green(SKIN)) < 16
                            && Math.abs(Color.blue(p) - Color.blue(SKIN)) < 16) {
                        left = Math.min(left, x); top = Math.min(top, y);
                        right = Math.max(right, x); bottom = Math.max(bottom, y);
                    }
                }
            return right < 0 ? 0 : 1;
        }

        @Implementation
        protected void fft_get_face(FaceDetector.Face face, int i) {
            ReflectionHelpers.setField(face, "mConfidence", 0.9f);
            ReflectionHelpers.setField(face, "mMidPointX", (left + right) / 2f);
            ReflectionHelpers.setField(face, "mMidPointY", (top + bottom) / 2f);
            ReflectionHelpers.setField(face, "mEyesDist", (right - left) / 2f);
        }
    }

    /** A camera photo on the phone: grey, with a face (a skin-coloured square) when asked. */
    static File cameraPhoto(String path, boolean face) throws Exception {
        File file = PhoneMedia.add(path, 20_000, 1_700_000_000_000L);
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        Paint paint = new Paint();
        paint.setColor(SKIN);
        if (face) new Canvas(bitmap).drawRect(150, 80, 250, 180, paint);
        FileUtil.writeBitmap(bitmap, file.getAbsolutePath());
        return file;
    }

    /** The fragment of that type on screen, searched through the nested fragments. */
    static <T extends Fragment> T find(List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments) {
            if (type.isInstance(f)) return type.cast(f);
            T inner = f.isAdded() ? find(f.getChildFragmentManager().getFragments(), type) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    /** The next service the app asked the system to start with that class, if any. */
    static Intent startedService(Class<?> type) {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) return i;
        return null;
    }

    @Test
    public void facesFoundInPhotosAreGroupedPostedMergedAndUntagged() throws Exception {
        PhoneMedia.signUp("+14155550192");
        cameraPhoto("DCIM/Camera/IMG_F1.jpg", true);
        cameraPhoto("DCIM/Camera/IMG_F2.jpg", true);
        File plain = cameraPhoto("DCIM/Camera/IMG_F3.jpg", false);
        new PhotoCreatorWorker().run();
        Friend bob = OtherPhone.befriend("+14155550193", "Bob Tan").friend();
        StandInServer server = StandInServer.shared();

        // Library, then its People tab, which asks first: "Allow" turns the face settings on and
        // starts the photo service (the test plays the system starting it).
        PhoneMedia.pauseFrames();
        TimelineActivity timeline = Robolectric.buildActivity(TimelineActivity.class).setup().visible().get();
        PhoneMedia.waitFor(() -> find(timeline.getSupportFragmentManager().getFragments(), PeopleFragment.class) != null);
        PeopleFragment people = find(timeline.getSupportFragmentManager().getFragments(), PeopleFragment.class);
        PhotosFragment photos = find(timeline.getSupportFragmentManager().getFragments(), PhotosFragment.class);
        ((IconTabView) timeline.findViewById(R.id.iconTabView)).getTabItemAtPosition(0).performClick();
        ((TabLayout) photos.getView().findViewById(R.id.tabView)).getTabAt(1).select();
        people.getView().findViewById(R.id.emptyActionBtn).performClick();
        Intent[] service = {null};
        PhoneMedia.waitFor(() -> (service[0] = startedService(PhotoOperationsService.class)) != null);
        Robolectric.buildService(PhotoOperationsService.class, service[0]).create().startCommand(0, 1);

        // Each photo gets its face count; the faces are stored, posted with the device's token and uploaded.
        PhoneMedia.waitFor(() -> new Select().from(Photo.class).where("FaceCount IS NULL OR FaceCount = -1").count() == 0);
        List<Face> faces = new Select().from(Face.class).execute();
        assertEquals(2, faces.size());
        assertEquals(0, (int) new Select().from(Photo.class).where("Name = ?", plain.getAbsolutePath()).<Photo>executeSingle().faceCount);
        assertTrue(new File(faces.get(0).name).exists());
        assertEquals(Device.getDevice().token, server.callsTo("/faces/batch").get(0).deviceToken);
        PhoneMedia.waitFor(() -> server.callsTo("s3/faces/").size() == 2);

        // The People tab lists both; long-pressing each puts it in the tray, and "merge" as Bob
        // (confirmed) makes one group tagged with him.
        RecyclerView grid = people.getView().findViewById(R.id.recyclerView);
        PhoneMedia.waitFor(() -> faceViews(grid).size() == 2
                && people.getView().findViewById(R.id.listLoadingWrap).getVisibility() != View.VISIBLE);
        for (View v : faceViews(grid)) v.performLongClick();
        Menu menu = people.getLibraryFragment().getToolbar().getMenu();
        PhoneMedia.waitFor(() -> menu.findItem(R.id.menu_merge) != null);
        people.onOptionsItemSelected(menu.findItem(R.id.menu_merge));
        Dialog confirm = pick(ShadowDialog.getLatestDialog());
        confirm.findViewById(R.id.btnOkMergeDialog).performClick();
        PhoneMedia.waitFor(() -> bob.otherId.equals(Face.searchById(faces.get(0).faceId).otherId)
                && bob.otherId.equals(Face.searchById(faces.get(1).faceId).otherId));
        assertEquals(Face.searchById(faces.get(0).faceId).groupId, Face.searchById(faces.get(1).faceId).groupId);
        assertEquals(bob.otherId, server.callsTo("/face_groups/merge").get(0).json().getAsJsonObject().get("other_id").getAsString());

        // Bob's group opens with both photos; selecting them all, "tag" and Bob again untags them.
        PhoneMedia.waitFor(() -> faceViews(grid).size() == 1);
        faceViews(grid).get(0).performClick();
        FaceDetailViewActivity faceView = Robolectric.buildActivity(FaceDetailViewActivity.class,
                shadowOf(timeline).getNextStartedActivity()).setup().visible().get();
        RecyclerView photosGrid = faceView.findViewById(R.id.recyclerView);
        PhoneMedia.waitFor(() -> photosGrid.getAdapter().getItemCount() == 2);
        assertEquals("Bob Tan", ((TextView) faceView.findViewById(R.id.title)).getText().toString().trim());
        faceView.findViewById(R.id.title).performClick();
        faceView.findViewById(R.id.actionButton).performClick();
        PhoneMedia.waitFor(() -> ShadowDialog.getLatestDialog() != confirm);
        pick(ShadowDialog.getLatestDialog());
        PhoneMedia.waitFor(() -> Face.searchById(faces.get(0).faceId).otherId.isEmpty() && Face.searchById(faces.get(1).faceId).otherId.isEmpty());
        assertEquals(1, server.callsTo("/faces/untag_faces").size());

        // Long-pressing the person and the library's "hide" hides its faces and encrypts its photos.
        FakeAndroidKeyStore.install();
        faceView.finish();
        PhoneMedia.waitFor(() -> faceViews(grid).size() == 1);
        faceViews(grid).get(0).performLongClick();
        people.getLibraryFragment().getView().findViewById(R.id.hideBtn).performClick();
        PhoneMedia.waitFor(() -> Face.searchById(faces.get(0).faceId).viewStatus(States.status.hidden)
                && Photo.searchById(faces.get(0).photoId).hidden());
        assertFalse(new File(Photo.searchById(faces.get(0).photoId).name).exists());
        EventBus.getDefault().unregister(PhotoOperationsService.getInstance());
    }

    @Test
    public void mergingTwoOfAnAlbumsFacesKeepsItsOtherFaceInItsFacesFoundSuggestion() throws Exception {
        PhoneMedia.signUp("+14155550918");
        for (int i = 1; i <= 3; i++) cameraPhoto("DCIM/Camera/IMG_M" + i + ".jpg", true);
        new PhotoCreatorWorker().run();
        OtherPhone.befriend("+14155550919", "Cy Lo");
        StandInServer server = StandInServer.shared();

        PhoneMedia.pauseFrames();
        TimelineActivity timeline = Robolectric.buildActivity(TimelineActivity.class).setup().visible().get();
        PhoneMedia.waitFor(() -> find(timeline.getSupportFragmentManager().getFragments(), PeopleFragment.class) != null);
        PeopleFragment people = find(timeline.getSupportFragmentManager().getFragments(), PeopleFragment.class);
        PhotosFragment photos = find(timeline.getSupportFragmentManager().getFragments(), PhotosFragment.class);
        ((IconTabView) timeline.findViewById(R.id.iconTabView)).getTabItemAtPosition(0).performClick();
        ((TabLayout) photos.getView().findViewById(R.id.tabView)).getTabAt(1).select();
        people.getView().findViewById(R.id.emptyActionBtn).performClick();
        Intent[] service = {null};
        PhoneMedia.waitFor(() -> (service[0] = startedService(PhotoOperationsService.class)) != null);
        Robolectric.buildService(PhotoOperationsService.class, service[0]).create().startCommand(0, 1);
        PhoneMedia.waitFor(() -> new Select().from(Face.class).count() == 3 && server.callsTo("s3/faces/").size() >= 3);

        // The server's "faces found" suggestion for the album; when the three faces reach it in one
        // batch (as after a failed post) it names all three groups.
        new NotificationWorker(false).run();
        Notification found = new Select().from(Notification.class).where("Kind = ?", States.notificationType.faces_found.value()).executeSingle();
        JSONArray all = new JSONArray();
        for (Face face : new Select().from(Face.class).<Face>execute()) all.put(face.groupId);
        found.itemsId = all.toString();
        found.save();

        // Two of the three faces are merged as the friend.
        RecyclerView grid = people.getView().findViewById(R.id.recyclerView);
        PhoneMedia.waitFor(() -> faceViews(grid).size() == 3
                && people.getView().findViewById(R.id.listLoadingWrap).getVisibility() != View.VISIBLE);
        faceViews(grid).get(0).performLongClick();
        faceViews(grid).get(1).performLongClick();
        Menu menu = people.getLibraryFragment().getToolbar().getMenu();
        PhoneMedia.waitFor(() -> menu.findItem(R.id.menu_merge) != null);
        people.onOptionsItemSelected(menu.findItem(R.id.menu_merge));
        pick(ShadowDialog.getLatestDialog()).findViewById(R.id.btnOkMergeDialog).performClick();
        PhoneMedia.waitFor(() -> new Select().from(Face.class).where("OtherId != ''").count() == 2);

        // The suggestion names the merged group and the group of the face left out.
        Set<String> groups = new HashSet<>();
        for (Face face : new Select().from(Face.class).<Face>execute()) groups.add(face.groupId);
        assertEquals(2, groups.size());
        assertEquals(groups, JsonUtil.toSetString(Notification.searchById(found.notificationId).getItems(), true));
        EventBus.getDefault().unregister(PhotoOperationsService.getInstance());
    }

    /** Taps the first person offered by a tag overlay; returns the dialog shown next. */
    static Dialog pick(Dialog overlay) throws InterruptedException {
        RecyclerView people = overlay.findViewById(R.id.rv);
        PhoneMedia.waitFor(() -> people.getChildCount() > 0);
        find(people.getChildAt(0), ToggleShareAvatarIconView.class).performClick();
        return ShadowDialog.getLatestDialog();
    }

    static List<View> faceViews(RecyclerView grid) {
        List<View> out = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
            if (grid.getChildAt(i) instanceof FacePhotosView) out.add(grid.getChildAt(i));
        return out;
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }
}
