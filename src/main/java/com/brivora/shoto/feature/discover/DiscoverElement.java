package com.brivora.shoto.feature.discover;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.adapters.lists.data.NotificationData;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.discover.StartAnimationEvent;
import com.brivora.shoto.views.listElements.feed.FeedElement;

/**
 * Feed card that pages through the five DiscoverView cards. The card that settles in view gets a
 * StartAnimationEvent with its position, so it plays and the others stop.
 */
public class DiscoverElement extends FeedElement {

    static final int CARD_COUNT = 5;

    private final RecyclerView pager;

    protected DiscoverElement(RecyclerView pager) {
        super(pager);
        this.pager = pager;
    }

    public static DiscoverElement init(Context context) {
        RecyclerView pager = new RecyclerView(context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        pager.setLayoutManager(layoutManager);
        new PagerSnapHelper().attachToRecyclerView(pager);
        pager.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                DiscoverView view = new DiscoverView(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ((DiscoverView) holder.itemView).initView(position);
            }

            @Override
            public int getItemCount() {
                return CARD_COUNT;
            }
        });
        pager.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int position = layoutManager.findFirstCompletelyVisibleItemPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        EventBus.getDefault().post(new StartAnimationEvent(position));
                    }
                }
            }
        });
        return new DiscoverElement(pager);
    }

    /**
     * The card carries no notification: binding only restarts the card in view.
     */
    @Override
    public void setNotificationData(NotificationData data) {
        pager.post(() -> {
            int position = ((LinearLayoutManager) pager.getLayoutManager()).findFirstVisibleItemPosition();
            EventBus.getDefault().post(new StartAnimationEvent(Math.max(position, 0)));
        });
    }
}
