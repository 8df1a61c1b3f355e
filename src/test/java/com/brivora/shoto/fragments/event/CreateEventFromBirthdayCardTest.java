package com.brivora.shoto.fragments.event;

import android.content.Intent;
import android.os.Looper;

import com.brivora.shoto.CreateEventNativeActivity;
import com.brivora.shoto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreateEventFromBirthdayCardTest {

    @Test
    public void chosenFormReportsTheNewEventToTheCardsNotification() {
        // The intent BirthdayCard builds.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateEventNativeActivity.class)
                .putExtra("enableEventCreatedCallback", true)
                .putExtra("notificationId", "n1");
        CreateEventNativeActivity activity = Robolectric.buildActivity(CreateEventNativeActivity.class, intent).setup().get();

        activity.findViewById(R.id.defaultWrapper).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DefaultEventFragment form = (DefaultEventFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(form.enableEventCreatedCallback);
        assertEquals("n1", form.notificationId);
    }
}
