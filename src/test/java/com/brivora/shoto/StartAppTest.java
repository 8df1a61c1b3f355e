package com.brivora.shoto;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.models.Device;
import com.brivora.shoto.onboarding.OnboardingPermissionsActivity;
import com.brivora.shoto.onboarding.WelcomeActivity;
import com.brivora.shoto.stubs.server.StandInServer;
import com.brivora.shoto.views.IconTabView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start, as a person does it: the launcher's intent opens the app on a new phone (splash, device
 * creation, welcome), the person signs up with a phone number and the texted code, allows the
 * permissions, and on the next start from the launcher the signed-up device opens the timeline.
 * Each screen reached is written to target/screens/; the screens and the server calls are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartAppTest {
    private static final long TIMEOUT_MS = 60_000;
    private static final String PHONE = "9876543210";

    private final List<ActivityController<? extends Activity>> open = new ArrayList<>();
    private int shots = 0;

    @Test
    public void launcherStartsNewDeviceThenSignedUpDevice() throws Exception {
        StandInServer server = StandInServer.shared();
        // Frames come every 16 ms of the looper's clock, as on a phone (the app has endless animations).
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));

        Activity splash = launch();
        Activity welcome = next(splash, "splash", WelcomeActivity.class);
        Device device = Device.getDevice();
        assertNotNull("Device row saved", device);
        assertEquals(server.backend.device(device.token).get("id").getAsString(), device.deviceId);
        snap(welcome, "welcome");

        // Sign-up: the number, then the code the server texted to it.
        ((EditText) welcome.findViewById(R.id.phoneNumber)).setText(PHONE);
        welcome.findViewById(R.id.question).performClick();
        waitFor(() -> server.backend.lastCode("+91" + PHONE) != null);
        settle(500);
        snap(welcome, "welcome-code");
        ((EditText) welcome.findViewById(R.id.otp)).setText(server.backend.lastCode("+91" + PHONE));

        Activity permissions = next(welcome, "welcome-verified", OnboardingPermissionsActivity.class);
        snap(permissions, "permissions");
        permissions.findViewById(R.id.continueButton).performClick();
        allowRequestedPermissions(permissions);
        Activity timeline = next(permissions, null, TimelineActivity.class);
        settle(3000);
        snap(timeline, "timeline");
        assertTrue(PreferencesUtil.getUserStatus() >= States.userStatus.signedUp.value());

        // The person leaves the app and starts it again from the launcher.
        for (ActivityController<? extends Activity> controller : open) controller.pause().stop().destroy();
        open.clear();
        Activity again = launch();
        timeline = next(again, "splash-signed-up", TimelineActivity.class);
        settle(3000);
        snap(timeline, "timeline-signed-up");
        assertEquals(TimelineActivity.class, timeline.getClass());
        // The first tab of the timeline is the library.
        ((IconTabView) timeline.findViewById(R.id.iconTabView)).getTabItemAtPosition(0).performClick();
        settle(2000);
        snap(timeline, "library");

        System.out.println("server calls:");
        for (StandInServer.Call call : server.calls()) System.out.println("  " + call);
    }

    /** What the launcher does: resolves MAIN/LAUNCHER of this package and starts that activity. */
    private Activity launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        assertEquals("one launcher activity", 1, found.size());
        intent.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        return start(intent);
    }

    private Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup().visible();
        open.add(controller);
        System.out.println("screen: " + type.getSimpleName());
        settle(200);
        return controller.get();
    }

    /**
     * Runs the app until the screen `from` starts an activity of the given type, and starts it as
     * the system would; `from` is shot (as `shot`) just before it hands over.
     */
    private Activity next(Activity from, String shot, Class<? extends Activity> type) throws Exception {
        Intent[] started = new Intent[1];
        waitFor(() -> {
            started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // An intent without a component is for the system or another app (e.g. a permission dialog).
            if (started[0] != null && started[0].getComponent() == null) {
                System.out.println("outside the app: " + started[0]);
                started[0] = null;
            }
            return started[0] != null;
        });
        if (shot != null) snap(from, shot);
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return start(started[0]);
    }

    /** The person taps "allow" in the system's permission dialog. */
    private void allowRequestedPermissions(Activity activity) {
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        int[] results = new int[asked.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, results);
    }

    /** Drives the main looper in step with the clock (animations, posts) while the app's threads work. */
    private void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            settle(50);
        }
    }

    private void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            long before = System.currentTimeMillis();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(System.currentTimeMillis() - before));
        } while (System.currentTimeMillis() < end);
    }

    private void snap(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("screens.dir", "target/screens"), ++shots + "-" + name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getPath());
    }
}
