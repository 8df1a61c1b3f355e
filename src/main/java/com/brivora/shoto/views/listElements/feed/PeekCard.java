/*
 * Shows a peek card that asks a friend for their trip photos. A tap on the card does the same as
 * the button. If isReceivedPhotosCard is set, the tap opens the trip view. Otherwise a VoidTask
 * sets the button to a requesting label, posts a peek request for the trip and subject user, and
 * stores the returned shares and notifications. A fully processed response changes the label to
 * request-sent, dismisses the card and posts a snackbar message. Any other outcome restores the
 * previous label.
 */
package com.brivora.shoto.views.listElements.feed;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;

import com.brivora.shoto.R;
import com.brivora.shoto.TripViewActivityNew;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.ShowSnackbarEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.NotificationUtil;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.threads.queues.executors.ListElementExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class PeekCard extends FeedElementPhoto {

    /**
     * Decides in handleButtonClick whether a tap opens the trip view or sends a peek request.
     */
    boolean isReceivedPhotosCard = false;

    protected PeekCard(View view) {
        super(view);
    }

    public static PeekCard init(Context context) {
        View cardView = LayoutInflater.from(context)
                .inflate(R.layout.list_item_feed_bday_card_demo, null);
        return new PeekCard(cardView);
    }

    @Override
    protected void setAvatar(Friend friend) {
        // The avatar is marked as the current user when the notification's subject id equals the
        // logged-in user id.
        avatar.setFriend(friend, (notification.subjectId.equals(Constants.user_id())));
    }

    @Override
    protected void setCoverDetails() {
        try {
            if (this.isReceivedPhotosCard) {

            } else {

            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

    @Override
    protected void setCardDetails(SpannableString text) {
        // The span passed in goes to the message. The title and subtitle come from the
        // notification's cover fields.
        message.setText(text);
        subtitle.setText(notification.getnCoverSubtitle());
        title.setText(notification.getnCoverTitle());
    }

    protected void openTripView() {
        Intent intent = new Intent(this.rootView.getContext(), TripViewActivityNew.class);
        // The notification's target id is used as the trip id.
        intent.putExtra(States.extras.tripId.value(), this.notification.targetId);
        this.rootView.getContext().startActivity(intent);
    }

    @Override
    public void handleClick() {
        // A tap on the card body goes through the same path as the action button.
        handleButtonClick();
    }

    @Override
    protected void launchTextTask() { }

    @Override
    protected void handleButtonClick() {
        if (isReceivedPhotosCard) {
            openTripView();
            return;
        }

        AnalyticsLib.track("PeekRequestCard_GetPhotosTapped");

        new VoidTask() {
            // These fields carry state between the task's phases. previousLabel is set before the
            // work, success and friend during it, and onPostExecute reads all three.
            boolean success;
            Friend friend;
            CharSequence previousLabel;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The current label is saved before it is overwritten, so a failed request can put
                // it back.
                previousLabel = actionButton.getText();
                actionButton.setText(Util.getString(R.string.requesting).toUpperCase());
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Reset at the start, so any exit before the end counts as a failure.
                success = false;

                friend = notification.getFriend();
                // Without a friend no request is sent. success stays false, so the button gets
                // its previous label back.
                if (friend == null) return null;

                SyncAPI syncAPI = SyncAPI.getInstance();
                String url = SyncAPI.getUserUrlV2("/requests/peek_request");
                Request request = new Request(url, "peek_request");
                RequestParams requestParams = new RequestParams();
                // The trip is the notification's target and the user is its subject.
                requestParams.put("trip_id", notification.targetId);
                requestParams.put("user_id", notification.subjectId);
                String resultString = syncAPI.post(request, requestParams);

                // Reads the success flag of the shared SyncAPI instance right after the post.
                // Nothing is parsed on failure, and success stays false.
                if (syncAPI.getSuccess()) {
                    try {
                        JSONObject jsonObject = JsonUtil.safeJsonObject(resultString);
                        JSONArray jsonArray = JsonUtil.safeJsonArray(jsonObject, "shares");
                        JSONArray notificationArray = JsonUtil.safeJsonArray(jsonObject, "notifications");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Each share has its own try, so one malformed share is reported and
                            // skipped while the others are still stored.
                            try {
                                JSONObject object = jsonArray.getJSONObject(i);
                                Map<String, Object> json = JsonUtil.convertJson(object);
                                Share.updateOrCreate(json);
                            } catch (JSONException e) {
                                ExceptionHandler.sendException(e);
                            }
                        }

                        // Notifications have no try of their own. A JSONException here jumps to
                        // the outer catch and success stays false, even though the shares may
                        // already be saved.
                        for (int j = 0; j < notificationArray.length(); j++) {
                            JSONObject object = notificationArray.getJSONObject(j);
                            Map<String, Object> notificationJson = JsonUtil.convertJson(object);
                            com.brivora.shoto.models.Notification tempNotification =
                                    com.brivora.shoto.models.Notification.updateOrCreate(notificationJson);
                            // Each notification is validated right after it is created or updated.
                            NotificationUtil.validateNotification(tempNotification);
                        }

                        success = true;
                    } catch (JSONException e) {
                        ExceptionHandler.sendException(e);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // The card is dismissed only after a fully processed response; otherwise the
                // button gets its previous label back so the request can be tried again.
                if (success) {
                    // The request-sent label is set first, then the card is dismissed with an
                    // animation, then the confirmation is posted.
                    actionButton.setText(Util.getString(R.string.request_sent).toUpperCase());
                    dismissAnimated();
                    showMessageAndDismiss(friend);
                } else {
                    actionButton.setText(previousLabel);
                }
            }
        }.executeOnExecutor(ListElementExecutor.getExecutor());
    }

    protected void showMessageAndDismiss(Friend friend) {
        // The fallback name covers a null friend. In the request flow the friend is never null
        // here, because success needs a friend.
        String friendName = friend != null ? friend.getFirstName() : Util.getString(R.string.your_friend);
        DynamicLabel.Context dContext = new DynamicLabel.Context();
        dContext.put("user", friendName);
        String labelString = Util.getString(R.string.peek_card_confirmation_message);
        // The label body is built from the confirmation string, with the "user" entry set to the
        // friend's first name.
        String message = new DynamicLabel("", labelString, dContext).getBody();
        // The card does not show the message itself. It posts a snackbar event on the default
        // EventBus.
        EventBus.getDefault().post(new ShowSnackbarEvent(message));
    }
}
