/*
 * Tab item that shows the user's profile avatar in place of a plain icon, and marks selection
 * through the avatar's border color and the title's text color. The avatar is picked from the
 * stored avatar id. It is refreshed four seconds after setup, on each tap of the avatar, and on
 * every UserAvatarChangedEvent, which this view receives because init registers it on the event
 * bus.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.UserAvatarChangedEvent;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.views.tabItems.CountImageTabItem;
import com.brivora.shoto.views.textViews.BaseTextView;

public class CountImageAvatarTabItem extends CountImageTabItem {
    private AvatarIconViewThinBordered image;

    public CountImageAvatarTabItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayout() {
        return R.layout.view_avatar_count_tab_item;
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        // The layout returned by getLayout must contain an AvatarIconViewThinBordered with this
        // id, or the cast fails.
        image = (AvatarIconViewThinBordered) findViewById(R.id.avatar);
        image.setSize(AvatarIconView.size.xmediumsmall);

        // The first load is delayed by 4000 ms, so the avatar stays unset for that long after the
        // tab is built.
        ThreadUtil.postToUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                setProfileAvatar();
            }
        }, 4000);

        image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the avatar is forwarded as a click on the tab itself, and then the
                // avatar is reloaded.
                performClick();
                setProfileAvatar();
            }
        });

        EventBus.getDefault().register(this);
    }

    /**
     * We change the avatar border color on tab selection to show that tab is
     * selected.
     */
    @Override
    protected void selectTab(boolean refreshOnSwitch) {
        // changing the tab avatar border color to active state color
        image.setBorderColor(ContextCompat.getColor(CustomApplication.getContext(), R.color.blue_bg));

        BaseTextView view = getTitleView();
        if (view != null) {
            view.setTextColor(activeColor);
        }
    }

    /**
     * We change the avatar border color on tab deselection to show that tab is
     * unselected.
     */
    @Override
    protected void unselectTab(boolean refreshOnSwitch) {
        // A transparent color hides the ring that selectTab painted blue.
        image.setBorderColor(ContextCompat.getColor(CustomApplication.getContext(), R.color.transparent));

        BaseTextView view = getTitleView();
        if (view != null) {
            view.setTextColor(inActiveColor);
        }
    }

    private void setProfileAvatar() {
        // An empty stored avatar id shows the placeholder avatar; any other id loads the image
        // through setFromApi.
        if (PreferencesUtil.getAvatarId().isEmpty()) {
            image.setEmptyAvatar();
        } else {
            image.setFromApi();
        }
    }

    public void onEvent(UserAvatarChangedEvent event) {
        setProfileAvatar();
    }
}
