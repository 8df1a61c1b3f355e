/*
 * Specializes the shared contacts list for searching and inviting. Rows that are Friend models
 * hide the selection tick and open that user's profile when tapped. Other contacts toggle in and
 * out of selectedList and pass the updated selection to the small-contacts callback. Headers come
 * from positionList entries that are Integers or HeaderModels, and getAdapterData exposes that
 * same list for sticky-header handling.
 */
package com.brivora.shoto.adapters.lists.profile;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.activeandroid.Model;
import com.brivora.shoto.R;
import com.brivora.shoto.UserProfileViewActivity;
import com.brivora.shoto.feature.smartShare.SmartShareAllContactsAdapter;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.stickyheaders.exposed.StickyHeaderHandler;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.pojo.HeaderModel;
import com.brivora.shoto.viewHolder.AllFriendsViewHolder;
import com.brivora.shoto.viewHolder.HeaderViewHolder;

import java.util.List;

public class ContactsSearchInviteAdapter extends SmartShareAllContactsAdapter implements StickyHeaderHandler {

    @Override
    protected void bindFriendView(AllFriendsViewHolder holder, final int position) {
        super.bindFriendView(holder,position);

        Model result=(Model)positionList.get(position);

        // The tick is hidden for Friend rows, which open a profile when tapped instead of being
        // selected.
        if (result instanceof Friend) {
            holder.getImageViewTick().setVisibility(View.GONE);

        }
        else {
            holder.getImageViewTick().setVisibility(View.VISIBLE);
        }


    }

    @Override
    protected void bindHeaderView(HeaderViewHolder holder, int position) {
        Object object = positionList.get(position);
        // Integer entries are bound by bindHeaderViewForInteger and HeaderModel entries by
        // bindHeaderViewForHeaderModel. Any other object leaves the header unbound.
        if (object instanceof Integer) {
            Integer typeFlag = ((Integer) object);
            if (typeFlag == null) {
                typeFlag = 0;
            }
            bindHeaderViewForInteger(typeFlag, holder, position);
        } else if (object instanceof HeaderModel) {
            HeaderModel model = ((HeaderModel) object);
            bindHeaderViewForHeaderModel(model, holder, position);
            // Only the header of type 1 shows the toggler
            if (model.getType() == 1) {

                holder.getToggleListHeaderView().getToggler().setVisibility(View.VISIBLE);
            }
            else
                holder.getToggleListHeaderView().getToggler().setVisibility(View.GONE);
        }
    }



    @Override
    protected void handleFriendViewOnClick(AllFriendsViewHolder holder, Model what, int pos, boolean isForced) {
        // A Friend tap opens UserProfileViewActivity for friend.otherId. FLAG_ACTIVITY_SINGLE_TOP
        // reuses that activity if it is already on top instead of stacking another.
        if (what instanceof Friend) {
            Friend friend = (Friend) what;

            Context context = holder.itemView.getContext();
            Intent intent = new Intent(context, UserProfileViewActivity.class);
            intent.putExtra(States.extras.userId.value(), friend.otherId);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        }
        else {
            // Any other contact toggles: it is removed if already selected, or else inserted at
            // index 0 so the newest pick comes first.
            if (selectedList.contains(what)) {
                selectedList.remove(what);
                holder.getImageViewTick().setImageResource(R.drawable.un_seleced_blue);
                // When isForced is true the header at pos is not refreshed.
                if (!isForced)
                    notifyHeaderItemChanged(pos);
            }
            else {
                selectedList.add(0,what);
                holder.getImageViewTick().setImageResource(R.drawable.seleced_blue);
                if (!isForced)
                    notifyHeaderItemChanged(pos);
                // The analytics event fires only when a contact is selected, not when it is
                // removed.
                AnalyticsLib.track("s_contactselected");

            }
            // After either change the callback receives the whole updated selectedList.
            if (iSmallContactsAdapter != null) {
                iSmallContactsAdapter.onItemCLick(selectedList,false);
            }

        }


    }

    @Override
    public List<?> getAdapterData() {
        return positionList;
    }
}
