/*
 * Renders a fixed-height list header row: a title with an optional left drawable, a subtitle, a
 * count text and an avatar, all looked up from the inflated layout. Subclasses can change the
 * layout and background through getLayout and setBackground, which init calls. Plain setters each
 * change one view. setupForNotification builds the row from a Notification in two steps: TextTask
 * gathers the label, friend, photo owner and album on ListElementExecutor. Its post-execute step
 * then writes them into the views and hands the date, owner and album to setNotificationSubtitle,
 * which fills the count text.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.SocialUser;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.threads.queues.executors.ListElementExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.images.AvatarIconView;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ListHeaderView extends RelativeLayout {

    public ListHeaderView(Context context) {
        super(context);
        init(context);
    }

    public ListHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Bound once in init from the layout ids; the setters below assume each one is present.
     */
    BaseTextView elementTitle;
    BaseTextView elementSubtitle;
    BaseTextView elementCount;

    AvatarIconView avatarIcon;

    /**
     * Order matters: views are bound before the 43 dp height, the background hook and resetElement
     * run, because resetElement uses avatarIcon and elementSubtitle. The null check below covers
     * only init; resetElement calls avatarIcon without one, so any layout from getLayout must
     * contain elementAvatarIcon.
     */
    protected void init(Context context) {
        LayoutInflater.from(context).inflate(getLayout(), this, true);
        elementTitle = (BaseTextView) findViewById(R.id.elementTitle);
        elementSubtitle = (BaseTextView) findViewById(R.id.elementSubtitle);
        elementCount = (BaseTextView) findViewById(R.id.elementCount);
        avatarIcon = (AvatarIconView) findViewById(R.id.elementAvatarIcon);
        if (avatarIcon != null) {
            avatarIcon.setDefaultColor(Util.getColor(R.color.white));
        }

        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, Util.dpToPx(43)));
        setBackground();
        resetElement();
    }

    // Properties

    public void setTitleSize(float size) {
        elementTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    /**
     * Clears the count first, so a count or notification subtitle left from an earlier binding
     * does not show beside the new title.
     */
    public void setText(String text) {
        elementCount.setText("");
        elementTitle.setText(text);
    }

    public void setSubtitle(String subtitle) {
        elementSubtitle.setVisibility(View.VISIBLE);
        elementSubtitle.setText(subtitle);
    }

    public void setCount(int count) {
        elementCount.setText(Integer.toString(count));
    }

    public void setTextColor(int color) {
        elementTitle.setTextColor(color);
    }

    /**
     * Returns the row to its base state: the avatar is reset, the subtitle is hidden until
     * setSubtitle shows it again, and the title has no drawable. Always returns true.
     */
    public Boolean resetElement() {
        avatarIcon.reset();
        elementSubtitle.setVisibility(View.GONE);
        setTitleDrawableRes(0);

        return true;
    }

    public void hideAvatar() {
        avatarIcon.setVisibility(View.GONE);
    }

    public void setAvatar(Friend userFriend, boolean isUserFriend) {
        avatarIcon.setVisibility(View.VISIBLE);
        avatarIcon.setFriend(userFriend, isUserFriend);
    }

    public void setCustomAvatar(int resId)
    {
        avatarIcon.setCustomAvatar(resId);
    }

    /**
     * Zero means no drawable, so both the left drawable and its padding are cleared; any other id
     * is drawn left of the title with a 6 dp gap.
     */
    public void setTitleDrawableRes(int resId) {
        if ( resId == 0 ) {
            elementTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            elementTitle.setCompoundDrawablePadding(Util.dpToPx(0));
        } else {
            elementTitle.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
            elementTitle.setCompoundDrawablePadding(Util.dpToPx(6));
        }
    }

    public void setSocialUserAvatar(SocialUser user) {
        avatarIcon.setVisibility(VISIBLE);
        avatarIcon.setSocialUser(user);
    }


    // Notifications

    public void setupForNotification(Notification notification) {
        // The label lookup runs off the UI thread on the shared list executor; the views are only
        // touched in TextTask's onPostExecute.
        TextTask task = new TextTask(notification);
        task.executeOnExecutor(ListElementExecutor.getExecutor());
    }

    /**
     * Holds the values gathered in the background step so the post-execute step can apply them to
     * this header.
     */
    protected class TextTask extends VoidTask {

        Notification notification;
        SpannableString label;
        Friend friend;
        Friend photoOwner;
        List<AssetInterface> assets;
        Album album;
        Trip trip;

        public TextTask(Notification notification) {
            this.notification = notification;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // getLabel pairs the notifying friend (first) with the styled label (second). A
            // NullPointerException is reported, the notification is invalidated and the task is
            // cancelled, returning before any asset lookup.
            try {
                Pair pair = notification.getLabel();
                label = (SpannableString) pair.second;
                friend = (Friend) pair.first;
            } catch (NullPointerException e) {
                ExceptionHandler.sendException(e);
                notification.invalidate();
                cancel(false);
                return null;
            }

            // assets is filled on every path that gets past the label step; the post-execute step
            // reads it to decide whether to invalidate.
            assets = notification.getAssets(new AtomicBoolean(false));
            // For photo comments and likes only the first photo asset is fetched, and a missing
            // photo invalidates the notification and cancels the task. For a like, the owner is
            // the photo's user found by otherId, but stays null when the photo is the user's own,
            // which the subtitle shows as the "you" string. For a comment, the owner is the
            // commenting friend.
            if ( notification.kind(States.notificationType.photoComment) || notification.kind(States.notificationType.photoLike) ) {
                List<?> photoAssets = notification.getAssets(new AtomicBoolean(false), 1);
                Photo photo = photoAssets.isEmpty() ? null : (Photo) photoAssets.get(0);
                if (photo == null) {
                    notification.invalidate();
                    cancel(false);
                } else {
                    if (notification.kind(States.notificationType.photoLike)) {
                        if (!photo.isUsers()) {
                            photoOwner = Friend.searchByOtherId(photo.userId);
                        }
                    } else {
                        photoOwner = friend;
                    }
                    album = photo.getAlbum();
                }
            } else {
                // Other kinds treat the notifying friend as the owner and leave album null.
                photoOwner = friend;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // An empty asset list invalidates the notification, but the row is still drawn.
            if ( assets.isEmpty() )
            {
                notification.invalidate();
            }

            avatarIcon.setVisibility(VISIBLE);
            // isUserFriend is true only when the friend's otherId equals the current user's id.
            avatarIcon.setFriend(friend, Constants.user_id().equals(friend.otherId));
            elementTitle.setText(label);
            // A TextView only runs marquee scrolling while selected, so this lets a long label
            // scroll if the layout enables it.
            elementTitle.setSelected(true);
            setNotificationSubtitle(notification, photoOwner, album, trip);
        }
    }

    /**
     * Builds "date, three spaces, target" for the count text. The target is the album title,
     * otherwise the trip's formatted title, otherwise the "by name" dynamic label, where name is
     * the owner's first name or the "you" string when the owner is null.
     */
    protected void setNotificationSubtitle(Notification notification, Friend photoOwner, Album album, Trip trip) {
        String date = TimeUtil.formatDate(notification.createdAt);
        String name = photoOwner == null ? Util.getString(R.string.you) : photoOwner.getFirstName();
        String on;
        if (album != null) {
            on = album.getTitle();
        } else if (trip != null) {
            on = trip.getFormattedTitle();
        } else {
            on = new DynamicLabel("label:notification:by", Util.getString(R.string.notification_subtitle_by), new DynamicLabel.Context("name", name)).getBody();
        }

        SpannableString ss = new SpannableString(date + "   " + on);
        Drawable d = getContext().getResources().getDrawable(R.drawable.icon_notification_caret);
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        ImageSpan span = new ImageSpan(d, DynamicDrawableSpan.ALIGN_BASELINE);
        // The caret replaces the middle of the three spaces: for a 6-character date the span
        // covers index 7 to 8, leaving one space on each side.
        ss.setSpan(span, date.length() + 1, date.length() + 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        elementCount.setText(ss);

    }


    // Styled

    protected void setBackground() {

    }

    /**
     * Layout hook for subclasses; init inflates whatever this returns.
     */
    protected int getLayout() {
        return R.layout.list_item_expandable_header;
    }
}
