/*
 * Shows friends, contacts and the logged-in user as large bordered avatars with white names, and
 * mirrors the selection kept by a BottomShareView. Selection state is read from
 * bm.getSelectedIndex() on every bind and after every tap, while the inherited callback does the
 * actual selecting. setBm must be called before any binding, because onBindViewHolder reads bm
 * without a check.
 */
package com.brivora.shoto.adapters.lists.friends;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.R;
import com.brivora.shoto.feature.bottomShare.BottomShareView;
import com.brivora.shoto.interfaces.TaggableModel;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.LoggedInModel;
import com.brivora.shoto.views.images.AvatarIconView;
import com.brivora.shoto.views.images.ToggleShareAvatarIconView;
import com.brivora.shoto.views.textViews.BaseTextView;

public class BottomShareFriendsAdapter extends FriendsAvatarWithNameListAdapter {

    private BottomShareView bm;

    /**
     * bordered and defSize are set here, before any holder exists, because each ViewHolder sizes
     * its avatar from defSize when it is created.
     */
    public BottomShareFriendsAdapter(){
        bordered = true;
        defSize = AvatarIconView.size.large;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View v =  LayoutInflater.from(viewGroup.getContext()).inflate(getLayoutForListItem(), null);


        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        ViewHolder holder = (ViewHolder) viewHolder;
        final ToggleShareAvatarIconView avatarIconView = holder.getAvatar();

        final TaggableModel model = data.get(position);

            // A selected model gets a visible toggle and a selected initial state. Other models
            // have the toggle hidden, so a recycled row does not keep the previous row's toggle.
            if (bm.getSelectedIndex().contains(model))
                avatarIconView.showToggle();
            else
                avatarIconView.hideToggle();

            avatarIconView.setInitialState(bm.getSelectedIndex().contains(model));

        if(model instanceof Friend){
            Friend friend = (Friend)model;
            // The second argument is true when the friend's otherId matches the current user id
            // from Constants.
            avatarIconView.setFriend(friend,friend == null || Constants.user_id().equals(friend.otherId));
            holder.name.setText(friend.getFancyName());

        }else if(model instanceof Contact){
            Contact contact = (Contact)model;
            avatarIconView.setContact(contact);

            holder.getName().setText(contact.getFancyName());
        }else if(model instanceof LoggedInModel){
            // The logged-in user has no Friend object, so the avatar is set with null and the flag
            // true, and the name comes from the model.
            avatarIconView.setFriend(null,true);

            holder.getName().setText(((LoggedInModel)model).getName());
        }

        // The avatar and the whole row both call the same callback, passing -1 and whether the
        // model is the logged-in user. Each then re-reads the selection, so the avatar state
        // follows whatever the callback changed. With no callback, a tap does nothing.
        avatarIconView.setOnClickListener(v -> {
            if(callback!=null) {
                callback.onModelSelected(-1,model,position,model instanceof LoggedInModel);

                avatarIconView.setInitialState(bm.getSelectedIndex().contains(model));
            }

        });

        holder.itemView.setOnClickListener(v -> {
            if(callback!=null) {
                callback.onModelSelected(-1,model,position,model instanceof LoggedInModel);

                avatarIconView.setInitialState(bm.getSelectedIndex().contains(model));
            }
        });
    }

    public void setBm(BottomShareView bm) {
        this.bm = bm;
    }

    @Override
    protected int getLayoutForListItem() {
        return R.layout.list_item_friend_title_bordered_2;
    }

    protected class ViewHolder extends RecyclerView.ViewHolder {

        private ToggleShareAvatarIconView avatar;
        private BaseTextView name;

        /**
         * Styling is fixed when the holder is created: the avatar at defSize, and the name in
         * white at 15sp.
         */
        public ViewHolder(View v){
            super(v);

            avatar = v.findViewById(R.id.avatar);
            avatar.setSize(defSize);

            name = v.findViewById(R.id.name);
            name.setTextColor(Util.getColor(R.color.white));
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
        }

        public ToggleShareAvatarIconView getAvatar() {
            return avatar;
        }

        public void setAvatar(ToggleShareAvatarIconView avatar) {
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
