/*
 * Shows a preview strip of six avatar cells built from a list of people. createPositionList maps
 * each cell position either to a model or to an Integer code, and getItemViewType turns that into
 * 0 for a Friend or Contact, the code itself for an Integer, and 1 for an unmapped position. Code
 * 2 draws a "more" cell with the count of people not shown, while codes 1 and 3 draw a "+" cell
 * that runs the click listener. Bound avatars read the model from data at the same index, since
 * the avatar positions map one-to-one onto the start of data.
 */
package com.brivora.shoto.adapters.lists.friends;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.brivora.shoto.R;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.util.StringUtil;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.views.images.AvatarIconView;
import com.brivora.shoto.views.images.AvatarIconViewThinBordered;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RequestFriendsListAdapter extends RecyclerView.Adapter<RequestFriendsListAdapter.ViewHolder> {

    View.OnClickListener listener;
    /**
     * 5 dp in pixels; integer division makes the margins, so at 10 px the top and bottom margins
     * are 5 px and the sides 3 px.
     */
    int PADDING = Util.dpToPx(5);
    List<Model> data = new ArrayList<Model>();
    Map<String, Integer> friendsCountHash = new HashMap<String, Integer>();
    Set<Model> selectedFriends = new SetNotifier<Model>();

    /**
     * Cell position to either a model or an Integer view type code; rebuilt by setData and
     * refresh.
     */
    Map<Integer, Object> positionList = new HashMap<Integer, Object>();

    public RequestFriendsListAdapter() {
    }

    public void setData(List<Model> data, Map<String, Integer> friendsCountHash, Set<Model> selectedFriends, View.OnClickListener listener) {
        this.data = data;
        this.friendsCountHash = friendsCountHash;
        this.selectedFriends = selectedFriends;
        this.listener = listener;
        // A null selection set is replaced by an empty one.
        if (this.selectedFriends == null)
            this.selectedFriends = new SetNotifier<>();
        createPositionList();
        notifyDataSetChanged();
    }

    private void createPositionList() {

        // The first four models take positions 0 to 3 whatever the list size.
        int index = 0;
        for (Model m : this.data) {
            if (index == 4)
                break;
            this.positionList.put(index, m);
            index++;
        }

        // Example: with 7 models, positions 0 to 3 hold avatars, position 4 the "more" cell and
        // position 5 a "+" cell; with 2 models, positions 2 to 4 hold code 1.
        if (this.data.size() == 5) {
            this.positionList.put(index, this.data.get(4));
        } else if (this.data.size() < 5) {
            while (index < 5) {
                this.positionList.put(index, 1);
                index++;
            }
        } else {
            this.positionList.put(4, 2);
            this.positionList.put(5, 3);
        }
    }

    /**
     * The data list is kept by reference, so after the caller changes it this remaps the cells and
     * redraws.
     */
    public void refresh() {
        this.createPositionList();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        Object o = this.positionList.get(position);
        if ((o instanceof Friend)
                || (o instanceof Contact)) {
            return 0;
        } else {
            // A position with no entry gives null here and falls through to 1, the "+" cell.
            if (o instanceof Integer) return (Integer) o;
            else return 1;
        }


    }

    public Model getItem(int position) {
        return this.data.get(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only avatar cells use the plain view; every code cell uses the thin-bordered one, which
        // the bind code casts back to.
        if (viewType == 0) {
            AvatarIconView viewFriend = new AvatarIconView(parent.getContext(), AvatarIconView.size.medium);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.WRAP_CONTENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT);
            params.topMargin = PADDING / 2;
            params.leftMargin = PADDING / 3;
            params.rightMargin = PADDING / 3;
            params.bottomMargin = PADDING / 2;
            viewFriend.setLayoutParams(params);
            return new ViewHolder(viewFriend);
        } else {
            AvatarIconViewThinBordered view = new AvatarIconViewThinBordered(parent.getContext(), AvatarIconView.size.medium);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.WRAP_CONTENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT);
            params.topMargin = PADDING / 2;
            params.leftMargin = PADDING / 3;
            params.rightMargin = PADDING / 3;
            params.bottomMargin = PADDING / 2;
            view.setLayoutParams(params);
            return new ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == 0) {
            AvatarIconView view = holder.getView();
            Model object = this.getItem(position);
            if (object instanceof Friend)
                view.setFriend((Friend) object, false);
            else if (object instanceof Contact)
                setContact((Contact) object, view);
        } else {
            if (viewType == 1 || viewType == 3) {
                AvatarIconViewThinBordered view = (AvatarIconViewThinBordered) holder.getView();
                view.setBorderColor(Util.getColor(R.color.app_gray));
                view.setTextColor(Util.getColor(R.color.app_blue));
                view.setTitle("+");

                if (listener != null) {
                    view.setOnClickListener(listener);
                }
            } else if (viewType == 2) {
                AvatarIconViewThinBordered view = (AvatarIconViewThinBordered) holder.getView();
                view.setBorderColor(Util.getColor(R.color.app_gray));
                view.setTextColor(Util.getColor(R.color.app_blue));

                if (this.data.size() > 5) {
                    // Four avatars are shown, so the rest are counted: with 7 models the cell
                    // shows 3 more.
                    int more = this.data.size() - 4;
                    view.setTitle(Util.getString(R.string.album_more_photos_text, more));
                }
            }
        }
    }

    /**
     * Contacts show initials on a colour derived from contactId, and their avatar takes no clicks.
     */
    public void setContact(Contact contact, AvatarIconView view) {
        view.setDefaultColor(Util.getContactAvatarColor(contact.contactId));
        view.setClickEnabled(false);
        view.removeClickListener();
        view.setTitle(StringUtil.getInitials(contact.getName()));
    }

    @Override
    public int getItemCount() {
        // The strip always has six cells; their content comes from positionList.
        return 6;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        AvatarIconView view;

        public ViewHolder(AvatarIconView itemView) {
            super(itemView);
            this.view = itemView;
        }

        public AvatarIconView getView() {
            return this.view;
        }

    }
}
