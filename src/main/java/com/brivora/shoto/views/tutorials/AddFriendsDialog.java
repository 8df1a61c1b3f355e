/*
 * Tutorial dialog that shows four avatar-and-name tiles and a social login view inviting the user
 * to connect an account. The friend list given to the constructor decides, before any view exists,
 * whether the tiles show the user's first four friends or four bundled placeholder profiles.
 * onCreate inflates the layout, wires the views and registers on the event bus, so the dialog
 * hears when a social profile gets connected. Such an event shows a success toast and closes the
 * dialog, as does the skip button, and closing also destroys the social login view.
 */
package com.brivora.shoto.views.tutorials;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.SocialProfileConnectedEvent;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.views.dialogs.AbstractDialog;
import com.brivora.shoto.views.listElements.friends.AvatarNameElement;
import com.brivora.shoto.views.social.SocialLoginView;
import com.brivora.shoto.views.textViews.AlphaBaseText;

import java.util.List;

public class AddFriendsDialog extends AbstractDialog{

    RelativeLayout rootView;

    AvatarNameElement user1;
    AvatarNameElement user2;
    AvatarNameElement user3;
    AvatarNameElement user4;

    AlphaBaseText skipButton;
    SocialLoginView socialLoginView;

    /**
     * Set once in the constructor and true whenever fewer than four friends are available, because
     * setupDialog reads indices 0 to 3.
     */
    boolean showFakeFriends = false;
    List<Friend> friends;

    public AddFriendsDialog(Context context, List<Friend> friends) {
        super(context);
        this.friends = friends;
        // The null check must come first so nothing is called on null, and size() < 4 already
        // covers the empty case. For example, 3 friends gives placeholders, while 6 friends shows
        // the first four and leaves the other two unused.
        if(this.friends == null || this.friends.isEmpty() || this.friends.size() < 4) showFakeFriends = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupDefault(getLayout());
        setupDialog();
        EventBus.getDefault().register(this);

        // Marks the dialog as shown as soon as it is created, not when the user acts on it.
        PreferencesUtil.setAddFriendsDialogShown(true);
        AnalyticsLib.track("Find More Friends Screen Viewed");

    }

    @Override
    public void dismiss() {
        // The social login view is destroyed only after the dialog itself is dismissed; skipping
        // and a successful connection both close through here.
        super.dismiss();
        socialLoginView.destroy();

    }

    protected int getLayout() {
        return R.layout.dialog_tutorial_add_friends;
    }

    public void setupDialog() {

        rootView = (RelativeLayout) findViewById(R.id.rootView);
        user1 = (AvatarNameElement) findViewById(R.id.user1);
        user2 = (AvatarNameElement) findViewById(R.id.user2);
        user3 = (AvatarNameElement) findViewById(R.id.user3);
        user4 = (AvatarNameElement) findViewById(R.id.user4);
        skipButton = (AlphaBaseText) findViewById(R.id.skipButton);

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsLib.track("Find More Friends Skipped");
                dismiss();
            }
        });

        socialLoginView = (SocialLoginView) findViewById(R.id.socialLoginView);
        // Configures the embedded login view for use inside this dialog and hands it the owner
        // activity.
        socialLoginView.isFromAddFriendsDialog(true);
        socialLoginView.setApiId(0);
        socialLoginView.setActivity(getOwnerActivity());

        if(showFakeFriends ){
            user1.setAvatar(R.drawable.user1);
            user1.setName(Util.getString(R.string.add_friends_user1_name));
            user2.setAvatar(R.drawable.user2);
            user2.setName(Util.getString(R.string.add_friends_user2_name));
            user3.setAvatar(R.drawable.user3);
            user3.setName(Util.getString(R.string.add_friends_user3_name));
            user4.setAvatar(R.drawable.user4);
            user4.setName(Util.getString(R.string.add_friends_user4_name));
        } else {
            user1.setUser(friends.get(0), friends.get(0).getFirstName());
            user2.setUser(friends.get(1), friends.get(1).getFirstName());
            user3.setUser(friends.get(2), friends.get(2).getFirstName());
            user4.setUser(friends.get(3), friends.get(3).getFirstName());
        }

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data ) {
        // The owner has to relay activity results here; the null check covers calls made before
        // setupDialog has looked up the view.
        if (socialLoginView != null) socialLoginView.onActivityResult(requestCode, resultCode, data);
    }


    public void onEvent(SocialProfileConnectedEvent event) {


        // Only events carrying a non-empty origin close the dialog; the others are ignored.
        if (!TextUtils.isEmpty(event.getFrom())) {

            // The toast and dismiss are posted to the UI thread, so they run there whichever
            // thread delivered the event.
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.makeLongToast(Util.getString(R.string.add_Friends_success));
                    dismiss();
                }
            });

        }
    }

}
