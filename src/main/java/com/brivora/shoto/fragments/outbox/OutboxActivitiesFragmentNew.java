/*
 * Shows outbox notifications in a recycler view, driven by a presenter that shares the fragment's
 * id set, reminder list and adapter. setupViews creates these objects, builds the presenter
 * through the overridable preparePresenter, wires load-more to it, and starts the first local load
 * and the unread count. The presenter reports back through the callback methods, which hand the
 * shared list to the adapter and toggle the empty view. Notification-created bus events schedule a
 * delayed reload. Unread counts are forwarded to the host and posted on the bus under tag 0, and
 * subclasses replace the presenter and the tag.
 */
package com.brivora.shoto.fragments.outbox;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.OutboxAdapterNew;
import com.brivora.shoto.callback.OutboxPresenterCallback;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.NotificationCreatedEvent;
import com.brivora.shoto.lib.eventbus.events.OutboxUnreadNotificationsEvent;
import com.brivora.shoto.lib.eventbus.events.ReminderSent;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.models.OutboxData;
import com.brivora.shoto.presenter.OutboxPresenterNew;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.CenteredLoadingScreen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OutboxActivitiesFragmentNew
        extends Fragment
        implements OutboxPresenterCallback {

    /**
     * A Handler built with no arguments uses the looper of the thread that creates the fragment.
     * The notification handler posts refreshRunnable to it.
     */
    Handler refreshHandler = new Handler();

    /**
     * Reloads from the local source. Only onEvent(NotificationCreatedEvent) schedules it.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            presenter.loadAsyncLocalNotifications();
        }
    };

    BaseRecyclerView recyclerView;
    CenteredLoadingScreen loadingScreen;
    View emptyView;

    /**
     * Created in setupViews and handed to the presenter together with reminders and the adapter.
     */
    Set<String> addedIds;

    OutboxPresenterNew presenter;

    OutboxAdapterNew outboxAdapter;
    /**
     * The same list instance goes to the presenter and to adapter.setData in the callbacks, so the
     * callbacks show whatever the presenter has put into it.
     */
    List<OutboxData> reminders;
    View rootView;

    /**
     * Set only when the host context implements the callback, and cleared on detach.
     */
    OutboxActivityFragmentCallback fragmentCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = LayoutInflater.from(getContext()).inflate(getLayoutId(), container, false);

        // Registering here lets the onEvent methods below receive bus events.
        EventBus.getDefault().register(this);

        setupViews();

        return rootView;
    }

    protected void setupViews() {
        recyclerView = rootView.findViewById(R.id.recyclerView);
        loadingScreen = rootView.findViewById(R.id.loadingScreen);
        emptyView = rootView.findViewById(R.id.emptyView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        outboxAdapter = new OutboxAdapterNew(recyclerView);
        recyclerView.setAdapter(outboxAdapter);

        // These must exist before preparePresenter, which passes the current field values to the
        // presenter constructor.
        addedIds = new HashSet<>();
        reminders = new ArrayList<>();

        preparePresenter();

        // Load-more work is posted to the UI thread and is requested only when the presenter
        // already has data, so an empty list never asks for another page.
        outboxAdapter.setOnLoadMoreListener(() -> ThreadUtil.postToUiThread(() -> {
            if (presenter.hasAnyData()) {
                presenter.loadMoreNotifications();
            }
        }));



        // Results come back through onLoadAsyncLocalNotifications, and the count through
        // onPrepareUnreadNotifications.
        presenter.loadAsyncLocalNotifications();
        presenter.prepareUnreadNotificationsCount();

    }
    protected void preparePresenter() {
        presenter = new OutboxPresenterNew(addedIds, reminders, outboxAdapter, this);
    }

    private void showEmptyView(boolean isEmpty) {
        if (isEmpty) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoadAsyncLocalNotifications() {
        // Views are touched only while the fragment is resumed or visible. Otherwise the result
        // stays in reminders without any view change.
        if (isResumed() || isVisible()) {
            loadingScreen.stopLoading();
            outboxAdapter.removeLoader();
            outboxAdapter.setData(reminders);

            // Only this initial-load path toggles the empty view; load-more leaves it as it is.
            showEmptyView(reminders.isEmpty());
        }
    }

    @Override
    public void onLoadMoreNotifications() {
        if (isResumed() || isVisible()) {
            loadingScreen.stopLoading();
            outboxAdapter.removeLoader();
            outboxAdapter.setData(reminders);
        }
    }

    @Override
    public void onPrepareUnreadNotifications(int count) {
        if (fragmentCallback != null) {
            // Tag 0 identifies this list; OutboxYourActivityFragment reports under 1.
            fragmentCallback.onLoadingUnreadNotificationsCount(0, count);
        }

        // The bus post happens even when no host callback is attached.
        EventBus.getDefault().post(new OutboxUnreadNotificationsEvent(0, count));
    }


    public void onEvent(NotificationCreatedEvent notification) {
        LogUtil.controlledLog("Outbox", "NotificationCreatedEvent");

        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                // Restart the delay so a burst of notifications triggers a single reload
                refreshHandler.removeCallbacks(refreshRunnable);
                // With events at 0 s, 1 s and 2 s, each one cancels the pending run, so a single
                // reload happens at 5 s.
                refreshHandler.postDelayed(refreshRunnable, 3000);
            }
        });
    }

    public void onEvent(final ReminderSent event) {
        LogUtil.controlledLog("Outbox", "ReminderSent");

        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                if (event.isSuccess()) {
                    event.getId();
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof OutboxActivityFragmentCallback) {
            fragmentCallback = (OutboxActivityFragmentCallback) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The host reference is dropped so it is not kept past detach.
        fragmentCallback = null;

        presenter.onDestroy();
    }

    /**
     * The layout must contain the recyclerView, loadingScreen and emptyView ids that setupViews
     * looks up.
     */
    protected int getLayoutId() {
        return R.layout.fragment_outbox_activities;
    }

    public interface OutboxActivityFragmentCallback {
        /**
         * param carries the list tag, 0 or 1, and count is the unread total.
         */
        void onLoadingUnreadNotificationsCount(int param, int count);
    }
}
