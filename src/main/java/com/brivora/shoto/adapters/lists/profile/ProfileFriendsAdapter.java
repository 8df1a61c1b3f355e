/*
 * RecyclerView adapter for a profile screen whose single mixed list holds a friends header, Friend
 * and Contact rows, a contacts header and a contact-permission row, with each row's view type
 * chosen by the class of its list item. Friend and Contact rows share one layout and one bind
 * method, which branches on the model's class. Friends are selected in an edit mode that a long
 * press turns on. Contacts are selected only outside edit mode, either one at a time or through
 * the contacts header's select-all. Each selection path updates selectedList and the friend and
 * contact counters together, then reports the change through the data-changed and adapter
 * listeners.
 */
package com.brivora.shoto.adapters.lists.profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.brivora.shoto.R;
import com.brivora.shoto.SingleImageActivity;
import com.brivora.shoto.UserProfileViewActivity;
import com.brivora.shoto.fragments.social.ProfileFragmentNew;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.ListDataChangedInterface;
import com.brivora.shoto.interfaces.ToggleImageCallback;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.pojo.HeaderModel;
import com.brivora.shoto.viewHolder.AllFriendsViewHolder;
import com.brivora.shoto.views.PermissionsInfoView;
import com.brivora.shoto.views.dialogs.search.FriendViewContactInviteDialog;
import com.brivora.shoto.views.images.AvatarIconView;
import com.brivora.shoto.views.images.BaseAppCompatImageView;
import com.brivora.shoto.views.images.ToggleShareAvatarIconView;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileFriendsAdapter extends RecyclerView.Adapter {
    private static final int VIEW_TYPE_FRIEND_HEADER = 0;
    private static final int VIEW_TYPE_CONTACT_HEADER = 1;
    private static final int VIEW_TYPE_FRIEND = 2;
    private static final int VIEW_TYPE_CONTACT = 3;
    private static final int VIEW_TYPE_CONTACT_PERMISSION = 4;
    /**
     * Notified after every friend selection change, from the long press and from the tick toggle.
     */
    ListDataChangedInterface dataListener;
    /**
     * Notified only after a single contact is toggled, not after select-all.
     */
    ListDataChangedInterface dataListenerContact;
    private ProfileFriendsAdapterListener listener;
    /**
     * Stays -1 until getItemViewType has seen the contacts header. The contact select-all check
     * refreshes it from the list before reading it.
     */
    private int contactHeaderPosition = -1;
    /**
     * Holds one of INVITE, HIDE or NOTHING; the IntDef annotation lets lint reject other ints when
     * it is assigned.
     */
    @SelectionState
    int adapterSelectedState = NOTHING;
    /**
     * Items in display order; the class of each item decides its view type, and positions after
     * the contacts header are treated as the contact rows.
     */
    List<Object> dataList = new ArrayList<>();
    /**
     * Photo and video counts shared with each friend, keyed by the friend's otherId; a friend with
     * no entry counts as zero of both.
     */
    Map<String, ProfileFragmentNew.AssetData> assetDataMap = new HashMap<>();
    /**
     * Friend and Contact models currently ticked; select-all fills it with every item after the
     * contacts header.
     */
    private List<Object> selectedList = new ArrayList<>();
    /**
     * Kept in step with selectedList by each toggle path; the isOnly and isNothing checks read
     * these counts rather than scanning the list.
     */
    private int friendsSelected = 0;
    private int contactsSelected = 0;
    /**
     * Held weakly so the adapter does not keep the activity alive; it is read only when binding
     * the permission row.
     */
    WeakReference<Activity> weakActivity = null;
    /**
     * Values allowed for adapterSelectedState through SelectionState.
     */
    public static final int INVITE = 0;
    public static final int HIDE = 1;
    public static final int NOTHING = 2;
    /**
     * Edit mode shows the tick on friend rows and routes taps to the tick instead of opening
     * screens.
     */
    boolean editable = false;

    public ProfileFriendsAdapter(List<Object> dataList) {
        this.dataList = dataList;
    }

    /**
     * Replaces the backing list without notifying, so the caller has to call a notify method
     * before the RecyclerView shows the new items.
     */
    public void setDataList(List<Object> dataList) {
        this.dataList = dataList;
    }

    /**
     * Rebinds every row because friend subtitles are built from this map.
     */
    public void setAssetDataMap(Map<String, ProfileFragmentNew.AssetData> assetDataMap) {
        this.assetDataMap = assetDataMap;
        notifyDataSetChanged();
    }

    public void setOnDataChangedListener(ListDataChangedInterface dataListener) {
        this.dataListener = dataListener;
    }

    public void setOnDataChangedListenerForContact(ListDataChangedInterface dataListenerContact) {
        this.dataListenerContact = dataListenerContact;
    }

    /**
     * True only when at least one contact and no friend is ticked.
     */
    public boolean isOnlyContactSelected() {
        return friendsSelected == 0 && contactsSelected > 0;
    }

    public boolean isOnlyFriendSelected() {
        return friendsSelected > 0 && contactsSelected == 0;
    }

    public boolean isNothingSelected() {
        return  friendsSelected == 0 && contactsSelected == 0;
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * Leaving edit mode drops the whole selection, contacts included, while entering it keeps
     * whatever is already selected; either way every row is rebound so the ticks show or hide.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
        if(!editable) {
            selectedList.clear();
            friendsSelected = 0;
            contactsSelected = 0;
        }
        notifyDataSetChanged();
    }

    /**
     * Inflates the layout for the view type; friend rows and contact rows both come through
     * VIEW_TYPE_FRIEND, because getItemViewType returns that for every Model.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case VIEW_TYPE_FRIEND:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_me_friends, parent, false);
                holder = new ProfileFriendViewHolder(view);
                break;
            case VIEW_TYPE_FRIEND_HEADER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_profile_friend_header, parent, false);
                holder = new FriendHeaderViewHolder(view);
                break;
            case VIEW_TYPE_CONTACT:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_me_friends, parent, false);
                holder = new FriendHeaderViewHolder(view);
                break;
            case VIEW_TYPE_CONTACT_HEADER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_profile_contact_header, parent, false);
                holder = new ContactHeaderViewHolder(view);
                break;
            case VIEW_TYPE_CONTACT_PERMISSION:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_contact_permission, parent, false);
                holder = new ContactPermissionViewHolder(view);
                break;
        }
        return holder;
    }

    /**
     * Dispatches on the holder's view type; a type without a case here is left unbound.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_FRIEND_HEADER:
                bindFriendHeader((FriendHeaderViewHolder) holder, position);
                break;
            case VIEW_TYPE_FRIEND:
                bindFriendView((ProfileFriendViewHolder) holder, position);
                break;
            case VIEW_TYPE_CONTACT_HEADER:
                bindContactHeader((ContactHeaderViewHolder) holder, position);
                break;
            case VIEW_TYPE_CONTACT_PERMISSION:
                bindContactPermissionHeader((ContactPermissionViewHolder) holder, position);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Friend and Contact both extend Model, so they get one type, and a HeaderModel of type 0 is
     * the friends header.
     */
    @Override
    public int getItemViewType(int position) {
        Object object = dataList.get(position);
        if (object instanceof Model) {
            return VIEW_TYPE_FRIEND;
        } else if (object instanceof HeaderModel) {
            if (((HeaderModel) object).getType() == 0) {
                return VIEW_TYPE_FRIEND_HEADER;
            } else {
                // remember where the contact header sits for the "all selected" check
                contactHeaderPosition = position;
                return VIEW_TYPE_CONTACT_HEADER;
            }
        } else if(object instanceof ProfileFragmentNew.ContactPermission) {
            return VIEW_TYPE_CONTACT_PERMISSION;
        }
        // Any other item falls back to the friends header type.
        return VIEW_TYPE_FRIEND_HEADER;
    }

    /**
     * Binds a Friend or a Contact into the shared row layout, setting text, tick visibility and
     * every click, long-press and toggle listener again, because the holder may have been bound to
     * the other kind of model before being recycled.
     */
    private void bindFriendView(final ProfileFriendViewHolder viewHolder, final int position) {
        ToggleShareAvatarIconView avatar = viewHolder.getAvatar();
        Model model = (Model) dataList.get(position);

        if (model instanceof Friend) {
            Friend friend = (Friend) model;
            avatar.setFriend(friend, false);
            String name = friend.name;
            SpannableString spannableString = new SpannableString(name);
            viewHolder.getName().setText(spannableString);

            // Builds the subtitle from the counts, e.g. 3 photos and 2 videos give "3 <photos_and>
            // 2 <videos_together>", 3 photos alone give "3 <photos_together>", and no counts give
            // an empty string that hides the view.
            ProfileFragmentNew.AssetData assetData = assetDataMap.get(friend.otherId);
            int photosTogether = assetData != null ? assetData.getPhotoCount() : 0;
            int videoTogether = assetData != null ? assetData.getVideoCount() : 0;
            String subtitle = "";

            if (photosTogether > 0 && videoTogether > 0) {
                subtitle = photosTogether + " " + Util.getString(R.string.photos_and) + " " + videoTogether + " " + Util.getString(R.string.videos_together);
            } else if (photosTogether > 0) {
                subtitle = photosTogether + " " + Util.getString(R.string.photos_together);
            } else if (videoTogether > 0) {
                subtitle = videoTogether + " " + Util.getString(R.string.videos_together);
            }
            viewHolder.tvSubTitle.setText(subtitle);
            viewHolder.tvSubTitle.setVisibility(subtitle.trim().length() == 0 ? View.GONE : View.VISIBLE);
            viewHolder.tvSubTitle.setTextColor(Util.getColor(R.color.back_icon));
            if(isEditable()) {
                viewHolder.getImageViewTick().setVisibility(View.VISIBLE);
            } else {
                viewHolder.getImageViewTick().setVisibility(View.GONE);
            }
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In edit mode a tap on the avatar toggles the tick, the same as a tap on the
                    // row.
                    if(isEditable()) {
                        viewHolder.getImageViewTick().toggle();
                    } else if (friend.avatarIndex != null && friend.avatarIndex > 0) {
                        ArrayList<AssetInterface> assets = new ArrayList<>();
                        // Clears the shared single-image asset list so the viewer works only from
                        // the ids passed in the intent.
                        GlobalCache.getInstance().setSingleImageViewAssets(assets);

                        List<String> photoIds = new ArrayList<>();
                        List<String> videoIds = new ArrayList<>();
                        photoIds.add(friend.getAvatarId());
                        final Intent intent = new Intent(view.getContext(), SingleImageActivity.class);
                        intent.putExtra(States.extras.photoIds.value(), photoIds.toArray(new String[photoIds.size()]));
                        intent.putExtra(States.extras.videoIds.value(), videoIds.toArray(new String[videoIds.size()]));
                        intent.putExtra("forceHideSetAsCoverPhoto", true);
                        intent.putExtra("forceHideDownload", true);
                        intent.putExtra(States.extras.currentPhotoId.value(), friend.getAvatarId());
                        view.getContext().startActivity(intent);
                    }
                }
            });

            // Outside edit mode a row tap opens the friend's profile by otherId, and SINGLE_TOP
            // avoids stacking a copy if that screen is already on top.
            viewHolder.llParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(isEditable()) {
                        viewHolder.getImageViewTick().toggle();
                    } else {
                        Intent intent = new Intent(view.getContext(), UserProfileViewActivity.class);
                        intent.putExtra(States.extras.userId.value(), friend.otherId);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        view.getContext().startActivity(intent);
                        AnalyticsLib.track("Friendtap");
                    }
                }
            });

            // A long press starts edit mode and selects this friend, but only while nothing is
            // selected; otherwise it is consumed and does nothing.
            viewHolder.llParent.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if(selectedList.size() > 0) {
                        return true;
                    }
                    // Selection is empty at this point, so the friend is added and friendsSelected
                    // becomes 1.
                    setEditable(true);
                    if(selectedList.contains(model)) {
                        selectedList.remove(model);
                        friendsSelected--;
                    } else {
                        selectedList.add(model);
                        friendsSelected++;
                    }
                    if(dataListener != null) {
                        dataListener.dataChanged();
                    }
                    if(listener != null) {
                        listener.onToggleHideContact(selectedList);
                    }
                    // Rebinds all rows so each friend row now shows its tick.
                    ProfileFriendsAdapter.this.notifyDataSetChanged();
                    return true;
                }
            });

            // Tick changes on a friend row add or remove the friend and adjust friendsSelected,
            // then notify both listeners.
            viewHolder.getImageViewTick().setOnToggleListener(new ToggleImageCallback() {
                @Override
                public void onToggle(Boolean isChecked) {
                    if(isChecked) {
                        selectedList.add(model);
                        friendsSelected++;
                    } else {
                        selectedList.remove(model);
                        friendsSelected--;
                    }
                    if(dataListener != null) {
                        dataListener.dataChanged();
                    }
                    if(listener != null) {
                        listener.onToggleHideContact(selectedList);
                    }
                }
            });
        } else if (model instanceof Contact) {
            // Contact rows always show the tick, hide the subtitle and cannot be hidden, so long
            // presses and edit-mode taps only show the invite-first toast.
            Contact contact = (Contact) model;
            avatar.setContact(contact);
            String name = contact.name;
            SpannableString spannableString = new SpannableString(name);
            viewHolder.getName().setText(spannableString);

            viewHolder.tvSubTitle.setText("");
            viewHolder.getImageViewTick().setVisibility(View.VISIBLE);

            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Forwards an avatar tap to the row's click handler, so both act the same.
                    viewHolder.itemView.performClick();
                }
            });
            viewHolder.tvSubTitle.setVisibility(View.GONE);
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isEditable()) {
                        ToastUtil.makeShortToast(Util.getString(R.string.to_hide_this_contact_you_have_to_invite_them_first));
                    } else {
                        // Outside edit mode a row tap sets the tick to the opposite of the
                        // contact's current selection.
                        if (selectedList.contains(model)) {
                            viewHolder.getImageViewTick().setToggle(false);
                        } else {
                            viewHolder.getImageViewTick().setToggle(true);
                        }
                    }
                }
            });

            viewHolder.llParent.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    ToastUtil.makeShortToast(Util.getString(R.string.to_hide_this_contact_you_have_to_invite_them_first));
                    return true;
                }
            });

            // In edit mode the tick is disabled and given an empty listener, replacing any
            // selecting listener left from an earlier bind of this holder.
            if (isEditable()) {
                viewHolder.getImageViewTick().setEnabled(false);
                viewHolder.getImageViewTick().setOnToggleListener(new ToggleImageCallback() {
                    @Override
                    public void onToggle(Boolean isChecked) {
                    }
                });
            } else {
                viewHolder.getImageViewTick().setEnabled(true);
                viewHolder.getImageViewTick().setOnToggleListener(new ToggleImageCallback() {
                    @Override
                    public void onToggle(Boolean isChecked) {
                        if (isEditable()) {
                            ToastUtil.makeShortToast(Util.getString(R.string.to_hide_this_contact_you_have_to_invite_them_first));
                        } else {
                            // Toggles the contact and adjusts contactsSelected, tracking only
                            // additions.
                            if (selectedList.contains(model)) {
                                selectedList.remove(model);
                                contactsSelected--;
                            } else {
                                selectedList.add(model);
                                contactsSelected++;
                                AnalyticsLib.track("contactselect");
                            }
                            // Rescans for the header instead of trusting the cached position, then
                            // checks whether every item after it is selected, e.g. with the header
                            // at 5 and a list of 9, items 6 to 8 must all be in selectedList for
                            // the header to switch to deselect-all.
                            contactHeaderPosition = findContactHeaderPosition();
                            if (contactHeaderPosition >= 0) {
                                int start = contactHeaderPosition + 1;
                                int end = dataList.size();
                                boolean isAllSelected = selectedList.containsAll(dataList.subList(start, end));
                                Object object = dataList.get(contactHeaderPosition);
                                if (object instanceof HeaderModel) {
                                    ((HeaderModel) object).setAllSelected(isAllSelected);
                                    ProfileFriendsAdapter.this.notifyItemChanged(contactHeaderPosition);
                                }
                            }
                            if (dataListenerContact != null) {
                                dataListenerContact.dataChanged();
                            }
                        }
                    }
                });
            }
        }
        // Applied to both friend and contact rows, after their branches; the tick state comes from
        // selectedList, so it survives recycling.
        viewHolder.getImageViewTick().setInitialState(selectedList.contains(model));
        viewHolder.getName().setTextColor(Util.getColor(R.color.text_gray4));
        viewHolder.getAvatar().setSize(AvatarIconView.size.avatar_me_list);
        viewHolder.getAvatar().getTitle().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    }

    /**
     * Passes the activity to the permissions view only while the weak reference still holds it.
     */
    private void bindContactPermissionHeader(final ContactPermissionViewHolder holder, int position) {
        holder.permissionsInfoView.setupForContactFriendsNew();
        holder.permissionsInfoView.setBackgroundColor(Util.getColor(R.color.white));

        if(weakActivity != null && weakActivity.get() != null) {
            holder.permissionsInfoView.setActivity(weakActivity.get());
        }
    }

    /**
     * The friends header always shows its search icon, which opens the contact-invite dialog and
     * then tells the listener.
     */
    private void bindFriendHeader(FriendHeaderViewHolder holder, int position) {
        holder.imageView.setVisibility(View.VISIBLE);
        holder.tvSubTitle.setText(Util.getString(R.string.friends));

        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsLib.track("searchtap");
                FriendViewContactInviteDialog dialog = new FriendViewContactInviteDialog(view.getContext());
                dialog.slideUp();

                if(listener != null) {
                    listener.onSearchClick();
                }
            }
        });
    }
    /**
     * Shows the header text and a select-all or deselect-all label from the header's own
     * all-selected flag, which the contact toggle path also updates.
     */
    private void bindContactHeader(ContactHeaderViewHolder holder, int position) {
        HeaderModel headerModel = (HeaderModel) dataList.get(position);
        holder.tvSubTitle.setText(headerModel.getDisplayText());

        int stringId = headerModel.isAllSelected() ? R.string.deselect_all : R.string.select_all;
        String text = Util.getString(stringId);
        holder.tvSelectAll.setText(text);

        holder.tvSelectAll.setOnClickListener(view -> {
            // Select-all is refused while any friend is selected, so friends and contacts never
            // end up selected together through this path.
            if(friendsSelected > 0) {
                ToastUtil.makeShortToast(Util.getString(R.string.to_hide_this_contact_you_have_to_invite_them_first));
                return;
            }
            // Deselecting clears the whole selection and both counters, and relabels the button at
            // once instead of waiting for the rebind.
            if(headerModel.isAllSelected()) {
                selectedList.clear();
                headerModel.setAllSelected(false);
                int stringId1 = headerModel.isAllSelected() ? R.string.deselect_all : R.string.select_all;
                String text1 = Util.getString(stringId1);
                holder.tvSelectAll.setText(text1);
                contactsSelected = 0;
                friendsSelected = 0;
            } else {
                selectedList.clear();
                headerModel.setAllSelected(true);
                // Selects every item after the header, using the position captured at bind time,
                // e.g. with a list of 10 and the header at 4, items 5 to 9 are added and
                // contactsSelected becomes 5.
                selectedList.addAll(dataList.subList(position + 1, dataList.size()));
                contactsSelected = dataList.size() - position - 1;
                friendsSelected = 0;
            }

            // Rebinds from the header onwards so the header label and every contact tick follow
            // the new state.
            notifyItemRangeChanged(position, dataList.size());

            // Reports the new all-selected state; dataListenerContact is not called here.
            if(listener != null) {
                listener.onSelectAllClick(headerModel.isAllSelected());
            }
        });
    }

    public void setWeakActivity(WeakReference<Activity> weakActivity) {
        this.weakActivity = weakActivity;
    }

    /**
     * Linear scan for the first HeaderModel whose type is not 0; returns -1 when the list has no
     * contacts header.
     */
    private int findContactHeaderPosition() {
        for (int i = 0; i < dataList.size(); i++) {
            Object object = dataList.get(i);
            if (object instanceof HeaderModel && ((HeaderModel) object).getType() != 0) {
                return i;
            }
        }
        return -1;
    }

    public void setListener(ProfileFriendsAdapterListener listener) {
        this.listener = listener;
    }

    /**
     * Source-only annotation that limits the selection-state field to INVITE, HIDE or NOTHING.
     */
    @IntDef({INVITE, HIDE, NOTHING})
    @Retention(RetentionPolicy.SOURCE)
    public @interface SelectionState {

    }

    /**
     * Row holder for friends and contacts; the subtitle starts visible and the avatar at the list
     * size, and binding changes both per row.
     */
    public class ProfileFriendViewHolder extends AllFriendsViewHolder {
        BaseTextView tvSubTitle;
        LinearLayout llParent;
        AvatarIconView.size defSize = AvatarIconView.size.avatar_me_list;

        public ProfileFriendViewHolder(@NonNull View itemView) {
            super(itemView);
            tvSubTitle = itemView.findViewById(R.id.tv_subtitle);
            llParent = itemView.findViewById(R.id.wrapper);
            tvSubTitle.setVisibility(View.VISIBLE);
            getAvatar().setSize(defSize);
        }
    }

    /**
     * Holder for the friends header; its tvSubTitle field is bound to the layout's title view.
     */
    public class FriendHeaderViewHolder extends RecyclerView.ViewHolder {
        BaseTextView tvSubTitle;
        BaseAppCompatImageView imageView;

        public FriendHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            tvSubTitle = itemView.findViewById(R.id.tv_title);
            imageView = itemView.findViewById(R.id.image);
        }
    }

    /**
     * Holder for the contacts header, with the title and the select-all label.
     */
    public class ContactHeaderViewHolder extends RecyclerView.ViewHolder {
        BaseTextView tvSubTitle;
        BaseTextView tvSelectAll;

        public ContactHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            tvSubTitle = itemView.findViewById(R.id.tv_title);
            tvSelectAll = itemView.findViewById(R.id.tv_select_all);
        }
    }

    /**
     * Holder for the row that asks for contacts permission.
     */
    public class ContactPermissionViewHolder extends RecyclerView.ViewHolder {
        PermissionsInfoView permissionsInfoView;

        public ContactPermissionViewHolder(@NonNull View itemView) {
            super(itemView);
            permissionsInfoView = itemView.findViewById(R.id.permissionsView);
        }
    }

    /**
     * Callbacks from the adapter to its host screen, set through setListener.
     */
    public interface  ProfileFriendsAdapterListener {
        /**
         * Receives the adapter's live selectedList itself after each friend selection change.
         */
        void onToggleHideContact(List<Object> dataList);
        void onSelectAllClick(boolean isAllSelcted);
        void onSearchClick();
    }

    /**
     * Returns the live selection list itself, so changes made by the caller also change the
     * adapter's selection, while the friend and contact counters stay as they were.
     */
    public List<Object> getSelectedList() {
        return selectedList;
    }
}
