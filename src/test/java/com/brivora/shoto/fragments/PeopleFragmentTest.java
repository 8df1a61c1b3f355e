package com.brivora.shoto.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.FaceDetector;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.OtherPhone;
import com.brivora.shoto.PhoneMedia;
import com.brivora.shoto.R;
import com.brivora.shoto.ShadowNativeMemoryChunk;
import com.brivora.shoto.TimelineActivity;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.util.FileUtil;
import com.brivora.shoto.models.Device;
import com.brivora.shoto.models.Face;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.receivers.PhotoOperationsService;
import com.brivora.shoto.stubs.server.StandInServer;
import com.brivora.shoto.threads.workers.PhotoCreatorWorker;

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
import java.util.List;

import static org.junit.Assert.assertEquals;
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
    public void facesFoundInPhotosAreGroupedPostedAndMerged() throws Exception {
        PhoneMedia.signUp("+14155550192");
        cameraPhoto("DCIM/Camera/IMG_F1.jpg", true);
        cameraPhoto("DCIM/Camera/IMG_F2.jpg", true);
        cameraPhoto("DCIM/Camera/IMG_F3.jpg", false);
        new PhotoCreatorWorker().run();
        Friend bob = OtherPhone.befriend("+14155550193", "Bob Tan");
        StandInServer server = StandInServer.shared();

        PhoneMedia.pauseFrames();
        TimelineActivity timeline = Robolectric.buildActivity(TimelineActivity.class).setup().visible().get();
        PhoneMedia.waitFor(() -> find(timeline.getSupportFragmentManager().getFragments(), PeopleFragment.class) != null);
        PeopleFragment people = find(timeline.getSupportFragmentManager().getFragments(), PeopleFragment.class);
        PhotosFragment photos = find(timeline.getSupportFragmentManager().getFragments(), PhotosFragment.class);
        ((com.google.android.material.tabs.TabLayout) photos.getView().findViewById(R.id.tabView)).getTabAt(1).select();
        System.out.println("DBG people " + people);
        // The People tab asks first: "Allow" turns on the face settings and starts the photo service.
        people.getView().findViewById(R.id.emptyActionBtn).performClick();
        Intent[] service = {null};
        PhoneMedia.waitFor(() -> (service[0] = startedService(PhotoOperationsService.class)) != null);
        System.out.println("DBG service " + service[0]);
        Robolectric.buildService(PhotoOperationsService.class, service[0]).create().startCommand(0, 1);

        PhoneMedia.waitFor(() -> new com.activeandroid.query.Select().from(Photo.class).where("FaceCount IS NULL OR FaceCount = -1").count() == 0);
        List<Face> faces = new com.activeandroid.query.Select().from(Face.class).execute();
        for (Face f : faces) System.out.println("DBG face " + f.faceId + " " + f.groupId + " " + f.name + " " + f.photoId + " ext " + f.external);
        for (StandInServer.Call c : server.calls()) System.out.println("DBG call " + c);
        assertEquals(2, faces.size());

        // The People tab lists the two faces; long-pressing each puts it in the merge tray.
        RecyclerView grid = people.getView().findViewById(R.id.recyclerView);
        PhoneMedia.waitFor(() -> faceViews(grid).size() == 2);
        for (View v : faceViews(grid)) v.performLongClick();
        PhoneMedia.waitFor(() -> people.getMergeSelectedFacesCount() == 2);
        android.view.Menu menu = people.getLibraryFragment().getToolbar().getMenu();
        PhoneMedia.waitFor(() -> true);
        System.out.println("DBG vis people " + people.isMenuVisible() + " photos " + photos.isMenuVisible() + " lib " + people.getLibraryFragment().isMenuVisible() + " hasMenu " + people.hasOptionsMenu() + " menu size " + menu.size() + " tb " + people.getLibraryFragment().getToolbar() + " sab " + timeline.getSupportActionBar() + " editable " + people.isEditable());
        PhoneMedia.waitFor(() -> menu.findItem(R.id.menu_merge) != null);
        System.out.println("DBG menu " + menu.findItem(R.id.menu_merge));
        people.onOptionsItemSelected(menu.findItem(R.id.menu_merge));
        android.app.Dialog overlay = ShadowDialog.getLatestDialog();
        RecyclerView friends = overlay.findViewById(R.id.rv);
        PhoneMedia.waitFor(() -> friends.getAdapter().getItemCount() > 0);
        System.out.println("DBG friends " + friends.getAdapter().getItemCount());
        for (int i = 0; i < friends.getChildCount(); i++) System.out.println("DBG item " + friends.getChildAt(i) + " " + texts(friends.getChildAt(i)));
    }

    static String texts(View v) {
        if (v instanceof android.widget.TextView) return ((android.widget.TextView) v).getText().toString();
        StringBuilder b = new StringBuilder();
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) b.append(texts(((android.view.ViewGroup) v).getChildAt(i))).append(' ');
        return b.toString();
    }

    static List<View> faceViews(RecyclerView grid) {
        List<View> out = new java.util.ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
            if (grid.getChildAt(i) instanceof com.brivora.shoto.views.FacePhotosView) out.add(grid.getChildAt(i));
        return out;
    }
}
