/*
 * Builds a card for a matched trip, album or notification that shows an overlapped avatar row, a
 * members caption and a small bouncing counter badge. setDetailsAsync runs DetailsTask on the list
 * executor. Its background pass gathers friends, counts of unrequested shares and a swapped flag,
 * and posts the caption's first text to the UI thread. onPostExecute then fills the avatar row
 * through setInvitedViewFriend and plays the badge animation if setCount stored a positive value
 * first. The caption's fade runnables later read the membersNames string that the task wrote, and
 * clicking the caption or an avatar opens AlbumFriendsDialog with the assets given to
 * setAssetsData.
 */
package com.brivora.shoto.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.RelativeLayout;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.friends.FriendsOverlappedListAdapter;
import com.brivora.shoto.interfaces.AnimationCallbacks;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.AnimationUtil;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.executors.ListAdapterExecutor;
import com.brivora.shoto.views.dialogs.sharing.AlbumFriendsDialog;
import com.brivora.shoto.views.images.AvatarIconView;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class MatchedAlbumCoverViewNew extends ListCoverViewMatchedAlbumView {
    /**
     * Length in milliseconds of each fade and bounce animation in this view.
     */
    private static final int DURATION = 300;

    List<AssetInterface> assets;

    BaseTextView count;
    BaseTextView membersText;
    RelativeLayout countWrap;

    String membersNames;
    Runnable runnableCover;
    Runnable runnableCover2;
    SetNotifier<AssetInterface> selectedAssets;
    /**
     * newMemberCount is written by setCount and read and cleared in DetailsTask.onPostExecute, so
     * setCount must run before the task finishes for the badge to animate.
     */
    protected int memberCount = 0, newMemberCount = 0;

    /**
     * Set in onPostExecute and true only when the avatar list holds nothing but the null entry for
     * the current user.
     */
    Boolean onlyMeInUsersList = false;

    /**
     * Picks the dialog source in the order trip, album, notification; if all three are null,
     * nothing opens, but the counter badge is still hidden.
     */
    View.OnClickListener openMembersDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            hideCounter();
            AlbumFriendsDialog dialog = null;

            if (trip != null) {
                TripGroupDecorator tripGroupDecorator = new TripGroupDecorator(trip);
                dialog = new AlbumFriendsDialog(view.getContext(), tripGroupDecorator);
            } else if (album != null){
                dialog = new AlbumFriendsDialog(view.getContext(), album);
            } else if (notification != null) {
                dialog = new AlbumFriendsDialog(view.getContext(), notification);
            }

            if (dialog != null) {
                dialog.setAssetsData(assets, selectedAssets);
                dialog.slideUp();
            }
        }
    };

    /**
     * Handler() binds to the looper of the thread that constructs this view, and both caption
     * runnables run on that thread.
     */
    private Handler handlerCover = new Handler();

    public MatchedAlbumCoverViewNew(Context context) {
        super(context);
    }

    public MatchedAlbumCoverViewNew(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The caption and the counter badge start hidden; only DetailsTask and startIndicatorAnimation
     * reveal them. Turning off child clipping lets the badge grow past this view's bounds while it
     * bounces to twice its width.
     */
    protected void init() {
        super.init();
        membersText = (BaseTextView) findViewById(R.id.membersText);
        membersText.setVisibility(GONE);

        countWrap = (RelativeLayout) findViewById(R.id.countWrap);
        count = (BaseTextView) findViewById(R.id.count);

        hideCounter();

        setupAnimators();

        setClipChildren(false);
    }

    @Override
    protected void setupDimensions() {
        // Fixed 243dp cover height with full parent width; the wrapper also stops clipping so the
        // badge can overflow it.
        int height = Util.dpToPx(243);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) coverWrapper.getLayoutParams();
        lp.height = height;
        lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;

        coverWrapper.setLayoutParams(lp);
        coverWrapper.setClipChildren(false);
    }

    @Override
    protected void setupFriendsList() {
        // Horizontal list of overlapped medium-small avatars, kept hidden until the list is
        // filled.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        avatarList.setLayoutManager(layoutManager);
        friendsAdapter = new FriendsOverlappedListAdapter(AvatarIconView.size.mediumsmall);
        avatarList.setAdapter(friendsAdapter);
        hideFriendsList();
    }

    @Override
    protected void setInvitedText(String s) {
        // Ignores s and always blanks the invited label.
        invitedText.setText("");
    }

    @Override
    protected void setShowSharedIcon(boolean value) {
        // Ignores value: the shared icon is always hidden when present.
        if (sharedIcon != null) {
            sharedIcon.setVisibility(GONE);
        }
    }

    @Override
    public void setForceHideFriendsList(boolean value) {
        // Turning force-hide off also hides the caption; turning it on leaves the caption's
        // visibility as it was.
        super.setForceHideFriendsList(value);

        if (!value) {
            membersText.setVisibility(GONE);
        }
    }

    /**
     * Builds each runnable only once because of the null checks, so calling this again keeps the
     * instances that the handler may already have queued. runnableCover sets the caption's click
     * target (none under forceHideList), waits 3000ms, then fades the caption out over 300ms. When
     * the fade ends it swaps in the "you" string or membersNames, resets the colour, and schedules
     * runnableCover2. runnableCover2 fades the caption back in after a 100ms delay. The net effect
     * is a status message shown for about three seconds, then the names.
     */
    private void setupAnimators() {
        if(runnableCover == null) {
            runnableCover = new Runnable() {
                @Override
                public void run() {
                    membersText.setOnClickListener(forceHideList ? null : openMembersDialogListener);

                    ValueAnimator anim = AnimationUtil.createAlphaAnimator(1.0f, 0.0f, membersText);
                    anim.setDuration(DURATION);
                    anim.setStartDelay(3000);

                    anim.addListener(new AnimationCallbacks(){
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            membersText.setText(forceHideList ? Util.getString(R.string.you) : membersNames);
                            membersText.setTextColor(Util.getColor(R.color.light_black_text));
                            startMembersTextShowAnimation();
                        }
                    });

                    anim.start();
                }
            };
        }
        if(runnableCover2 == null) {
            runnableCover2 = () -> {
                ValueAnimator anim = AnimationUtil.createAlphaAnimator(0.0f, 1.0f, membersText);
                anim.setDuration(DURATION);
                anim.setStartDelay(100);

                anim.addListener(new AnimationCallbacks(){
                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }
                });

                anim.start();
            };
        }
    }

    /**
     * Stores the references as given; the members dialog receives these same objects.
     */
    public void setAssetsData(List<AssetInterface> assets, SetNotifier<AssetInterface> selectedAssets) {
        this.assets = assets;
        this.selectedAssets = selectedAssets;
    }

    /**
     * Hides the badge and the caption on top of the parent reset, and always reports true.
     */
    public Boolean resetElement() {
        super.resetElement();

        hideCounter();

        if (membersText != null) {
            membersText.setVisibility(GONE);
        }

        return true;
    }

    public void hideCounter() {
        if(countWrap != null) {
            countWrap.setVisibility(GONE);
        }
    }

    /**
     * Values below 99 are shown as digits and anything from 99 up as "99+", e.g. 98 gives "98" and
     * 150 gives "99+". The raw value is kept for onPostExecute. count must already be found by
     * init().
     */
    public void setCount(int finalMemberCount) {
        newMemberCount = finalMemberCount;
        if(finalMemberCount < 99) {
            count.setText(Integer.toString(newMemberCount));
        } else {
            count.setText("99+");
        }
    }

    /**
     * Bounces the badge from 10dp to 20dp. At the start it shows the badge with the number fully
     * transparent, and at the end it fades the number in, which takes about 300 + 100 + 300 ms in
     * all.
     */
    public void startIndicatorAnimation() {
        final float original_width = Util.dpToPx(10);

        ValueAnimator anim = AnimationUtil.createBounceShrinkAnimator(original_width, 2*original_width, countWrap);
        anim.setInterpolator(new BounceInterpolator());
        anim.setDuration(DURATION);

        anim.addListener(new AnimationCallbacks() {
            @Override
            public void onAnimationStart(Animator animation) {
                countWrap.setVisibility(VISIBLE);
                count.setAlpha(0.0f);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                startCountAnimation();
            }
        });

        anim.start();
    }

    /**
     * Fades the number in after a 100ms delay; the end callback does nothing.
     */
    public void startCountAnimation() {
        ValueAnimator anim = AnimationUtil.createAlphaAnimator(0.0f, 1.0f, count);
        anim.setDuration(DURATION);
        anim.setStartDelay(100);

        anim.addListener(new AnimationCallbacks(){
            @Override
            public void onAnimationEnd(Animator animation) {
            }
        });

        anim.start();
    }

    /**
     * Removing before posting leaves at most one pending run, so repeated calls restart the 100ms
     * delay instead of stacking fades.
     */
    public void startMembersTextHideAnimation() {
        handlerCover.removeCallbacks(runnableCover);
        handlerCover.postDelayed(runnableCover, 100);
    }

    public void startMembersTextShowAnimation() {
        handlerCover.removeCallbacks(runnableCover2);
        handlerCover.postDelayed(runnableCover2, 100);
    }

    /**
     * A new task per call; each one writes the view's fields from the executor thread and finishes
     * UI work on the main thread.
     */
    public void setDetailsAsync() {
        new DetailsTask().executeOnExecutor(ListAdapterExecutor.getExecutor());
    }

    /**
     * friendCount is the total shown to setInvitedViewFriend, while friends holds at most one
     * placeholder plus the fetched avatars. friendsForNames feeds only the caption names.
     */
    protected class DetailsTask extends ListCoverViewAlbumView.DetailsTask{
        List<Friend> friends = null;
        int unrequestedFriendsCount;
        int unrequestedCount;
        int friendCount = 0;
        boolean isSwapped = false;
        boolean isInvited = false;
        List<Friend> friendsForNames = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... params) {
            // The list always begins with the null placeholder, so friendCount starts at 1 and the
            // list is never empty after this method.
            super.doInBackground(params);
            isSwapped = false;
            friends = new ArrayList<>();
            // The null entry stands for the current user
            friends.add(null);
            friendCount++;

            // An invited trip with a cover lists friends from the albums' viewable ids, hidden
            // friends excluded, passing getNumberOfFriendsToShow() as the limit. friendCount grows
            // by the number actually fetched.
            if (trip != null) {
                isInvited = trip.invited();
                if (isInvited) {
                    if (cover != null) {
                        Class embedClass;
                        ModelUtil.ParamsList friendParams;

                        Set<String> albumIds = trip.getAlbumIds();
                        Set<String> friendIds = getFriendsFromAlbum(albumIds);
                        friendParams = new ModelUtil.ParamsList(friendIds);
                        embedClass = Friend.class;

                        List<?> allFriends = ModelUtil.searchIn(embedClass, "OtherId", "Status != 'hidden'", friendParams, false, getNumberOfFriendsToShow());
                        friends.addAll((List<Friend>) allFriends);
                        friendCount += allFriends.size();
                    }
                } else {
                    // The shares are sorted newest first so that the dedupe in
                    // getUnrequestedCountAndUnrequestedFriendCount keeps the newest share for each
                    // friend and album.
                    List<Share> shares = ModelUtil.searchIn(Share.class, "AlbumId", new ModelUtil.ParamsList(trip.getAlbumIds()));
                    Collections.sort(shares, MatchedAlbumCoverViewNew::compareNewestFirst);
                    Pair<Integer, Integer> pair = getUnrequestedCountAndUnrequestedFriendCount(shares);
                    unrequestedCount = pair.first == null ? 0 : pair.first;
                    unrequestedFriendsCount = pair.second == null ? 0 : pair.second;

                    Set<String> albumIds = trip.getAlbumIds();
                    Set<String> friendIds = getFriendsFromAlbum(albumIds);
                    // Here friendCount grows by every viewable id, not just the fetched avatars,
                    // so it can exceed the avatar count. isSwapped is true when the id count
                    // equals the distinct non-self uploaders of photos plus videos. For example, 3
                    // ids with 2 photo uploaders and 1 video uploader gives true. A user who
                    // uploaded both kinds is counted twice.
                    if(!friendIds.isEmpty()) {
                        friendCount += friendIds.size();
                        ModelUtil.ParamsList friendParams;
                        Class embedClass;
                        friendParams = new ModelUtil.ParamsList(friendIds);
                        embedClass = Friend.class;

                        List<?> allFriends = ModelUtil.searchIn(embedClass, "OtherId", "Status != 'hidden'", friendParams, false, getNumberOfFriendsToShow());
                        friends.addAll((List<Friend>) allFriends);

                        ModelUtil.ParamsList photosParams = new ModelUtil.ParamsList(trip.getAlbumIds());
                        String photoStatus = States.status.active.value();
                        String myUserId = Constants.user_id();
                        int photoUniqueUserCount = ModelUtil.getColumnIn(Photo.class, "DISTINCT UserId", "AlbumId", photosParams, "Status = '" + photoStatus + "' AND UserId != '" + myUserId + "'").size();

                        photosParams = new ModelUtil.ParamsList(trip.getAlbumIds());
                        photoStatus = States.status.active.value();
                        myUserId = Constants.user_id();
                        int videosUniqueUserCount = ModelUtil.getColumnIn(Video.class, "DISTINCT UserId", "AlbumId", photosParams, "Status = '" + photoStatus + "' AND UserId != '" + myUserId + "'").size();
                        isSwapped = (friendIds.size() == photoUniqueUserCount + videosUniqueUserCount);
                    }
                }
            } else if (album != null) {
                // For an invited album, friendCount is replaced, not added to, by the list size
                // capped at 4. With the placeholder plus 4 fetched friends, 5 becomes 4.
                isInvited = album.invited();
                if (isInvited) {
                    if (cover != null) {
                        Set<String> albumIds = new HashSet<>();
                        albumIds.add(album.albumId);
                        Set<String> friendIds = getFriendsFromAlbum(albumIds);
                        ModelUtil.ParamsList friendParams = new ModelUtil.ParamsList(friendIds);

                        List<Friend> allFriends = ModelUtil.searchIn(Friend.class, "OtherId", "Status != 'hidden'", friendParams, false, getNumberOfFriendsToShow());
                        friends.addAll(allFriends);
                        friendCount = Math.min(friends.size(), getNumberOfFriendsToShow());
                    }
                } else {
                    // Only shares in the recommended state are counted here, and they are not
                    // sorted, so the dedupe keeps whichever share the query returns first.
                    List<Share> shares = new Select().from(Share.class).where("AlbumId = ? AND CreatedStatus = ?", album.albumId, States.status.recommended.value()).execute();
                    Pair<Integer, Integer> pair = getUnrequestedCountAndUnrequestedFriendCount(shares);
                    unrequestedCount = pair.first == null ? 0 : pair.first;
                    unrequestedFriendsCount = pair.second == null ? 0 : pair.second;
                    Set<String> albumIds = new HashSet<>();
                    albumIds.add(album.albumId);
                    Set<String> friendIds = getFriendsFromAlbum(albumIds);

                    if(!friendIds.isEmpty()) {
                        // Passing -1 fetches every visible friend for the caption names, while the
                        // second query fetches only as many as the avatar row shows. friendCount
                        // grows by the fetched avatar count, unlike the trip branch.
                        friendsForNames.addAll(ModelUtil.searchIn(Friend.class, "OtherId", "Status != 'hidden'", new ModelUtil.ParamsList(friendIds), false, -1));
                        List<Friend> allFriends = ModelUtil.searchIn(Friend.class, "OtherId", "Status != 'hidden'", new ModelUtil.ParamsList(friendIds), false, getNumberOfFriendsToShow());
                        friends.addAll(allFriends);
                        friendCount+=allFriends.size();

                        int photoUniqueUserCount = ModelUtil.search(Photo.class, "DISTINCT UserId", "AlbumId = ? AND Status = ? AND UserId != ?", new String[]{album.albumId, States.status.active.value(), Constants.user_id()}).size();
                        int videosUniqueUserCount = ModelUtil.search(Video.class, "DISTINCT UserId", "AlbumId = ? AND Status = ? AND UserId != ?", new String[]{album.albumId, States.status.active.value(), Constants.user_id()}).size();
                        isSwapped = (friendIds.size() == photoUniqueUserCount + videosUniqueUserCount);
                    }
                }
            } else if(notification != null) {
                isInvited = false;
                // The notification's items are read as album ids. Each friend is kept once, in the
                // newest-first order, before the count and the lookup, and the swapped flag is
                // never set for notifications.
                List<Share> shares = ModelUtil.searchIn(Share.class, "AlbumId", new ModelUtil.ParamsList(JsonUtil.toStringArray(notification.getItems())));
                // Newest first. Shares without an update time go last.
                Collections.sort(shares, MatchedAlbumCoverViewNew::compareNewestFirst);
                List<String> friendIds = new ArrayList<>();
                for (Share share : shares) {
                    if (!friendIds.contains(share.otherId)) {
                        friendIds.add(share.otherId);
                    }
                }

                if(!friendIds.isEmpty()) {
                    friendCount += friendIds.size();
                    List<Friend> allFriends = ModelUtil.searchIn(Friend.class, "OtherId", "Status != 'hidden'", new ModelUtil.ParamsList(friendIds), false, getNumberOfFriendsToShow());
                    friends.addAll(allFriends);
                    isSwapped = false;
                }
            }


            // The text is set on the UI thread because this runs in the background. With
            // unrequested items, the "count" placeholder is filled with the number of friends who
            // have new items, not the item total, and the dark colour marks the message.
            ThreadUtil.postToUiThread(() -> {
                String membersText = Util.getString(R.string.members_text_default_message);
                if(unrequestedCount > 0) {
                    DynamicLabel dynamicLabel = new DynamicLabel("", Util.getString(R.string.members_text_new_photos_message), new DynamicLabel.Context("count", Integer.toString(unrequestedFriendsCount)));
                    membersText = dynamicLabel.getBody();
                    MatchedAlbumCoverViewNew.this.membersText.setTextColor(Util.getColor(R.color.splash_bg_color_dark));
                } else {
                    MatchedAlbumCoverViewNew.this.membersText.setTextColor(Util.getColor(R.color.light_black_text));
                }
                MatchedAlbumCoverViewNew.this.membersText.setText(membersText);
            });

            // friendsForNames is filled only in the non-invited album branch, so the other cases
            // pass an empty list to getNameList. membersNames is written here and read later by
            // runnableCover.
            List<String> names = new ArrayList<>();
            for (Model model: friendsForNames) {
                if (model instanceof Friend) {
                    names.add(((Friend) model).getFirstName());
                } else if (model instanceof Contact) {
                    names.add(((Contact)model).getFirstName());
                }
            }

            membersNames = Friend.getNameList(names, true);
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // friends holds at least the placeholder once doInBackground has run, so this check
            // only guards against that method not completing.
            if (friends != null && !friends.isEmpty()) {
                ThreadUtil.postToUiThread(() -> {
                    membersText.setVisibility(VISIBLE);
                    friendsAdapter.setClickListener(openMembersDialogListener);

                    // When fewer than four entries were fetched, the list size, placeholder
                    // included, replaces friendCount. For example, 3 viewable ids of which 1 is
                    // hidden gives a list of 3, and friendCount drops from 4 to 3.
                    if (this.friends.size() < getNumberOfFriendsToShow()) {
                        friendCount = this.friends.size();
                    }

                    onlyMeInUsersList = friendCount == 1 && this.friends.get(0) == null;

                    memberCount = friendCount;
                    setInvitedViewFriend(this.friends, memberCount, isSwapped, isInvited);
                    // The badge plays only when setCount stored a positive value, and the value is
                    // cleared so a later refresh does not replay it.
                    if (newMemberCount > 0) {
                        startIndicatorAnimation();
                        newMemberCount = 0;
                    }
                });
            }
        }
    }

    /**
     * Collects the "viewable_ids" arrays from the permissions JSON of every photo and video in the
     * given albums that has permissions set. The set drops duplicates across assets, and an entry
     * that fails to read as a string is reported and skipped.
     */
    protected Set<String> getFriendsFromAlbum(Set<String> albumId) {
        String query = "AlbumId IN ( " + ModelUtil.makeSafeQuery(albumId.toArray(new String[albumId.size()])) + " ) AND Permissions IS NOT NULL";

        List<Photo> photos = new Select().from(Photo.class).where(query).execute();
        List<Video> videos = new Select().from(Video.class).where(query).execute();

        List<AssetInterface> allAssets = new ArrayList<>(photos);
        allAssets.addAll(videos);

        Set<String> friendIds = new HashSet<>();
        for (AssetInterface asset: allAssets) {
            String viewableParam = ("viewable_ids");
            JSONArray viewable_ids = JsonUtil.safeJsonArray(asset.getPermissions(), viewableParam);
            for (int i = 0; i < viewable_ids.length(); i++) {
                try {
                    friendIds.add(viewable_ids.getString(i));
                } catch (JSONException e) {
                    ExceptionHandler.sendException(e);
                }
            }
        }

        return friendIds;
    }

    /**
     * Shares are keyed by friend id, plus album id for trips, so one friend in two trip albums
     * counts twice, and only the first share per key is looked at. A share counts when it was
     * requested, the request is older than its last update, and its recommended total has grown.
     * For example, 5 photos and 2 videos against old counts of 3 and 1 adds 2 + 1 = 3 to count and
     * 1 to friendCount.
     */
    private Pair<Integer, Integer> getUnrequestedCountAndUnrequestedFriendCount(List<Share> shares){
        int count = 0;
        Set<String> counted = new HashSet<>();
        int friendCount = 0;
        for(Share share : shares) {
            String id = share.otherId;
            if(trip != null) {
                id+=share.albumId;
            }

            if(counted.add(id)) {
                int albumPhotosCount = share.getRecommendedPhotosCount();
                int albumVideosCount = share.getRecommendedVideosCount();

                int oldRecommendedCount = share.getOldRecommendedPhotosCount() + share.getOldRecommendedVideosCount();
                if (share.requested() && (share.requestedAt.compareTo(share.updatedAt) < 0) && (albumPhotosCount + albumVideosCount) > oldRecommendedCount) {
                    count += (albumPhotosCount - share.getOldRecommendedPhotosCount()) + (albumVideosCount - share.getOldRecommendedVideosCount());
                    friendCount++;
                }
            }
        }

        return new Pair<>(count, friendCount);
    }

    /**
     * Orders shares by updatedAt, newest first. A null share or a missing time sorts after every
     * dated share, and two undated shares compare equal. For example, A at 10, B undated and C at
     * 20 sort as C, A, B.
     */
    private static int compareNewestFirst(Share s1, Share s2) {
        boolean has1 = s1 != null && s1.updatedAt != null;
        boolean has2 = s2 != null && s2.updatedAt != null;
        if (has1 && has2) {
            return s2.updatedAt.compareTo(s1.updatedAt);
        }
        return Boolean.compare(has2, has1);
    }

    @Override
    protected int getLayout() {
        return R.layout.view_matched_album_cover_activity;
    }

    /**
     * Four avatars; the background queries and onPostExecute use this same value to cap and
     * correct the counts.
     */
    @Override
    protected int getNumberOfFriendsToShow() {
        return 4;
    }
}
