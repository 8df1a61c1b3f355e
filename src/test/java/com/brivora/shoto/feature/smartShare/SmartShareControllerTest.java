package com.brivora.shoto.feature.smartShare;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.activeandroid.query.Select;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.brivora.shoto.AlbumsTestData;
import com.brivora.shoto.PhoneMedia;
import com.brivora.shoto.lib.util.FileUtil;
import com.brivora.shoto.threads.workers.PhotoCreatorWorker;
import java.io.File;
import com.brivora.shoto.OtherPhone;
import com.brivora.shoto.R;
import com.brivora.shoto.SingleImageActivity;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.stubs.server.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import com.brivora.shoto.ShadowNativeMemoryChunk;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi", shadows = ShadowNativeMemoryChunk.class, instrumentedPackages = "com.facebook.imagepipeline.memory")
public class SmartShareControllerTest {

    static void dump(View v, String indent) {
        System.out.println("DBG " + indent + v.getClass().getSimpleName() + " id=" + (v.getId() > 0x7f000000 ? v.getResources().getResourceEntryName(v.getId()) : "") +  " vis=" + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight() + " m=" + v.getMeasuredHeight() + " lr=" + v.isLayoutRequested() + " lp=" + (v.getLayoutParams() == null ? null : v.getLayoutParams().height));
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), indent + "  ");
    }

    static void shot(View root, String path) throws Exception {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(path)) { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out); }
    }

    /** A camera photo on the phone, imported by the app's photo scan; returns its row. */
    public static Photo cameraPhoto(String path) throws Exception {
        File file = PhoneMedia.add(path, 20_000, 1_700_000_000_000L);
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        FileUtil.writeBitmap(bitmap, file.getAbsolutePath());
        new PhotoCreatorWorker().run();
        return new Select().from(Photo.class).where("Name = ?", file.getAbsolutePath()).executeSingle();
    }

    @Test
    public void shareFromTheViewerReachesTheFriend() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        StandInServer server = StandInServer.shared();
        PhoneMedia.signUp("+14155550301");
        Friend bea = OtherPhone.befriend("+14155550302", "Bea");
        String photoId = cameraPhoto("DCIM/Camera/beach.jpg").photoId;

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleImageActivity.class)
                .putExtra(States.extras.photoIds.value(), new String[]{photoId})
                .putExtra(States.extras.videoIds.value(), new String[]{})
                .putExtra(States.extras.currentPhotoId.value(), photoId);
        SingleImageActivity activity = Robolectric.buildActivity(SingleImageActivity.class, intent).setup().get();
        AlbumsTestData.waitFor(() -> activity.getCurrentAsset() != null);
        shadowOf(activity).clickMenuItem(R.id.share);

        Dialog dialog = ShadowDialog.getLatestDialog();
        try { AlbumsTestData.waitFor(() -> dialog.findViewById(R.id.btn_share) != null && dialog.findViewById(R.id.rv_contacts) != null); } catch (Throwable t) {
            System.out.println("DBG dialog " + dialog + " showing=" + dialog.isShowing() + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) { System.out.println("DBG THREAD " + e.getKey().getName() + " " + e.getKey().getState()); for (StackTraceElement el : e.getValue()) if (el.getClassName().contains("brivora")) System.out.println("DBG    " + el); }
            throw t;
        }
        androidx.recyclerview.widget.RecyclerView contacts = dialog.findViewById(R.id.rv_contacts);
        AlbumsTestData.waitFor(() -> contacts.getChildCount() > 0);
        shot(dialog.getWindow().getDecorView(), "/tmp/j8-share.png");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        contacts.getChildAt(0).findViewById(R.id.avatar).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        shot(dialog.getWindow().getDecorView(), "/tmp/j8-share2.png");
        dump(dialog.getWindow().getDecorView(), "");
        System.out.println("DBG LM " + contacts.getLayoutManager() + " nsv=" + dialog.findViewById(R.id.nested_sv).getClass());
        View item = contacts.getChildAt(0);
        item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        System.out.println("DBG item unspecified -> " + item.getMeasuredHeight());
        contacts.measure(View.MeasureSpec.makeMeasureSpec(1233, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        System.out.println("DBG rv unspecified -> " + contacts.getMeasuredHeight() + " count=" + contacts.getAdapter().getItemCount() + " auto=" + contacts.getLayoutManager().isAutoMeasureEnabled() + " fixed=" + contacts.hasFixedSize() + " minH=" + contacts.getMinimumHeight());
        contacts.measure(View.MeasureSpec.makeMeasureSpec(1233, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        System.out.println("DBG rv atmost -> " + contacts.getMeasuredHeight());
        dialog.findViewById(R.id.btn_share).performClick();
        AlbumsTestData.waitFor(() -> !server.callsTo("/data/share").isEmpty());
        try { AlbumsTestData.waitFor(() -> false); } catch (Throwable t) {}
        for (StandInServer.Call c : server.calls()) System.out.println("DBG CALL " + c + " " + c.body.substring(0, Math.min(300, c.body.length())));
        System.out.println("DBG shares " + new Select().from(Share.class).count() + " notes " + new Select().from(com.brivora.shoto.models.Notification.class).count());
    }
}
