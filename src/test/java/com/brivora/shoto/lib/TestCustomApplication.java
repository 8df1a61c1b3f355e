package com.brivora.shoto.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.brivora.shoto.stubs.server.StandInServer;
import com.brivora.shoto.threads.queues.HighPriorityQueue;
import com.brivora.shoto.threads.queues.LowPriorityQueue;
import com.brivora.shoto.threads.queues.PeriodicQueue;
import com.brivora.shoto.threads.queues.Queue;
import com.brivora.shoto.threads.queues.UploadQueue;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor;
import com.brivora.shoto.threads.workers.Worker;
import com.facebook.FacebookSdk;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.soloader.SoLoader;

import androidx.test.platform.app.InstrumentationRegistry;

import com.brivora.shoto.R;

import org.robolectric.Shadows;
import org.robolectric.TestLifecycleApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Robolectric runs this in place of the manifest's CustomApplication ("Test" + its name). Fresco's
 * SoLoader has no native libraries here, so it goes to test mode before the real onCreate. The
 * stand-in backend starts first, so the app's URLs (read once, when SyncAPI loads) point at it.
 * After each test, the activities it left open are destroyed, so none of them (nor what they hold) takes
 * events from the app's bus (static in the sandbox) while later tests run.
 */
public class TestCustomApplication extends CustomApplication implements TestLifecycleApplication {
    private final List<Activity> open = new ArrayList<>();
    /**
     * The Facebook SDK's install report waits, on each start, for a Google ad id service that never connects
     * here. On threads of their own, those waits don't use up the AsyncTask pool that the app's own tasks
     * (ffmpeg's last boomerang step, for one) run on.
     */
    private static final Executor FACEBOOK_EXECUTOR = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "facebook-sdk");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        // Mixpanel's crash handler ends the process (exit code 10) on an uncaught exception unless it has a
        // handler to pass it on to: a stray thread's error is printed instead, and the suite goes on.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> error.printStackTrace());
        try {
            StandInServer.shared();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) { open.add(activity); }
            public void onActivityDestroyed(Activity activity) { open.remove(activity); }
            public void onActivityStarted(Activity activity) {}
            public void onActivityResumed(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
        });
        FacebookSdk.setExecutor(FACEBOOK_EXECUTOR);
        super.onCreate();
        // Fresco's native memory and codecs are not loadable here: its pipeline keeps images in Java buffers.
        Fresco.shutDown();
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true).build());
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        // A failed server call made with a screen blocks its worker thread until the user answers the
        // Retry/Cancel prompt: answer Cancel, so that the app's shared executors serve the next tests.
        for (int tries = 0; tries < 10; tries++) {
            try {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                break;
            } catch (RuntimeException e) {
                // A late post to a screen the test has closed; the posts after it still run.
            }
        }
        String failure = getString(R.string.network_failure_alert_text);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (dialog instanceof AlertDialog && dialog.isShowing() && message != null && failure.contentEquals(message.getText())) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            }
        }
        for (Activity activity : new ArrayList<>(open)) {
            try {
                InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
            } catch (RuntimeException e) {
                // Some screens fail on the way down outside a full lifecycle; they still stop listening.
            }
        }
        open.clear();
        // The work a test queued (a device creation after a logout, say) ends before the next test begins. An
        // upload or a device update still running would save its rows, by row id, over the next test's photos or
        // device; uploads go first, as what they end with may queue more.
        finish(UploadQueue.getInstance());
        finish(HighPriorityQueue.getInstance());
        finish(PeriodicQueue.getInstance());
        finish(LowPriorityQueue.getInstance());
        // A closed album screen's last load still starts a comments-and-likes fetch, which saves its photo by row id.
        finish(FullViewLoaderExecutor.getExecutor());
        finish(AsyncTaskExecutor.getExecutor());
    }

    private static void finish(ThreadPoolExecutor executor) {
        Future<?> done = executor.submit(() -> { });
        long end = System.currentTimeMillis() + 10_000;
        do {
            try {
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            } catch (RuntimeException e) {
                // A late post to a closed screen.
            }
        } while (!done.isDone() && System.currentTimeMillis() < end);
        // What the last task posted (a load's result, which may start the next executor's work) runs now.
        try {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        } catch (RuntimeException e) {
            // A late post to a closed screen.
        }
    }

    private static void finish(Queue queue) {
        AtomicBoolean done = new AtomicBoolean();
        queue.enqueueTask(new Worker() {
            @Override public void run() { done.set(true); }
        });
        long end = System.currentTimeMillis() + 10_000;
        while (!done.get() && System.currentTimeMillis() < end) {
            try {
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            } catch (RuntimeException e) {
                // A late post to a closed screen.
            }
        }
    }
}
