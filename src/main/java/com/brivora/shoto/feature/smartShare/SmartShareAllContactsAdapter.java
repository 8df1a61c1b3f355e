/*
 * Backs a sectioned share list in which positionList mixes Model rows (Friend or Contact) with
 * header entries (Integer section codes or HeaderModel objects), and keeps the chosen rows in
 * selectedList. Tapping a row toggles it, redraws its tick and the nearest header, then reports
 * the whole selection through ISmallContactsAdapter. Tapping a HeaderModel toggle selects or
 * clears every row up to the next HeaderModel, based on the all-selected flag stored on that
 * header at bind time. Search text only bolds the matching part of each name.
 */
package com.brivora.shoto.feature.smartShare;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.activeandroid.util.Log;
import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.stickyheaders.exposed.StickyHeaderHandler;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.pojo.HeaderModel;
import com.brivora.shoto.viewHolder.AllFriendsViewHolder;
import com.brivora.shoto.viewHolder.HeaderViewHolder;
import com.brivora.shoto.views.ToggleListHeaderViewNew;
import com.brivora.shoto.views.images.ToggleShareAvatarIconView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SmartShareAllContactsAdapter extends RecyclerView.Adapter implements StickyHeaderHandler {
    /**
     * Section codes carried by Integer entries in positionList; setHeaderText maps each one to its
     * title, and any other value gives an empty title.
     */
    public static final int TYPE_RECENT = 0;
    public static final int TYPE_SHOTO_FRIENDS = 1;
    public static final int TYPE_CONTACTS = 2;
    public static final int TYPE_SUGGESTION = 3;
    /**
     * Values returned by getItemViewType: any Model entry is a friend row, and every other entry,
     * whatever its class, is treated as a header.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_FRIEND = 1;

    public void setPositionList(List<Object> positionList) {
        this.positionList = positionList;
    }

    /**
     * Rows and headers in display order; the item count, view types and section ranges all come
     * from this list.
     */
    protected List<Object> positionList = new ArrayList<>();
    /**
     * Selected Model rows, newest first. setSelectedList can replace it with a list owned by the
     * caller, which then sees every change made here.
     */
    protected List<Object> selectedList = new ArrayList<>();

    public interface ISmallContactsAdapter {
        void onItemCLick(List<Object> selectedList, boolean isHeaderSelection);
    }

    protected ISmallContactsAdapter iSmallContactsAdapter;
    private String searchText = "";
    /**
     * A single bold span instance, reused for every highlighted name.
     */
    StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);

    private boolean isInSearchMode = false;

    @Override
    public int getItemViewType(int pos) {
        if (positionList.get(pos) instanceof Model) {
            return 1;
        }
        return 0;
    }

    @Override
    public int getItemCount() {
        return positionList.size();
    }

    @Override
    public List<?> getAdapterData() {
        return positionList;
    }

    /**
     * Only view types 0 and 1 ever occur, so one of the two branches builds the holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                ToggleListHeaderViewNew toggleListHeaderViewNew = new ToggleListHeaderViewNew(parent.getContext());
                HeaderViewHolder vh = getHeader(toggleListHeaderViewNew);
                holder = vh;
                break;
            case VIEW_TYPE_FRIEND:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_smart_share_long, null);
                AllFriendsViewHolder viewHolder = new AllFriendsViewHolder(view);
                holder = viewHolder;
                break;
        }
        return holder;
    }

    protected HeaderViewHolder getHeader(ToggleListHeaderViewNew toggleListHeaderViewNew) {
        return new HeaderViewHolder(toggleListHeaderViewNew);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = holder.getItemViewType();
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                bindHeaderView((HeaderViewHolder) holder, position);
                break;
            case VIEW_TYPE_FRIEND:
                bindFriendView((AllFriendsViewHolder) holder, position);
                break;
        }
    }

    /**
     * Binds a Friend or Contact row: the avatar, the name with the search match in bold, the tick
     * taken from selectedList membership, and a click handler. A tap on the avatar is forwarded to
     * the row, so both behave alike.
     */
    protected void bindFriendView(final AllFriendsViewHolder holder, final int position) {

        ToggleShareAvatarIconView avatar = holder.getAvatar();

        Model model = (Model) positionList.get(position);
        if (model instanceof Friend) {
            Friend friend = (Friend) model;
            avatar.setFriend(friend, false);
            String name = friend.getFancyName();
            SpannableString spannableString = new SpannableString(name);
            // The match is found case-insensitively, and an empty search text gives start 0 and a
            // zero-length range. The indices come from lowercased strings, whose length can differ
            // from the name, so the end is checked against name.length().
            int start = name.toLowerCase().indexOf(searchText.toLowerCase());
            if (start >= 0 && start + searchText.length() <= name.length()) {
                spannableString.setSpan(styleSpan, start, start + searchText.length(), 0);
            }
            holder.getName().setText(spannableString);
        } else if (model instanceof Contact) {
            Contact contact = (Contact) model;
            avatar.setContact(contact);
            String name = contact.getFancyName();
            SpannableString spannableString = new SpannableString(name);
            int start = name.toLowerCase().indexOf(searchText.toLowerCase());
            // Here the end is not checked first; an out-of-range end throws
            // IndexOutOfBoundsException, which is caught, so the name is shown without bold.
            if (start >= 0) {
                try {
                    spannableString.setSpan(styleSpan, start, start + searchText.length(), 0);
                } catch (IndexOutOfBoundsException e) {

                }
            }
            holder.getName().setText(spannableString);

        }
        holder.getName().setTextColor(Util.getColor(R.color.text_gray4));
        holder.getAvatar().getTitle().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        avatar.setOnClickListener(v -> {
            holder.itemView.performClick();
        });
        // Set on every bind because a recycled holder may still show another row's tick.
        holder.getImageViewTick().setImageResource(selectedList.contains(model) ? R.drawable.seleced_blue : R.drawable.un_seleced_blue);
        holder.itemView.setOnClickListener(v -> handleFriendViewOnClick(holder, model, position, isInSearchMode));
    }

    /**
     * Toggles one row. Adding inserts at index 0, so selecting A and then B gives [B, A]. Outside
     * search mode the section header is rebound so its toggle matches the new selection. The
     * callback always receives the full list with isHeaderSelection false.
     */
    protected void handleFriendViewOnClick(AllFriendsViewHolder holder, Model model, int position, boolean isInSearchMode) {
        if (selectedList.contains(model)) {
            selectedList.remove(model);
            holder.getImageViewTick().setImageResource(R.drawable.un_seleced_blue);
            if (!isInSearchMode)
                notifyHeaderItemChanged(position);
        } else {
            selectedList.add(0, model);
            holder.getImageViewTick().setImageResource(R.drawable.seleced_blue);
            if (!isInSearchMode)
                notifyHeaderItemChanged(position);
            AnalyticsLib.track("s_contactselected");
        }
        if (iSmallContactsAdapter != null) {
            iSmallContactsAdapter.onItemCLick(selectedList, false);
        }
    }

    /**
     * Returns the title for an Integer section code. The recent, contacts and suggestion titles
     * are upper-cased, while the friends title is used as stored.
     */
    private String setHeaderText(int itemType) {
        String text = "";
        switch (itemType) {
            case TYPE_RECENT:
                text = Util.getString(R.string.share_big_view_header_recents).toUpperCase();
                break;
            case TYPE_SHOTO_FRIENDS:
                text = Util.getString(R.string.shoto_friends);
                break;
            case TYPE_CONTACTS:
                text = Util.getString(R.string.share_big_view_header_contacts).toUpperCase();
                break;
            case TYPE_SUGGESTION:
                text = Util.getString(R.string.suggested_friends).toUpperCase();
                break;
        }
        return text;
    }

    /**
     * Scans from pos to the next HeaderModel, or to the end, and reports whether every Model in
     * that span is selected. A span with no Model rows counts as all selected, and Integer headers
     * do not end the scan. For example, [H, a, b, H2] with only a selected and pos 1 gives false.
     */
    private boolean allModelSelected(int pos) {
        for (int i = pos; i <= (positionList.size() - 1); i++) {
            Object obj = positionList.get(i);
            if (obj instanceof HeaderModel) {
                return true;
            }
            if (obj instanceof Model) {
                if (!selectedList.contains(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Integer section codes get a fixed title, while HeaderModel entries get a count and a
     * select-all toggle that acts on their rows.
     */
    protected void bindHeaderView(final HeaderViewHolder holder, final int position) {
        Object obj = positionList.get(position);

        if (obj instanceof Integer) {
            bindHeaderViewForInteger((Integer) obj, holder, position);
        } else if (obj instanceof HeaderModel) {
            bindHeaderViewForHeaderModel((HeaderModel) obj, holder, position);
        }
    }

    public void bindHeaderViewForInteger(Integer type, final HeaderViewHolder holder, final int position) {
        type = type == null ? 0 : type;
        holder.toggleListHeaderView.setText(setHeaderText(type));
        holder.toggleListHeaderView.setAllCaps(false);
        holder.toggleListHeaderView.setTitleSize(11);
        holder.toggleListHeaderView.setToggleListener(isSelected -> {

        });
    }

    /**
     * The title is the display text plus the total count, for example "Family (12)", and Locale.US
     * keeps the digits ASCII. The section's all-selected state is computed from the rows after the
     * header and saved on the HeaderModel, because toggleHeaderListItems reads it to choose
     * between clearing and selecting.
     */
    public void bindHeaderViewForHeaderModel(HeaderModel headerModel, final HeaderViewHolder holder, final int position) {

        String headerTxt = headerModel.getDisplayText();
        holder.toggleListHeaderView.setText(String.format(Locale.US, "%s (%d)", headerTxt, headerModel.getTotalCount()));
        holder.toggleListHeaderView.setAllCaps(false);
        holder.toggleListHeaderView.setTitleSize(11);
        boolean isSelected = allModelSelected(position + 1);
        headerModel.setAllSelected(isSelected);
        holder.toggleListHeaderView.setToggleState(isSelected);
        headerModel.getType();
        holder.toggleListHeaderView.setToggleListener(isSelected1 -> {
            toggleHeaderListItems(headerModel, position);
        });
    }

    String TAG = getClass().getSimpleName();

    /**
     * Selects or clears every row between this header and the next HeaderModel, with an exclusive
     * end. For [H0, a, b, H1, c], header 0 gives subList(1, 3) = [a, b]. Header 3 has no later
     * header, so it gives subList(4, 5) = [c].
     */
    public void toggleHeaderListItems(HeaderModel headerModel, int headerPosition) {
        int startPos;
        int lastPos;
        boolean shouldRemove = headerModel.isAllSelected();

        boolean hasNextHeader = false;
        lastPos = (positionList.size() - 1);
        for (int i = headerPosition + 1; i < positionList.size(); i++) {
            Object mObject = positionList.get(i);
            if (mObject instanceof HeaderModel) {
                hasNextHeader = true;
                lastPos = i;
                break;
            }
        }

        startPos = headerPosition + 1;
        // Without a later header, lastPos is the last index, so one is added to make the exclusive
        // end equal to the list size.
        lastPos = hasNextHeader ? lastPos : lastPos + 1;

        Log.d(TAG, "startPos = " + headerPosition + ", last Pos = " + lastPos);
        // If the last bind found every row selected, the section is cleared.
        if (shouldRemove) {
            selectedList.removeAll(positionList.subList(startPos, lastPos));
        } else {
            // Removing first stops already-selected rows from appearing twice once the whole
            // section is prepended.
            selectedList.removeAll(positionList.subList(startPos, lastPos));
            selectedList.addAll(0, positionList.subList(startPos, lastPos));
        }

        // Rebinds the header and its rows so the ticks and the header toggle match selectedList;
        // for header 0 and lastPos 3 that covers positions 0 to 2.
        notifyItemRangeChanged(headerPosition, lastPos - headerPosition);

        // Reports the whole list with isHeaderSelection true.
        if (iSmallContactsAdapter != null) {
            iSmallContactsAdapter.onItemCLick(selectedList, true);
        }
    }

    public void setISmallContactsAdapter(ISmallContactsAdapter iSmallContactsAdapter) {
        this.iSmallContactsAdapter = iSmallContactsAdapter;
    }

    /**
     * Only affects highlighting on later binds; this method does not rebind any rows.
     */
    public void setSearchText(String text) {
        this.searchText = text;
    }

    /**
     * Walks back from pos to the nearest Long or HeaderModel entry and rebinds it. Integer headers
     * are not matched, and if nothing is found no header is notified.
     */
    protected void notifyHeaderItemChanged(int pos) {
        int headerPos = -1;
        for (int i = pos; i >= 0; i--) {
            Object obj = positionList.get(i);
            if (obj instanceof Long) {
                headerPos = i;
                break;
            } else if (obj instanceof HeaderModel) {
                headerPos = i;
                break;
            }
        }
        if (headerPos > -1) {
            notifyItemChanged(headerPos);
        }
    }

    public void setSelectedList(List<Object> parentSelectedList) {
        this.selectedList = parentSelectedList;
    }

    /**
     * In search mode, single-row taps skip the header refresh.
     */
    public void setInSearchMode(boolean isInSearchMode) {
        this.isInSearchMode = isInSearchMode;
    }
}
