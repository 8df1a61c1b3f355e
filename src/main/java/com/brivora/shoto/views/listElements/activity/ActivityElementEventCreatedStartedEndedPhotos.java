/*
 * Shows an activity card for an event being created, started or ended. It shows a title, a time
 * subtitle and an icon chosen from the notification kind, and has no avatar. setNotificationData
 * stores the notification and data, and then calls setCardDetails, which draws the base details
 * and sets the icon. Card setup is limited to dimensions and a root click listener that does
 * nothing on its own. handleClick hands the notification its context to start its intent.
 */
package com.brivora.shoto.views.listElements.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.data.ActivityData;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.threads.queues.executors.ListElementExecutor;
import com.brivora.shoto.views.images.BaseAppCompatImageView;

public class ActivityElementEventCreatedStartedEndedPhotos extends ActivityElement {
    protected BaseAppCompatImageView icon;

    protected ActivityElementEventCreatedStartedEndedPhotos(View v) {
        super(v);
        rootView = v;
        EventBus.getDefault().register(this);
    }

    public static ActivityElementEventCreatedStartedEndedPhotos init(Context context) {
        return new ActivityElementEventCreatedStartedEndedPhotos(LayoutInflater.from(context).inflate(R.layout.list_item_activity_events_cr_st_end, null));
    }

    @Override
    protected void setupElements(View view) {
        super.setupElements(view);
        icon = (BaseAppCompatImageView) view.findViewById(R.id.icon);
    }

    @Override
    protected void setupCard(View rootView){
        // Runs only dimension setup and click listener setup for this card type.
        setupDimensions();
        setClickListeners(rootView);
    }

    @Override
    protected void setCardDetails(){
        super.setCardDetails();
        if(notification != null){
            String notificationKind = notification.getKind();
            // Only the three envelope kinds change the icon; any other kind leaves the icon that
            // was set before.
            if(notificationKind.equals(States.notificationType.envelopeCreated.value())){
                icon.setImageResource(R.drawable.shoto_icon_activity_event_created);
            }
            else if(notificationKind.equals(States.notificationType.envelopeStarted.value())){
                icon.setImageResource(R.drawable.shoto_icon_activity_event_started);
            }
            else if(notificationKind.equals(States.notificationType.envelopeEnded.value())){
                icon.setImageResource(R.drawable.shoto_icon_activity_event_ended);
            }
        }
    }

    @Override
    protected void setClickListeners(View rootView){
        // Attaches a listener with an empty body, so a tap on the card root is taken but causes no
        // action here.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }
        /**
         * Unlike the comment cards, no avatar is set; the card shows only a title, a subtitle and
         * the kind icon.
         */
        public void setNotificationData(ActivityData data){
        LogUtil.controlledLog("NOX", "setNotification for id : " + data.getNotification().notificationId);

        if(data != null && data.isForceReset()){
            forceReset = true;
        }

        // The view fields change only when resetElement returns true for the new notification.
        if(resetElement(data.getNotification())) {
            notification = data.getNotification();
            activityData = data;

            setTitle(data.getLabel());
            setSubtitle(TimeUtil.formatDateFromISOString(notification.lastUpdated));

            setCardDetails();
        }
    }

    protected void launchActivityDetailsTask(){
        // No inner task class is declared here, so this creates the inherited
        // ActivityElement.ActivityDetailsTask.
        textTask = new ActivityDetailsTask();
        textTask.executeOnExecutor(ListElementExecutor.getExecutor());
    }

    @Override
    public void clearView() {
        // Resets only the two interaction flags; the icon and texts stay until the next bind
        // overwrites them.
        dismissedCard = false;
        handlingClick = false;
    }

    public void handleClick(){
       // Needs notification to be set by an earlier setNotificationData; it delegates to the
       // notification's own startIntent.
       notification.startIntent(itemView.getContext());
    }
}
