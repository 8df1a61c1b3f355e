/*
 * Flattens grouped friend lists into one RecyclerView list of section header strings, row objects,
 * Integer divider markers and one null placeholder row, then binds each entry to a header, action
 * row or plain divider view. setData stores the caller's lists and maps, setupItems rebuilds
 * itemsList from them, and getItemViewType picks a type from each entry's class and from which
 * section list holds it. Selection lives in selectedMatches, the set the caller passes in: a row
 * toggle adds or removes one entry and refreshes the nearest header, while a header toggle selects
 * or clears a whole section and rebinds everything. Member and contributor rows read ownerId and
 * the envelope to decide on the admin button, so setOwnerId and setEnvelope should run before
 * binding.
 */
package com.brivora.shoto.adapters.lists.friends;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.ToggleImageCallback;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SoundHelper;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.util.ReminderUtil;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.views.FriendShareActionView;
import com.brivora.shoto.views.FriendShareHeaderView;
import com.brivora.shoto.views.PhotosShareElementFriend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FriendsShareAdapter extends RecyclerView.Adapter<FriendsShareAdapter.ViewHolder> {

    /**
     * Type codes returned by getItemViewType; VIEW_TYPE_DIVIDER is also added to itemsList as a
     * boxed Integer marker, which getItemViewType recognises by its class, not its value.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_NEW_MATCH = 1;
    private static final int VIEW_TYPE_CONTRIBUTOR = 2;
    private static final int VIEW_TYPE_MEMBER = 3;
    private static final int VIEW_TYPE_OLD_MATCH = 4;
    private static final int VIEW_TYPE_DIVIDER = 5;

    /**
     * When true, member rows skip the remind action and old-match rows get no toggle.
     */
    boolean isEnvelope = false;
    /**
     * Compared against each Friend's otherId to decide which row gets the admin button; setOwnerId
     * replaces it.
     */
    private String ownerId = "";
    private Envelope envelope;
    /**
     * getItemViewType classifies a row by which of these lists contains it, checked in the order
     * new matches, contributors, members, old matches, so an entry held by several lists takes the
     * first.
     */
    List<Object> contributors = new ArrayList<>();
    List<Object> members = new ArrayList<>();
    List<Object> oldMatches = new ArrayList<Object>();
    List<Object> newMatches = new ArrayList<Object>();
    HashArrayList<String, Object> hashList = new HashArrayList<>();
    List<Object> itemsList = new ArrayList<Object>();
    Set<String> viewerIds;
    private PhotosShareElementFriend.OnRequestListener onRequestListener;
    /**
     * Shared with the caller: toggles add and remove entries in this same set object, so the
     * caller sees the selection directly.
     */
    Set<Object> selectedMatches = new HashSet<>();
    /**
     * Keyed by a member's otherId; a remind tap does nothing unless that id is a key here.
     */
    Map<String, String> memberToNotificationIdMap = new HashMap<String, String>();
    /**
     * Keyed by otherId; a positive count adds a matched-photos subtitle to match rows.
     */
    Map<String, Integer> otherIdToCountMap = new HashMap<>();
    /**
     * Keyed by otherId; a missing or null entry counts as expired in bindMember.
     */
    Map<String, Boolean> requestExpiredMap = new HashMap<>();

    public FriendsShareAdapter(PhotosShareElementFriend.OnRequestListener listener) {
        onRequestListener = listener;
    }


    /**
     * Only selectedMatches is replaced by an empty set when null; the other maps are stored as
     * given and read during binding. All fields are assigned before setupItems so that the rebuilt
     * list and the section lists agree when notifyDataSetChanged rebinds rows.
     */
    public void setData(HashArrayList<String, Object> hashList, Set<Object> selectedMatches,
                        Map<String, String> memberToNotificationIdMap, Set<String> viewerIds,
                        boolean isEnvelope, Map<String, Integer> otherIdToCountMap,
                        Map<String, Boolean> requestExpiredMap ) {
        this.hashList = hashList;
        this.isEnvelope = isEnvelope;
        this.selectedMatches = selectedMatches;
        this.viewerIds = viewerIds;
        this.otherIdToCountMap = otherIdToCountMap;
        if (this.selectedMatches == null) this.selectedMatches = new HashSet<Object>();
        this.requestExpiredMap = requestExpiredMap;
        this.memberToNotificationIdMap = memberToNotificationIdMap;
        newMatches = hashList.safeGet("NEW MATCHES");
        contributors = hashList.safeGet("CONTRIBUTORS");
        members = hashList.safeGet("MEMBERS");
        oldMatches = hashList.safeGet("OLD MATCHES");
        setupItems();
        notifyDataSetChanged();
    }

    protected void setupItems() {
        itemsList.clear();
        // With no groups at all the list stays empty, so neither the MEMBERS header nor the
        // placeholder row appears.
        if (hashList == null || hashList.isEmpty()) return;

        // Example: two new matches, no contributors, three members and one old match give NEW
        // MATCHES, n1, n2, MEMBERS, null, m1, m2, m3, divider, OLD MATCHES, o1, which is eleven
        // entries.
        List<Object> newMatches = hashList.get("NEW MATCHES");
        List<Object> contributors = hashList.get("CONTRIBUTORS");
        List<Object> members = hashList.get("MEMBERS");
        List<Object> oldMatches = hashList.get("OLD MATCHES");

        boolean hasNewMatches = newMatches != null && !newMatches.isEmpty();
        boolean hasContributors = contributors != null && !contributors.isEmpty();
        boolean hasMembers = members != null && !members.isEmpty();
        boolean hasOldMatches = oldMatches != null && !oldMatches.isEmpty();


        if (hasNewMatches) {
            itemsList.add("NEW MATCHES");
            for (Object match : newMatches) {
                itemsList.add(match);
            }
        }

        if (hasContributors) {
            itemsList.add("CONTRIBUTORS");
            for (Object contributor : contributors) {
                itemsList.add(contributor);
            }
        }

        // This divider separates the contributors from the MEMBERS header that always follows
        // them.
        if (hasContributors) {
            itemsList.add(VIEW_TYPE_DIVIDER);
        }

        // The MEMBERS header is always present
        itemsList.add("MEMBERS");

        // A null entry is bound as a member row without a friend
        itemsList.add(null);

        // Adding all items for existing members
        if (hasMembers) {
            for (Object member : members) {
                itemsList.add(member);
            }
        }

        // The divider between members and old matches appears only when both sections have
        // entries.
        if (hasMembers && hasOldMatches) {
            itemsList.add(VIEW_TYPE_DIVIDER);
        }

        if (hasOldMatches) {
            itemsList.add("OLD MATCHES");
            for (Object oldMatch : oldMatches) {
                itemsList.add(oldMatch);
            }
        }
    }

    protected Object getData(int position) { return itemsList.get(position); }

    @Override
    public int getItemViewType(int position) {
        // A null entry, the placeholder after MEMBERS, keeps this default and is bound as a member
        // row.
        int viewType = VIEW_TYPE_MEMBER;

        Object object = itemsList.get(position);
        if (object != null) {
            // Class checks come first, so marker Integers and header Strings are never looked up
            // in the section lists; an object found in none of the lists is drawn as a divider.
            if (object instanceof Integer) viewType = VIEW_TYPE_DIVIDER;
            else if (object instanceof String) viewType = VIEW_TYPE_HEADER;
            else if (newMatches.contains(object)) viewType = VIEW_TYPE_NEW_MATCH;
            else if (contributors.contains(object)) viewType = VIEW_TYPE_CONTRIBUTOR;
            else if (members.contains(object)) viewType = VIEW_TYPE_MEMBER;
            else if (oldMatches.contains(object)) viewType = VIEW_TYPE_OLD_MATCH;
            else viewType = VIEW_TYPE_DIVIDER;
        }
        return viewType;
    }

    @Override
    public int getItemCount() {
        return itemsList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder viewHolder = null;
        if(viewType == VIEW_TYPE_HEADER){
            FriendShareHeaderView header = new FriendShareHeaderView(parent.getContext());
            // Each branch passes a variable of a declared subtype, so Java picks the matching
            // ViewHolder constructor and only that one view field is set.
            viewHolder = new ViewHolder(header);
        }else if(viewType == VIEW_TYPE_NEW_MATCH){
            FriendShareActionView friends = new FriendShareActionView(parent.getContext(),
                    onRequestListener, 1);
            viewHolder = new ViewHolder(friends);
        } else if (viewType == VIEW_TYPE_CONTRIBUTOR) {
            FriendShareActionView friends = new FriendShareActionView(parent.getContext(),
                    onRequestListener, 2);
            viewHolder = new ViewHolder(friends);
        }else if(viewType == VIEW_TYPE_MEMBER){
            FriendShareActionView friends = new FriendShareActionView(parent.getContext(),
                    onRequestListener, 1);
            viewHolder = new ViewHolder(friends);
        }else if(viewType == VIEW_TYPE_OLD_MATCH){
            FriendShareActionView friends = new FriendShareActionView(parent.getContext(),
                    onRequestListener, 1);
            viewHolder = new ViewHolder(friends);
        }else if(viewType == VIEW_TYPE_DIVIDER) {
            // Dividers are plain views 1dp tall, inset 20dp on each side, with 10dp above and
            // below.
            View divider = new View(parent.getContext());
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT);
            lp.height = Util.dpToPx(1);
            lp.leftMargin = Util.dpToPx(20);
            lp.rightMargin = Util.dpToPx(20);
            lp.topMargin = Util.dpToPx(10);
            lp.bottomMargin = Util.dpToPx(10);
            divider.setLayoutParams(lp);
            divider.setBackgroundColor(Util.getColor(R.color.shadow_black10));
            viewHolder = new ViewHolder(divider);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Binding dispatches on the same type getItemViewType reports, so each bind method
        // receives the view class that onCreateViewHolder built for that type.
        final Object data = getData(position);
        int viewType = getItemViewType(position);
        if(viewType == VIEW_TYPE_HEADER){
            bindHeader(holder.getHeader(), (String)data);
        }else if(viewType == VIEW_TYPE_NEW_MATCH){
            bindNewMatch(holder.getContributor(), data, position);
        } else if(viewType == VIEW_TYPE_CONTRIBUTOR){
            bindContributor(holder.getContributor(), data);
        }else if(viewType == VIEW_TYPE_MEMBER){
            bindMember(holder.getContributor(), data);
        }else if(viewType == VIEW_TYPE_OLD_MATCH) {
            bindOldMatch(holder.getContributor(), data, position);
        } else if(viewType == VIEW_TYPE_DIVIDER) {
            View divider = holder.getDivider();
        }
    }

    private void bindHeader(final FriendShareHeaderView header, String data){
        // A recycled header may still carry a toggle and click listener from a match section, so
        // both are cleared before deciding whether this title needs them.
        header.hideToggler();
        header.setOnClickListener(null);
        if(data.equals("NEW MATCHES") ||
                data.equals("OLD MATCHES")){
            header.setTitle(data);
            header.showToggler();
            List<Object> checkList = null;
            if (data.equals("NEW MATCHES")) checkList = newMatches;
            else if (data.equals("OLD MATCHES")) checkList = oldMatches;
            // The header toggle starts checked only when every Friend in its section is already
            // selected.
            header.setToggleState(isSelectedAll(checkList));
            final List<Object> finalDatas = checkList;
            header.setToggleListener(new ToggleImageCallback() {
                @Override
                public void onToggle(Boolean checked) {
                    // Checking adds only Friend entries, while unchecking removes every entry of
                    // the section; notifyDataSetChanged then rebinds the rows so their toggles
                    // follow the header.
                    if (checked) {
                        /* Only Friend entries get selected */
                        for (Object o : finalDatas) {
                            if (o instanceof Friend) {
                                selectedMatches.add(o);
                            }
                        }
                    } else {
                        selectedMatches.removeAll(finalDatas);
                    }
                    notifyDataSetChanged();
                }
            });

            header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping anywhere on the header flips the toggle, which runs the listener
                    // above.
                    header.toggle();
                }
            });
        } else {
            header.setTitle(data);
        }
    }

    /**
     * Non-Friend entries are ignored, so an empty section or one without Friend entries counts as
     * fully selected; false comes only from a null selectedMatches, which setData prevents.
     */
    private boolean isSelectedAll(List<Object> datas) {
        if (selectedMatches != null) {
            for (Object object : datas) {
                if (object instanceof Friend)
                    if (!selectedMatches.contains(object)) return false;
            }
            return true;
        }
        return false;
    }

    private boolean isSelected(Object data) {
        return selectedMatches != null && selectedMatches.contains(data);
    }

    /**
     * Contributor rows never show a toggle or request button; only the row whose otherId equals
     * ownerId gets the admin button, and unlike in bindMember it is not given the envelope.
     */
    private void bindContributor(FriendShareActionView item, Object data){
        item.bindData(data);
        item.setInitialViewState(false);
        item.hideRequestedButton();
        if (data instanceof Friend) {
            String otherId = ((Friend)data).otherId;
            if (otherId.equals(ownerId)) {
                item.showAdminButton();
            }
        }
    }

    /**
     * position is captured at bind time and used later by the toggle to find this section's
     * header.
     */
    private void bindNewMatch(final FriendShareActionView item, final Object data, final int position){
        item.bindData(data);
        item.setInitialViewState(false);
        item.showToggler();
        item.setToggleState(isSelected(data));
        item.setToggleListener(new ToggleImageCallback() {
            @Override
            public void onToggle(Boolean checked) {
                if (checked) selectedMatches.add(data);
                else selectedMatches.remove(data);
                // Refreshing the header lets its select-all toggle follow this row; for example,
                // selecting the last unselected new match turns the NEW MATCHES toggle on.
                notifyHeaderItemChanged(position);
            }
        });
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.toggle();
            }
        });
        item.hideRequestedButton();
        // The subtitle is set only for a Friend with a positive count; a count of 3 gives "3 "
        // followed by the localized subtitle string.
        Integer matchCount = data instanceof Friend ? otherIdToCountMap.get(((Friend)data).otherId) : null;
        if (data instanceof Friend && matchCount != null && matchCount > 0) {
            item.setSubtitle(matchCount + " " + Util.getString(R.string.members_screen_new_matched_photos_subtitle));
        }
    }

    private void bindMember(final FriendShareActionView item, final Object data){
        // Defaults to expired for the null placeholder and for Friends missing from
        // requestExpiredMap.
        Boolean requestExpired = true;
        if (data != null && data instanceof Friend) {
            requestExpired = requestExpiredMap.get(((Friend)data).otherId);
        }
        if (requestExpired == null) requestExpired = true;
        item.bindData(data);
        item.setInitialViewState(false);
        /*
         * Outside envelopes, members who are not among the viewers
         * get a remind action while their request is expired
         **/
        if (!isEnvelope && data != null && !viewerIds.contains(((Friend)data).otherId)) {
            // An expired request offers a reminder; otherwise the row is shown as done.
            if (requestExpired) {
                item.setupRemindAction();
                item.setButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String contributorId = ((Friend)data).otherId;
                        // The reminder needs this member's notification id; without it the tap has
                        // no effect and the button does not enter its loading state.
                        if (memberToNotificationIdMap.containsKey(contributorId)) {
                            item.startButtonLoading();
                            SoundHelper.getInstance().playTap();
                            // The tap sound and analytics event follow right after the request is
                            // started, without waiting for the reminder's result.
                            ReminderUtil.sendReminder(null,
                                    memberToNotificationIdMap.get(contributorId),
                                    contributorId, "",
                                    new ReminderUtil.ReminderCallback() {
                                        @Override
                                        public void onRemind(boolean success) { }
                                    });
                            AnalyticsLib.track("Album match shared remind");
                        }
                    }
                });
            } else {
                item.setupDone();
            }
        } else {
            // Envelope members, viewers and the placeholder row show no request button; the
            // placeholder gets the envelope and admin button only when ownerId is the current
            // user's id.
            item.hideRequestedButton();
            if (data == null && ownerId.equals(Constants.user_id())) {
                item.setEnvelope(envelope);
                item.showAdminButton();
            }
        }


        // Independently of the branches above, the owner's own row gets the envelope and admin
        // button.
        if (data instanceof Friend) {
            String otherId = ((Friend)data).otherId;
            if (otherId.equals(ownerId)) {
                item.setEnvelope(envelope);
                item.showAdminButton();
            }
        }
    }

    /**
     * Inside envelopes old matches are display-only; elsewhere they toggle and show subtitles in
     * the same way as new matches.
     */
    private void bindOldMatch(final FriendShareActionView item, final Object data, final int position){
        item.bindData(data);
        item.setInitialViewState(false);
        item.hideRequestedButton();
        if (!isEnvelope) {
            item.showToggler();
            item.setToggleState(isSelected(data));
            item.setToggleListener(new ToggleImageCallback() {
                @Override
                public void onToggle(Boolean checked) {
                    if (checked) selectedMatches.add(data);
                    else selectedMatches.remove(data);
                    notifyHeaderItemChanged(position);
                }
            });
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.toggle();
                }
            });
            Integer matchCount = data instanceof Friend ? otherIdToCountMap.get(((Friend)data).otherId) : null;
            if (data instanceof Friend && matchCount != null && matchCount > 0) {
                item.setSubtitle(matchCount + " " + Util.getString(R.string.members_screen_new_matched_photos_subtitle));
            }
        }
    }




    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    /**
     * Returns the adapter's own list, so changes made through it alter what is shown without any
     * notify call.
     */
    public List<Object> getItemsList() {
        return itemsList;
    }

    public void setEnvelope(Envelope envelope) {
        this.envelope = envelope;
    }

    public Map<String, Boolean> getRequestExpiredMap() {
        return requestExpiredMap;
    }

    /**
     * Only replaces the map; rows read it the next time they are bound.
     */
    public void setRequestExpiredMap(Map<String, Boolean> requestExpiredMap) {
        this.requestExpiredMap = requestExpiredMap;
    }

    /**
     * Given the position of a clicked item, notifies any updates to its
     * Header of itemList (e.g "OLD MATCHES" or "NEW MATCHES")
     */
    protected void notifyHeaderItemChanged(int position) {
        // Example: with NEW MATCHES, n1, n2 at positions 0 to 2, a toggle at position 2 scans back
        // past n2 and n1 to the String at 0 and refreshes that row. A position before any header
        // leaves -1 and nothing is notified.
        int headerPosition = -1;
        for (int i = position; i >= 0; i--) {
            if (itemsList.get(i) instanceof String) {
                headerPosition = i;
                break;
            }
        }
        if (headerPosition > -1) {
            notifyItemChanged(headerPosition);
        }
    }

    /**
     * Each constructor fills one of the three view fields, chosen by the declared type of its
     * argument; the other two getters return null, so callers must ask for the field that matches
     * the row type.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        private FriendShareHeaderView header;
        private FriendShareActionView contributor;
        private View divider;

        public ViewHolder(FriendShareHeaderView itemView) {
            super(itemView);
            header = itemView;
        }

        public ViewHolder(FriendShareActionView itemView) {
            super(itemView);
            contributor = itemView;
        }

        public ViewHolder(View itemView) {
            super(itemView);
            divider = itemView;
        }

        public FriendShareHeaderView getHeader() {
            return header;
        }

        public void setHeader(FriendShareHeaderView header) {
            this.header = header;
        }

        public FriendShareActionView getContributor() {
            return contributor;
        }

        public void setContributor(FriendShareActionView contributor) {
            this.contributor = contributor;
        }

        public View getDivider() {
            return divider;
        }

        public void setDivider(View divider) {
            this.divider = divider;
        }
    }
}
