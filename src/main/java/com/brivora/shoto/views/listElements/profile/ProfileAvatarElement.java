/*
 * Binds one notification to a profile-avatar feed card, built around the notification's first
 * cover asset: a cover image with a load-progress bar, a message line, views, comments and likes
 * texts, a like button, and share and action buttons. setNotificationData drives binding; when
 * resetElement accepts a notification it stores it, clears the cached photo and rebinds
 * description, colour, details, data and avatar. Counts start from the notification's JSON message
 * and are refreshed from the local database by background tasks, which write shared fields
 * (counts, haveILiked, mLikesText) that UI-thread code later reads. Handlers coalesce bursts of
 * taps and events by removing a pending runnable before posting it again, and event-bus handlers
 * act only when the event's asset id matches the bound asset.
 */
package com.brivora.shoto.views.listElements.profile;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;

import com.activeandroid.query.Select;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.data.NotificationData;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.eventbus.events.AssetCommentLikeEvent;
import com.brivora.shoto.lib.eventbus.events.AssetsDeletedEvent;
import com.brivora.shoto.lib.eventbus.events.AssetsHideEvent;
import com.brivora.shoto.lib.eventbus.events.CommentDownloadEvent;
import com.brivora.shoto.lib.eventbus.events.LikeDownloadEvent;
import com.brivora.shoto.lib.eventbus.events.UpdateViewLikesComments;
import com.brivora.shoto.lib.eventbus.events.social.FetchAssetCommentTaskListEvent;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Like;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.PhotoComment;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.presenter.ProfileFeedCardPresenter;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.queues.executors.ListElementExecutor;
import com.brivora.shoto.threads.tasks.ToggleAssetLikeTask;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.FeedSinglePhotoCoverView;
import com.brivora.shoto.views.images.AvatarIconView;
import com.brivora.shoto.views.images.BaseAppCompatImageView;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.listElements.feed.FeedElement;
import com.brivora.shoto.views.listElements.feed.FeedElementPhoto;
import com.brivora.shoto.views.textViews.BaseTextView;
import com.varunest.sparkbutton.SparkButton;
import com.varunest.sparkbutton.SparkEventListener;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileAvatarElement extends FeedElementPhoto {

    /**
     * First cover asset of the bound notification, set in setCoverDetails; most methods and event
     * handlers return early while it is null.
     */
    protected AssetInterface asset;
    protected FeedSinglePhotoCoverView coverView;
    BaseAppCompatImageView imageComments;
    protected BaseAppCompatImageView imageShare;

    /**
     * Written on background threads by TextTask and getLikesAndCommentsFromDb, then read on the UI
     * thread when the likes text is built.
     */
    int mNewLikesCount;
    String mLikesText;
    int mViewsCount;
    /**
     * Last value reported by the cover image's loading-progress listener.
     */
    int progress;
    BaseTextView tvMessage, tvViews, tvComents;
    LinearLayout llMessage;
    ProgressBar progressBar;

    ToggleAssetLikeTask toggleAssetLikeTask;
    SparkButton sparLikeButton;
    TextSwitcher textSwitcherLikes;
    int photoCommentsCount;

    /**
     * Three separate queues, so removeCallbacks on one never cancels work queued on another:
     * like-tap debounce, likes-text update, and database refresh.
     */
    final Handler handler = new Handler(), handlerSetLikes = new Handler(), handlerEvent = new Handler();

    protected String TAG = "profile-avatar";
    /**
     * True when the bound asset's owner id equals the signed-in user id; computed in setData and
     * read by setAvatar and setCoverDetails.
     */
    boolean isUser = false;
    /**
     * Result of a database existence check for an active like on this asset by the signed-in user;
     * the like button is synced to it.
     */
    boolean haveILiked = false;

    protected ProfileFeedCardPresenter presenter;

    public ProfileAvatarElement(View view) {
        super(view);
    }

    public static ProfileAvatarElement init(Context context) {
        View v = LayoutInflater.from(context).inflate(R.layout
                .item_profile_avatar_card_demo, null);
        return new ProfileAvatarElement(v);
    }

    /**
     * setClickListeners runs last so that every view it wires has already been looked up; calling
     * it earlier would dereference null views.
     */
    @Override
    protected void setupElements(View view) {
        tvMessage = (BaseTextView) view.findViewById(R.id.message);

        llMessage = (LinearLayout) view.findViewById(R.id.ll_message);
        avatar = (AvatarIconView) view.findViewById(R.id.avatarIcon);
        coverView = (FeedSinglePhotoCoverView) view.findViewById(R.id.coverImage);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        sparLikeButton = (SparkButton) view.findViewById(R.id.spark_like_button);

        actionButton = (BaseTextView) view.findViewById(R.id.actionButton);
        tvViews = (BaseTextView) view.findViewById(R.id.tv_views);
        tvComents = (BaseTextView) view.findViewById(R.id.tv_comments);
        textSwitcherLikes = (TextSwitcher) view.findViewById(R.id.tv_switcher_likes);
        imageShare = (BaseAppCompatImageView) view.findViewById(R.id.image_share);
        imageComments = (BaseAppCompatImageView) view.findViewById(R.id.image_comment);
        presenter = new ProfileFeedCardPresenter(view.getContext());
        setupAvatarView();
        setupDimensions();
        setClickListeners(view);
    }

    @Override
    protected void setClickListeners(View view) {
        sparLikeButton.setEventListener(new SparkEventListener() {
            @Override
            public void onEvent(ImageView button, boolean buttonState) {
                // debounce repeated taps before sending the like request
                handler.removeCallbacks(runnablePerformLike);
                handler.postDelayed(runnablePerformLike, 500);
            }

            @Override
            public void onEventAnimationEnd(ImageView button, boolean buttonState) {

            }

            @Override
            public void onEventAnimationStart(ImageView button, boolean buttonState) {

            }
        });


        // The action button may be absent from the layout, which is why every use of it is
        // null-checked.
        if (actionButton != null)
            actionButton.setOnClickListener((v -> presenter.openProfilePicker(v.getContext())));

        // The comments icon and the message row both open the comments tab; they differ only in
        // the third argument, true here and false for the message row.
        imageComments.setOnClickListener((v -> {
            presenter.openCommentsTab(v.getContext(), asset, true);
            AnalyticsLib.track("CommentTapped_Feed", new EventProperties("Feed Card", notification.kind));
        }));

        coverView.setOnClickListener((v -> presenter.openFullScreenImage(v.getContext())));

        llMessage.setOnClickListener((v -> presenter.openCommentsTab(v.getContext(), asset, false)));

        // Share uses the album from notificationData as well as the asset, and is shown only for
        // the user's own asset.
        imageShare.setOnClickListener(v -> {
            presenter.openShareDialog(itemView.getContext(), asset, notificationData.getAlbum());
            AnalyticsLib.track("ShareTapped_Feed", new EventProperties("Feed Card", notification.kind));
        });

        avatar.setOnClickListener((v -> onAvatarClickAction()));
    }

    /**
     * Example: the user's own asset on a non-photoLike notification shows both the action and
     * share buttons; another user's asset hides both; a photoLike notification always hides the
     * action button.
     */
    protected void setData() {
        if (asset == null) return;
        isUser = Constants.user_id().equals(asset.getUserId());
        if (notification.kind(States.notificationType.photoLike)) {
            if (actionButton != null)
                actionButton.setVisibility(View.GONE);
        } else {

            if (actionButton != null)
                actionButton.setVisibility(isUser ? View.VISIBLE : View.GONE);
        }
        imageShare.setVisibility(isUser ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void setAvatar(Friend fromFriend) {
        // The avatar is set for the user's own card even when fromFriend is null; for others it is
        // skipped unless a friend is given.
        if (this.isUser || fromFriend != null) {
            this.avatar.setFriend(fromFriend, this.isUser);
        }
    }

    @Override
    protected void setCoverDetails() {
        // Requires at least one cover asset: get(0) on an empty list throws
        // IndexOutOfBoundsException.
        asset = notificationData.getNotification().getCoverAssets().get(0);
        coverView.setCoverAssets(notificationData.getNotification().getCoverAssets());

        presenter.setNotification(notification);
        // For the user's own card the action button shows only when this cover asset's id equals
        // the avatar id kept in preferences, and a photoLike notification hides it again.
        if (isUser) {
            String id = PreferencesUtil.getAvatarId();
            String assetId = notificationData.getNotification().getCoverAssets().get(0).getAssetId();
            if (actionButton != null) {
                actionButton.setVisibility(id.equals(assetId) ? View.VISIBLE : View.GONE);
                if (notification.kind(States.notificationType.photoLike)) {
                    actionButton.setVisibility(View.GONE);
                }
            }
        } else {
            if (actionButton != null)
                actionButton.setVisibility(View.GONE);
        }

        BaseImageView coverView1 = getCoverView().getCoverViewImage1();
        // Every progress callback from the first cover image is routed to updateProgressBar.
        coverView1.setImageLoadingProgressListener(progress -> {
            updateProgressBar(progress);
        });
        coverView1.setImageLoaderProgress(true);
    }

    @Override
    public FeedSinglePhotoCoverView getCoverView() {
        return coverView;
    }

    @Override
    protected void setCardDetails(SpannableString text) {
        tvMessage.setText(text);
        setLikesAndComments();
    }

    @Override
    protected void launchTextTask() {
        // Passing true makes the task's onPostExecute also schedule the likes-text update.
        textTask = new TextTask(true);
        textTask.executeOnExecutor(ListElementExecutor.getExecutor(),
                new Void[0]);
    }

    /**
     * Example: a message of {"comments_count":3} gives 3 comments and 0 likes through optInt
     * defaults; if the message is not valid JSON the exception is reported and both counts keep
     * their previous values.
     */
    private void setLikesAndComments() {
        mViewsCount = notification.getCoverAssets().get(0).getViews();
        try {
            JSONObject msg = new JSONObject(notification.getMessage());
            photoCommentsCount = msg.optInt("comments_count", 0);
            mNewLikesCount = msg.optInt("likes_count", 0);
        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
        }
    }

    /**
     * The 10 ms delay folds several calls made close together into one update of the likes text.
     */
    public void setLikesViaRunnable() {
        handlerSetLikes.removeCallbacks(runnableSetLikes);
        handlerSetLikes.postDelayed(runnableSetLikes, 10);
    }

    final Runnable runnableSetLikes = this::setLikesDirectly;
    /**
     * Cached stored-photo lookup reused by getLikesAndCommentsFromDb; setNotificationData resets
     * it to null so a new notification never reuses the old photo.
     */
    Photo photo = null;

    final Runnable runnableEvent = this::getLikesAndCommentsFromDb;

    final Runnable runnablePerformLike = this::performLikeOperation;

    /**
     * Runs after the debounce delay, so the button's checked state at that moment decides like or
     * unlike, even after several rapid taps. An unfinished earlier task is cancelled with
     * cancel(false), which does not interrupt a task already running, and both analytics events
     * are tracked on every run.
     */
    public void performLikeOperation() {
        boolean isUserLikedAsset = sparLikeButton.isChecked();
        if (toggleAssetLikeTask != null && toggleAssetLikeTask.getStatus() != AsyncTask.Status.FINISHED) {
            toggleAssetLikeTask.cancel(false);
        }
        AssetInterface coverAsset = notificationData.getNotification().getCoverAssets().get(0);
        toggleAssetLikeTask = new ToggleAssetLikeTask(new WeakReference<>(itemView.getContext()), coverAsset);
        toggleAssetLikeTask.setForceApiSelection(true);
        toggleAssetLikeTask.setPerformLike(isUserLikedAsset);

        toggleAssetLikeTask.executeOnExecutor(AsyncTaskExecutor.getExecutor(), new Void[0]);


        AnalyticsLib.track("ppcardlike");
        AnalyticsLib.track("LikeTapped_Feed", new EventProperties("Feed Card", notification.kind));
    }

    /**
     * Stores the reported progress, sets the bar from progress divided by totalProgress, and hides
     * the bar and logs a download event only once that computed value equals 100.
     */
    private void updateProgressBar(int progress) {
        this.progress = progress;
        totalProgress = 100;
        float total = this.progress / totalProgress;
        progressBar.setProgress((int) total);
        if (total == 100) {
            progressBar.setVisibility(View.GONE);
            AnalyticsLib.track("ppdownloaded");
        }
    }

    /**
     * Counts, views and the liked flag are queried off the UI thread on the list-element executor;
     * the texts are built there and only applied to views in onPostExecute.
     */
    public void getLikesAndCommentsFromDb() {
        new VoidTask() {
            String commentsText = "", viewsText = "", likesText = "";

            @Override
            protected Void doInBackground(Void... params) {
                if (asset == null) return null;
                photoCommentsCount = PhotoComment.getByAssetCount(asset);
                mNewLikesCount = Like.getActiveByAssetCount(asset);
                String assetId = notification.getCoverAssets().get(0).getAssetId();
                // The looked-up photo is kept in a field, so the lookup runs only until a stored
                // photo is found. After that, every refresh of the same notification reuses the
                // same object.
                if (photo == null)
                    photo = Photo.searchById(assetId);
                // Views fall back to the cover asset's count and are replaced by the stored
                // photo's count when one exists.
                mViewsCount = notification.getCoverAssets().get(0).getViews();
                if (photo != null) {
                    mViewsCount = photo.views;
                }
                // Likes are keyed by a different column for videos than for photos, so the column
                // name is chosen from the asset's type.
                String type = "PhotoId";
                if (asset instanceof Video)
                    type = "VideoId";
                haveILiked = new Select()
                        .from(Like.class)
                        .where(type + " = ? AND Status = ? AND UserId = ?", asset.getAssetId
                                        (), "active",
                                Constants.user_id())
                        .exists();

                commentsText = (String.format(Util.getString(R.string.dot_prefix), photoCommentsCount + "") + " " + Util
                        .getString(R
                                .string.photo_comments));
                viewsText = String.format(Util.getString(R.string.dot_suffix), (mViewsCount + " " + Util.getString(R.string.views)));
                // Example: 5 active likes gives "5 " followed by the likes string resource.
                likesText = (mNewLikesCount + " " + Util.getString(R.string.likes));
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // mLikesText must be set before setLikesViaRunnable, because the runnable reads
                // the field and not a local copy.
                mLikesText = likesText;
                tvViews.setText(viewsText);
                tvComents.setText(commentsText);
                setLikesViaRunnable();
            }
        }.executeOnExecutor(ListElementExecutor.getExecutor(), new Void[0]);
    }

    // updates the likes text and syncs the like button with the stored like state
    void setLikesDirectly() {
        // The tag holds the last likes text shown: when it equals the new text, setCurrentText
        // updates without the switch animation; otherwise the tag is updated and setText animates
        // to the new text.
        String oldLikes = String.valueOf(textSwitcherLikes.getTag());
        if (oldLikes != null) {
            if (oldLikes.equals(mLikesText)) {
                textSwitcherLikes.setCurrentText(mLikesText);
            } else {
                textSwitcherLikes.setTag(mLikesText);
                textSwitcherLikes.setText(mLikesText);
            }
        } else {
            textSwitcherLikes.setTag(mLikesText);
            textSwitcherLikes.setText(mLikesText);
        }

        // The button is changed only when its checked state differs from haveILiked; matching
        // states are left alone.
        boolean isLiked = sparLikeButton.isChecked();
        if (isLiked && haveILiked) {

        } else if ((isLiked && !haveILiked) || (!isLiked && haveILiked)) {
            sparLikeButton.setChecked(haveILiked);
        } else if (!isLiked && !haveILiked) {

        }
    }

    /**
     * Events raised from a task's onPreExecute are ignored. Matching events are posted to the UI
     * thread and trigger a database refresh after 200 ms, and repeated events restart that delay.
     */
    public void onEvent(AssetCommentLikeEvent event) {
        if (asset != null && event.getAssetId() != null && event.getAssetId().equals(asset.getAssetId())
                && !event.isFromOnPreExecute()) {
            ThreadUtil.postToUiThread(() -> {
                handlerEvent.removeCallbacks(runnableEvent);
                handlerEvent.postDelayed(runnableEvent, 200);
            });
        }
    }

    /**
     * Only the first asset in the event's list is compared with the bound asset; a match schedules
     * a database refresh after 800 ms.
     */
    public void onEvent(FetchAssetCommentTaskListEvent event) {
        if (asset != null && event.getAssets() != null && event.getAssets().get(0) != null) {
            if (event.getAssets().get(0).getAssetId().equals(asset.getAssetId())) {
                handlerEvent.removeCallbacks(runnableEvent);
                handlerEvent.postDelayed(runnableEvent, 800);
            }
        }
    }

    public void onEvent(LikeDownloadEvent event) {
        if (asset != null && event.getAssetId() != null && event.getAssetId().equals(asset.getAssetId())) {
            handlerEvent.removeCallbacks(runnableEvent);
            handlerEvent.postDelayed(runnableEvent, 800);
        }
    }

    public void onEvent(CommentDownloadEvent event) {
        if (asset != null && event.getAssetId() != null && event.getAssetId().equals(asset.getAssetId())) {
            handlerEvent.removeCallbacks(runnableEvent);
            handlerEvent.postDelayed(runnableEvent, 800);
        }
    }

    public void onEvent(UpdateViewLikesComments event) {
        if (asset != null && event.getAsset() != null && event.getAsset().getAssetId().equals(asset.getAssetId())) {
            handlerEvent.removeCallbacks(runnableEvent);
            handlerEvent.postDelayed(runnableEvent, 800);
        }
    }

    /**
     * Only the first asset of the hidden set is checked; on a match the card is removed on the UI
     * thread.
     */
    public void onEvent(AssetsHideEvent event) {
        if (asset == null)
            return;
        if (event.getAssets() != null && !event.getAssets().isEmpty()) {
            if (event.getAssets().iterator().next().getAssetId().equals(asset.getAssetId())) {
                ThreadUtil.postToUiThread(this::removeItem);
            }
        }
    }

    @Override
    public void onEvent(AssetsDeletedEvent event) {
        if (asset == null)
            return;
        if (event.getAsset() != null && event.getAsset().getAssetId().equals(asset.getAssetId())) {
            ThreadUtil.postToUiThread(this::removeItem);
        }
    }

    /**
     * Sets forceReset when the data asks for it and sends the viewed event on every call. A full
     * rebind happens only when resetElement accepts the notification, while setDetails runs on
     * every call whether or not a rebind happened.
     */
    @Override
    public void setNotificationData(final NotificationData data) {
        LogUtil.controlledLog("NOX", "setNotification for id : " + data.getNotification().notificationId);
        if (data != null) {
            if (data.isForceReset())
                forceReset = true;
        }
        sendCardViewedEvent(data);

        if (resetElement(data.getNotification())) {
            notification = data.getNotification();
            notificationData = data;
            photo = null;
            setDescription(data.getLabel());
            setCardColor();
            setDetails();
            setData();
            setAvatar(data.getFriend());
        }
        setDetails();
    }

    /**
     * Background refresh used by launchTextTask; when updateLikesAnimation is false, onPostExecute
     * updates the views and comments texts but not the likes switcher.
     */
    protected class TextTask extends FeedElement.TextTask {
        boolean updateLikesAnimation = false;

        public TextTask(boolean updateLikesAnimation) {
            this.updateLikesAnimation = updateLikesAnimation;
        }

        @Override
        protected Void doInBackground(Void... params) {

            String type = "PhotoId", likeType = "PhotoId";
            if (asset instanceof Video) {
                type = "VideoId";
                likeType = "VideoId";
            }
            // This query only checks whether any active like exists; the full count runs only
            // then, so with no likes the earlier count, such as one read from JSON, is kept.
            Like likesResult = new Select()
                    .from(Like.class)
                    .where(type + " = ? AND Status = ?", asset.getAssetId(), "active")
                    .executeSingle();
            // As with likes, the comment count is recomputed only when at least one active comment
            // exists.
            PhotoComment commentsResult = new Select()
                    .from(PhotoComment.class)
                    .where(likeType + " = ? AND Status = ?", asset.getAssetId(), "active")
                    .orderBy("StartedAt DESC")
                    .executeSingle();
            if (likesResult != null) {
                mNewLikesCount = Like.getActiveByAssetCount(asset);
            }
            if (commentsResult != null) {
                photoCommentsCount = PhotoComment.getByAssetCount(asset);
            }
            if (asset == null) return null;
            // The stored photo is looked up on every run here, unlike the cached field used by
            // getLikesAndCommentsFromDb.
            Photo storedPhoto = Photo.searchById(asset.getAssetId());
            if (storedPhoto != null) {
                mViewsCount = storedPhoto.views;
            }
            String type1 = "PhotoId";
            if (asset instanceof Video)
                type1 = "VideoId";
            haveILiked = new Select()
                    .from(Like.class)
                    .where(type1 + " = ? AND Status = ? AND UserId = ?", asset.getAssetId
                                    (), "active",
                            Constants.user_id())
                    .exists();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The button is set straight from haveILiked here, while setLikesDirectly first
            // compares it with the current state.
            sparLikeButton.setChecked(haveILiked);
            String commentsText = (String.format(Util.getString(R.string.dot_prefix), photoCommentsCount + "")
                    + " " + Util.getString(R.string.photo_comments)),
                    viewsText = String.format(Util.getString(R.string.dot_suffix), (mViewsCount + " " + Util.getString(R.string.views))),
                    likesText = (mNewLikesCount + " " + Util.getString(R.string.likes));
            mLikesText = likesText;
            tvViews.setText(viewsText);
            tvComents.setText(commentsText);
            if (updateLikesAnimation)
                setLikesViaRunnable();
        }
    }
}
