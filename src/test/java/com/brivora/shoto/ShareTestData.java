package com.brivora.shoto;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.util.FileUtil;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.threads.workers.PhotoCreatorWorker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * For the sharing tests: a camera photo on the phone, the viewer's share dialog, and running
 * the main looper with its clock (ShadowChoreographer paused: frames come only as the clock moves).
 */
public class ShareTestData {

    /** A camera photo on the phone, imported by the app's photo scan; returns its row. */
    public static Photo cameraPhoto(String path) throws Exception {
        File file = PhoneMedia.add(path, 20_000, 1_700_000_000_000L);
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        FileUtil.writeBitmap(bitmap, file.getAbsolutePath());
        new PhotoCreatorWorker().run();
        return new Select().from(Photo.class).where("Name = ?", file.getAbsolutePath()).executeSingle();
    }

    /** Runs the main looper (with its clock, for layout and animations) until the condition holds. */
    public static void settle(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** As settle, but runs the main looper every millisecond, so what the app's threads post runs about when posted. */
    public static void settleTurnByTurn(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        for (int i = 0; i % 20 != 0 || !condition.getAsBoolean(); i++) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
    }

    public static void shot(View root, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("screens.dir", "target/screens"), name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The viewer on one photo (its controller in viewer[0], for closing), its menu's share tapped: the share dialog, loaded. */
    public static Dialog openShare(String photoId, ActivityController<?>[] viewer) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleImageActivity.class)
                .putExtra(States.extras.photoIds.value(), new String[]{photoId})
                .putExtra(States.extras.videoIds.value(), new String[]{})
                .putExtra(States.extras.currentPhotoId.value(), photoId);
        ActivityController<SingleImageActivity> controller = Robolectric.buildActivity(SingleImageActivity.class, intent).setup();
        viewer[0] = controller;
        SingleImageActivity activity = controller.get();
        settle(() -> activity.getCurrentAsset() != null);
        shadowOf(activity).clickMenuItem(R.id.share);
        Dialog dialog = ShadowDialog.getLatestDialog();
        settle(() -> dialog.findViewById(R.id.btn_share) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return dialog;
    }

    public static void pickFirstFriend(Dialog dialog) throws InterruptedException {
        RecyclerView contacts = dialog.findViewById(R.id.rv_contacts);
        settle(() -> contacts.getChildCount() > 0);
        contacts.getChildAt(0).findViewById(R.id.avatar).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }


    /** Whether a shown text view under root contains the text (for example an album cover's "1 Photo"). */
    public static boolean textShown(View root, String part) {
        if (root.getVisibility() != View.VISIBLE) return false;
        if (root instanceof android.widget.TextView && ((android.widget.TextView) root).getText().toString().contains(part)) return true;
        if (root instanceof android.view.ViewGroup) {
            for (int k = 0; k < ((android.view.ViewGroup) root).getChildCount(); k++) {
                if (textShown(((android.view.ViewGroup) root).getChildAt(k), part)) return true;
            }
        }
        return false;
    }
}
