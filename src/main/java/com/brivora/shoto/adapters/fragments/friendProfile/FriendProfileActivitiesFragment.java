/*
 * Shows a friend profile's activity list in a vertical RecyclerView and keeps it up to date. Once
 * the view exists, the fragment reads the friend, user and contact ids from its arguments and runs
 * a background task through the presenter. The result fills the adapter, tells the host whether to
 * show its empty view and publishes the unread count on the event bus while none has been
 * published yet. Hide, unhide, delete, album-swap and rich-media events trigger a reload through
 * the UI thread, and new-notification events are debounced through a Handler. The bus registration
 * and the Handler follow the view's lifetime, and the load task follows the fragment's.
 */
package com.brivora.shoto.adapters.fragments.friendProfile;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.activeandroid.query.Select;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.data.ActivityData;
import com.brivora.shoto.adapters.lists.notifications.ActivityListAdapter;
import com.brivora.shoto.feature.footer.StickyFooterItemDecoration;
import com.brivora.shoto.fragments.AbstractFragment;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.SafeArrayList;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumSwapEvent;
import com.brivora.shoto.lib.eventbus.events.AssetsDeletedEvent;
import com.brivora.shoto.lib.eventbus.events.AssetsHideEvent;
import com.brivora.shoto.lib.eventbus.events.AssetsUnhideEvent;
import com.brivora.shoto.lib.eventbus.events.FacesHiddenEvent;
import com.brivora.shoto.lib.eventbus.events.FacesUnhiddenEvent;
import com.brivora.shoto.lib.eventbus.events.FriendsHiddenEvent;
import com.brivora.shoto.lib.eventbus.events.FriendsUnhiddenEvent;
import com.brivora.shoto.lib.eventbus.events.NotificationCreatedEvent;
import com.brivora.shoto.lib.eventbus.events.activities.RichMediaCreationErrorEvent;
import com.brivora.shoto.lib.eventbus.events.activities.RichMediaFailedEvent;
import com.brivora.shoto.lib.eventbus.events.activities.UnreadActivitiesCountEvent;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.presenter.fragments.FriendProfileActivitiesFragmentPresenter;
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.BaseRecyclerView;

public class FriendProfileActivitiesFragment extends AbstractFragment{
    private ActivityListAdapter adapter;
    private View view = null;
    String contactId;
    String userId;
    Friend friend;
    Contact contact;
    private FriendProfileActivitiesFragmentPresenter presenter;
    private BaseRecyclerView recyclerView;
    /**
     * Holds the most recent load; each getCardsData call replaces it, so onDestroy cancels only
     * the latest task.
     */
    private VoidTask cardsTask;
    /**
     * Set in onAttach only when the host implements the callbacks, and used to show or hide the
     * host's empty view.
     */
    FriendProfileAllPhotosFragment.FriendProfileCallbacks listener;
    Handler handler;
    /**
     * Filled by each load from the presenter; onResume uses it to look up the stored Notification.
     */
    String notificationId = null;
    /**
     * -1 means no unread count has been published; the first load sets it, and later reloads leave
     * it and the posted count unchanged.
     */
    int unreadNotifications = -1;
    String friendId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.all_activites_friend_profile_fragment, container, false);
        recyclerView = (BaseRecyclerView) view.findViewById(R.id.recyclerViewFriendProfileAllActivities);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        recyclerView.addItemDecoration(new StickyFooterItemDecoration());
        // The adapter starts without data and is filled later by getCardsData.
        adapter = new ActivityListAdapter(view.getContext(), recyclerView, null);
        recyclerView.setAdapter(adapter);
        // Paired with the unregister in onDestroyView, so each view registers exactly once.
        EventBus.getDefault().register(this);
        // Created in onCreateView, so it posts to the UI thread's looper; it schedules the
        // debounced reloads.
        handler = new Handler();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle b = getArguments();
        if (b != null) {
            // A missing key leaves that id null, and the null is passed unchanged to the
            // presenter.
            friendId = b.getString(States.extras.friendId.value(), null);
            userId = b.getString(States.extras.userId.value(), null);
            contactId = b.getString(States.extras.contactId.value(), null);
        }
        presenter = new FriendProfileActivitiesFragmentPresenter();
        getCardsData();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        // Drops any pending debounced reload so it cannot run after the view is gone.
        if (handler != null) {
            handler.removeCallbacks(runnableLoadNewNotifications);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (cardsTask != null) {
            cardsTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Otherwise listener stays null.
        if (context instanceof FriendProfileAllPhotosFragment.FriendProfileCallbacks){
            listener = (FriendProfileAllPhotosFragment.FriendProfileCallbacks) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the screen returns, the list is reloaded if the last load named a notification
        // whose stored updatedRecently value equals the failed state.
        if (!TextUtils.isEmpty(notificationId)) {
            // A synchronous ActiveAndroid query on the calling thread, matching on the
            // NotificationId column.
            Notification notification = (Notification) new Select()
                    .from(Notification.class)
                    .where("NotificationId = ?",notificationId)
                    .executeSingle();
            if (notification != null) {
                if (notification.updatedRecently == States.notificationState.failed.value()) {
                    loadData();
                }
            }
        }
    }

    protected void getCardsData () {
        cardsTask = new VoidTask() {
            // These task fields carry the results from doInBackground to onPostExecute.
            SafeArrayList<ActivityData> list;
            int mUnreadNotifications = 0;

            @Override
            protected Void doInBackground(Void... params) {
                // Loading happens off the UI thread, and friend, contact and notificationId on the
                // fragment are assigned here from that thread.
                FriendProfileActivitiesFragmentPresenter.Data data = presenter.getData(friendId, userId, contactId);
                list = data.getList();
                friend = data.getFriend();
                contact = data.getContact();
                mUnreadNotifications = data.getUnreadNotifications();
                notificationId = data.getNotificationId();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // A null or empty list shows the empty view; a non-empty one hides it and fills
                // the adapter.
                if (list != null && list.size() > 0) {
                    try {

                        listener.showEmptyView(false);
                        // The list reaches the adapter 300 ms later through the RecyclerView's
                        // message queue, after the empty view has been hidden.
                        recyclerView.postDelayed(() -> {
                                    adapter.setData(list);
                                },
                                300);
                        if (unreadNotifications == -1) {
                            unreadNotifications = mUnreadNotifications;
                            EventBus.getDefault().post(new UnreadActivitiesCountEvent(unreadNotifications));
                        }
                    } catch (Exception e) {
                        ExceptionHandler.sendException(e);
                    }
                    return;
                }
                listener.showEmptyView(true);
            }
        };

        cardsTask.executeOnExecutor(FullViewLoaderExecutor.getExecutor());
    }

    /**
     * Scans the adapter's current list linearly, skipping null entries and entries without a
     * notification; a null or empty id returns false.
     */
    protected boolean hasNotification(String notificationId) {
        boolean hasNotification = false;
        if (TextUtils.isEmpty(notificationId)) return false;
        SafeArrayList<ActivityData> list = adapter.getList();
        for(ActivityData data : list) {
            if (data != null) {
                if (data.getNotification() != null) {
                    if (notificationId.equals(data.getNotification().notificationId)) {
                        hasNotification = true;
                        break;
                    }
                }
            }
        }
        return hasNotification;
    }

    /**
     * Posts the load to the UI thread, so getCardsData starts its task there whatever thread calls
     * this.
     */
    protected void loadData() {
        ThreadUtil.postToUiThread(() -> {
            getCardsData();
        });
    }

    /**
     * A single shared instance, so removeCallbacks can find and drop a pending run.
     */
    Runnable runnableLoadNewNotifications = () -> {
        getCardsData();
    };

    /**
     * Reloads only when the notification's subject is the current user or, once friend is loaded,
     * the friend's otherId; a null subject is ignored.
     */
    public void onEvent (NotificationCreatedEvent event) {
        boolean needToUpdate = false;
        if (event.getNotification().getSubjectId() != null) {
            boolean isForUser = event.getNotification().getSubjectId().equals(Constants.user_id());
            boolean isForFriend = false;
            if (friend != null) {
                isForFriend = event.getNotification().getSubjectId().equals(friend.otherId);
            }
            if (isForUser || isForFriend) {
                needToUpdate = true;
            }
        }
        if (needToUpdate) {
            ThreadUtil.postToUiThread(() -> {
                // Debounce: each matching event cancels the pending reload and schedules a new
                // one, so three events 100 ms apart give one reload about 500 ms after the last.
                handler.removeCallbacks(runnableLoadNewNotifications);
                handler.postDelayed(runnableLoadNewNotifications, 500);
            });
        }
    }

    /**
     * Reloads for every failure event, without checking which notification it belongs to.
     */
    public void onEvent(RichMediaFailedEvent event) {
        loadData();
    }

    public void onEvent(RichMediaCreationErrorEvent event) {
        // Reloads only if the failing notification is currently in the adapter's list.
        if (hasNotification(event.getNotificationId())) {
            loadData();
        }
    }

    public void onEvent(final AlbumSwapEvent event) {
        loadData();
    }

    public void onEvent(final AssetsHideEvent event) {
        loadData();
    }

    public void onEvent(final AssetsUnhideEvent event) {
        loadData();
    }

    public void onEvent(final FriendsHiddenEvent event) {
        loadData();
    }

    public void onEvent(final FriendsUnhiddenEvent event) {
        loadData();
    }

    public void onEvent(final FacesHiddenEvent event) {
        loadData();
    }

    public void onEvent(final FacesUnhiddenEvent event) {
        loadData();
    }

    public void onEvent(final AssetsDeletedEvent event) {
        loadData();
    }
}
