/*
 * Full-screen dialog that lists the members of a share under a header row. The constructor copies
 * the given models and builds the window. initViews then puts the header string at index 0, so the
 * adapter's list holds the header first and the Friend or Contact models after it. Each row's view
 * type comes from whether its item is a Model. Tapping a member opens UserProfileViewActivity,
 * with the friend id added only for a Friend, and the back image closes the dialog.
 */
package com.brivora.shoto.views.dialogs;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.brivora.shoto.R;
import com.brivora.shoto.UserProfileViewActivity;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.viewHolder.AllFriendsViewHolder;
import com.brivora.shoto.views.images.BaseAppCompatImageView;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.List;

public class SharedMembersDialog extends AbstractAppCompatDialog {

    RecyclerView rv;
    List<Object> objectList = new ArrayList<>();

    SharedMemberAdapter adapter;
    BaseAppCompatImageView imageBack;

    public SharedMembersDialog(Context context, List<Model> groups) {
        super(context, 0);
        objectList.addAll(groups);
        // The member list is filled before this call, so initViews sees every member when it adds
        // the header.
        setupDefault(getLayout());
    }

    @Override
    protected void setupDefault(int layout) {
        // The overlay background is set before the content, and the window is stretched to full
        // screen after the views are wired.
        getWindow().setBackgroundDrawable(new ColorDrawable(Util.getColor(R.color.shadow_overlay2)));
        setContentView(layout);
        setCancelable(true);
        initViews();
        setClickListener();
        Window window = this.getWindow();
        window.setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
    }

    void initViews() {
        imageBack = (BaseAppCompatImageView) findViewById(R.id.image_back);
        rv = (RecyclerView) findViewById(R.id.rv);

        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new SharedMemberAdapter();

        // The header sits at index 0 and members follow. For example, 3 members give a list of 4
        // items, which bindHeaderView shows as "Members (3)".
        objectList.add(0, Util.getString(R.string.members));
        // The adapter keeps this same list object, so later changes to objectList reach it
        // directly.
        adapter.setDataList(objectList);
        rv.setAdapter(adapter);

        adapter.setListener(new SharedMemberListener() {
            @Override
            public void onItemClick(Model model, int pos) {
                Intent intent = new Intent(getContext(), UserProfileViewActivity.class);
                // SINGLE_TOP reuses the profile screen if it is already on top, instead of
                // stacking another.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // A Contact opens the profile screen without a friend id extra.
                if (model instanceof Friend) {
                    intent.putExtra(States.extras.friendId.value(), ((Friend) model).friendId);
                }
                getContext().startActivity(intent);
            }
        });
    }

    void setClickListener() {

        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    protected int getLayout() {
        return R.layout.dialog_shared_member;
    }

    public interface SharedMemberListener {
        void onItemClick(Model model, int pos);
    }

    public class SharedMemberAdapter extends RecyclerView.Adapter {
        /**
         * These are the values returned by getItemViewType and switched on when creating and
         * binding rows.
         */
        public final int VIEW_TYPE_HEADER = 1;
        public final int VIEW_TYPE_MEMBER = 2;

        List<Object> dataList = new ArrayList<>();

        SharedMemberListener listener;

        public void setDataList(List<Object> dataList) {
            this.dataList = dataList;
        }

        public void setListener(SharedMemberListener listener) {
            this.listener = listener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh = null;
            switch (viewType) {
                case VIEW_TYPE_HEADER: {
                    View v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.list_item_header, parent, false);
                    return new HeaderViewHolder(v);
                }
                case VIEW_TYPE_MEMBER: {
                    View v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.list_item_smart_share_long, parent, false);
                    return new AllFriendsViewHolder(v);
                }
                default:
                    break;
            }
            return vh;
        }

        @Override
        public int getItemViewType(int position) {
            // Any non-Model item, here only the header string, gets the header type.
            Object obj = dataList.get(position);
            if (obj instanceof Model) {
                return VIEW_TYPE_MEMBER;
            } else {
                return VIEW_TYPE_HEADER;
            }

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (holder.getItemViewType()) {
                case VIEW_TYPE_HEADER:
                    bindHeaderView((HeaderViewHolder) holder, position);
                    break;
                case VIEW_TYPE_MEMBER:
                    bindFriendView((AllFriendsViewHolder) holder, position);
                    break;
            }
        }

        protected void bindFriendView(AllFriendsViewHolder holder, int pos) {
            // Members must be Friend or Contact. Any Model that is not a Friend is cast to
            // Contact.
            Model model = ((Model) dataList.get(pos));
            if (model instanceof Friend) {
                Friend friend = (Friend) model;
                holder.getAvatar().setFriend(friend, false);
                holder.getName().setText(friend.getFancyName());
            } else {
                Contact item = (Contact) model;
                holder.getAvatar().setContact(item);
                holder.getName().setText(item.getFancyName());
            }

            // The tick is hidden and the name color is reset on every bind, so reused rows never
            // keep other styling.
            holder.getImageViewTick().setVisibility(View.GONE);
            holder.getName().setTextColor(Util.getColor(R.color.light_black_text));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is captured at bind time. With no listener set, taps are
                    // ignored.
                    if (listener != null) {
                        listener.onItemClick(model, pos);
                    }
                }
            });
        }

        protected void bindHeaderView(HeaderViewHolder holder, int pos) {
            String header = Util.getString(R.string.members);
            // The count excludes the single header row, and the string stored at index 0 is not
            // used for this text.
            int x = dataList.size() - 1;
            holder.tvHeader.setText(header + " (" + x + ")");
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        BaseTextView tvHeader;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            tvHeader = (BaseTextView) itemView.findViewById(R.id.tv_header);
        }
    }
}
