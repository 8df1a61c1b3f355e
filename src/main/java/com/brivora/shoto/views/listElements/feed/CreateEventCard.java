/*
 * Photo feed card for "event created" and "event joined" notifications. setCoverDetails sizes the
 * cover depending on whether there are cover assets. setCardDetails fills the title, the share
 * text and a kind-specific message and button label. The button hands navigation to the
 * notification. A tap on the card marks the notification read and opens the event view for its
 * target id.
 */
package com.brivora.shoto.views.listElements.feed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.brivora.shoto.EventViewActivityNew;
import com.brivora.shoto.R;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.views.textViews.BaseTextView;

public class CreateEventCard extends FeedElementPhoto{
    BaseTextView tvShareText;

    protected CreateEventCard(View v) {
        super(v);
    }

    public static CreateEventCard init(Context context) {
        View cardView = LayoutInflater.from(context).inflate(R.layout.list_item_feed_create_event_card_demo, null);
        return new CreateEventCard(cardView);
    }

    @Override
    protected void setupElements(View v) {
        // Found before super.setupElements, so the field is already set while the base setup runs.
        tvShareText = v.findViewById(R.id.tv_share_text);
        super.setupElements(v);
    }

    @Override
    protected void setCoverDetails() {
        coverView.setCoverAssets(notification.getCoverAssets());
        ViewGroup.LayoutParams params = coverView.getLayoutParams();
        // If the cover has no layout params yet, new RelativeLayout params are made with full
        // width.
        if(params == null){
            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Height includes a fixed 72dp on top of the cover: 272dp with cover assets and 184dp
        // without.
        if(!notification.getCoverAssets().isEmpty()){
            params.height = Util.dpToPx(200+72);
        }else{
            params.height = Util.dpToPx(112+72);
        }
        coverView.setLayoutParams(params);
    }

    @Override
    protected void setCardDetails(SpannableString description) {
        title.setText(notification.getnCoverTitle());
        tvShareText.setText(description);

        // Kinds other than these two leave the message and button text as they were from any
        // earlier binding.
        if(notification.kind(States.notificationType.envelopeCreated)){
            message.setText(notification.getnCoverSubtitle());
            actionButton.setText(Util.getString(R.string.invite).toUpperCase());
        }else if(notification.kind(States.notificationType.envelopeJoined)){
            message.setText(Util.getString(R.string.notification_title_envelope_joined_subtitle));
            actionButton.setText(Util.getString(R.string.submit).toUpperCase());
        }
    }

    /**
     * Left empty, so no cover clearing happens for this card.
     */
    @Override
    protected void clearCoverImage() {
        //do nothing here
    }

    @Override
    protected void handleButtonClick() {
        notification.startIntent(itemView.getContext());
    }

    @Override
    public void handleClick() {
        // Does nothing until a notification has been bound.
        if (notification == null)
            return;

        // Unread notifications are marked read and saved before navigating, so the change is
        // persisted even if the user leaves the next screen.
        if (notification.unread()) {
            notification.internalRead = false;
            notification.read = true;
            notification.save();
        }

        Bundle bundle = new Bundle();
        bundle.putString(States.extras.envelopeId.value(), notification.targetId);
        Intent intent = new Intent(itemView.getContext(), EventViewActivityNew.class);
        // REORDER_TO_FRONT brings an existing event view activity forward instead of stacking a
        // new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtras(bundle);
        itemView.getContext().startActivity(intent);
    }


    @Override
    protected void onClickMorePhotos() {
        super.onClickMorePhotos();
        // After the base handling, the router opens the notification's activity, passing false as
        // the last argument.
        router.openActivity(notification,itemView.getContext(), false);
    }

}
