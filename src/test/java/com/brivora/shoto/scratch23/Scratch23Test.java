package com.brivora.shoto.scratch23;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.EditProfileActivity;
import com.brivora.shoto.PhoneMedia;
import com.brivora.shoto.R;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.stubs.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class Scratch23Test {
    static void snap(View root, String name) throws Exception {
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        File f = new File("/tmp/jobs23-screens/" + name + ".png");
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
    static void idle(int n) throws Exception { for (int i = 0; i < n; i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); } }

    public static class EditorProvider extends android.content.ContentProvider {
        static String path;
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            android.database.MatrixCursor c = new android.database.MatrixCursor(projection);
            c.addRow(new Object[]{path});
            return c;
        }
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(android.net.Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void avatar() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { System.out.println("UNCAUGHT in " + t.getName()); e.printStackTrace(System.out); });
        PhoneMedia.signUp("+14155550302");
        File file = PhoneMedia.add("DCIM/Camera/IMG_A1.jpg", 20_000, 1_700_000_000_000L);
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff0000ff);
        com.brivora.shoto.lib.util.FileUtil.writeBitmap(bitmap, file.getAbsolutePath());
        new com.brivora.shoto.threads.workers.PhotoCreatorWorker().run();
        EditProfileActivity activity = Robolectric.buildActivity(EditProfileActivity.class).setup().visible().get();
        idle(20);
        activity.findViewById(R.id.fm_camera).performClick();
        idle(20);
        Dialog picker = ShadowDialog.getLatestDialog();
        System.out.println("picker " + picker);
        snap(picker.getWindow().getDecorView(), "picker");
        picker.findViewById(R.id.ll_gallery).performClick();
        idle(50);
        Dialog selector = ShadowDialog.getLatestDialog();
        System.out.println("selector " + selector);
        RecyclerView rv = selector.findViewById(R.id.recyclerView);
        System.out.println("items " + rv.getAdapter().getItemCount());
        snap(selector.getWindow().getDecorView(), "selector");
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle(10);
        org.robolectric.shadows.ShadowActivity.IntentForResult editor = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("started " + editor.intent + " " + editor.requestCode);
        // the editor app: writes its output copy and answers "unchanged"
        File out = new File(file.getParentFile(), "IMG_A1_edit.jpg");
        java.nio.file.Files.copy(file.toPath(), out.toPath());
        EditorProvider.path = out.getAbsolutePath();
        android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
        info.authority = "editor";
        Robolectric.buildContentProvider(EditorProvider.class).create(info);
        Intent result = new Intent().putExtra("bitmap-changed", false).putExtra("extra-output-uri", android.net.Uri.parse("content://editor/1"));
        shadowOf(activity).receiveResult(editor.intent, Activity.RESULT_OK, result);
        PhoneMedia.waitFor(() -> !PreferencesUtil.getAvatarId().isEmpty());
        System.out.println("avatar " + PreferencesUtil.getAvatarId() + " out exists " + out.exists());
        idle(50);
        snap(activity.getWindow().getDecorView(), "edit-avatar");
        for (StandInServer.Call c : StandInServer.shared().calls()) System.out.println("  " + c);
    }
}
