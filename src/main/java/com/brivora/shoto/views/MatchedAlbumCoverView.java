/*
 * Shows an album cover header 243 dp tall with overlapped member avatars, a members label and an
 * animated new-member count bubble. setDetailsAsync runs DetailsTask on ListAdapterExecutor's
 * executor. Its doInBackground reads shares, friends, photos and videos from the local
 * ActiveAndroid tables for the trip, album or notification, checked in that order, and its
 * onPostExecute applies the label, colour and avatar list to the views.
 * startMembersTextHideAnimation later fades the label out, swaps in the members' first names kept
 * in membersNames, and fades it back in through the second runnable. Tapping the label or an
 * avatar opens AlbumFriendsDialog with the assets stored by setAssetsData.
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

import androidx.recyclerview.widget.LinearLayoutManager;

import com.activeandroid.Model;
import com.activeandroid.query.From;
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
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MatchedAlbumCoverView extends ListCoverViewMatchedAlbumView {
    /**
     * Milliseconds for every fade and bounce in this view; the label fade-out adds a 3000 ms start
     * delay on top of it.
     */
    private static final int DURATION = 300;


    //    Fade-out and fade-in animations for the members text
    Runnable runnableCover;
    Runnable runnableCover2;

    BaseTextView membersText;
    BaseTextView count;
    /**
     * Member total last applied by onPostExecute, where the null placeholder at the head of the
     * friends list counts as one.
     */
    protected int memberCount = 0;
    /**
     * Set by setCount; onPostExecute plays the bubble animation only when this is above zero, then
     * sets it back to 0 so each setCount animates at most once.
     */
    protected int newMemberCount = 0;

    /**
     * Written by DetailsTask in doInBackground and read later by runnableCover when the label
     * swaps from the summary message to names.
     */
    String membersNames;

    RelativeLayout countWrap;
    /**
     * Handed unchanged, together with selectedAssets, to AlbumFriendsDialog on a tap; both stay
     * null until setAssetsData is called.
     */
    List<AssetInterface> assets;

    SetNotifier<AssetInterface> selectedAssets;
    /**
     * True when the member list holds only the null placeholder; the click listener then returns
     * without opening a dialog.
     */
    Boolean onlyMeInUsersList = false;

    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
     * the view, and both runnables touch views on that thread.
     */
    private Handler handlerCover = new Handler();

    public MatchedAlbumCoverView(Context context) {
        super(context);
    }

    public MatchedAlbumCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void init() {
        super.init();

        membersText = (BaseTextView) findViewById(R.id.membersText);
        // The label starts hidden and becomes visible only when a DetailsTask finishes with a
        // member list.
        membersText.setVisibility(View.GONE);

        countWrap = (RelativeLayout) findViewById(R.id.countWrap);
        count = (BaseTextView) findViewById(R.id.count);

        hideCounter();
        setupAnimators();

        // Lets child views draw outside this view's bounds instead of being cut off at its edges.
        setClipChildren(false);
    }

    protected void setupDimensions() {
        // Wrapper, image and overlay all get the same 243 dp height at full width. The image is
        // also told its pixel size directly, using the device width.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) coverWrapper.getLayoutParams();
        params.height = Util.dpToPx(243);
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        coverWrapper.setLayoutParams(params);
        coverWrapper.setClipChildren(false);

        params = (RelativeLayout.LayoutParams) coverViewImage.getLayoutParams();
        params.height = Util.dpToPx(243);
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        coverViewImage.setLayoutParams(params);
        coverViewImage.setDimensions(Util.deviceDimensions().x, Util.dpToPx(243));

        params = (RelativeLayout.LayoutParams) coverViewOverlay.getLayoutParams();
        params.height = Util.dpToPx(243);
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;

        coverViewOverlay.setLayoutParams(params);

    }

    protected int getNumberOfFriendsToShow() {
        // Used as the threshold in onPostExecute below which friendCount is replaced by the list
        // size, and passed to every shared-friends query.
        return 3;
    }

    protected int getLayout() {
        return R.layout.view_matched_album_cover;
    }

    protected void setupFriendsList() {
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        avatarList.setLayoutManager(llm);
        // Medium-small overlapped avatars in a horizontal row, kept hidden right after setup.
        friendsAdapter = new FriendsOverlappedListAdapter(AvatarIconView.size.mediumsmall);
        avatarList.setAdapter(friendsAdapter);
        hideFriendsList();
    }

    protected void setInvitedText(String invitedMessage) {
        // The message is ignored, so the invited text is always blank in this cover.
        invitedText.setText("");
    }

    protected void setShowSharedIcon(boolean bool) {
        // The flag is ignored, so the shared icon stays hidden in this cover.
        sharedIcon.setVisibility(View.GONE);
    }

    @Override
    public void setForceHideFriendsList(boolean forceHideList) {
        super.setForceHideFriendsList(forceHideList);
        // Turning forced hiding off also hides the label; onPostExecute of the next DetailsTask
        // shows it again.
        if (!forceHideList) {
            membersText.setVisibility(View.GONE);
        }
    }

    private void setupAnimators() {
//        Fades the members text out, then shows the member names
        if (runnableCover == null) {
            runnableCover = new Runnable() {
                @Override
                public void run() {
                    // The label becomes tappable only once this first fade cycle runs.
                    membersText.setOnClickListener(openMembersDialogListener);
                    ValueAnimator animator = AnimationUtil.createAlphaAnimator(1, 0, membersText);
                    animator.setDuration(DURATION);
                    // From startMembersTextHideAnimation the label stays at full opacity for 100
                    // ms of post delay plus 3000 ms of start delay, then fades over 300 ms.
                    animator.setStartDelay(3000);
                    animator.addListener(new AnimationCallbacks() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The text and colour change while the label is fully transparent, so
                            // the switch from message to names is not seen before the fade back
                            // in.
                            membersText.setText(membersNames);
                            membersText.setTextColor(Util.getColor(R.color.light_black_text));
                            startMembersTextShowAnimation();
                        }
                    });
                    animator.start();
                }
            };
        }

//        Fades the members text back in
        if (runnableCover2 == null) {
            runnableCover2 = new Runnable() {
                @Override
                public void run() {
                    // The fade back in starts 100 ms after posting plus a 100 ms start delay and
                    // lasts 300 ms.
                    ValueAnimator animator = AnimationUtil.createAlphaAnimator(0, 1, membersText);
                    animator.setDuration(DURATION);
                    animator.setStartDelay(100);
                    animator.addListener(new AnimationCallbacks() {
                        @Override
                        public void onAnimationEnd(Animator animation) {

                        }
                    });
                    animator.start();
                }
            };
        }
    }

    /**
     * Shared by the label and the avatar adapter. hideCounter runs before the only-me check, so
     * the bubble clears even when no dialog opens.
     */
    View.OnClickListener openMembersDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            hideCounter();
            if (onlyMeInUsersList) return;
            AlbumFriendsDialog dialog = null;
            // A trip takes precedence over an album, and an album over a notification; with none
            // of them set no dialog is built.
            if (trip != null) {
                TripGroupDecorator tripGroupDecorator = new TripGroupDecorator(trip);
                dialog = new AlbumFriendsDialog(view.getContext(), tripGroupDecorator);
            } else if (album != null) {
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
     * Only the references are stored; the dialog receives them on the next tap.
     */
    public void setAssetsData(List<AssetInterface> assets, SetNotifier<AssetInterface> selectedAssets) {
        this.assets = assets;
        this.selectedAssets = selectedAssets;
    }

    /**
     * Always returns true after clearing the bubble and label on top of the superclass reset.
     */
    public Boolean resetElement() {
        super.resetElement();
        hideCounter();
        if (membersText != null) {
            membersText.setVisibility(View.GONE);
        }
        return true;
    }

    public void hideCounter() {
        // The null check lets this run before init has looked up countWrap.
        if (countWrap != null) {
            countWrap.setVisibility(View.GONE);
        }
    }

    /**
     * Values under 99 are shown as is and 99 or more as "99+", e.g. 98 shows "98" and 99 or 150
     * show "99+". The raw value is kept for onPostExecute.
     */
    public void setCount(int newPeople) {
        newMemberCount = newPeople;
        if (newPeople < 99) {
            count.setText((Integer.toString(newPeople)));
        } else {
            count.setText("99+");
        }
    }

    public void startIndicatorAnimation() {
        // Animates countWrap between 10 dp and twice that in pixels, with a bounce interpolator
        // over DURATION.
        float flatSize = Util.dpToPx(10);

        ValueAnimator animator = AnimationUtil.createBounceShrinkAnimator(flatSize, flatSize * 2, countWrap);
        animator.setInterpolator(new BounceInterpolator());
        animator.setDuration(DURATION);
        animator.addListener(new AnimationCallbacks() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The bubble appears as the bounce starts with its number fully transparent;
                // startCountAnimation fades the number in after the bounce ends.
                countWrap.setVisibility(View.VISIBLE);
                count.setAlpha(0);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                startCountAnimation();
            }
        });

        animator.start();
    }

    public void startCountAnimation() {
        // Fades the number in after a 100 ms delay over DURATION; the end callback does nothing.
        ValueAnimator animator = AnimationUtil.createAlphaAnimator(0, 1, count);
        animator.setDuration(DURATION);
        animator.setStartDelay(100);
        animator.addListener(new AnimationCallbacks() {
            @Override
            public void onAnimationEnd(Animator animation) {

            }
        });

        animator.start();
    }

    public void startMembersTextHideAnimation() {
        // When the list is forced hidden, the label is cleared and hidden on the UI thread and no
        // fade cycle is scheduled.
        if (forceHideList) {
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    membersText.setText("");
                    membersText.setVisibility(View.GONE);
                }
            });
            return;
        }

        // Removing a pending post first means repeated calls within 100 ms restart the delay
        // instead of queueing two cycles.
        handlerCover.removeCallbacks(runnableCover);
        handlerCover.postDelayed(runnableCover, 100);
    }

    public void startMembersTextShowAnimation() {
        // Same rule as the hide path: at most one pending fade-in post at a time.
        handlerCover.removeCallbacks(runnableCover2);
        handlerCover.postDelayed(runnableCover2, 100);
    }

    public void setDetailsAsync() {
        // Each call creates a new task, so its counters start at zero and its results never mix
        // with an earlier run.
        new DetailsTask().executeOnExecutor(ListAdapterExecutor.getExecutor());
    }

    /**
     * Sorts newest updatedAt first, with null shares or null dates last. E.g. A older and B newer
     * gives B.compareTo(A) > 0, so A goes after B; if only lhs is missing the result is 1, and if
     * both are missing it is 0.
     */
    private static int compareByUpdatedDesc(Share lhs, Share rhs) {
        boolean lhsMissing = lhs == null || lhs.updatedAt == null;
        boolean rhsMissing = rhs == null || rhs.updatedAt == null;
        if (lhsMissing || rhsMissing) {
            return lhsMissing == rhsMissing ? 0 : (lhsMissing ? 1 : -1);
        }
        return rhs.updatedAt.compareTo(lhs.updatedAt);
    }

    protected class DetailsTask extends ListCoverViewAlbumView.DetailsTask {

        /**
         * Starts with a null entry at index 0 that counts as one member but adds no name.
         */
        List<Friend> friends = null;
        /**
         * True when the number of distinct share partners equals the distinct other photo
         * uploaders plus the distinct other video uploaders.
         */
        boolean isSwapped = false;
        int friendCount = 0;
        /**
         * unrequestedCount adds up newly recommended photos and videos, and
         * unrequestedFriendsCount counts the shares that contributed.
         */
        int unrequestedCount;
        int unrequestedFriendsCount;

        boolean isInvited = false;

        String membersLabel;
        int membersColor;

        @Override
        protected Void doInBackground(Void... voids) {
            super.doInBackground(voids);
            isSwapped = false;

            friends = new ArrayList<>();
            friends.add(null);
            friendCount = 1;

            if (trip != null) {
                isInvited = trip.invited();
                // When invited, only the cover owner's active Friend row is loaded, at most one
                // because of limit(1). friendCount still goes to 2 even if that query returns
                // nothing.
                if (isInvited) {
                    if (cover != null) {
                        From s = new Select().from(Friend.class)
                                .where("OtherId = ? AND Status = ?", cover.getUserId(), States.status.active.value())
                                .limit(1);

                        List<Friend> coverFriends = s.execute();
                        friends.addAll(coverFriends);
                        friendCount = friendCount + 1;
                    }
                } else {
                    List<Share> shares = ModelUtil.searchIn(Share.class,
                            "AlbumId",
                            new ModelUtil.ParamsList(trip.getAlbumIds()));
                    // Sorting newest first means the dedupe below keeps the latest share per key
                    // and otherIds lists partners by recency.
                    Collections.sort(shares, new Comparator<Share>() {
                        @Override
                        public int compare(Share lhs, Share rhs) {
                            return compareByUpdatedDesc(lhs, rhs);
                        }
                    });

                    Set<String> uniqueShareOthers = new HashSet<>();
                    List<String> otherIds = new ArrayList<>();

                    for (Share sh : shares) {
                        String otherId = sh.otherId;
                        // trip is always non-null in this branch, so the key is otherId followed
                        // by albumId and a partner counts once per album of the trip.
                        if (trip != null) otherId +=  sh.albumId;
                        if (uniqueShareOthers.add(otherId)){
                            int recommendedPhotos = sh.getRecommendedPhotosCount();
                            int recommendedVideos = sh.getRecommendedVideosCount();

                            int oldPhotosAndVideos = sh.getOldRecommendedPhotosCount() + sh.getOldRecommendedVideosCount();

                            // Counts only shares requested before their last update whose
                            // recommended totals grew. E.g. 5 photos and 2 videos now against 3
                            // and 1 before gives 7 > 4, adding 2 + 1 = 3 to unrequestedCount and 1
                            // to unrequestedFriendsCount.
                            if (sh.requested() &&
                                    sh.requestedAt.compareTo(sh.updatedAt) <  0 &&
                                    (recommendedPhotos + recommendedVideos) > oldPhotosAndVideos) {
                                unrequestedCount += recommendedPhotos - sh.getOldRecommendedPhotosCount();
                                unrequestedCount += recommendedVideos - sh.getOldRecommendedVideosCount();
                                unrequestedFriendsCount ++;
                            }
                        }

                        // Unlike the key above, this list dedupes by otherId alone, so a partner
                        // in several trip albums appears once.
                        if (!otherIds.contains(sh.otherId)) {
                            otherIds.add(sh.otherId);
                        }
                    }


                    if (!otherIds.isEmpty()) {
                        // The placeholder plus the distinct partners, e.g. 4 partners give 5.
                        friendCount = otherIds.size() + friendCount;

                        List<Friend> sharedFriends = ModelUtil.searchIn(Friend.class,
                                "OtherId",
                                "Status != 'hidden'",
                                new ModelUtil.ParamsList(otherIds),
                                false,
                                getNumberOfFriendsToShow());

                        friends.addAll(sharedFriends);

                        // Distinct other users, excluding the current user, with active photos in
                        // any album of the trip; the videos query below does the same for videos.
                        List photos = ModelUtil.getColumnIn(Photo.class,
                                "DISTINCT UserId",
                                "AlbumId",
                                new ModelUtil.ParamsList(trip.getAlbumIds()),
                                "Status = '" + States.status.active.value() + "'" +
                                        " AND UserId != '" + Constants.user_id() + "'");

                        int photographers = photos.size();

                        List videos = ModelUtil.getColumnIn(Video.class,
                                "DISTINCT UserId",
                                "AlbumId",
                                new ModelUtil.ParamsList(trip.getAlbumIds()),
                                "Status = '" + States.status.active.value() + "'" +
                                        " AND UserId != '" + Constants.user_id() + "'");

                        int videographers = videos.size();

                        // E.g. 3 partners, 2 photographers and 1 videographer gives true; a user
                        // who uploaded both photos and videos counts twice on the right side.
                        isSwapped = otherIds.size() == photographers + videographers;
                    }
                }
            } else if (album != null) {
                isInvited = album.invited();
                if (isInvited) {
                    if (cover != null) {
                        From s = new Select().from(Friend.class)
                                .where("OtherId = ? AND Status = ?", cover.getUserId(), States.status.active.value())
                                .limit(1);

                        List<Friend> coverFriends = s.execute();
                        friends.addAll(coverFriends);

                        friendCount = friendCount + 1;
                    }
                } else {

                    Set<String> uniqueShareOthers = new HashSet<>();
                    // Only shares created as recommended for this album feed the unrequested
                    // counts. otherIds below comes from all non-deleted shares, newest UpdatedAt
                    // first.
                    List<Share> shares = new Select()
                            .from(Share.class)
                            .where("AlbumId = ? AND CreatedStatus = ?",
                                    album.albumId, States.status.recommended.value()).execute();
                    for (Share sh : shares) {
                        String otherId = sh.otherId;
                        // trip is null in this branch, so the key is otherId alone.
                        if (trip != null) otherId +=  sh.albumId;
                        if (uniqueShareOthers.add(otherId)){
                            int recommendedPhotos = sh.getRecommendedPhotosCount();
                            int recommendedVideos = sh.getRecommendedVideosCount();

                            int oldPhotosAndVideos = sh.getOldRecommendedPhotosCount() + sh.getOldRecommendedVideosCount();

                            if (sh.requested() &&
                                    sh.requestedAt.compareTo(sh.updatedAt) <  0 &&
                                    (recommendedPhotos + recommendedVideos) > oldPhotosAndVideos) {
                                unrequestedCount += recommendedPhotos - sh.getOldRecommendedPhotosCount();
                                unrequestedCount += recommendedVideos - sh.getOldRecommendedVideosCount();
                                unrequestedFriendsCount ++;
                            }
                        }
                    }

                    List<String> otherIds = ModelUtil.search(Share.class,
                            "DISTINCT OtherId",
                            "AlbumId = ? AND Status != ?",
                            "UpdatedAt DESC",
                            null,
                            new String[]{album.albumId, "deleted"});

                    if (!otherIds.isEmpty()) {
                        friendCount = otherIds.size() + friendCount;
                        List<Friend> sharedFriends = ModelUtil.searchIn(Friend.class,
                                "OtherId",
                                "Status != 'hidden'",
                                new ModelUtil.ParamsList(otherIds),
                                false,
                                getNumberOfFriendsToShow());

                        friends.addAll(sharedFriends);

                        List photos = ModelUtil.search(Photo.class,
                                "DISTINCT UserId",
                                "AlbumId = ? AND Status = ? AND UserId != ?",
                                new String[]{album.albumId,
                                        States.status.active.value(),
                                        Constants.user_id()});

                        int photographers = photos.size();

                        List videos = ModelUtil.search(Video.class,
                                "DISTINCT UserId",
                                "AlbumId = ? AND Status = ? AND UserId != ?",
                                new String[]{album.albumId,
                                        States.status.active.value(),
                                        Constants.user_id()});
                        int videographers = videos.size();

                        isSwapped = otherIds.size() == photographers + videographers;
                    }
                }
            } else if (notification != null) {
                isInvited = false;
                // The notification's items are used as album ids for the share lookup.
                List<Share> shares = ModelUtil.searchIn(Share.class,
                    "AlbumId",
                    new ModelUtil.ParamsList(JsonUtil.toStringArray(notification.getItems())));
                Collections.sort(shares, new Comparator<Share>() {
                    @Override
                    public int compare(Share lhs, Share rhs) {
                        return compareByUpdatedDesc(lhs, rhs);
                    }
                });

                List<String> otherIds = new ArrayList<>();

                for (Share sh : shares) {
                    if (!otherIds.contains(sh.otherId)) {
                        otherIds.add(sh.otherId);
                    }
                }

                if (!otherIds.isEmpty()) {
                    friendCount = otherIds.size() + friendCount;
                    List<Friend> sharedFriends = ModelUtil.searchIn(Friend.class,
                        "OtherId",
                        "Status != 'hidden'",
                        new ModelUtil.ParamsList(otherIds),
                        false,
                        getNumberOfFriendsToShow());

                    friends.addAll(sharedFriends);
                    // Notifications never set swapped, and the unrequested counts stay 0, so the
                    // default message is used.
                    isSwapped = false;
                }
            }

            // This local String shadows the membersText view field inside doInBackground;
            // onPostExecute uses the view field.
            String membersText = Util.getString(R.string.members_text_default_message);
            if (unrequestedCount > 0) {
                // The count placeholder is filled with unrequestedFriendsCount, the number of
                // sharing friends, not unrequestedCount. E.g. 3 new items from one share show "1".
                membersText = new DynamicLabel(
                        "",
                        Util.getString(R.string.members_text_new_photos_message),
                        new DynamicLabel.Context("count", Integer.toString(unrequestedFriendsCount))
                ).getBody();

                membersColor = Util.getColor(R.color.splash_bg_color_dark);
            } else {
                membersColor = Util.getColor(R.color.light_black_text);
            }
            membersLabel = membersText;

            List<String> names = new ArrayList<>();
            // The null placeholder fails both instanceof checks, so it contributes no name.
            for (Model friendItem : friends) {
                if (friendItem instanceof Friend) {
                    names.add(((Friend)friendItem).getFirstName());
                } else if (friendItem instanceof Contact) {
                    names.add(((Contact)friendItem).getFirstName());
                }
            }
            membersNames = Friend.getNameList(names, true);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Label text and colour are applied on every run, before the avatar checks.
            if (membersLabel != null) {
                membersText.setTextColor(membersColor);
                membersText.setText(membersLabel);
            }

            if (friends == null || friends.isEmpty()) return;

            membersText.setVisibility(View.VISIBLE);

            friendsAdapter.setClickListener(openMembersDialogListener);

            // E.g. the placeholder plus 1 friend gives size 2 < 3, so friendCount becomes 2 even
            // if otherIds held more partners. At size 3 or more the computed count stays.
            if (friends.size() < getNumberOfFriendsToShow()) {
                friendCount = friends.size();
            }
            // Only me means the placeholder is the sole counted member; the click listener then
            // opens no dialog.
            onlyMeInUsersList = friendCount == 1 &&  friends.get(0) == null;
            memberCount = friendCount;
            setInvitedViewFriend(friends, memberCount, isSwapped, isInvited);
            // A count set by setCount before this point triggers the bubble bounce once and is
            // then cleared.
            if (newMemberCount > 0) {
                startIndicatorAnimation();
                newMemberCount = 0;
            }
        }
    }
}
