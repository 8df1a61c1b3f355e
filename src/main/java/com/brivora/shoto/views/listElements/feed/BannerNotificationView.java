/*
 * LinearLayout that shows a notification in one of three ways: as a remote banner image, as a text
 * line with an avatar, or with both hidden. setNotification stores the notification, marks it read
 * in the global cache and calls setData. setData starts a background task on the list adapter
 * executor. The task's doInBackground reads the notification items, looks for a specific envelope
 * in the local database and, if that envelope is absent, fetches the event's JSON from the
 * backend; it records its choice in the task's own fields. onPostExecute then applies that choice
 * to the views. The Fresco listener resizes the banner once image dimensions arrive. handleClick
 * reads the stored notification, so setNotification must come first.
 */
package com.brivora.shoto.views.listElements.feed;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.activeandroid.query.Select;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.brivora.shoto.EventViewActivityNew;
import com.brivora.shoto.R;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.executors.ListAdapterExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.images.AvatarIconView;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerNotificationView extends LinearLayout {
    Notification notification;
    SimpleDraweeView bannerImage;
    AvatarIconView avatarIcon;
    View divider;
    BaseTextView bannerText;
    LinearLayout textWrapper;

    /**
     * Both intermediate and final images resize the view, so a progressively loaded banner gets
     * its size before the full image arrives.
     */
    ControllerListener listener = new BaseControllerListener<ImageInfo>(){
        @Override
        public void onFinalImageSet(
                String id,
                ImageInfo imageInfo,
                Animatable anim) {
            updateViewSize(imageInfo);
        }
        @Override
        public void onIntermediateImageSet(
                String id, ImageInfo imageInfo) {
            updateViewSize(imageInfo);
        }
    };

    public BannerNotificationView(Context context) {
        super(context);
        init(context);
    }

    public BannerNotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BannerNotificationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Inflating with attachToRoot true makes the layout's views children of this LinearLayout,
     * which the findViewById calls below rely on.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_banner_notification, this, true);

        divider = findViewById(R.id.divider);

        bannerImage = (SimpleDraweeView) findViewById(R.id.bannerImage);
        bannerText = (BaseTextView) findViewById(R.id.bannerText);
        textWrapper = (LinearLayout) findViewById(R.id.textWrapper);
        avatarIcon = (AvatarIconView) findViewById(R.id.avatarIcon);

        setClickListeners(this);
    }

    protected void setClickListeners(View v) {
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                handleClick();
            }
        });
    }

    /**
     * Logs the tap with the notification's id and kind, then hands navigation to the notification
     * itself.
     */
    public void handleClick() {
        AnalyticsLib.tappedNotification(notification.notificationId, notification.kind);
        notification.startIntent(getContext());
    }

    /**
     * The notification is marked read before the background lookup starts, so it counts as read
     * even if the view ends up hidden.
     */
    public void setNotification(Notification notification) {
        this.notification = notification;

        //mark it as read here
        GlobalCache.getInstance().readNotification(notification);

        setData();
    }

    /**
     * The anonymous task's fields are written in doInBackground and read in onPostExecute. Each
     * call creates a new task with its own copies of these fields.
     */
    protected void setData() {
        new VoidTask() {
            private boolean isBannerPresent;
            private String bannerUrl;
            private String text;
            private boolean showText;
            private OnClickListener textClickListener;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    JSONArray items = notification.getItems();
                    // These defaults mean that unless a later step sets a flag, onPostExecute
                    // takes the hide-everything branch.
                    isBannerPresent = false;
                    showText = false;
                    bannerUrl = "";
                    text = "";
                    // Index 2 holds the banner URL, so at least three items are needed; with two
                    // items the banner stays off.
                    if(items.length() >= 3) { //checking if banner_url is present
                        bannerUrl = items.getString(2); //third url points to banner
                        if(!TextUtils.isEmpty(bannerUrl))
                            isBannerPresent = true;
                    }

                    //!!! checking if this particular shoto is present in the db
                    Envelope joinedEnvelope = new Select()
                            .from(Envelope.class)
                            .where("Code = ?", "Shotofreedomhunt".toLowerCase())
                            .executeSingle();
                    // A stored envelope with that code means the user has joined it. The banner is
                    // then dropped even if the payload had a URL, and text mode is used instead.
                    if(joinedEnvelope != null) { // if envelope got JOINED by the user
                        isBannerPresent = false;
                        showText = true;
                        text = Util.getString(R.string.notification_banner_event_joined,
                                joinedEnvelope.title);
                        // The submitted count is appended only when the envelope is ending soon;
                        // otherwise the text is just the joined message.
                        if(joinedEnvelope.isEndingSoon()) {
                            //only need to show the submitted photos/videos count if the shoto is ENDING SOON!
                            Set<String> photoIdList = joinedEnvelope.getPhotoIdList();
                            // The arguments are the IDs followed by the current user id, in the
                            // same order as the SQL: for 3 IDs the clause is "PhotoId IN(?,?,?)
                            // AND UserId = ?" with 4 arguments.
                            List<Object> photoArgs = new ArrayList<Object>(photoIdList);
                            photoArgs.add(Constants.user_id());
                            // An empty ID set gives a count of 0 without running a query.
                            int photosCount = photoIdList.isEmpty() ? 0 : new Select()
                                    .from(Photo.class)
                                    .where("PhotoId IN(" + placeholders(photoIdList.size()) + ") AND UserId = ?",
                                            photoArgs.toArray())
                                    .count();

                            Set<String> videoIdList = joinedEnvelope.getVideoIdList();
                            List<Object> videoArgs = new ArrayList<Object>(videoIdList);
                            videoArgs.add(Constants.user_id());
                            int videosCount = videoIdList.isEmpty() ? 0 : new Select()
                                    .from(Video.class)
                                    .where("VideoId IN(" + placeholders(videoIdList.size()) + ") AND UserId = ?",
                                            videoArgs.toArray())
                                    .count();

                            // Photos and videos are summed, e.g. 2 photos + 1 video appends a
                            // count of 3.
                            int submittedCount = videosCount + photosCount;
                            text += Util.getString(R.string.notification_banner_event_submitted,
                                    Integer.toString(submittedCount));
                        }
                        //envelope click handling
                        textClickListener = new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(view.getContext(), EventViewActivityNew.class);
                                intent.putExtra(States.extras.envelopeId.value(), joinedEnvelope.envelopeId);
                                view.getContext().startActivity(intent);
                            }
                        };
                    } else {
                        //target shoto not present in db, so query the backend
                        String response = null;
                        String endedAt = null;
                        // These defaults remain when the request does not succeed.
                        String title = "Shoto Freedom Hunt";
                        int totalPhotos = 0;

                        SyncAPI syncAPI = SyncAPI.getInstance();
                        // A blocking GET to the deep-link base + "/e/" + the lowercased code +
                        // ".json"; it runs inside doInBackground.
                        response = syncAPI.get(new Request(Constants.getDeepLinkUrl() + "/e/" + "Shotofreedomhunt".toLowerCase() + ".json"));
                        if(syncAPI.getSuccess()) {
                            //extracting data from json from api call
                            JSONObject json = JsonUtil.safeJsonObject(response);
                            endedAt = JsonUtil.safeJsonString(json, "ended_at");
                            title = JsonUtil.safeJsonString(json, "title");
                            totalPhotos = JsonUtil.safeJsonInt(json, "total_photos");
                        }

                        // If the backend gave no end time, the payload's fifth item is used, which
                        // needs at least five items.
                        if(TextUtils.isEmpty(endedAt)) { //checking the notification payload for endedAt data
                            if(items.length() >= 5) { //checking if the fifth item, which is for endedAt, is present
                                endedAt = items.getString(4); //fifth item points to endedAt field
                            }
                        }

                        // The result only counts when endedAt is non-null; the next condition
                        // checks that.
                        float timeDiffInSeconds = TimeUtil.timeDiff(endedAt, TimeUtil.getISODate());
                        // A difference of zero or less is treated as the event having ended, and
                        // the ended text replaces any banner. If the event has not ended, the
                        // flags from the banner check above stay as they were.
                        if(endedAt != null && timeDiffInSeconds <= 0) { //shoto is over, show not present text
                            isBannerPresent = false;
                            showText = true;
                            // The count variant of the message is used only when the backend
                            // reported a positive photo total.
                            if(totalPhotos > 0)
                                text = Util.getString(R.string.notification_banner_event_was_near_count,
                                        title, Integer.toString(totalPhotos));
                            else
                                text = Util.getString(R.string.notification_banner_event_was_near, title);

                            // With a null listener the view's click does nothing in this state.
                            textClickListener = null; //no need to listen to click now
                        }
                    }
                } catch (JSONException e) {
                    // On a JSON error the flags keep whatever values were set before the throw.
                    ExceptionHandler.sendException(e);
                    LogUtil.controlledLog(getClass().getSimpleName(), "Banner url is not present " + e.getMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // Banner mode reinstalls handleClick as the click action, because text mode may
                // have replaced this view's listener on an earlier call.
                if(isBannerPresent) { //if banner is present, no need to show avatar and text
                    bannerImage.setVisibility(View.VISIBLE);
                    AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setUri(Uri.parse(bannerUrl))
                            .setControllerListener(listener)
                            .build();
                    bannerImage.setController(controller);

                    textWrapper.setVisibility(View.GONE);
                    setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            handleClick();
                        }
                    });
                } else if(showText) {
                    // Text mode uses the listener built in the background; it is null in the ended
                    // case.
                    bannerText.setText(text);
                    setOnClickListener(textClickListener);
                    avatarIcon.setFriend(null, true);

                    textWrapper.setVisibility(View.VISIBLE);

                    bannerImage.setVisibility(View.GONE);
                } else { //hide everything
                    // Both parts are hidden and the existing click listener is left unchanged.
                    textWrapper.setVisibility(View.GONE);
                    bannerImage.setVisibility(View.GONE);
                }
            }
        }.executeOnExecutor(ListAdapterExecutor.getExecutor());
    }

    /**
     * Sets the minimum height to the image's pixel height and the aspect ratio to width/height;
     * e.g. 1000x600 gives 1.667. The float cast keeps that ratio from being cut to 1 by integer
     * division.
     */
    void updateViewSize(ImageInfo imageInfo) {
        if(imageInfo != null) {
            bannerImage.setMinimumHeight(imageInfo.getHeight());
            bannerImage.setAspectRatio((float) imageInfo.getWidth() / imageInfo.getHeight());
        }
    }

    /**
     * Builds comma-separated "?" markers for an IN clause: 3 gives "?,?,?", and 0 gives "".
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        return sb.toString();
    }
}
