/*
 * Shows a nearby-event card that invites the user to join an event. setCoverDetails parses the
 * notification's message JSON to get the cover thumbnail and the event code, then fills the cover
 * and the avatar strip. The Join button sends the code through EnvelopeUtil, and on success it
 * opens the event view and removes the card. A TextTask loads the upper-cased codes of active
 * envelopes in the background into envelopeCodes, which shouldProceed checks against. onEvent
 * removes the card when an envelope whose id matches the notification's target is created.
 */
package com.brivora.shoto.views.listElements.feed;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.brivora.shoto.EventViewActivityNew;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.friends.FriendsAvatarListAdapter;
import com.brivora.shoto.interfaces.CheckEnvelopeJoinInterface;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.events.EnvelopeCreatedEvent;
import com.brivora.shoto.lib.util.EnvelopeUtil;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.threads.queues.executors.ListElementExecutor;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NearbyEventCard extends CreateEventCard implements CheckEnvelopeJoinInterface {

    protected BaseTextView tvMessage, tvShareText;
    protected BaseRecyclerView avatarListRecyclerView;
    FriendsAvatarListAdapter adapter;
    /**
     * Set in setCoverDetails and read in handleButtonClick, so it holds the code of the last bound
     * notification.
     */
    String eventCode;
    /**
     * Null until the background query has run. The query stores each code in upper case.
     */
    List<String> envelopeCodes;

    protected NearbyEventCard(View view) {
        super(view);
    }

    public static NearbyEventCard init(Context context) {
        View cardView = LayoutInflater.from(context).inflate(R.layout.list_item_feed_nearby_event_demo, null);
        return new NearbyEventCard(cardView);
    }

    @Override
    protected void setAvatar(Friend friend) {
        if (avatar != null) {
            // The avatar is set only for a non-null friend or for the current user. A null friend
            // who is not the user leaves the avatar as it was.
            Boolean isSelf = notification.isSelf(friend);
            if (isSelf || friend != null) {
                avatar.setFriend(friend, isSelf);
            }
        }
    }

    @Override
    protected void setupAvatarView() {

    }

    @Override
    protected void setupElements(View view) {
        super.setupElements(view);
        tvMessage = view.findViewById(R.id.message);
        tvShareText = view.findViewById(R.id.tv_share_text);
        avatarListRecyclerView = view.findViewById(R.id.avatarList);
        // The avatar list is optional in the layout. No adapter is made without it, and
        // setCoverDetails checks for the same view before using the adapter.
        if (avatarListRecyclerView != null) {
            avatarListRecyclerView.setLayoutManager(new LinearLayoutManager(this.itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
            adapter = new FriendsAvatarListAdapter();
            avatarListRecyclerView.setAdapter(adapter);
        }
    }

    @Override
    protected void setCoverDetails() {
        actionButton.setText(Util.getString(R.string.join));
        coverView.setTitle(notification.getnCoverTitle());
        coverView.setDescription(notification.getnCoverSubtitle());

        // Get Cover url from the notification.message object
        JSONObject json = JsonUtil.safeJsonObject(notification.message);
        // The thumbnail sits inside a nested "photo_url" object, not at the top level of the
        // message.
        String coverUrl = JsonUtil.safeJsonString(JsonUtil.safeJsonObject(json, "photo_url"), "thumbnail");
        eventCode = JsonUtil.safeJsonString(json, "code");
        // If "code" comes back null or empty, "invite_code" is tried instead, so a message that
        // carries only "invite_code":"XY9" gives eventCode "XY9".
        if (TextUtils.isEmpty(eventCode)) {
            eventCode = JsonUtil.safeJsonString(json, "invite_code");
        }

        // The same default drawable serves as both the placeholder and the error image, so a
        // missing or broken URL shows the default nearby-event cover.
        coverView.getCoverViewImage1().setPlaceHolder(Util.getDrawable(R.drawable.default_nearby_event_cover));
        coverView.getCoverViewImage1().loadImageFromUriWithErrorImage(coverUrl, R.drawable.default_nearby_event_cover);

        if (notification.getTempUserList() != null && avatarListRecyclerView != null) {
            // Temp users come first and envelope avatar URLs follow. The size of the temp-user
            // list is passed separately, so 2 temp users and 3 envelope avatars give 5 entries
            // with a count of 2.
            List avatarUrlList = new ArrayList<>(notification.getTempUserList());
            avatarUrlList.addAll(notification.getEnvelopeAvatarUrlList());
            adapter.setData(avatarUrlList, notification.getTempUserList().size());
            adapter.setNotification(notification);
        }
    }

    @Override
    protected void setCardDetails(SpannableString text) {
        // The span passed in goes to the share-text line. Title and message both come from the
        // cover fields.
        tvShareText.setText(text);
        title.setText(notification.getnCoverTitle());
        message.setText(notification.getnCoverSubtitle());
    }

    @Override
    protected void handleButtonClick() {
        AnalyticsLib.track("NearbyEventCard_Tapped");

        // On success, the event view opens for the joined envelope, a toast is shown and the card
        // is removed. On error the callback does nothing, so the card stays.
        EnvelopeUtil.sendCode(eventCode, new EnvelopeUtil.EventJoinCallBack() {
            @Override
            public void onEventJoined(Envelope envelope) {
                Intent intent = new Intent(itemView.getContext(), EventViewActivityNew.class);
                intent.putExtra(States.extras.envelopeId.value(), envelope.envelopeId);
                itemView.getContext().startActivity(intent);
                ToastUtil.makeShortToast(Util.getString(R.string.event_joined_successfully));
                removeItem();
            }

            @Override
            public void onEventJoinError(int errorType) {
            }
        }, false);

        // This second event is logged once sendCode returns, whatever the join result.
        AnalyticsLib.track("ENearbyEvent_CTATapped");
    }

    @Override
    public void handleClick() {

    }

    @Override
    protected void launchTextTask() {
        // The parent's task is replaced with this subclass and run on the list-element executor.
        textTask = new TextTask();
        textTask.executeOnExecutor(ListElementExecutor.getExecutor());
    }

    /**
     * Sends the background work to doInBackGroundThread and the result step to onViewPostExecute,
     * so subclasses can override those two methods.
     */
    protected class TextTask extends FeedElement.TextTask {
        @Override
        protected Void doInBackground(Void... params) {
            doInBackGroundThread();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onViewPostExecute();
        }
    }

    @Override
    public boolean shouldProceed(String code) {
        // Returns true when no codes are loaded or the code is not among them. The code is
        // upper-cased to match the UPPER(Code) query, so "ab12" is refused when "AB12" is listed.
        return (envelopeCodes == null) || envelopeCodes.isEmpty() || !envelopeCodes.contains(code.toUpperCase());
    }

    public void onEvent(EnvelopeCreatedEvent event) {
        // Only the envelope that this notification targets causes removal. View changes must run
        // on the main thread, so the removal is posted there.
        if (event.getEnvelopeId().equals(notification.targetId)) {
            LogUtil.controlledLog("Shoto Feed", "EnvelopeCreatedEvent");
            ThreadUtil.postToUiThread(() -> removeItem());
        }
    }

    protected void doInBackGroundThread() {
        String status = States.status.active.value();
        // Selects the upper-cased code of every Envelope whose Status equals the active value, and
        // replaces envelopeCodes with the result.
        envelopeCodes = ModelUtil.search(Envelope.class, "UPPER(Code)", "Status = '" + status + "'", new String[0]);
    }

    protected void onViewPostExecute() { }
}
