/*
 * A cover view for an event that shows a horizontal row of overlapped member avatars and a line of
 * member names. setDetailsAsync runs DetailsTask on a shared list executor: in the background it
 * gathers the uploaders of the envelope's active photos and videos plus its active friends, picks
 * up to four people to show, sorts them by first name and builds a names line such as "You &
 * name". onPostExecute then reveals the text, reports the member count to the IListener and hands
 * the list to the avatar adapter. membersNames is written by the background task and read later by
 * the hide animation, which swaps it in once the old text has faded out.
 */
package com.brivora.shoto.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.friends.FriendsOverlappedListAdapter;
import com.brivora.shoto.interfaces.AnimationCallbacks;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.cache.SocialUserCache;
import com.brivora.shoto.lib.util.AnimationUtil;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.SocialUser;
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
import java.util.Map;
import java.util.Set;

public class EventCoverView extends ListCoverViewEventView {

    /**
     * Optional; when null, onPostExecute skips the member-count callback.
     */
    private IListener iListener;

    /**
     * Backs avatarList; created in setupFriendsList, so it is null until init has run.
     */
    FriendsOverlappedListAdapter friendsAdapter;

    BaseRecyclerView avatarList;

    BaseTextView membersText;

    /**
     * Built off the UI thread by DetailsTask and shown only when the hide animation ends.
     */
    String membersNames;

    public EventCoverView(Context context) {
        super(context);
    }

    public EventCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init() {

        super.init();

        setupFriendsList();

        membersText = findViewById(R.id.membersText);

        // Starts hidden; onPostExecute shows it once the task has produced members.
        membersText.setVisibility(GONE);

        // Children may draw past this view's bounds instead of being clipped.
        setClipChildren(false);
    }

    @Override
    public Boolean resetElement () {
        super.resetElement();

        // The null check covers a reset that runs before init has looked up membersText.
        if (membersText != null) {
            membersText.setVisibility(GONE);
        }

        return true;
    }

    @Override
    protected void setupDimensions() {
        // The cover is fixed at 180 dp tall; the wrapper, image and overlay all get that height
        // and the parent's full width, and the image is also given the device width in pixels by
        // 180 dp as its target size.
        int side = Util.dpToPx(180);

        RelativeLayout.LayoutParams layoutParams;

        layoutParams = (RelativeLayout.LayoutParams) coverWrapper.getLayoutParams();
        layoutParams.height = side;
        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        coverWrapper.setLayoutParams(layoutParams);

        if (coverViewImage != null) {
            layoutParams = (RelativeLayout.LayoutParams) coverViewImage.getLayoutParams();
            layoutParams.height = side;
            layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            coverViewImage.setLayoutParams(layoutParams);

            coverViewImage.setDimensions(Util.deviceDimensions().x, side);
        }

        if (coverViewOverlay != null) {
            layoutParams = (RelativeLayout.LayoutParams) coverViewOverlay.getLayoutParams();
            layoutParams.height = side;
            layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            coverViewOverlay.setLayoutParams(layoutParams);
        }
    }

    /**
     * Waits 3 seconds, fades membersText out over 300 ms, then swaps in membersNames and fades
     * back in; whatever text is showing beforehand stays for those 3 seconds. A tap on the text
     * opens the friends dialog for this envelope.
     */
    public void startMembersTextHideAnimation () {
        membersText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlbumFriendsDialog dialog = new AlbumFriendsDialog(v.getContext(), envelope);
                dialog.slideUp();
            }
        });

        ValueAnimator animator = AnimationUtil.createAlphaAnimator(1f, 0f, membersText);
        animator.setDuration(300);
        animator.setStartDelay(3000);
        animator.addListener(new AnimationCallbacks() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The text changes while fully transparent, so the swap itself is not seen.
                membersText.setText(membersNames);
                startMembersTextShowAnimation();
            }
        });
        animator.start();
    }

    public void startMembersTextShowAnimation () {
        // Fades from 0 to 1 over 300 ms after a 100 ms delay; the end callback does nothing.
        ValueAnimator animator = AnimationUtil.createAlphaAnimator(0f, 1f, membersText);
        animator.setDuration(300);
        animator.setStartDelay(100);
        animator.addListener(new AnimationCallbacks() {
            @Override
            public void onAnimationEnd(Animator animation) {
            }
        });
        animator.start();
    }

    protected void setupFriendsList () {
        avatarList = findViewById(R.id.avatarList);

        // Horizontal orientation keeps the avatars in a single row.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        avatarList.setLayoutManager(linearLayoutManager);
        friendsAdapter = new FriendsOverlappedListAdapter(AvatarIconView.size.mediumsmall);

        avatarList.setAdapter(friendsAdapter);
    }

    @Override
    public void setDetailsAsync() {
        // Work runs on the executor from ListAdapterExecutor; results reach the views in
        // onPostExecute.
        new DetailsTask().executeOnExecutor(ListAdapterExecutor.getExecutor());
    }

    /**
     * A null list leaves the adapter's data as it was. Visibility is then decided by friendCount
     * alone, so a non-null list with a count of 0 is made visible and then hidden again.
     */
    public void setInvitedViewFriend(List<Object> friends, int friendCount) {
        friendsAdapter.setClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlbumFriendsDialog dialog = new AlbumFriendsDialog(v.getContext(), envelope);
                dialog.slideUp();
            }
        });

        if (friends != null) {
            avatarList.setVisibility(VISIBLE);
            friendsAdapter.setData(friends, friendCount);
        }

        if (friendCount > 0) {
            avatarList.setVisibility(VISIBLE);
        } else {
            avatarList.setVisibility(GONE);
        }
    }

    protected class DetailsTask extends ListCoverViewAlbumView.DetailsTask {

        /**
         * Stays null when there is no envelope; onPostExecute treats null or empty as no members.
         */
        List<Object> friends = null;
        int friendCount = 0;

        protected DetailsTask() {
            super();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (envelope != null) {

                // Sets merge the photo and video results, so a person who uploaded both counts
                // once.
                Set<String> photographerUserIds = new HashSet<>();
                Set<String> photographerSocialUserIds = new HashSet<>();
                String photographerUserId ;

                // The current user is removed from the uploaders because "You" is added separately
                // below and counted once there.
                photographerUserId = Constants.user_id();

                // Each query reads one distinct column from the rows whose id is among the
                // envelope's active photo or video ids.
                List<String> setPhotographerUserIds = ModelUtil.getColumnIn(Photo.class, "DISTINCT UserId", "PhotoId", new ModelUtil.ParamsList(envelope.getActivePhotoIds()));
                List<String> videoPhotographerUserIds = ModelUtil.getColumnIn(Video.class, "DISTINCT UserId", "VideoId", new ModelUtil.ParamsList(envelope.getActiveVideoIds()));
                List<String> socialIds = ModelUtil.getColumnIn(Photo.class, "DISTINCT SocialUserId", "PhotoId", new ModelUtil.ParamsList(envelope.getActivePhotoIds()));
                List<String> videoSocialIds = ModelUtil.getColumnIn(Video.class, "DISTINCT SocialUserId", "VideoId", new ModelUtil.ParamsList(envelope.getActiveVideoIds()));

                photographerUserIds.addAll(setPhotographerUserIds);
                photographerUserIds.addAll(videoPhotographerUserIds);
                photographerSocialUserIds.addAll(socialIds);
                photographerSocialUserIds.addAll(videoSocialIds);

                photographerUserIds.remove(photographerUserId);

                // Active friends whose OtherId is among the envelope's other ids; topFriends is
                // the matching Friend rows, with 4 passed as for the four-avatar cap below.
                List<String> friendIds = ModelUtil.getColumnIn(Friend.class, "DISTINCT OtherId", "OtherId", new ModelUtil.ParamsList(JsonUtil.toSet(envelope.getOtherIds())), "Status = 'active'");
                List<Friend> topFriends = ModelUtil.searchIn(Friend.class, "OtherId", "Status = 'active'", new ModelUtil.ParamsList(friendIds), false, 4);
                // Dropping uploaders from friendIds stops anyone who is both an uploader and an
                // invited friend from being counted twice. Example: uploaders {A, B} and friends
                // {B, C} give a count of 2 + 1 = 3.
                friendIds.removeAll(photographerUserIds);

                friendCount = photographerUserIds.size() + friendIds.size();

                friends = new ArrayList<>();
                friends.addAll(topFriends);
                // With fewer than four friend rows, the list is topped up from the uploaders,
                // skipping any already present, until it holds four or the uploaders run out.
                if (friends.size() < 4) {
                    Map<String, Friend> eventFriendMap = PreferencesUtil.getTemporaryEventFriendsHash();
                    Set<String> topFriendIds = new HashSet<>();
                    for (Friend topFriend: topFriends) {
                        topFriendIds.add(topFriend.otherId);
                    }
                    for (String friendId: photographerUserIds) {
                        if (topFriendIds.contains(friendId)) {
                            continue;
                        }
                        // Uses the cached event friend when there is one and it is not the current
                        // user; otherwise falls back to the cached social user. An uploader with
                        // neither is left out of the avatars but still counted in friendCount.
                        Friend eventFriend = eventFriendMap.get(friendId);

                        if ((eventFriend == null) || (eventFriend.otherId.equals(photographerUserId))) {
                            SocialUser socialUser = SocialUserCache.getInstance().get(friendId);
                            if (socialUser != null) {
                                friends.add(socialUser);
                            }
                        } else {
                            friends.add(eventFriend);
                        }

                        if (friends.size() >= 4) {
                            break;
                        }
                    }
                }

                //Sort people
                Collections.sort(friends, new Comparator<Object>() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        // Compares first names with String.compareTo, which is case-sensitive; an
                        // object of another type counts as an empty name and sorts first.
                        String name1 = getFriendName(o1);
                        String name2 = getFriendName(o2);
                        return name1.compareTo(name2);
                    }
                });

                //Collect up to two names for the members text
                List<String> listNames = new ArrayList<>();

                // Takes the first two non-empty names in sorted order, so entries without a name
                // are skipped rather than counted.
                for (Object friend: friends) {
                    String friendName = getFriendName(friend);
                    if (!TextUtils.isEmpty(friendName)) {
                        listNames.add(friendName);
                    }

                    if (listNames.size() == 2) {
                        break;
                    }
                }

                // With two or more people but no usable name, a single anonymous label stands in
                // for them.
                if ((friends.size() > 1) && (listNames.size() == 0)) {
                    listNames.add(Util.getString(R.string.anonymous));
                }

                //You should be always first
                friends.add(0, null);
                // The null just inserted at index 0 marks the current user in the avatar list, and
                // "You" leads the names; friendCount grows by one to include them.
                listNames.add(0, Util.getString(R.string.you));
                friendCount += 1;


                // Joins the names as "You" alone, "You & X", or "You, X " followed by an "and one
                // other" or "and n other" suffix when there are three names. Example: names You,
                // A, B with friendCount 5 give "You, A " plus and_n_other filled with 3, the count
                // minus the two names shown.
                String listText = "";
                if (!listNames.isEmpty()) {
                    listText = listNames.get(0);
                    if (listNames.size() > 1) {
                        if (listNames.size() == 2) {
                            listText += " & " + listNames.get(1);
                        } else if (listNames.size() > 2) {
                            listText += ", " + listNames.get(1) + " ";

                            if (friendCount == 3) {
                                listText += Util.getString(R.string.and_one_other);
                            } else if (friendCount > 3) {
                                listText += Util.getString(R.string.and_n_other, new String[]{"" + (friendCount - 2)});
                            }
                        }
                    }
                }

                // Stored for startMembersTextHideAnimation to display.
                membersNames = listText;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            //Members
            if ((friends != null) && (!friends.isEmpty())) {
                // Because a null entry is always added once an envelope exists, the text is shown
                // whenever the task found an envelope.
                membersText.setVisibility(View.VISIBLE);
            }

            // Passes friendCount, which includes the current user, or -1 when no list was built.
            if (iListener != null) {
                iListener.dataLoaded((friends != null) && (!friends.isEmpty())? friendCount : -1);
            }

            if ((friends != null) && (!friends.isEmpty())) {
                setInvitedViewFriend(friends, friendCount);
            }
        }
    }

    /**
     * Returns the first name for Friend, Contact and SocialUser items, and an empty string for
     * anything else, including the null entry that stands for the current user.
     */
    private String getFriendName(Object item) {
        String friendName = "";

        if (item instanceof Friend) {
            friendName = ((Friend) item).getFirstName();
        } else if (item instanceof Contact) {
            friendName = ((Contact) item).getFirstName();
        } else if (item instanceof SocialUser){
            friendName = ((SocialUser) item).getFirstName();
        }

        return friendName;
    }

    public void setIListener (IListener listener) {
        iListener = listener;
    }

    @Override
    protected int getLayout() {
        return R.layout.view_event_cover;
    }

    public interface IListener {

        /**
         * Gets the member count from onPostExecute, or -1 when no members were loaded.
         */
        void dataLoaded (int members);

    }
}
