/*
 * Peek-style feed card that greets either the current user or a friend on their birthday.
 * setCardDetails sets friendBday by comparing the notification's subject with the current user,
 * then builds the greeting from the friend's first name or the first word of the stored name. The
 * button logs two analytics events and opens event creation, passing this notification's id.
 * onEvent removes the card when an event-created callback carries that same id. The avatar opens
 * the relevant user's profile.
 */
package com.brivora.shoto.views.listElements.feed;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.brivora.shoto.CreateEventNativeActivity;
import com.brivora.shoto.R;
import com.brivora.shoto.UserProfileViewActivity;
import com.brivora.shoto.adapters.lists.data.NotificationData;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.eventbus.events.EventCreatedCallbackToCaller;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.views.images.BaseImageView;

public class BirthdayCard extends PeekCard {

    AppCompatTextView tvBdayText;
    BaseImageView imageView;
    /**
     * Set in setCardDetails and read in handleButtonClick, so the analytics Type reflects the last
     * notification bound to this card.
     */
    boolean friendBday = false;

    protected BirthdayCard(View v) {
        super(v);
    }

    public static BirthdayCard init(Context context) {
        View cardView = LayoutInflater.from(context).inflate(R.layout.list_item_feed_bday_card_demo, null);
        return new BirthdayCard(cardView);
    }

    @Override
    protected void setupElements(View v) {
        super.setupElements(v);
        tvBdayText = (AppCompatTextView) v.findViewById(R.id.tv_bday_text);
        imageView = (BaseImageView) v.findViewById(R.id.image);
    }

    @Override
    public void setNotificationData(NotificationData notificationData) {
        super.setNotificationData(notificationData);
    }

    /**
     * Left empty, so this hook does nothing for this card; only the button and the avatar act.
     */
    @Override
    public void onClickAction() {

    }

    @Override
    protected void setCardDetails(SpannableString description) {
        super.setCardDetails(description);
        String bday_text = "";
        String name;
        // If the notification's subject is the current user, the birthday is the user's own; any
        // other subject is treated as a friend.
        friendBday = !notification.subjectId.equals(Constants.user_id());
        if(friendBday){
            name = notificationData.getFriend().getFirstName();
            bday_text = Util.getString(R.string.happy_bday_username, name);
        }else{
            name = PreferencesUtil.getName();
            // Keeps only the first word, e.g. "Ana Maria Lopez" gives "Ana". A null name stays
            // null and is passed to the format string as is.
            name = name != null ? name.split(" ")[0]: name;
            bday_text = Util.getString(R.string.happy_bday_username, name);
        }

        tvBdayText.setText(bday_text);
        actionButton.setText(notificationData.getActionButtonText());
        imageView.loadPhotoFromResource(R.drawable.shoto_bday);
    }


    @Override
    protected void launchTextTask() {
        //not adding any text in this card so no need to implement this
    }

    @Override
    protected void handleButtonClick() {
        // Both events are logged on the same tap, each tagged Friend or User.
        AnalyticsLib.track("BirthdayCard_viewed",
                new EventProperties("Type", (friendBday ? "Friend" : "User")));
        AnalyticsLib.track("BirthdayCard_CTATapped",
                new EventProperties("Type", (friendBday ? "Friend" : "User")));

        Intent intent = new Intent(itemView.getContext(), CreateEventNativeActivity.class);
        // The callback flag and the notification id go to the creation screen; onEvent below
        // compares an incoming event's id with this card's notification id.
        intent.putExtra("enableEventCreatedCallback", true);
        intent.putExtra("notificationId", notification.notificationId);
        itemView.getContext().startActivity(intent);
    }

    @Override
    protected void onAvatarClickAction() {
        // Defaults to the current user's profile. The friend's otherId is used only when the
        // friend has a friendId.
        String userID = Constants.user_id();

        if(notificationData.getFriend().friendId != null)
            userID = notificationData.getFriend().otherId;

        Intent intent = new Intent(itemView.getContext(), UserProfileViewActivity.class);
        intent.putExtra(States.extras.userId.value(), userID);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        itemView.getContext().startActivity(intent);
        AnalyticsLib.track("Accepted an Invite", new EventProperties("Feed Card", notification.kind));
    }

    /**
     * Events for other notification ids are ignored. Removal is posted to the UI thread, so this
     * method may be called from any thread.
     */
    public void onEvent(EventCreatedCallbackToCaller event) {
        if (event.getNotificationId().equals(notification.notificationId))
            ThreadUtil.postToUiThread(() -> removeItem());
    }
}
