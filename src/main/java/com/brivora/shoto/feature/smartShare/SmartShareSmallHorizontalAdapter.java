/*
 * Binds a horizontal list of friends, contacts and logged-in-user items to avatar toggle views,
 * and keeps a multi-selection in selectedList. Tapping an avatar calls performFriendViewSelection.
 * That method flips the item's membership, hands the whole list to the IListener, logs an
 * analytics event and rebinds every row. Each bind then calls setAutoSelection, which shows or
 * hides the border and toggle from that list. The items come from the inherited data field, which
 * both getItemCount and binding read.
 */
package com.brivora.shoto.feature.smartShare;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.LoggedInModel;
import com.brivora.shoto.views.images.ToggleShareAvatarIconView;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.List;

public class SmartShareSmallHorizontalAdapter extends SmallContactsBottomAdapter {

    /**
     * Holds the selected items themselves and matches them with contains and remove, so equals on
     * the item type decides what counts as selected. The same list instance is passed to the
     * listener and is read by TvScrollController when it opens the second screen.
     */
    protected List<Object> selectedList = new ArrayList<>();

    protected IListener iListener;

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_horizontal_smart_share, parent, false));
    }

    @Override
    protected int getLayoutForListItem(){
        return R.layout.list_item_horizontal_smart_share;
    }

    /**
     * Does nothing in this class; onBindViewHolder calls it on the name view after the size and
     * colour are set.
     */
    protected void setFontStyle(BaseTextView baseTextView){

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        final ToggleShareAvatarIconView friendView = viewHolder.getAvatar();
        // The item is captured once, so the click handler and setAutoSelection act on the same
        // object as the type checks below.
        final Object o = data.get(position);
        if (data.get(position) instanceof com.activeandroid.Model) {
            Model model = (Model) data.get(position);
            friendView.setBorderDrawable(ContextCompat.getDrawable(friendView.getContext(), R.drawable.border_blue_empty_circle));
            Drawable d = ContextCompat.getDrawable(friendView.getContext(), R.drawable.ic_done);
            if (d != null) {
                d.setColorFilter(ContextCompat.getColor(friendView.getContext(), R.color.white), PorterDuff.Mode.SRC_IN);
            }
            friendView.setToggleResource(ContextCompat.getDrawable(friendView.getContext(), R.drawable.blue_circle), d);
            if (model instanceof Friend) {
                final Friend friend = (Friend) model;
                friendView.setFriend(friend, false);
                viewHolder.getName().setText(friend.getFancyName());
            } else {
                final Contact contact = (Contact) model;
                friendView.setContact(contact);
                viewHolder.getName().setText(contact.getFancyName());
            }
        } else if (data.get(position) instanceof LoggedInModel) {
            LoggedInModel model = (LoggedInModel) data.get(position);
            friendView.setFriend(null, true);
            viewHolder.getName().setText(model.getName());
        }
        // These calls run for every item type and come after the per-type setup, so the view ends
        // with this border and the seleced_blue toggle with no overlay drawable.
        friendView.setBorderDrawable(ContextCompat.getDrawable(friendView.getContext(), R.drawable.border_blue_empty_circle));
        friendView.setToggleResource(ContextCompat.getDrawable(friendView.getContext(), R.drawable.seleced_blue), null);
        // Called after the toggle resources are set, so the shown state reflects selectedList on
        // every rebind.
        setAutoSelection(o, friendView);
        viewHolder.getName().setTextColor(Util.getColor(R.color.text_color_def));
        viewHolder.getName().setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        viewHolder.getAvatar().getTitle().setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        friendView.setOnClickListener(view -> performFriendViewSelection(o, position, friendView));
        setFontStyle(viewHolder.getName());
        friendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                performFriendViewSelection(o, position, friendView);
            }
        });
        setFontStyle(viewHolder.getName());
    }

    public void setiListener(final IListener iListener) {
        this.iListener = iListener;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    protected void setAutoSelection(Object object, ToggleShareAvatarIconView friendView) {
        if (selectedList.contains(object)) {
            friendView.showBorder();
            friendView.showToggle();
        } else {
            friendView.hideBorder();
            friendView.hideToggle();
        }
    }

    /**
     * Toggles membership: a second tap on an item removes it, so taps never add duplicates. The
     * listener receives the live list rather than a copy. notifyDataSetChanged then rebinds all
     * rows, so each row redraws its border and toggle. The analytics event is tracked on both
     * select and deselect.
     */
    protected void performFriendViewSelection(Object object, int position, ToggleShareAvatarIconView friendView) {
        if (selectedList.contains(object)) {
            selectedList.remove(object);
        } else {
            selectedList.add(object);
        }
        if (iListener != null) iListener.onItemCLick(selectedList);
        notifyDataSetChanged();
        AnalyticsLib.track("f_contactselected");
    }

    public interface IListener {
        void onItemCLick(List<Object> selected);
    }

}
