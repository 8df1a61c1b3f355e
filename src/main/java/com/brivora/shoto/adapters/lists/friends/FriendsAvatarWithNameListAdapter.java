/*
 * Shows a row of avatars with names for Friend, Contact and LoggedInModel entries, each item fixed
 * at 70dp wide. setData and setTaggedUser both move the tagged model to the front of the list, and
 * onBindViewHolder shows a toggle on that model's avatar only. When fromWhere is 0 or 1, an avatar
 * gets a border if its id matches a Face in itemsList. Taps on the avatar, the row or the tagged
 * toggle all go to callback.onModelSelected with fromWhere, the model, its position and whether it
 * is the LoggedInModel.
 */
package com.brivora.shoto.adapters.lists.friends;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.FaceTagUserAddedCallback;
import com.brivora.shoto.interfaces.TaggableModel;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Face;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.LoggedInModel;
import com.brivora.shoto.views.images.AvatarIconView;
import com.brivora.shoto.views.images.AvatarIconViewThinBordered;
import com.brivora.shoto.views.images.ToggleAvatarIconView;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.List;

public class FriendsAvatarWithNameListAdapter extends RecyclerView.Adapter {

    /**
     * Faces matched by otherId or contactId in onBindViewHolder to decide which avatars get a
     * border.
     */
    private List<Face> itemsList;
    private int fromWhere;
    /**
     * Set on every avatar when its ViewHolder is created, so a later change only affects holders
     * created afterwards.
     */
    AvatarIconView.size defSize = AvatarIconView.size.mediumsmall;
    boolean bordered = false;

    FaceTagUserAddedCallback callback;

    /**
     * Compared by reference (==) in onBindViewHolder, while the reordering below uses List.remove,
     * which matches by equals.
     */
    TaggableModel taggedUser = null;

    protected List<TaggableModel> data = new ArrayList<>();

    public FriendsAvatarWithNameListAdapter() {

    }

    public FriendsAvatarWithNameListAdapter(int fromWhere, List<Face> list, AvatarIconView.size size, boolean bordered) {
        this();
        this.fromWhere = fromWhere;
        this.itemsList = list;
        this.defSize = size;
        this.bordered = bordered;
    }

    /**
     * The list is kept as given, not copied, so moving the tagged user to the front also changes
     * the caller's list.
     */
    public void setData(List<TaggableModel> data, FaceTagUserAddedCallback callback) {
        this.data = data;
        this.callback = callback;
        if(this.data != null && !this.data.isEmpty()){
            if(this.taggedUser != null){
                // For example, [A, B, T] becomes [T, A, B]. If the tagged model is not in the
                // list, remove does nothing and add still inserts it, so the list grows by one.
                this.data.remove(this.taggedUser);
                this.data.add(0, this.taggedUser);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Does the same reordering as setData, so the front position holds whichever of the two calls
     * runs last.
     */
    public void setTaggedUser(TaggableModel model){
        taggedUser = model;
        if(this.data != null && !this.data.isEmpty()){
            if(this.taggedUser != null){
                this.data.remove(this.taggedUser);
                this.data.add(0, this.taggedUser);
            }
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LinearLayout llHolder;
        // The bordered layout comes from getLayoutForListItem and is cast to
        // AvatarIconViewThinBordered, so any overriding layout must hold that view type under
        // R.id.avatar.
        if(bordered){
            llHolder = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(getLayoutForListItem(), null);
            AvatarIconViewThinBordered avatar = (AvatarIconViewThinBordered) llHolder.findViewById(R.id.avatar);

            avatar.setBorderColor(Util.getColor(R.color.white));
            avatar.setBorderSize(1.5f);
        }else {
            llHolder = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_friend_title, null);
        }

        // Each item is 70dp wide and as tall as its content. setClipChildren(false) lets children
        // draw outside the item's bounds.
        llHolder.setLayoutParams(new RecyclerView.LayoutParams(Util.dpToPx(70), RecyclerView.LayoutParams.WRAP_CONTENT));
        llHolder.setClipChildren(false);
        return new ViewHolder(llHolder);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Holders are recycled, so the border and toggle state are reset before the model's own
        // state is applied.
        ViewHolder vh = (ViewHolder) holder;
        ToggleAvatarIconView avatarIconView = vh.getAvatar();
        avatarIconView.setBorder(false);
        avatarIconView.hideToggle();
        avatarIconView.setInitialState(false);

        TaggableModel model = data.get(position);
        if(model instanceof Friend) {
            final Friend friend = (Friend) model;
            // The second argument is true when the friend's otherId equals the logged-in user's
            // id.
            avatarIconView.setFriend(friend, friend == null || Constants.user_id().equals(friend.otherId));
            vh.getName().setText(friend.getFancyName());
            // With itemsList = [face(otherId "7")], a friend with otherId "7" gets a border and
            // one with an empty otherId never does. The loop does not stop at the first match.
            if (this.fromWhere == 0 || this.fromWhere == 1) {
                if (this.itemsList != null && this.itemsList.size() > 0) {
                    for (int j = 0; j < this.itemsList.size(); j++) {
                        if (!TextUtils.isEmpty(friend.otherId) && friend.otherId.equals(this.itemsList.get(j).otherId)) {
                            avatarIconView.setBorder(true);
                        }
                    }
                }
            }

        }else if(model instanceof Contact){
            final Contact contact = (Contact) model;
            avatarIconView.setContact(contact);
            vh.getName().setText(contact.getFancyName());
            if (this.fromWhere == 0 || this.fromWhere == 1) {
                if (this.itemsList != null && this.itemsList.size() > 0) {
                    for (int j = 0; j < this.itemsList.size(); j++) {
                        if (!TextUtils.isEmpty(contact.contactId) && contact.contactId.equals(this.itemsList.get(j).contactId)) {
                            avatarIconView.setBorder(true);
                        }
                    }
                }
            }
        }else if(model instanceof LoggedInModel){
            // The logged-in entry has no Friend object, so null is passed with the flag set to
            // true.
            avatarIconView.setFriend(null, true);
            vh.getName().setText(((LoggedInModel) model).getName());
        }

        // The position is captured when the item is bound, so the callback receives that bound
        // index.
        avatarIconView.setOnClickListener(view -> {
            if (callback != null) {
                callback.onModelSelected(fromWhere, model, position, model instanceof LoggedInModel);
            }
        });

        vh.itemView.setOnClickListener(v -> {
            if (callback != null) {
                callback.onModelSelected(fromWhere, model, position, model instanceof LoggedInModel);
            }
        });

        // Only the tagged model shows the toggle, starting as selected. Switching it off reports
        // the model through the same callback used for a normal tap.
        if(model == this.taggedUser){
            avatarIconView.showToggle();
            avatarIconView.setInitialState(true);
            avatarIconView.setOnToggleClickListener(isSelected -> {
                if(!isSelected) {
                    if (callback != null) {
                        callback.onModelSelected(fromWhere, model, position, model instanceof LoggedInModel);
                    }
                }
            });
        }else{
            avatarIconView.hideToggle();
            avatarIconView.setInitialState(false);
        }
    }

    /**
     * Subclasses can override this to supply a different bordered layout.
     */
    protected int getLayoutForListItem(){
        return R.layout.list_item_friend_title_bordered;
    }

    protected class ViewHolder extends RecyclerView.ViewHolder {
        private ToggleAvatarIconView avatar;
        private BaseTextView name;

        /**
         * Finds the avatar and name by id, so every layout used by this adapter must contain both
         * R.id.avatar and R.id.name.
         */
        public ViewHolder(LinearLayout itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.avatar);
            avatar.setSize(defSize);
            name = itemView.findViewById(R.id.name);
        }

        public ToggleAvatarIconView getAvatar() {
            return avatar;
        }

        public void setAvatar(ToggleAvatarIconView avatar) {
            this.avatar = avatar;
        }

        public BaseTextView getName() {
            return name;
        }

        public void setName(BaseTextView name) {
            this.name = name;
        }
    }
}
