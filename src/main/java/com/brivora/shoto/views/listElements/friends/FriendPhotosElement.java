/*
 * Shows a friend row whose click either opens the friend's profile or, in toggle mode, flips a
 * selection toggle on the avatar. The constructor inflates the layout, looks up the children,
 * sends row clicks to handleClick and registers this view on the event bus for onEvent. The
 * togglerActive flag, changed only by showToggler and hideToggler, decides what clicks and avatar
 * long presses do. One setUser overload writes a highlighted photo and video count into the
 * subtitle; the other writes stored details with last-seen text.
 */
package com.brivora.shoto.views.listElements.friends;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.UserProfileViewActivity;
import com.brivora.shoto.interfaces.OnItemClickListener;
import com.brivora.shoto.interfaces.ToggleImageCallback;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.FriendRequestedEvent;
import com.brivora.shoto.lib.eventbus.events.FriendStateChangedEvent;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.views.images.AvatarIconView;
import com.brivora.shoto.views.images.ToggleAvatarIconViewOverlay;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class FriendPhotosElement extends LinearLayout {
    ToggleAvatarIconViewOverlay avatar;
    BaseTextView title;
    BaseTextView subtitle;
    View divider;
    LinearLayout topWrapper;

    boolean togglerActive = false;
    OnItemClickListener listener;
    Friend friend;
    int availablePhotosCount;
    int availableVideosCount;

    public FriendPhotosElement(Context context, OnItemClickListener listener) {
        super(context);
        this.listener = listener;
        setupElements(context);

        EventBus.getDefault().register(this);
    }

    protected void setupElements(Context context) {
        LayoutInflater.from(context).inflate(R.layout.list_item_friends_photos, this, true);
        setBackgroundColor(Util.getColor(R.color.white));
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumWidth(Util.deviceDimensions().x);

        topWrapper = (LinearLayout) findViewById(R.id.topWrapper);
        avatar = (ToggleAvatarIconViewOverlay) findViewById(R.id.avatarIcon);
        title = (BaseTextView) findViewById(R.id.title);
        subtitle = (BaseTextView) findViewById(R.id.subtitle);
        divider = findViewById(R.id.divider2);

        setClipChildren(false);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                handleClick();
            }
        });
    }

    /**
     * Returns the avatar to its starting state: the toggle is hidden and off, and its own click
     * handling is removed. Taps on the avatar then go to handleClick, so they act like row taps.
     * Always returns true.
     */
    public Boolean resetElement() {
        avatar.reset();
        avatar.setInitialState(false);
        hideToggler();
        avatar.setClickEnabled(false);
        avatar.removeClickListener();
        avatar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                handleClick();
            }
        });

        return true;
    }

    /**
     * A tap toggles while the toggler is shown. Otherwise it opens the profile screen, passing the
     * friend's otherId as the user-id extra. Before any setUser call, friend is null and the tap
     * does nothing.
     */
    private void handleClick() {
        if (togglerActive) {
            toggle();
        } else  if(friend != null) {
            Intent intent = new Intent(getContext(), UserProfileViewActivity.class);
            intent.putExtra(States.extras.userId.value(), friend.otherId);
            getContext().startActivity(intent);
        }
    }

    /**
     * friend must be non-null. The subtitle is a DynamicLabel built from the string resource, with
     * its "assets" placeholder filled from the two counts and the friend's first name highlighted
     * in app_blue.
     */
    public void setUser(Friend friend, int availablePhotosCount, int availableVideosCount) {
        this.friend = friend;
        this.availablePhotosCount = availablePhotosCount;
        this.availableVideosCount = availableVideosCount;
        avatar.setFriend(friend, false);

        List<String> signifiers = new ArrayList<>();
        signifiers.add(friend.getFirstName());

        String subtitleBase = Util.getString(R.string.friends_tab_friends_with_photos_subtitle);
        String assets = Util.getAssetsText(availablePhotosCount, availableVideosCount);
        DynamicLabel.Context context = new DynamicLabel.Context();
        context.put("assets", assets);

        DynamicLabel label = new DynamicLabel("label:timeline:friends:overlap_count", subtitleBase, context);

        SpannableString highlighted = label.getColorHighlights(R.color.app_blue, signifiers);
        title.setText(friend.name);

        subtitle.setText(highlighted);
    }

    private void setLastSeen() {
        if (!TextUtils.isEmpty(friend.lastSeenAt)) {
            subtitle.setText(TimeUtil.formatDateFromISOString(friend.lastSeenAt));
        }
    }

    /**
     * details is the first element of the JSON array in getData(). If parsing throws, the error is
     * reported and the raw string is used instead. For example, "[]" leaves details empty, so the
     * subtitle is just the last-seen text. A one-element array gives that element, the dot_small
     * separator, then the last-seen text.
     */
    public void setUser(Friend friend, Context context) {
        this.friend = friend;
        avatar.setFriend(friend, false);

        String details = "";
        try {
            String friendData = friend.getData();
            if (friendData != null) {
                JSONArray data = new JSONArray(friend.getData());
                if (data.length() > 0) {
                    details = "" + data.getString(0);
                }
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
            details = friend.getData();
        }

        String lastSeen = friend.getLastSeen();
        lastSeen = Util.getString(R.string.last_seen) + " " + lastSeen;

        details = details != null && !details.trim().isEmpty() ? details + " " + Util.getString(R.string.dot_small) + " " + lastSeen : lastSeen;
        setDescription(details);
    }


    public void setName(String name) {
        this.title.setText(name);
    }

    /**
     * A null argument hides the subtitle. setUser never passes null, so the subtitle is visible
     * after it runs.
     */
    public void setDescription(String details) {
        if (details != null) {
            subtitle.setVisibility(View.VISIBLE);
            subtitle.setText(details);
        } else {
            subtitle.setVisibility(View.GONE);
        }
    }

    public void showDivider(boolean makeVisible) {
        divider.setVisibility(makeVisible ? View.VISIBLE : View.GONE);
    }

    public void showToggler() {
        togglerActive = true;
        avatar.showToggle();
    }

    public void hideToggler() {
        togglerActive = false;
        avatar.hideToggle();
    }

    public AvatarIconView getAvatarView() {
        return avatar;
    }

    public void setInitialTogglerState(Boolean initialState) {
        avatar.setInitialState(initialState);
    }

    /**
     * A null callback is ignored, and any earlier listener stays in place.
     */
    public void setToggleListener(ToggleImageCallback callback) {
        if (callback != null)
            avatar.setOnToggleClickListener(callback);
    }

    public void toggle() {
        avatar.toggle();
    }


    /**
     * The given listener runs only while the toggler is hidden. Returning false leaves the long
     * press unconsumed, so the avatar's normal click can still follow.
     */
    public void setAvatarLongClickListener(final OnLongClickListener longClick) {
        avatar.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (!togglerActive && longClick != null) {
                    longClick.onLongClick(view);
                }

                return false;
            }
        });
    }

// Event Bus methods
// ---------------------------------------------------------

    public void onEvent(final FriendRequestedEvent event) {
        // Acts only when the event's friend has this row's friend's otherId. It then posts a
        // FriendStateChangedEvent for that friend from the UI thread.
        if (event.getFriend() != null && friend != null && friend.otherId.equals(event.getFriend().otherId)) {
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new FriendStateChangedEvent(event.getFriend()));
                }
            });
        }
    }

}
