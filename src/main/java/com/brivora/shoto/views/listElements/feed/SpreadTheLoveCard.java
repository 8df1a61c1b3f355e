/*
 * Shows a fixed invite card with a set image, title and subtitle, plus four share buttons; the
 * bound notification's friend and label are ignored. Each button looks up an app package string
 * and a medium label, tracks a tap, and asks InviteUtil for an invite code with the invite-to-app
 * type. A stored flag makes the "Card viewed" event fire only once across all binds.
 */
package com.brivora.shoto.views.listElements.feed;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.data.NotificationData;
import com.brivora.shoto.lib.CalculatedConstants;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.util.InviteUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.views.dialogs.sharing.PhotosShareDialog;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.textViews.BaseTextView;

public class SpreadTheLoveCard extends FeedElementPhoto {

	protected BaseTextView shareFB;
	protected BaseTextView shareTwitter;
	protected BaseTextView shareWhatsapp;
	protected BaseTextView shareMessenger;
	BaseImageView coverImage;

	protected SpreadTheLoveCard(View itemView) {
		super(itemView);
	}

	public static SpreadTheLoveCard init(Context context){
		// shouldLoadDemo picks between the demo and regular layout; both must contain every view
		// id looked up in setupElements.
		int layoutId = shouldLoadDemo()?R.layout.list_item_feed_swap_complete_magic_card_demo:R.layout.list_item_feed_swap_complete_magic_card;
		return new SpreadTheLoveCard(LayoutInflater.from(context).inflate(layoutId, null));
	}

	@Override
	protected void setupDimensions() {
		RecyclerView.LayoutParams layoutParams = getRootLayoutParams();
		// The card height comes from the shared large-notification height, not from the layout.
		layoutParams.height = CalculatedConstants.getInstance().getNotificationsLargeHeight();
		rootView.setLayoutParams(layoutParams);
	}

	@Override
	protected void setupElements(View view){
		// The share views and cover image are looked up before super.setupElements runs, so they
		// are already set during the parent's setup.
		shareFB = view.findViewById(R.id.shareFB);
		shareTwitter = view.findViewById(R.id.shareTwitter);
		shareWhatsapp = view.findViewById(R.id.shareWhatsapp);
		shareMessenger = view.findViewById(R.id.shareMessenger);

		coverImage = view.findViewById(R.id.coverImage);

		super.setupElements(view);
		// The Facebook button tracks only the shared tap event; the other three also track an
		// event named for their medium.
		shareFB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String key = Util.getString(R.string.invite_app_fb_pkgname);
				String medium = Util.getString(R.string.invite_app_button_facebook);
				AnalyticsLib.track("SpreadLoveCard_Tapped");
				InviteUtil.getInstance().getInviteCode(v.getContext(), key, medium, PhotosShareDialog.TYPE_INVITE_TO_APP, null, null, null,null,false,null, null);
			}
		});
		shareTwitter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String key = Util.getString(R.string.invite_app_twitter_pkgname);
				String medium = Util.getString(R.string.invite_app_button_twitter);
				AnalyticsLib.track("SpreadLoveCard_Tapped");
				AnalyticsLib.track("Opened Invite via Twitter");
				InviteUtil.getInstance().getInviteCode(v.getContext(), key, medium, PhotosShareDialog.TYPE_INVITE_TO_APP, null, null, null,null,false,null, null);
			}
		});
		shareWhatsapp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String key = Util.getString(R.string.invite_app_whatsapp_pkgname);
				String medium = Util.getString(R.string.invite_app_button_whatsapp);
				AnalyticsLib.track("SpreadLoveCard_Tapped");
				AnalyticsLib.track("Opened Invite via WhatsApp");
				InviteUtil.getInstance().getInviteCode(v.getContext(), key, medium, PhotosShareDialog.TYPE_INVITE_TO_APP, null, null, null,null,false,null, null);
			}
		});
		shareMessenger.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String key = Util.getString(R.string.invite_app_fb_messenger_pkgname);
				String medium = Util.getString(R.string.invite_app_button_fb_messenger);
				AnalyticsLib.track("SpreadLoveCard_Tapped");
				AnalyticsLib.track("Opened Invite via FB Messenger");
				InviteUtil.getInstance().getInviteCode(v.getContext(), key, medium, PhotosShareDialog.TYPE_INVITE_TO_APP, null, null, null,null,false,null, null);

			}
		});
	}

	@Override
	public void setNotificationData(NotificationData notificationData) {

		// The preference flag limits the viewed event to the first bind ever, not once per
		// notification.
		if(!PreferencesUtil.sendSpreadLoveShown()){
			PreferencesUtil.setSendSpreadLoveShown(true);
			AnalyticsLib.track("Card viewed", new EventProperties("card type", "spread_love_card"));

		}

		// resetElement gets null because this card uses no notification record.
		if(resetElement(null)) {
			this.notificationData = notificationData;

			setAvatar(notificationData.getFriend());
			setDescription(notificationData.getLabel());

			setCardColor();
		}
	}

	@Override
	protected void setAvatar(Friend friend) {
		avatar.setupForShotoTeam();
		title.setText(Util.getString(R.string.feed_swap_complete_magic_card_title));
	}

	@Override
	protected void setDescription(SpannableString desc) {
		coverImage.loadPhotoFromResource(R.drawable.shoto_icon_magic_card_swap_complete_bg);
		message.setText(Util.getString(R.string.feed_swap_complete_magic_card_subtitle));
		message.setSelected(true);
	}

	@Override
	protected void launchTextTask() {
		//do nothing
	}

	@Override
	protected void setCardColor() {
	}

	@Override
	protected void setClickListeners(View view) {
	}
}
