/*
 * Renders one notification as a row holding an avatar, a message and a time. setNotification
 * blanks the message when a different notification replaces the shown one, marks the new one read
 * in GlobalCache, cancels any earlier label task and starts a fresh one on the list-element
 * executor. The task builds the friend and label from the notification in doInBackground.
 * onPostExecute then applies them to the avatar, the message and the time subtitle.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.text.SpannableString;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.threads.queues.executors.ListElementExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.images.AvatarIconView;
import com.brivora.shoto.views.textViews.BaseTextView;

public class FriendNotificationActivityView extends LinearLayout {
    View rootView;

    AvatarIconView avatar;
    BaseTextView message;
    BaseTextView subtitle;
    View divider;

    Notification notification;

    TextTask textTask;

    public FriendNotificationActivityView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        rootView = LayoutInflater.from(context).inflate(R.layout.friend_notification_activity_view, this, true);
        avatar = rootView.findViewById(R.id.avatarIcon);
        message = rootView.findViewById(R.id.message);
        subtitle = rootView.findViewById(R.id.subtitle);
        divider = rootView.findViewById(R.id.divider);
    }

    /**
     * resetElement has to run before the field is assigned, because it compares the previous
     * notification's id with the new one.
     */
    public void setNotification(Notification notification) {
        resetElement(notification);
        this.notification = notification;

        GlobalCache.getInstance().readNotification(notification);

        setupElements();
    }

    /**
     * cancel(false) does not interrupt a task that is already running; next() stops only a task
     * whose background work has not begun.
     */
    protected void setupElements() {
        if(textTask != null){
            textTask.cancel(false);
        }

        launchTextTask();
    }

    protected void launchTextTask(){
        textTask = new TextTask();
        textTask.executeOnExecutor(ListElementExecutor.getExecutor());
    }

    /**
     * Returns true and blanks the message only when a notification with a different id was shown
     * before; the first call returns false.
     */
    protected Boolean resetElement(Notification notification){
        if(this.notification != null && !this.notification.notificationId.equals(notification.notificationId)){
            message.setText("");
            return true;
        }
        return false;
    }


    /**
     * The avatar is left unchanged when friend is null and isSelf returns false.
     */
    protected void setAvatar(Friend friend){
        Boolean self = notification.isSelf(friend);
        if(self || friend != null){
            avatar.setFriend(friend, self);
        }
    }

    protected void setDescription(SpannableString label){
        message.setText(label);
        message.setSelected(true);

        subtitle.setText(TimeUtil.formatDateFromISOString(notification.createdAt));
    }

    protected class TextTask extends VoidTask{

        Friend friend;
        SpannableString label;

        protected Boolean next(){
            return !isCancelled();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if(next()){
                try {
                    Pair <Friend, SpannableString> data = notification.getLabel();
                    label = data.second;
                    friend = data.first;
                }catch (NullPointerException e){
                    ExceptionHandler.sendException(e);
                    notification.invalidate();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            setAvatar(friend);
            setDescription(label);
        }
    }
}
