/*
 * Shows the page listing the users who liked an asset, with a status text and a like button that
 * appears only when the list is empty. It fills in from two EventBus events. A local-load event is
 * stored and applied to the list after a 500 ms debounce. A server event is parsed with Gson into
 * LikeModelForFriend items. A tap on the like button is also debounced by 500 ms, and the like
 * task runs at most once for each instance. The view registers on the bus in init and unregisters
 * in removeEvents.
 */
package com.brivora.shoto.views.social;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.brivora.shoto.GsonModels.LikeModelForFriend;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.social.SocialUserViewsAdapter;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AssetCommentLikeEvent;
import com.brivora.shoto.lib.eventbus.events.social.CommentsAndLikesFetchedByApiEvent;
import com.brivora.shoto.lib.eventbus.events.social.LikesCommentsViewsFetchedEvent;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.tasks.ToggleAssetLikeTask;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.textViews.BaseTextView;
import com.varunest.sparkbutton.SparkButton;
import com.varunest.sparkbutton.SparkEventListener;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialUserLikedViews extends BaseSocialView {
    Context mContext;
    View rootView;
    BaseRecyclerView rv;
    SocialUserViewsAdapter adapter;
    /**
     * An empty list handed to the adapter at construction, so the list starts with no rows.
     */
    List<Friend> positionList = new ArrayList<>();
    BaseTextView tvLoadingText;
    SparkButton imageLike;
    AssetInterface asset;
    final Handler handler = new Handler();
    /**
     * Once set to true it is never cleared, so later taps still reschedule the runnable but do
     * nothing. For example, two quick taps give one like, and a tap after that gives none.
     */
    boolean likeOnce = false;
    // Likes the photo at most once from this view
    final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (!likeOnce) {
                likeOnce = true;
                likePhoto();
            }
        }
    };
    protected VoidTask dataTask;

    final Handler handlerRunOnce = new Handler();
    /**
     * Reads the stored event only when it runs, so if several events arrive within 500 ms only the
     * latest is shown.
     */
    final Runnable runnableOnce = new Runnable() {
        @Override
        public void run() {
            rv.setAdapter(adapter);
            rv.setVisibility(VISIBLE);
            adapter.setData(likesCommentsViewsFetchedEvent.getLikedFriends());
        }
    };
    Gson gson;
    LikesCommentsViewsFetchedEvent likesCommentsViewsFetchedEvent;

    public SocialUserLikedViews(@NonNull Context context) {
        super(context);
        init(context);
    }

    public SocialUserLikedViews(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SocialUserLikedViews(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Starts with the loading text showing and the like button hidden until showEmptyViewerMessage
     * reveals it.
     */
    private void init(Context context) {
        mContext = context;
        gson = new Gson();
        rootView = LayoutInflater.from(mContext).inflate(getLayout(), this);
        rv = rootView.findViewById(R.id.rv);
        tvLoadingText = rootView.findViewById(R.id.tv_loading_text);
        imageLike = rootView.findViewById(R.id.spark_like_button);
        adapter = new SocialUserViewsAdapter(positionList);
        rv.setLayoutManager(new LinearLayoutManager(mContext));
        rv.setAdapter(adapter);
        tvLoadingText.setText(Util.getString(R.string.loading_likes));
        imageLike.setVisibility(GONE);
        setClick();
        EventBus.getDefault().register(this);
    }

    /**
     * Every state change, whether like or unlike, restarts the 500 ms timer, so only the last tap
     * in a quick series triggers the runnable.
     */
    private void setClick() {
        imageLike.setEventListener(new SparkEventListener() {
            @Override
            public void onEvent(ImageView button, boolean buttonState) {
                handler.removeCallbacks(runnable);
                handler.postDelayed(runnable, 500);
            }

            @Override
            public void onEventAnimationEnd(ImageView button, boolean buttonState) {

            }

            @Override
            public void onEventAnimationStart(ImageView button, boolean buttonState) {

            }
        });
    }

    @Override
    void showEmptyViewerMessage() {
        imageLike.setVisibility(VISIBLE);
        tvLoadingText.setText(Util.getString(R.string.spread_love_message));
    }

    protected int getLayout() {
        return R.layout.social_user_likes_layout;
    }

    public SocialUserViewsAdapter getAdapter() {
        return adapter;
    }

    public void setAsset(AssetInterface asset) {
        this.asset = asset;
    }

    /**
     * Runs a ToggleAssetLikeTask on the AsyncTaskExecutor, holding the context through a weak
     * reference, and calls updateLikes when the toggle reports back.
     */
    private void likePhoto() {
        AnalyticsLib.track("Like Tab - liked");

        ToggleAssetLikeTask likeTask = new ToggleAssetLikeTask(new WeakReference<Context>(getContext()), asset);
        likeTask.setAssetLikeTaskListener(new ToggleAssetLikeTask.ToggleAssetLikeTaskListener() {
            @Override
            public void onLikeToggle(AssetCommentLikeEvent like) {
                updateLikes();
            }
        });
        likeTask.executeOnExecutor(AsyncTaskExecutor.getExecutor());
    }

    private void updateLikes() {

    }

    /**
     * The asset is given to the adapter before any data. An empty list shows the empty-state
     * message; otherwise the text is cleared and the button hidden. The list itself updates only
     * when the debounced runnable fires.
     */
    public void onEvent(LikesCommentsViewsFetchedEvent event) {
        adapter.setAssetInterface(asset);
        if (event.getLikedFriends().size() == 0) {
            showEmptyViewerMessage();
        } else {
            tvLoadingText.setText("");
            imageLike.setVisibility(GONE);
        }
        likesCommentsViewsFetchedEvent = event;
        handlerRunOnce.removeCallbacks(runnableOnce);
        handlerRunOnce.postDelayed(runnableOnce, 500);
    }


    /**
     * Reads likes[0][assetId] as a JSON array and converts it into LikeModelForFriend items for
     * the adapter. An empty likes array or null data leaves the status text unchanged. A missing
     * asset id key raises JSONException, which is reported through ExceptionHandler.
     */
    public void onEvent(CommentsAndLikesFetchedByApiEvent event) {
        JSONObject object = event.getData();
        adapter.setAssetInterface(asset);
        if (object != null) {
            try {
                JSONArray likesArray = JsonUtil.safeJsonArray(object, "likes");
                if (likesArray.length() > 0) {

                    JSONArray assetLikesArray = likesArray.getJSONObject(0).getJSONArray(asset.getAssetId());
                    List<LikeModelForFriend> newLikedFriends = gson.fromJson(
                            assetLikesArray.toString(), new TypeToken<ArrayList<LikeModelForFriend>>() {
                            }.getType());
                    if (newLikedFriends.size() == 0) {
                        showEmptyViewerMessage();
                    } else {
                        tvLoadingText.setText("");
                        imageLike.setVisibility(GONE);
                    }
                    adapter.setDataForFriendPhoto(newLikedFriends);
                }
            } catch (JSONException e) {
                ExceptionHandler.sendException(e);
            }
        }
    }

    /**
     * Called from SocialParentView.removeEvent when the parent view is torn down.
     */
    public void removeEvents() {
        EventBus.getDefault().unregister(this);
    }
}
