/*
 * Shows the likes and comments for one asset as a two-page tab pager, with a views count and a
 * close button. Callers call setAsset, setSocialViewCallback and setOpenComments, then setAdapter,
 * because setAdapter reads all three at once. After 300 ms, setAdapter loads data in one of two
 * ways. Assets owned by the current user are read from local storage, and a refresh then repeats
 * every 10 seconds. Other assets are fetched once from the bulk endpoint. Results travel as
 * EventBus events, which this view handles to update the tab and views counts and which
 * SocialUserLikedViews also handles to fill its list.
 */
package com.brivora.shoto.views.social;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.fragments.SocialViewFragmentAdapter;
import com.brivora.shoto.fragments.social.SocialCommentsFragment;
import com.brivora.shoto.fragments.social.SocialUserLikesFragment;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AssetCommentLikeEvent;
import com.brivora.shoto.lib.eventbus.events.social.CommentsAndLikesFetchedByApiEvent;
import com.brivora.shoto.lib.eventbus.events.social.FetchAssetCommentTaskListEvent;
import com.brivora.shoto.lib.eventbus.events.social.LikesCommentsViewsFetchedEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Like;
import com.brivora.shoto.models.PhotoComment;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.queues.executors.ListAdapterExecutor;
import com.brivora.shoto.threads.tasks.FetchAssetCommentsLikesTask;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.BaseViewPager;
import com.brivora.shoto.views.dialogs.social.SocialDialog;
import com.brivora.shoto.views.images.BaseAppCompatImageView;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialParentView extends FrameLayout {
    private View rootView;
    private Context mContext;
    private BaseViewPager viewPager;
    private TabLayout tabs;
    private AssetInterface asset;
    private SocialViewFragmentAdapter pagerAdapter;
    private SocialDialog.SocialViewCallback socialViewCallback;
    private BaseTextView tvViews;
    private BaseAppCompatImageView imageClose;

    /**
     * Read only at the end of setAdapter, so changing it afterwards has no effect.
     */
    boolean openComments = false;
    /**
     * These three fields are replaced on a background thread in getDataForLikesComments and handed
     * to the posted event on the UI thread.
     */
    List<Friend> likedFriends = new ArrayList<>();
    List<PhotoComment> photoComments = new ArrayList<>();
    HashMap<String, Friend> friendHash = new HashMap<>();
    /**
     * Holds the most recent local-load task; each call to getDataForLikesComments overwrites the
     * reference.
     */
    protected VoidTask dataTask;
    /**
     * Bound to the thread that constructs the view, which is where the periodic refresh runnable
     * runs.
     */
    Handler handler = new Handler();
    // Refreshes comments and likes while the view is shown
    final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            periodicFetch();
        }
    };
    /**
     * Counts read from local storage in setAdapter, used only for the first tab titles.
     */
    int likesCount, commentsCount;
    /**
     * Stays 0 until a local load has run; server results carry their own views count and do not
     * use this field.
     */
    private int viewsCount = 0;

    public SocialParentView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public SocialParentView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SocialParentView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Inflating with this view as root attaches the layout and returns this view, so rootView is
     * this view itself. The view stays registered on the EventBus from here until removeEvent.
     */
    private void init(Context context) {
        mContext = context;
        rootView = LayoutInflater.from(mContext).inflate(getLayout(), this);
        tabs = rootView.findViewById(R.id.tabs);
        viewPager = rootView.findViewById(R.id.view_pager);
        tvViews = rootView.findViewById(R.id.tv_views);
        imageClose = rootView.findViewById(R.id.image_close);
        EventBus.getDefault().register(this);
    }

    /**
     * Any layout returned must contain tabs, view_pager, tv_views and image_close, which init
     * looks up by id.
     */
    protected int getLayout() {
        return R.layout.view_social_parent;
    }

    /**
     * Requires setAsset to have been called, because the asset is read on the first line.
     */
    public void setAdapter(FragmentManager fm) {
        likesCount = Like.getActiveByAssetCount(asset);
        commentsCount = PhotoComment.getByAssetCount(asset);
        pagerAdapter = new SocialViewFragmentAdapter(fm, asset, socialViewCallback);
        viewPager.setAdapter(pagerAdapter);
        tabs.getTabAt(0).setText(likesCount + " " + Util.getString(R.string.likes));
        tabs.getTabAt(1).setText(commentsCount + " " + Util.getString(R.string.comments));
        tabs.setupWithViewPager(viewPager);
        {
            TabLayout.Tab tab = tabs.getTabAt(1);
            LinearLayout tabLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.tab_layout, tabs, false);
            TextView tabTextView = tabLayout.findViewById(R.id.tab_title);
            tabTextView.setText(commentsCount + " " + Util.getString(R.string.photo_comments));
            tab.setCustomView(tabLayout);
        }
        {
            TabLayout.Tab tab = tabs.getTabAt(0);
            LinearLayout tabLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.tab_layout, tabs, false);
            TextView tabTextView = tabLayout.findViewById(R.id.tab_title);
            tabTextView.setText(likesCount + " " + Util.getString(R.string.likes));
            tab.setCustomView(tabLayout);
        }

        // The owner check picks the data source. When asset.getUserId() equals the current user
        // id, data comes from local storage and the periodic refresh starts. Otherwise one server
        // request is made.
        ThreadUtil.postToUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                if (asset.getUserId().equals(Constants.user_id())) {
                    getDataForLikesComments();
                } else {
                    getLikesAndCommentsFromServer(asset);
                }
            }
        }, 300);
        // Clears the GlobalCache flag even when no callback is set.
        imageClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (socialViewCallback != null) {
                    socialViewCallback.onCancel();
                }
                GlobalCache.getInstance().setWasShowingComments(false);
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Leaving the comments page for the likes page (index 0) hides the comments
                // keyboard. This relies on the adapter keeping the comments fragment at index 1.
                if (i == 0) {
                    Fragment fragment = pagerAdapter.getFragments().get(1);
                    if (fragment instanceof SocialCommentsFragment) {
                        ((SocialCommentsFragment) fragment).getSocialCommentsView().forceHideKeyboard();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        if (openComments) {
            viewPager.setCurrentItem(1);
        }
    }

    /**
     * Runs on the DialogLoaderExecutor. It collects the ids of users who liked the asset, resolves
     * them to Friend records, and resolves the comment authors into a map keyed by otherId.
     * onPostExecute then posts the results on the UI thread and re-arms the 10-second refresh.
     */
    private void getDataForLikesComments() {


        dataTask = new VoidTask() {
            List<Like> photoLikes = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... voids) {
                // Cancellation is checked only before the work starts, not between the queries.
                if (isCancelled()) {
                    return null;
                }
                photoLikes = Like.getActiveByAsset(asset);

                ArrayList<String> liked = new ArrayList<>();
                for (Like like : photoLikes) {
                    liked.add(like.userId);
                }
                // The list returned here must accept add, because the current user may be inserted
                // below.
                likedFriends = Friend.getFriends(liked);

                // If the current user liked the asset, a Friend carrying their own id as both
                // userId and otherId goes first in the list.
                if (liked.contains(Constants.user_id())) {
                    Friend friend = new Friend();
                    friend.userId = Constants.user_id();
                    friend.otherId = Constants.user_id();
                    likedFriends.add(0, friend);
                }

                photoComments = PhotoComment.getByAsset(asset);

                // A set keeps each author once. For example, three comments by two users give two
                // ids to look up.
                Set<String> userIds = new HashSet<>();
                for (PhotoComment comment : photoComments) {
                    userIds.add(comment.userId);
                }

                friendHash = getFriends(userIds);


                viewsCount = asset.getViews();

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                LikesCommentsViewsFetchedEvent event = new LikesCommentsViewsFetchedEvent(likedFriends, photoComments, friendHash);
                EventBus.getDefault().post(event);
                // Removing before posting keeps at most one refresh pending.
                handler.removeCallbacks(runnable);
                handler.postDelayed(runnable, 10000);

            }
        };


        dataTask.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    /**
     * Sends one POST to /bulk_photos/index with the same single asset id under comments, likes and
     * item_ids. The event is created up front and posted in onPostExecute whether or not the
     * request succeeded. When it fails, the event's data is never set.
     */
    private void getLikesAndCommentsFromServer(AssetInterface asset) {
        CommentsAndLikesFetchedByApiEvent commentsAndLikesFetchedByApiEvent = new CommentsAndLikesFetchedByApiEvent();
        new VoidTask() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    RequestParams requestParams = new RequestParams();
                    List<String> assetIds = new ArrayList<>();
                    assetIds.add(asset.getAssetId());
                    JSONObject bulkData = new JSONObject();
                    JSONArray assetIdArray = JsonUtil.toArray(assetIds);
                    bulkData.put("comments", assetIdArray);
                    bulkData.put("likes", assetIdArray);
                    bulkData.put("item_ids", assetIdArray);
                    requestParams.put("bulk_data", bulkData);

                    SyncAPI syncAPI = SyncAPI.getInstance();

                    String assetResponse = syncAPI.post(new Request(SyncAPI.getUserUrl("/bulk_photos/index")), requestParams);
                    // Only a successful response is attached to the event.
                    if (syncAPI.getSuccess()) {
                        JSONObject assetObj = JsonUtil.safeJsonObject(assetResponse);
                        JSONArray likesArray = JsonUtil.safeJsonArray(assetObj, "likes");
                        JSONArray commentsArray = JsonUtil.safeJsonArray(assetObj, "comments");
                        JSONObject viewsObject = JsonUtil.safeJsonObject(assetObj, "views");

                        commentsAndLikesFetchedByApiEvent.setData(assetObj);
                    }

                } catch (JSONException e) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                EventBus.getDefault().post(commentsAndLikesFetchedByApiEvent);
            }
        }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    public void setSocialViewCallback(SocialDialog.SocialViewCallback socialViewCallback) {
        this.socialViewCallback = socialViewCallback;
    }

    /**
     * Checks this view's own visibility, since rootView is this view. When it is not visible, no
     * fetch starts and this path schedules nothing further.
     */
    private void periodicFetch() {

        if (rootView.getVisibility() == VISIBLE) {
            new FetchAssetCommentsLikesTask(asset).executeOnExecutor(ListAdapterExecutor.getExecutor());
        }
    }

    /**
     * Looks up all ids in a single query on the OtherId column. If several rows share an otherId,
     * the last one read replaces the earlier ones in the map.
     */
    private HashMap<String, Friend> getFriends(Set<String> userIds) {

        HashMap<String, Friend> friendHashMap = new HashMap<>();
        List<Friend> fs = ModelUtil.searchIn(Friend.class, "OtherId",
                new ModelUtil.ParamsList(userIds));
        for (Friend f : fs) {
            friendHashMap.put(f.otherId, f);
        }
        return friendHashMap;
    }

    /**
     * Writes into the tab_title views of the custom tab views installed by setAdapter. For
     * example, 4 comments gives the comments tab the title "4 " followed by the photo_comments
     * string.
     */
    private void updateCounts(int commentsCount, int likesCount, int viewsCount) {
        String commentsTitle = String.valueOf(commentsCount) + " " + Util.getString(R.string.photo_comments);
        {
            TabLayout.Tab tab = tabs.getTabAt(1);
            if (tab != null) {
                TextView tabTextView = tab.getCustomView().findViewById(R.id.tab_title);
                tabTextView.setText(commentsTitle);
            }
        }
        String likesTitle = String.valueOf(likesCount) + " " + Util.getString(R.string.likes);
        {
            TabLayout.Tab tab = tabs.getTabAt(0);
            if (tab != null) {
                TextView tabTextView = tab.getCustomView().findViewById(R.id.tab_title);
                tabTextView.setText(likesTitle);
            }
        }
        String viewsTitle = String.valueOf(viewsCount) + " " + Util.getString(R.string.views);
        tvViews.setText(viewsTitle);
    }

    /**
     * Each of these events re-arms the 10-second timer, which keeps the periodic refresh going
     * while events keep arriving.
     */
    public void onEvent(FetchAssetCommentTaskListEvent event) {
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 10000);
    }


    /**
     * Expects likes and comments to be arrays whose first element maps the asset id to an array,
     * and counts each array's length. Views map the asset id to a number, defaulting to 0. For
     * example, "likes":[{"a1":[{},{}]}] gives 2 likes for asset a1.
     */
    public void onEvent(CommentsAndLikesFetchedByApiEvent event) {
        JSONObject assetObj = event.getData();
        JSONArray likesArray = JsonUtil.safeJsonArray(assetObj, "likes");
        JSONArray commentsArray = JsonUtil.safeJsonArray(assetObj, "comments");
        JSONObject viewsObject = JsonUtil.safeJsonObject(assetObj, "views");
        int likeCount = likesArray.optJSONObject(0).optJSONArray(asset.getAssetId()).length();
        int commentsCount = commentsArray.optJSONObject(0).optJSONArray(asset.getAssetId()).length();
        int viewsCount = viewsObject.optInt(asset.getAssetId(), 0);
        updateCounts(commentsCount, likeCount, viewsCount);
    }

    /**
     * Uses the views count saved by the last local load, because this event carries only lists.
     */
    public void onEvent(LikesCommentsViewsFetchedEvent event) {
        int commentsCount = event.getPhotoComments().size();
        int likesCount = event.getLikedFriends().size();
        updateCounts(commentsCount, likesCount, viewsCount);
    }

    /**
     * Reacts only to events for this asset whose like is not temporary. The reload is posted to
     * the UI thread, which then starts a new background load.
     */
    public void onEvent(AssetCommentLikeEvent event) {
        if (event.getAssetId() != null && event.getAssetId().equals(asset.getAssetId())) {
            if (!event.isTempLike()) {
                ThreadUtil.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getDataForLikesComments();
                    }
                });
            }
        }
    }


    /**
     * Needs setAdapter to have run first, because it walks the pager adapter's fragments to
     * unregister their views as well.
     */
    public void removeEvent() {
        EventBus.getDefault().unregister(this);
        for (Fragment fragment : pagerAdapter.getFragments()) {
            if (fragment instanceof SocialCommentsFragment) {
                ((SocialCommentsFragment) fragment).getSocialCommentsView().removeEvents();
            } else if (fragment instanceof SocialUserLikesFragment) {
                ((SocialUserLikesFragment) fragment).getSocialUserLikedViews().removeEvents();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

    }


    /**
     * Must be called before setAdapter.
     */
    public void setAsset(AssetInterface asset) {
        this.asset = asset;
    }

    public void setOpenComments(boolean openComments) {
        this.openComments = openComments;
    }

    public BaseViewPager getViewPager() {
        return viewPager;
    }
}
