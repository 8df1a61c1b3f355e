package com.brivora.shoto.receivers;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.brivora.shoto.PhoneMedia;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.workers.PhotoCreatorWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoOperationsServiceAlarmReceiverTest {

    private static Intent startedPhotoService() {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (PhotoOperationsService.class.getName().equals(i.getComponent() == null ? null : i.getComponent().getClassName())) return i;
        return null;
    }

    @Test
    public void alarmRestartsTheFaceScanOnlyWhileBothFaceSettingsAreOn() throws Exception {
        PhoneMedia.signUp("+14155550189");
        PhoneMedia.add("DCIM/Camera/IMG_A1.jpg", 20_000, 1_700_000_000_000L);
        new PhotoCreatorWorker().run();
        Context app = RuntimeEnvironment.getApplication();
        startedPhotoService();

        // The service keeps an alarm that checks on it every 5 s.
        Robolectric.buildService(PhotoOperationsService.class).create();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(5000, alarm.getIntervalMs());
        assertEquals(PhotoOperationsServiceAlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // A photo waits for its scan: with "suggest names" off the alarm starts nothing, with both
        // settings on it starts the service.
        PreferencesUtil.setGroupFacesSetting(true);
        new PhotoOperationsServiceAlarmReceiver().onReceive(app, new Intent());
        AsyncTaskExecutor.getExecutor().submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(startedPhotoService());
        PreferencesUtil.setSuggestNamesSetting(true);
        new PhotoOperationsServiceAlarmReceiver().onReceive(app, new Intent());
        PhoneMedia.waitFor(() -> startedPhotoService() != null);
    }
}
