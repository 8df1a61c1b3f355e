/*
 * Shows the current selection as a row of avatars, and tapping an avatar removes its item. setData
 * keeps the caller's list by reference, so a removal here also changes that list. After a removal
 * the adapter passes the remaining list and the removed Model to ISmallContactsBottomAdapter and
 * then redraws every row. Only Model entries are bound, as either a Friend or a Contact.
 */
package com.brivora.shoto.feature.smartShare;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.views.images.AvatarIconView;
import com.brivora.shoto.views.images.ToggleShareAvatarIconView;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.List;

public class SmallContactsBottomAdapter extends RecyclerView.Adapter {
    public interface ISmallContactsBottomAdapter {
        void onItemCLick(List<Object> selectedList, Model selectedItem);
    }

    /**
     * Reads the outer defSize when constructed, so the size chosen in the adapter's constructor
     * applies to every holder. The white 15sp name style set here is replaced by gray 12sp
     * whenever a Model row is bound.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private ToggleShareAvatarIconView avatar;
        private BaseTextView name;

        public ViewHolder(View itemView) {
            super(itemView);
            avatar = (ToggleShareAvatarIconView) itemView.findViewById(R.id.avatar);
            avatar.setSize(defSize);
            name = (BaseTextView) itemView.findViewById(R.id.name);
            name.setTextColor(Util.getColor(R.color.white));
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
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

    private ISmallContactsBottomAdapter iSmallContactsBottomAdapter;
    protected AvatarIconView.size defSize = AvatarIconView.size.mediumsmall;
    protected List<Object> data = new ArrayList<>();

    /**
     * The field default is mediumsmall, but this constructor replaces it with large before any
     * holder is created.
     */
    public SmallContactsBottomAdapter() {
        defSize = AvatarIconView.size.large;
    }

    /**
     * Stores the reference without copying and redraws all rows; later removals edit this same
     * list.
     */
    public void setData(List<Object> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(getLayoutForListItem(), parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ViewHolder vh = (ViewHolder) holder;
        ToggleShareAvatarIconView avatar = vh.getAvatar();
        // Entries that are not Model are left unbound, so a recycled holder keeps whatever it last
        // showed.
        if (data.get(position) instanceof Model) {
            Model model = (Model) data.get(position);

            // Every bound item is drawn as selected, with the blue tick as its toggle image.
            vh.getAvatar().setInitialState(true);
            avatar.setBorderDrawable(ContextCompat.getDrawable(avatar.getContext(), R.drawable.selected_avatar_background));
            avatar.setToggleResource(ContextCompat.getDrawable(avatar.getContext(), R.drawable.seleced_blue), null);

            if (model instanceof Friend) {
                Friend friend = (Friend) model;
                avatar.setFriend(friend, false);
                vh.getName().setText(friend.getFancyName());
            } else if (model instanceof Contact) {
                Contact contact = (Contact) model;
                avatar.setContact(contact);
                vh.getName().setText(contact.getFancyName());
            }
            vh.getName().setTextColor(Util.getColor(R.color.text_gray3));
            vh.getName().setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
            avatar.showToggle();
            vh.getAvatar().getTitle().setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
            handleClickSelection(vh, model);
        }

    }

    public void setISmallContactsBottomAdapter(ISmallContactsBottomAdapter iSmallContactsBottomAdapter) {
        this.iSmallContactsBottomAdapter = iSmallContactsBottomAdapter;
    }

    /**
     * The toggle forwards to the avatar's own click, so tapping either one removes the item. The
     * captured model is removed by object rather than by index, so earlier removals that shift
     * positions do not change which item goes.
     */
    protected void handleClickSelection(final ViewHolder vh, final Model model) {
        ToggleShareAvatarIconView avatar = vh.getAvatar();
        avatar.setOnToggleClickListener(isChecked -> avatar.performClick());
        avatar.setOnClickListener(view -> {
            data.remove(model);
            if (iSmallContactsBottomAdapter != null) {
                iSmallContactsBottomAdapter.onItemCLick(data, model);
            }
            // Rebinds all rows, because every item after the removed one moves up by one position.
            notifyDataSetChanged();
        });
    }

    /**
     * Protected so a subclass can supply another item layout; it is inflated without attaching to
     * the parent.
     */
    protected int getLayoutForListItem() {
        return R.layout.list_item_contacts_bottom;
    }
}
