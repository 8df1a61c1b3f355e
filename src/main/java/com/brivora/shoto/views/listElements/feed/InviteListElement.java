/*
 * Shows a horizontal strip of contact invite suggestions inside a feed card, each row with an
 * invite button and a dismiss icon. setNotificationData binds the card's NotificationData into
 * inviteListElementDataList, the list the inner InviteListAdapter reads for its count and rows. It
 * binds on the first call, or again after enableForceReload sets the one-shot forceBindData flag.
 * Dismissing a row saves the contact's next available date on a background task and removes the
 * row, and the whole card is hidden and removed once the list empties. Inviting calls
 * SyncAPI.inviteUser and, on success, marks the row invited and half a second later saves the next
 * available date while keeping the row.
 */
package com.brivora.shoto.views.listElements.feed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.data.NotificationData;
import com.brivora.shoto.interfaces.CustomNotificationInterface;
import com.brivora.shoto.interfaces.InviteUserCallback;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.OpenMeSectionEvent;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.InvitedUser;
import com.brivora.shoto.pojo.InviteListElementData;
import com.brivora.shoto.threads.queues.executors.ListElementExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.viewHolder.InviteElement;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements CustomNotificationInterface so the feed can ask for a rebind through
 * enableForceReload.
 */
public class InviteListElement extends FeedElement implements CustomNotificationInterface {

    BaseRecyclerView recyclerView;
    /**
     * Shared by the adapter and the invite callbacks. Rows are found again with indexOf on this
     * list, so its contents decide positions.
     */
    ArrayList<InviteListElementData> inviteListElementDataList = new ArrayList<>();
    InviteListAdapter inviteListAdapter;
    BaseTextView tvHeader;
    BaseTextView tvViewAll;
    /**
     * Built once in setupElements and posted again on every View all tap.
     */
    OpenMeSectionEvent event;
    /**
     * One-shot flag: set by enableForceReload and used up by the next setNotificationData call,
     * which then overwrites data already bound.
     */
    boolean forceBindData = false;
    ViewGroup container;

    protected InviteListElement(View rootView) {
        super(rootView);
    }

    public static InviteListElement init(Context context) {
        // Inflated with a null parent, so the root element's layout params from the XML are not
        // applied here.
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_feed_invite_list, null);
        return new InviteListElement(view);
    }

    @Override
    protected void setupElements(View rootView) {
        super.setupElements(rootView);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        tvHeader = rootView.findViewById(R.id.tv_header);
        // Horizontal and not reversed, so suggestions scroll sideways inside the vertical feed.
        recyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false));
        tvViewAll = rootView.findViewById(R.id.tv_view_all);
        inviteListAdapter = new InviteListAdapter();
        recyclerView.setAdapter(inviteListAdapter);
        container = rootView.findViewById(R.id.container);
        container.setBackgroundColor(Util.getColor(R.color.white));
        tvHeader.setText(Util.getString(R.string.invite_your_friends));
        // Keeps the inner strip out of the parent's nested scrolling.
        recyclerView.setNestedScrollingEnabled(false);
        event = new OpenMeSectionEvent();
        tvViewAll.setOnClickListener((clickedView) -> {
            EventBus.getDefault().post(event);
            AnalyticsLib.track("InviteTaks_ViewAll");
        });
    }

    @Override
    public void setNotificationData(NotificationData notificationData) {
        // Without a forced reload only the first data set is bound, and later calls are ignored
        // until enableForceReload runs.
        if(this.notificationData == null || forceBindData) {
            this.notificationData = notificationData;
            // The backing list is replaced together with the adapter refresh, posted to the
            // recycler view's queue, 400 ms later.
            recyclerView.postDelayed(() -> {
                // Cleared and refilled in place, so the adapter and any pending invite callbacks
                // keep working on the same list object.
                inviteListElementDataList.clear();
                inviteListElementDataList.addAll(notificationData.getInviteListElementData());
                inviteListAdapter.notifyDataSetChanged();
            }, 400);
            // Reset after binding, so each enableForceReload call allows exactly one extra rebind.
            if(forceBindData)
                forceBindData = false;
        }
    }

    /**
     * Runs on the list element executor, off the UI thread. It stamps the contact with TimeUtil's
     * next available date, sets manualDismiss to 1 and saves the contact.
     */
    void updateNextAvailableDate(@NonNull Contact contact) {
        new VoidTask() {
            @Override
            protected Void doInBackground(Void... voids) {
                String nextAvailableDate = TimeUtil.getNextAvailableDate(false);
                contact.setNextAvailableDate(nextAvailableDate);
                contact.manualDismiss = 1;
                contact.save();
                return null;
            }
        }.executeOnExecutor(ListElementExecutor.getExecutor());
    }

    @Override
    public void enableForceReload() {
        forceBindData = true;
    }

    public class InviteListAdapter extends RecyclerView.Adapter {

        RecyclerView recyclerView;

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // RecyclerView requires attachToRoot to be false here; the inflated row is wrapped in
            // an InviteElement holder.
            return new InviteElement(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_invite_suggestion, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            InviteElement holderElement = (InviteElement) holder;
            // Holders are reused across positions, so earlier state is cleared before binding.
            holderElement.resetElement();
            InviteListElementData data = inviteListElementDataList.get(position);
            holderElement.setData(data.getContact());
            // Each branch sets the text, background and text color, so a reused holder never keeps
            // the style of its previous row.
            if(data.isInvited()) {
                holderElement.getActionButton().setText(Util.getString(R.string.invited));
                holderElement.getActionButton().setBackgroundResource(R.drawable.disable_action_button_bg);
                holderElement.getActionButton().setTextColor(Util.getColor(R.color.white));
            } else {
                holderElement.getActionButton().setText(Util.getString(R.string.invite));
                holderElement.getActionButton().setBackgroundResource(R.drawable.white_rect_round_corner);
                holderElement.getActionButton().setTextColor(Util.getColor(R.color.blue_bg));
            }

            holderElement.getImageClose().setOnClickListener((clickedView) -> {
                // Passes remove=true, so the row is dropped as well as stamped with the next
                // available date.
                removeInnerListItem(true, position);
                AnalyticsLib.track("InviteTask_DismissContact");
            });

            holderElement.getActionButton().setOnClickListener(clickedView -> {
                // A tap on a row already invited does nothing.
                if(data.isInvited())
                    return;
                sendSmsInvite(holderElement, position);
                AnalyticsLib.track("InviteTask_InviteCTA");
            });

        }

        @Override
        public int getItemCount() {
            return inviteListElementDataList.size();
        }

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            // Keeps the attached RecyclerView in the adapter's own field, separate from the outer
            // recyclerView field.
            this.recyclerView = recyclerView;
        }

        /**
         * Always saves the contact's next available date in the background, and only with
         * remove=true also drops the row and refreshes. Example: with one row left, dismissing it
         * empties the list, hides itemView and calls removeItem to take the card out of the feed.
         */
        public void removeInnerListItem(boolean remove, int index) {
            InviteListElementData data = inviteListElementDataList.get(index);
            updateNextAvailableDate(data.getContact());
            if(remove) {
                inviteListElementDataList.remove(index);
                notifyDataSetChanged();

                if (inviteListElementDataList.size() == 0) {
                    itemView.setVisibility(View.GONE);
                    removeItem();
                }
            }
        }

        public void sendSmsInvite(InviteElement holderElement, int index) {
            List<InvitedUser> invitedUserList = new ArrayList<>();
            final InviteListElementData data = inviteListElementDataList.get(index);
            final Contact contact = data.getContact();

            // The list holds exactly one user, built from the tapped contact, so the size check
            // passes and the analytics count is 1.
            invitedUserList.add(InvitedUser.createFromContact(contact));
             if(invitedUserList.size() > 0) {
                 holderElement.setInvited(false);
                // send the invite request for the contact
                SyncAPI.inviteUser(invitedUserList, null, true, new InviteUserCallback() {
                    @Override
                    public void gotResponse(JSONObject result) {
                        Toast.makeText(itemView.getContext(), Util.getString(R.string.invite_sent), Toast.LENGTH_SHORT).show();
                        data.setInvited(true);
                        // The row may have moved or been dismissed while the request was in
                        // flight. The holder is updated only if the data is still listed and the
                        // holder is still bound to that same position.
                        int current = inviteListElementDataList.indexOf(data);
                        if(current >= 0 && current == holderElement.getAdapterPosition())
                            holderElement.setInvited(true);
                        // After 500 ms the row is looked up again by identity, and remove=false
                        // keeps it on screen while its contact is stamped.
                        ThreadUtil.postToUiThreadDelayed(() -> {
                            int latest = inviteListElementDataList.indexOf(data);
                            if(latest >= 0)
                                removeInnerListItem(false, latest);
                        }, 500);
                    }

                    @Override
                    public void onFailure() {
                        // On failure the row goes back to not invited, so it can be tapped again.
                        data.setInvited(false);
                        holderElement.setInvited(false);
                    }
                });

                // Tracked as soon as the request is sent, not when its result arrives.
                AnalyticsLib.track("invitetap",new EventProperties("usercount",invitedUserList.size()));

            }
        }
    }
}
