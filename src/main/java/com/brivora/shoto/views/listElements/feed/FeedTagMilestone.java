/*
 * Builds the milestone feed card for the invite and tag kinds. It picks cover and header
 * backgrounds by kind and fills five avatar slots with the notification's friends, each opening
 * that friend's profile. The button opens the smart-invite share dialog for invite milestones, or
 * posts a faces-tab event for tag milestones. setupElements must run before setCardDetails,
 * because setCardDetails indexes the slot list it builds.
 */
package com.brivora.shoto.views.listElements.feed;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.UserProfileViewActivity;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.OpenFacesTabEvent;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.views.dialogs.sharing.PhotosShareDialog;
import com.brivora.shoto.views.images.AvatarIconView;

import java.util.ArrayList;

public class FeedTagMilestone extends FeedElementAlbumInvite {


    /**
     * Holds the five avatar slots in layout order, from first to fifth.
     */
    ArrayList<AvatarIconView> avatarImageList;
    FrameLayout fmCover;
    LinearLayout llHeaderTitle;

    protected FeedTagMilestone(View rootView) {
        super(rootView);
    }

    public static FeedTagMilestone init(Context context) {

        return new FeedTagMilestone(LayoutInflater.from(context).inflate(R.layout.list_item_feed_tag_milestone, null));
    }

    @Override
    protected void setupElements(View root) {
        super.setupElements(root);
        avatarImageList = new ArrayList<>();
        avatarImageList.add(((AvatarIconView) root.findViewById(R.id.avatar_first)));
        avatarImageList.add(((AvatarIconView) root.findViewById(R.id.avatar_second)));
        avatarImageList.add(((AvatarIconView) root.findViewById(R.id.avatar_third)));
        avatarImageList.add(((AvatarIconView) root.findViewById(R.id.avatar_fourth)));
        avatarImageList.add(((AvatarIconView) root.findViewById(R.id.avatar_fifth)));
        fmCover = root.findViewById(R.id.fm_cover);
        llHeaderTitle = root.findViewById(R.id.ll_title_header);
    }

    @Override
    protected void setCardDetails(SpannableString titleString) {
        super.setCardDetails(titleString);
        // Set after the parent's setCardDetails, so this label is the one that stays.
        actionButton.setText(notificationData.getActionButtonText());

        // Kinds other than these two leave both backgrounds as they were.
        if (notification.kind(States.notificationType.inviteMilestone)) {
            fmCover.setBackgroundResource(R.drawable.feed_invite_milestone_bg);
            llHeaderTitle.setBackgroundResource(R.drawable.feed_invited_five_people);
        } else if (notification.kind(States.notificationType.tagMilestone)) {
            fmCover.setBackgroundResource(R.drawable.feed_tag_milestone_bg);
            llHeaderTitle.setBackgroundResource(R.drawable.feed_tagged_five_people);
        }


        // Friend i goes into slot i, so the friends list must hold at most five entries or the
        // lookup runs past the slots.
        for (int iter = 0; iter < notification.getFriendsList().size(); iter++) {
            AvatarIconView avatarView = avatarImageList.get(iter);
            // A fresh local for each pass, so each click lambda captures the friend for its own
            // slot.
            Friend friend = notification.getFriendsList().get(iter);
            avatarView.setFriend(friend, false);
            avatarView.setOnClickListener(v -> {
                Intent userProfileViewIntent = new Intent(v.getContext(), UserProfileViewActivity.class);

                userProfileViewIntent.putExtra(States.extras.userId.value(), friend.otherId);
                // SINGLE_TOP reuses the profile activity if it is already on top instead of
                // stacking another.
                userProfileViewIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                v.getContext().startActivity(userProfileViewIntent);

                AnalyticsLib.track("Accepted an Invite", new EventProperties("Feed Card", notification.kind));
            });
        }
    }

    @Override
    protected void handleButtonClick() {

        if (notification.kind(States.notificationType.inviteMilestone)) {
            // The cast fixes which constructor overload receives the null album. The dialog opens
            // in smart-invite mode.
            PhotosShareDialog sharingPlacesDialog = new PhotosShareDialog(itemView.getContext(), (AlbumInterface) null, PhotosShareDialog.TYPE_SMART_INVITE);
            sharingPlacesDialog.slideUp();
        } else if (notification.kind(States.notificationType.tagMilestone)) {
            // Navigation is left to whatever subscribes to OpenFacesTabEvent on the default bus.
            EventBus.getDefault().post(new OpenFacesTabEvent());
        }

        sendButtonClickAnalytics();
    }

    private void sendButtonClickAnalytics() {
        if (notification.kind(States.notificationType.inviteMilestone)) {
            AnalyticsLib.track("MilestoneInvite_CTATapped");
        } else if (notification.kind(States.notificationType.tagMilestone)) {
            AnalyticsLib.track("MilestoneTag_CTATapped");

        }
    }

}
