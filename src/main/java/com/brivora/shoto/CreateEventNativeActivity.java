package com.brivora.shoto;

import android.os.Bundle;

import com.brivora.shoto.fragments.event.DefaultEventFragment;
import com.brivora.shoto.fragments.event.EventTypeChooserFragment;
import com.brivora.shoto.lib.util.ExceptionHandler;

/**
 * Creating an event: the type chooser first, then the form of the chosen type, which posts the
 * event and opens it. Callers that want to hear of the new event (the birthday card) pass
 * "enableEventCreatedCallback" and their "notificationId"; the form hands them on.
 */
public class CreateEventNativeActivity extends AbstractAppCompatActivity {

    boolean enableEventCreatedCallback = false;
    String notificationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            enableEventCreatedCallback = extras.getBoolean("enableEventCreatedCallback", false);
            notificationId = extras.getString("notificationId");
        }

        if (savedInstanceState == null) {
            EventTypeChooserFragment chooser = new EventTypeChooserFragment();
            chooser.setEnableEventCreatedCallback(enableEventCreatedCallback);
            if (notificationId != null) {
                chooser.setNotificationId(notificationId);
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, chooser)
                    .commit();
        }
    }

    /**
     * Shows the form of one event type over the chooser; back returns to the chooser.
     */
    public void openFragment(Class<? extends DefaultEventFragment> fragmentClass) {
        try {
            DefaultEventFragment fragment = fragmentClass.newInstance();
            fragment.setEnableEventCreatedCallback(enableEventCreatedCallback);
            fragment.setNotificationId(notificationId);
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment)
                    .addToBackStack(fragmentClass.getSimpleName())
                    .commit();
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

    public void popBackStack() {
        getSupportFragmentManager().popBackStack();
    }
}
