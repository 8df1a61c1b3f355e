/*
 * Feed card for journal notifications of two kinds: the user's own journal suggestion and a
 * journal a friend shared, with friendJournalCard recording which one is shown. setCoverDetails
 * sets that flag and fills the cover view. The TextTask then reads the notification's album ids on
 * the list element executor, collects the user's own active photo and video ids for a suggestion,
 * and on finishing rewires the action button. For a suggestion the button opens a photo selection
 * dialog with everything preselected; for a friend's journal it opens the journal or trip view
 * with the album ids. A progress bar follows the loading of up to three cover images, and an
 * AlbumSharedEvent naming one of the card's albums dismisses the card.
 */
package com.brivora.shoto.views.listElements.feed;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.brivora.shoto.JournalViewActivity;
import com.brivora.shoto.R;
import com.brivora.shoto.TripViewActivityNew;
import com.brivora.shoto.feature.loadingProgress.CustomProgressBar;
import com.brivora.shoto.interfaces.PhotoSelectionDialogCallback;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.events.AlbumSharedEvent;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.StringUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.executors.ListElementExecutor;
import com.brivora.shoto.views.FeedPhotoCoverView;
import com.brivora.shoto.views.dialogs.photoSelection.PhotoSelectionDialog;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class JournalCard extends FeedElementPhoto {

    /**
     * Recomputed in setCoverDetails each time the cover is bound, then read by setCardDetails and
     * the TextTask.
     */
    boolean friendJournalCard;
    /**
     * The three cover image views, held so updateProgressBar can tell by reference which image
     * reported progress.
     */
    BaseImageView[] images;
    private ProgressBar progressBar;
    int totalProgress = 0;
    /**
     * Latest loading level reported by each of the three cover images, summed in
     * updateProgressBar.
     */
    int prog1, prog2, prog3;

    protected JournalCard(View rootView) {
        super(rootView);
    }

    public static JournalCard init(Context context) {
        // Always inflates the demo layout for this card.
        final int layout = R.layout.list_item_feed_journal_card_demo;
        View view = LayoutInflater.from(context).inflate(layout, null);
        return new JournalCard(view);
    }

    @Override
    protected void setupDimensions() {
        // Applies the params from getRootLayoutParams unchanged, with no size adjustment for this
        // card.
        RecyclerView.LayoutParams lp = getRootLayoutParams();
        rootView.setLayoutParams(lp);
    }

    @Override
    protected void setupElements(View rootView) {
        // The button and cover view are assigned before the base setup, and
        // setImageLoadingListener needs the cover view, so it runs last.
        actionButton = rootView.findViewById(R.id.actionButton);
        coverView = rootView.findViewById(R.id.coverView);
        progressBar = rootView.findViewById(R.id.progressBar);
        super.setupElements(rootView);
        // Interim listener; the TextTask replaces it once its queries finish.
        actionButton.setOnClickListener((v) -> onClickAction());
        setImageLoadingListener();
    }

    @Override
    protected void setCoverDetails() {
        friendJournalCard = notification != null && notification.kind(States.notificationType.friendJournalCard);
        if (!TextUtils.isEmpty(notification.getnCoverTitle())) {
            coverView.setTitle(notification.getnCoverTitle());
        }
        coverView.setCoverAssets(notification.getCoverAssets());
        coverView.setDescription(notification.getnCoverSubtitle());
        //add count
        coverView.setCountText(notification.getPhotoCount() + notification.getVideoCount());

        subtitle.setText(notification.getnCoverSubtitle());
        title.setText(notification.getnCoverTitle());
    }

    @Override
    protected void setCardDetails(SpannableString description) {
        // A friend's journal reads View and the user's own suggestion reads Share.
        if (friendJournalCard) {
            actionButton.setText(Util.getString(R.string.view));
        } else {
            actionButton.setText(Util.getString(R.string.share));
        }
        message.setText(description);
        if (friendJournalCard) {
        }
    }

    @Override
    protected void setAvatar(Friend friend) {
        if (notification.kind(States.notificationType.friendJournalCard)) {
            // For a friend's journal the avatar is shown when the friend is known or the
            // notification is the user's own; for every other kind it is hidden.
            final Boolean setForSelf = notification.isSelf(friend);
            if (setForSelf || friend != null) {
                if (avatar.getVisibility() == View.GONE)
                    avatar.setVisibility(View.VISIBLE);
                avatar.setFriend(friend, setForSelf);
            }
        } else {
            if (avatar.getVisibility() == View.VISIBLE)
                avatar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void launchTextTask() {
        // A new task per bind; its onPostExecute replaces the action button listener set in
        // setupElements.
        textTask = new TextTask();
        textTask.executeOnExecutor(ListElementExecutor.getExecutor());

    }

    @Override
    public void handleClick() {
        super.handleClick();
        // tracking
        sendAnalytics();

    }

    /**
     * Chooses the analytics event from the notification kind; any other kind sends nothing.
     */
    private void sendAnalytics() {
        // tracking
        if(notification.kind(States.notificationType.journal)){
            AnalyticsLib.track("JournalSuggestion_viewed");
        } else if(notification.kind(States.notificationType.friendJournalCard)){
            AnalyticsLib.track("FriendSharedJournal_viewed");
        }

    }

    protected class TextTask extends FeedElement.TextTask {
        /**
         * Filled only for the user's own suggestion and left null for a friend's journal.
         */
        List<String> assetIds;

        @Override
        protected Void doInBackground(Void... params) {
            //get albumIds
            final JSONArray ids = notification.getItems();
            // For a friend's journal it looks up active photos in the albums uploaded by other
            // users, and queries videos the same way only when no photos are found.
            if (friendJournalCard) {
                final Set<String> albumIds = JsonUtil.toSet(ids);
                final ModelUtil.ParamsList photoIdsIn = new ModelUtil.ParamsList(albumIds);
                final String userId = Constants.user_id();
                // The user id goes through sqlEscapeString, so it enters the query as a quoted SQL
                // string literal.
                if (ModelUtil.getColumnIn(Photo.class, "AlbumId", "PhotoId", photoIdsIn, "Status = 'active' AND UserId !=" + DatabaseUtils.sqlEscapeString(userId)).isEmpty()) {
                    final ModelUtil.ParamsList videoIdsIn = new ModelUtil.ParamsList(albumIds);
                    final String userIdVideo = Constants.user_id();
                    ModelUtil.getColumnIn(Video.class, "AlbumId", "VideoId", videoIdsIn, "Status = 'active' AND UserId !=" + DatabaseUtils.sqlEscapeString(userIdVideo));

                }
            } else {
                //get the user's own assets from the albums
                final Set<String> albumIds = JsonUtil.toSet(ids);
                final String userId = Constants.user_id();
                // The album ids become quoted, comma-separated literals for the IN clause, so ids
                // ["a1","b2"] give 'a1','b2'.
                final String inList = toQuotedInList(ids);
                List<String> photos = ModelUtil.search(Photo.class, "PhotoId", "Status = 'active' AND UserId = " + DatabaseUtils.sqlEscapeString(userId) + " AND AlbumId IN (" + inList + ")");
                final String userIdVideo = Constants.user_id();
                final String inListVideo = toQuotedInList(ids);
                List<String> videos = ModelUtil.search(Video.class, "VideoId", "Status = 'active' AND UserId = " + DatabaseUtils.sqlEscapeString(userIdVideo) + " AND AlbumId IN (" + inListVideo + ")");
                // Photo ids come first, then video ids.
                assetIds = new ArrayList<>();
                assetIds.addAll(photos);
                assetIds.addAll(videos);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs after the queries. A friend's journal gets a button that opens the activity
            // with the activities tab forced, plus the card's click listeners; a suggestion gets a
            // button that opens the photo selection dialog.
            if (friendJournalCard) {
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openActivity(true);
                    }
                });
                setClickListeners(rootView);
            } else {
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openAllPhotoSelected();
                    }
                });
            }
        }
    }

    /**
     * Returns an empty string for a null array and skips entries that optString yields as null.
     * Commas go only between appended ids, so there is no leading or trailing comma.
     */
    private static String toQuotedInList(JSONArray ids) {
        final StringBuilder sb = new StringBuilder();
        if (ids == null) {
            return sb.toString();
        }
        for (int i = 0; i < ids.length(); i++) {
            final String id = ids.optString(i, null);
            if (id == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(DatabaseUtils.sqlEscapeString(id));
        }
        return sb.toString();
    }

    public void openAllPhotoSelected() {


        // An empty friend list is passed, so the dialog starts with no recipients chosen.
        final ArrayList<Model> selectedFriends = new ArrayList<>();
        Album album = notificationData.getAlbum();
        final PhotoSelectionDialog dialog = new PhotoSelectionDialog(itemView.getContext(), album, true);
        dialog.setAssetInterfaces(notification.getMyAssets());
        dialog.setAlbum(album);
        dialog.setFromRequest(true);
        dialog.setSelectedFriends(selectedFriends);
        // Every asset starts selected, and the dialog is shown with card type 3 and the
        // notification's kind.
        dialog.setSelectedAllPhotos(true);
        dialog.slideUpManually();
        dialog.setNotificationKind(notification.getKind());
        dialog.setCardType(3);

        // Both callbacks are empty, so nothing on the card changes when the dialog reports back.
        dialog.setPhotoSelectionDialogCallback(new PhotoSelectionDialogCallback() {
            @Override
            public void onAddMemberClicked() {

            }

            @Override
            public void onDone() {

            }
        });
    }

    /**
     * Dismisses the card with animation, posted to the UI thread, when the shared album is one of
     * this notification's items. A null event or an unbound card is ignored.
     */
    public void onEvent(final AlbumSharedEvent event) {
        LogUtil.controlledLog("Shoto Feed", "AlbumSharedEvent");

        if (event == null) {
            return;
        }
        if (notification == null) {
            return;
        }
        final Set<String> sharedIds = JsonUtil.toSet(notification.getItems());
        if (sharedIds.contains(event.getAlbumId())) {
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissAnimated();
                }
            });
        }
    }

    private void setImageLoadingListener() {
        // show progress while the cover images load
        progressBar.setVisibility(View.VISIBLE);

        // Any of the three images may be null, and each one present reports its loading level to
        // updateProgressBar.
        final BaseImageView image1 = getCoverView().getCoverViewImage1();
        final BaseImageView image2 = getCoverView().getCoverViewImage2();
        final BaseImageView image3 = getCoverView().getCoverViewImage3();

        images = new BaseImageView[]{image1, image2, image3};
        if (image1 != null) {
            image1.setImageLoadingProgressListener(new CustomProgressBar.ImageLoadingProgress() {
                @Override
                public void onLevelChange(int level) {
                    updateProgressBar(image1, level);
                }
            });
            image1.setImageLoaderProgress(true);
        }
        if (image2 != null) {
            image2.setImageLoadingProgressListener(new CustomProgressBar.ImageLoadingProgress() {
                @Override
                public void onLevelChange(int level) {
                    updateProgressBar(image2, level);
                }
            });
            image2.setImageLoaderProgress(true);
        }
        if (image3 != null) {
            image3.setImageLoadingProgressListener(new CustomProgressBar.ImageLoadingProgress() {
                @Override
                public void onLevelChange(int level) {
                    updateProgressBar(image3, level);
                }
            });
            image3.setImageLoaderProgress(true);
        }

        // Tapping the bar shows a toast and animates it from 0 to 100 over three seconds, separate
        // from actual image loading.
        progressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(v.getContext(), "Journal Card", Toast.LENGTH_SHORT).show();
                final ValueAnimator animator = ValueAnimator.ofInt(0, 100);
                animator.setDuration(3000);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        final int value = (int) animation.getAnimatedValue();
                        progressBar.setProgress(value);
                    }
                });
                animator.start();
            }
        });

    }

    private void updateProgressBar(final BaseImageView image, int progress) {
        // The image is matched by reference, and anything that is not the first or second image
        // counts as the third.
        if (image == images[0]) {
            prog1 = progress;
        } else if (image == images[1]) {
            prog2 = progress;
        } else {
            prog3 = progress;
        }
        // The divisor is 100 per expected image: three images when the cover reports none,
        // otherwise its image count capped at three. Example: a count of two gives 200.
        totalProgress = (getCoverView().getImageCount() == 0 ? images.length : Math.min(3, getCoverView().getImageCount())) * 100;
        int value = (prog1 + prog2 + prog3) / totalProgress;
        progressBar.setProgress(value);
        // The bar hides itself once the computed value reaches 100.
        if (value == 100) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setupAvatarView() {
    }

    @Override
    protected void onButtonClickAction() {
                // The journal suggestion opens the selection dialog; every other kind opens the
                // journal view with the activities tab forced.
                if(notification.kind(States.notificationType.journal)) {
                    openAllPhotoSelected();
                    AnalyticsLib.track("JournalSuggestion_CTATapped");
                } else {
                    openActivity(true);
                    AnalyticsLib.track("FriendSharedJournal_CTATapped");
                }
    }

    @Override
    protected void onClickMorePhotos() {
        // Opens the same view as the action button but without forcing the activities tab.
        openActivity(false);
    }

    /**
     * Trip targets open the trip view with tripId added; others open the journal view. Album ids
     * come from the notification items, and if reading them throws JSONException the error is
     * reported and no activity starts.
     */
    private void openActivity(boolean forceOpenActivitiesTab) {
        try {
            Class activityClass = JournalViewActivity.class;
            final Bundle args = new Bundle();
            if(notification.targetType(States.targetType.trip)) {
                activityClass = TripViewActivityNew.class;
                args.putString(States.extras.tripId.value(), notification.targetId);
            }
            final Intent intent = new Intent(itemView.getContext(), activityClass);
            final ArrayList<String> albumIds = new ArrayList<>();
            final JSONArray ids = notification.getItems();

            for (int i = 0; i < ids.length(); i++) {
                albumIds.add(ids.getString(i));
            }
            args.putStringArrayList(States.extras.albumIdList.value(), albumIds);
            args.putString(States.extras.notificationId.value(), notification.notificationId);
            args.putBoolean(States.extras.notification.value(), true);
            args.putBoolean("forceOpenActivitiesTab", forceOpenActivitiesTab);
            intent.putExtras(args);
            itemView.getContext().startActivity(intent);
        } catch (JSONException e) {
            ExceptionHandler.sendException(e);
        }
    }
}
