/*
 * Shows the event-type chooser: each of the three tiles tracks its own analytics key and asks the
 * host CreateEventNativeActivity to open the matching form fragment. The back button tracks its
 * key and finishes the whole activity. The callback flag and notification id are stored through
 * their setters.
 */
package com.brivora.shoto.fragments.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivora.shoto.CreateEventNativeActivity;
import com.brivora.shoto.R;
import com.brivora.shoto.fragments.AbstractFragment;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.views.buttons.AlphaImageButton;

public class EventTypeChooserFragment extends AbstractFragment {
    ViewGroup rootView;
    View defaultWrapper, weddingWrapper, tripWrapper;
    boolean enableEventCreatedCallback = false;
    /**
     * Defaults to an empty string, whereas DefaultEventFragment starts its notification id as
     * null.
     */
    String notificationId = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_create_event_chooser, container, false);
        setupViews(rootView);
        EventBus.getDefault().register(this);
        return rootView;
    }

    @Override
    protected void setupViews(ViewGroup rootView){
        defaultWrapper = rootView.findViewById(R.id.defaultWrapper);
        weddingWrapper = rootView.findViewById(R.id.weddingWrapper);
        tripWrapper = rootView.findViewById(R.id.tripWrapper);
        AlphaImageButton backButton = (AlphaImageButton)rootView.findViewById(R.id.backButton);
        // This back button finishes the activity instead of popping a fragment, unlike the form's
        // back arrow.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null){
                    AnalyticsLib.track("caback");
                    getActivity().finish();
                }
            }
        });

        // Each tile casts the host to CreateEventNativeActivity, so this fragment must be hosted
        // there. The null check skips the click once the fragment is detached.
        defaultWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null){
                    AnalyticsLib.track("donede");
                    ((CreateEventNativeActivity)getActivity()).openFragment(DefaultEventFragment.class);
                }
            }
        });

        weddingWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null){
                    AnalyticsLib.track("donewed");
                    ((CreateEventNativeActivity)getActivity()).openFragment(WeddingEventFragment.class);
                }
            }
        });

        tripWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null){
                    AnalyticsLib.track("donetrp");
                    ((CreateEventNativeActivity)getActivity()).openFragment(TripEventFragment.class);
                }
            }
        });
    }

    /**
     * Stores the flag set by the caller; nothing else in this class changes it.
     */
    public void setEnableEventCreatedCallback(boolean enableEventCreatedCallback) {
        this.enableEventCreatedCallback = enableEventCreatedCallback;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }


}
