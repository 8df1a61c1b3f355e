/*
 * Feeds a RecyclerView of activity notification cards from a list of ActivityData. Each item's
 * getType() value becomes its view type. onCreateViewHolder turns that type into one of several
 * ActivityElement card views, or into a LoadMoreView, and onBindViewHolder pushes the item's data
 * into that card. The list is shared by reference through getList and setListItems, and setData
 * replaces its contents wholesale. Positions reached for the first time slide up into place,
 * tracked by a high-water mark in lastPosition.
 */
package com.brivora.shoto.adapters.lists.notifications;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.data.ActivityData;
import com.brivora.shoto.interfaces.OnLoadMoreListener;
import com.brivora.shoto.interfaces.ViewMoreCallback;
import com.brivora.shoto.lib.SafeArrayList;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.views.LoadMoreView;
import com.brivora.shoto.views.listElements.activity.ActivityActionElement;
import com.brivora.shoto.views.listElements.activity.ActivityAdminElement;
import com.brivora.shoto.views.listElements.activity.ActivityElement;
import com.brivora.shoto.views.listElements.activity.ActivityElementAvatarCommentPhotos;
import com.brivora.shoto.views.listElements.activity.ActivityElementEventCreatedStartedEndedPhotos;
import com.brivora.shoto.views.listElements.activity.ActivityElementIconCommentPhotos;
import com.brivora.shoto.views.listElements.activity.ActivityElementLockedPhotos;
import com.brivora.shoto.views.listElements.activity.ActivityElementPhotos;
import com.brivora.shoto.views.listElements.activity.ActivityElementSwapPhotos;
import com.brivora.shoto.views.listElements.activity.ActivityElementTagSharePhotos;
import com.brivora.shoto.views.listElements.activity.ActivityElementTwoIcons;
import com.brivora.shoto.views.listElements.activity.ActivityIconActionElementPhotos;
import com.brivora.shoto.views.listElements.activity.ActivityIconElementPhotos;

public class ActivityListAdapter extends RecyclerView.Adapter {

    public static final int VISIBLE_THRESHOLD = 10;
    /**
     * These card type codes must match the values ActivityData.getType() returns, because
     * getItemViewType hands that value straight to RecyclerView. Codes with no branch in
     * onCreateViewHolder, such as CARD_TYPE_MESSAGE or CARD_TYPE_PEEK, get a plain
     * ActivityElement.
     */
    public static final int CARD_TYPE_LOADER = 4;
    public static final int CARD_TYPE_MESSAGE = 1;
    public static final int CARD_TYPE_PHOTOS = 2;
    public static final int CARD_TYPE_PHOTOS_ICON = 3;
    public static final int CARD_TYPE_JOURNAL = 5;
    public static final int CARD_TYPE_SWAPPABLE_JOURNAL = 6;
    public static final int CARD_TYPE_LIKE_BY_ME = 7;
    public static final int CARD_TYPE_COMMENT_BY_ME = 8;
    public static final int CARD_TYPE_MESSAGE_ACTION = 9;
    public static final int CARD_TYPE_LOCKED_PHOTOS = 10;
    public static final int CARD_TYPE_FACES_FOUND = 11;
    public static final int CARD_TYPE_FRIEND_JOINED = 13;
    public static final int CARD_TYPE_CREATED_EVENT = 14;
    public static final int CARD_TYPE_JOINED_EVENT = 15;
    public static final int CARD_TYPE_EVENT_FIRST_PHOTOS = 16;
    public static final int CARD_TYPE_MEMORY = 17;
    public static final int CARD_TYPE_FRIEND_JOINED_INVITE = 18;
    public static final int CARD_TYPE_PEEK = 25;
    public static final int CARD_TYPE_PEEK_REQUEST = 27;
    public static final int CARD_TYPE_JOURNAL_SHARED = 31;
    public static final int CARD_TYPE_MEMORY_START_SHARING = 32;
    public static final int CARD_TYPE_SHARED_PHOTO_CARD = 30;
    public static final int CARD_TYPE_ENDED_EVENT = 41;
    public static final int CARD_TYPE_STARTED_EVENT = 40;
    public static final int CARD_TYPE_EVENT_ADD_PHOTOS = 39;
    public static final int CARD_TYPE_REQUEST_PHOTOS = 38;
    public static final int CARD_TYPE_PHOTOS_REQUEST = 37;
    public static final int CARD_TYPE_MEDIA_CREATED = 46;
    public static final int CARD_TYPE_EVENT_PHOTOS_ADDED_BY_ME = 42;
    public static final int CARD_TYPE_EVENT_PHOTOS_ADDED_BY_FRIEND = 43;
    public static final int CARD_TYPE_LIKE_BY_FRIEND = 44;
    public static final int CARD_TYPE_COMMENT_BY_FRIEND = 45;
    public static final int CARD_TYPE_WALLPAPER = 47;

    ViewMoreCallback viewMoreCallback = null;
    Context context;
    LinearLayoutManager manager;
    /**
     * Backing list. setListItems can swap it for another instance, so every read goes through this
     * field rather than a cached copy.
     */
    SafeArrayList<ActivityData> listItems;
    private OnLoadMoreListener mOnLoadMoreListener;
    private boolean isLoading;
    private int lastVisibleItem, totalItemCount;
    private boolean allLoaded = false;
    /**
     * Highest position animated so far. Starting at -1 lets position 0 animate on its first bind.
     */
    private int lastPosition = -1;
    private String TAG = "ActivityListAdapter";
    /**
     * Set in onAttachedToRecyclerView and handed to the end-of-list footer in onBindViewHolder.
     */
    private RecyclerView mRecyclerView;

    @SuppressWarnings("unchecked")
    public ActivityListAdapter(final Context context, final RecyclerView recyclerView, ViewMoreCallback viewMoreCallback) {
        super();
        this.context = context;
        this.viewMoreCallback = viewMoreCallback;
        listItems = new SafeArrayList<>();
        // The cast throws ClassCastException unless the RecyclerView's layout manager is a
        // LinearLayoutManager or a subclass of it.
        manager = (LinearLayoutManager) recyclerView.getLayoutManager();
    }

    public SafeArrayList<ActivityData> getList() {
        return listItems;
    }

    public void setData(SafeArrayList<ActivityData> data) {
        // Copies into the existing list instead of adopting data, so a reference obtained from
        // getList keeps seeing the current contents.
        listItems.clear();
        listItems.addAll(data);
        // A failure while notifying is reported to ExceptionHandler instead of crashing. By this
        // point the list has already been updated.
        try {
            notifyDataSetChanged();
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

    public Object getItem(int i) {
        // An index past the end returns null instead of throwing. For example, with 3 items
        // getItem(3) is null.
        if (i > listItems.size()-1) {
            return null;
        } else {
            return listItems.get(i);
        }
    }

    @Override
    public int getItemCount() {
        if (listItems == null || listItems.isEmpty()) {
            return 0;
        } else {
            return listItems.size();
        }
    }

    @Override
    public int getItemViewType(int i) {
        // With a null or empty list lastIndex is -1, so every position maps to the loader type.
        int lastIndex = (listItems == null ? 0 : listItems.size()) - 1;
        if (i > lastIndex) {
            return CARD_TYPE_LOADER;
        }
        Object item = getItem(i);

        // The item's own type code becomes the view type, so onCreateViewHolder receives it
        // unchanged.
        if (item instanceof ActivityData) {
            return ((ActivityData) item).getType();
        }

        return CARD_TYPE_LOADER;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        LogUtil.controlledLog(TAG, "CRASH ==> on bind view position = " + position);

        Holder holderTemp = (Holder) holder;
        Object obj = getItem(position);

        // Only holders built from an ActivityElement have element set. Loader holders have
        // loadingScreen set instead.
        if (holderTemp.element != null) {
            ActivityData activityData = (ActivityData) obj;
            // Event-add-photos cards were created as ActivityAdminElement in onCreateViewHolder,
            // so this cast holds. The envelope is set before the general notification data.
            if (holder.getItemViewType() == CARD_TYPE_EVENT_ADD_PHOTOS) {
                ((ActivityAdminElement) holderTemp.element).setEnvelope(activityData.getEnvelope());
            }
            holderTemp.element.setNotificationData(activityData);
        } else {
            // When allLoaded is true the footer shows the end-of-list state tied to mRecyclerView;
            // otherwise it shows the loading message.
            if (allLoaded)
                holderTemp.loadingScreen.setUpSunSetFooter(mRecyclerView);
            else
                holderTemp.loadingScreen.startLoadingWithMessage(Util.getString(R.string.loading));
        }

        // Runs for loader and card holders alike. setAnimation decides whether anything actually
        // moves.
        setAnimation(holderTemp.itemView, position);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        LogUtil.controlledLog(TAG, " ==> onCreateViewHolder = " + viewType);

        // Several codes share one view class. CARD_TYPE_PHOTOS and
        // CARD_TYPE_EVENT_PHOTOS_ADDED_BY_FRIEND both use ActivityElementPhotos, and
        // CARD_TYPE_PHOTOS_ICON and CARD_TYPE_EVENT_PHOTOS_ADDED_BY_ME both use
        // ActivityIconElementPhotos.
        if (viewType == CARD_TYPE_LOADER) {
            LoadMoreView itemView = new LoadMoreView(parent.getContext());
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            itemView.setLayoutParams(params);
            // The loader spans the full width, sizes its height to content, and adds 10dp of space
            // above and below.
            itemView.setPadding(0, Util.dpToPx(10), 0, Util.dpToPx(10));
            return new Holder(itemView);
        } else if (viewType == CARD_TYPE_PHOTOS)
            return new Holder(ActivityElementPhotos.init(parent.getContext()));
        else if (viewType == CARD_TYPE_LOCKED_PHOTOS) {
            return new Holder(ActivityElementLockedPhotos.init(parent.getContext()));
        } else if (viewType == CARD_TYPE_PHOTOS_ICON) {
            return new Holder(ActivityIconElementPhotos.init(parent.getContext()));
        } else if (viewType == CARD_TYPE_SWAPPABLE_JOURNAL) {
            return new Holder(ActivityElementSwapPhotos.init(parent.getContext()));
        } else if (viewType == CARD_TYPE_MESSAGE_ACTION) {
            return new Holder(ActivityActionElement.init(parent.getContext()));
        } else if (viewType == CARD_TYPE_FACES_FOUND) {
            return new Holder(ActivityElementTagSharePhotos.init(parent.getContext()));
        } else if (viewType == CARD_TYPE_EVENT_ADD_PHOTOS) {
            return new Holder(ActivityAdminElement.init(parent.getContext()));
        } else if (viewType == CARD_TYPE_CREATED_EVENT || viewType == CARD_TYPE_STARTED_EVENT || viewType == CARD_TYPE_ENDED_EVENT) {
            return new Holder(ActivityElementEventCreatedStartedEndedPhotos.init(parent.getContext()));
        } else if (viewType == CARD_TYPE_EVENT_PHOTOS_ADDED_BY_ME) {
            return new Holder(ActivityIconElementPhotos.init(parent.getContext()));
        } else if (viewType == CARD_TYPE_EVENT_PHOTOS_ADDED_BY_FRIEND) {
            return new Holder(ActivityElementPhotos.init(parent.getContext()));
        } else if (viewType == CARD_TYPE_MEDIA_CREATED) {
            return new Holder(ActivityElementTwoIcons.init(parent.getContext()));
        } else if (viewType == CARD_TYPE_LIKE_BY_ME || viewType == CARD_TYPE_COMMENT_BY_ME) {
            return new Holder(ActivityElementIconCommentPhotos.init(parent.getContext()));
        } else if (viewType == CARD_TYPE_LIKE_BY_FRIEND || viewType == CARD_TYPE_COMMENT_BY_FRIEND) {
            return new Holder(ActivityElementAvatarCommentPhotos.init(parent.getContext()));
        } else if (viewType == CARD_TYPE_WALLPAPER) {
            return new Holder(ActivityIconActionElementPhotos.init(parent.getContext()));
        } else {
            // Any code not matched above, including codes with no constant here, falls back to the
            // base ActivityElement.
            return new Holder(ActivityElement.init(parent.getContext()));
        }
    }

    /**
     * When position exceeds lastPosition, slides the view from 300 px below to its resting place
     * over 500 ms, then raises lastPosition. For example, binding positions 0 to 5 animates each
     * of them, scrolling back to 3 animates nothing, and 6 animates next. setData does not reset
     * lastPosition, so reloaded rows up to the old mark appear without motion.
     */
    private void setAnimation(View viewToAnimate, int position) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition) {
            AnimatorSet set = new AnimatorSet();
            ObjectAnimator animator = ObjectAnimator.ofFloat(viewToAnimate, "translationY", 300, 0);
            animator.setDuration(500);
            animator.setTarget(viewToAnimate);
            set.playTogether(animator);
            set.start();
            lastPosition = position;
        }
    }

    /**
     * Clears any animation set on the item view as it leaves the window.
     */
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        ((Holder) holder).clearAnimation();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so that onBindViewHolder can pass the list to the end-of-list footer.
        mRecyclerView = recyclerView;
    }

    /**
     * Replaces the list reference without notifying, so the caller must call a notify method
     * afterwards. Later setData calls clear and refill this new list.
     */
    public void setListItems(SafeArrayList<ActivityData> listItems) {
        this.listItems = listItems;
    }

    /**
     * Each holder wraps exactly one of the two views. The element constructor leaves loadingScreen
     * null and the loader constructor leaves element null, and onBindViewHolder relies on that to
     * tell them apart.
     */
    public static class Holder extends RecyclerView.ViewHolder {

        private ActivityElement element;
        private LoadMoreView loadingScreen;

        public Holder(ActivityElement element) {
            // RecyclerView lays out the element's itemView, while the holder keeps the element for
            // binding.
            super(element.itemView);
            this.element = element;
        }

        public Holder(LoadMoreView loadingScreen) {
            super(loadingScreen);
            this.loadingScreen = loadingScreen;
        }

        public ActivityElement getElement() {
            return element;
        }

        public void setElement(ActivityElement element) {
            this.element = element;
        }

        public LoadMoreView getLoadingScreen() {
            return loadingScreen;
        }

        public void setLoadingScreen(LoadMoreView loadingScreen) {
            this.loadingScreen = loadingScreen;
        }

        public void clearAnimation() {
            this.itemView.clearAnimation();
        }

    }

}
