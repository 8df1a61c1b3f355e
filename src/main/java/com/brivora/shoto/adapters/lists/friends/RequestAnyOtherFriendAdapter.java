/*
 * Shows one list of people to send requests to: contacts first, then friends, each row with a
 * request button. A position below contactList.size() reads from contactList, and a later position
 * is shifted by that size into friendList. Tapping a row's button puts its model in selectedModel,
 * which sets the row's requested look whenever it is bound again. Friends whose otherId is in
 * selectedFriendId join selectedModel when their row is bound, and removeModel takes a model out
 * of both sets and redraws.
 */
package com.brivora.shoto.adapters.lists.friends;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.RequestAnyOtherFriendOptionClicked;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.views.PhotosShareElementFriend;
import com.brivora.shoto.views.listElements.RequestContactElement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RequestAnyOtherFriendAdapter extends
        RecyclerView.Adapter<RequestAnyOtherFriendAdapter.ViewHolder> {

    /**
     * View type codes; getItemViewType gives the contact code to the first contactList.size()
     * positions and the friend code to every later one.
     */
    private final int VIEW_TYPE_CONTACT = 0;
    private final int VIEW_TYPE_FRIEND = 1;
    int photoType;
    /**
     * Models shown as requested. It grows through button taps and friend binds and shrinks only in
     * removeModel, so rows keep their state across recycling.
     */
    Set<Model> selectedModel;
    private List<Friend> friendList;
    private List<Contact> contactList;
    private PhotosShareElementFriend.OnRequestListener onRequestListener;
    private RequestAnyOtherFriendOptionClicked clickListener;
    /**
     * Friend otherId values to show as requested; setSelectedFriendIdList replaces this set with
     * the caller's own set.
     */
    private Set<String> selectedFriendId;


    public RequestAnyOtherFriendAdapter(PhotosShareElementFriend.OnRequestListener onRequestListener,
                                        RequestAnyOtherFriendOptionClicked clickListener,
                                        int photoType) {
        this.onRequestListener = onRequestListener;
        this.clickListener = clickListener;
        this.photoType = photoType;
        this.selectedModel = new HashSet<>();
        friendList = new ArrayList<>();
        contactList = new ArrayList<>();
        selectedFriendId = new SetNotifier<>();
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        // getItemViewType only returns the two codes, so one of the branches below always builds
        // the row.
        RelativeLayout v = null;
        if (type == VIEW_TYPE_FRIEND)
            v = new PhotosShareElementFriend(viewGroup.getContext(), onRequestListener, photoType);
        else if (type == VIEW_TYPE_CONTACT)
            v = new RequestContactElement(viewGroup.getContext(), photoType, onRequestListener);
        return new ViewHolder(v);
    }


    private boolean isSelected(Model friend) {
        return selectedModel.contains(friend);
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        int viewType = getItemViewType(position);

        switch (viewType) {
            case VIEW_TYPE_CONTACT:
                Contact contact = this.contactList.get(position);
                bindContactViewHolder(holder.getRequestContactElement(), contact);
                break;
            case VIEW_TYPE_FRIEND:
                // Friends come after the contacts, so the contact count is subtracted: with 3
                // contacts and 2 friends, position 4 reads friendList index 1.
                Friend friend = this.friendList.get(position - contactList.size());
                bindFriendViewHolder(holder.getListItemElement(), friend);
                break;
        }
    }


    private void bindContactViewHolder(final RequestContactElement element,
                                   final Contact contact) {

        int color = Util.getContactAvatarColor(contact.contactId);

        element.setName(contact.getName());
        element.setContact(contact, color);
        // Rows are recycled, so each bind sets the requested look again from selectedModel.
        element.setInitialState(isSelected(contact));

        View inviteButton = element.findViewById(R.id.requestButton);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The contact is recorded before the view changes, so a later rebind of this
                // position still shows it as requested.
                selectedModel.add(contact);
                element.setInitialState(true);
                element.onButtonClicked();
            }
        });

    }

    private void bindFriendViewHolder(final PhotosShareElementFriend item,
                                   final Friend friend) {
        item.bindData(friend);

        // A preselected id becomes a selected model only once this friend's row is bound.
        if (selectedFriendId.contains(friend.otherId))
            selectedModel.add(friend);

        item.setInitialViewState(isSelected(friend));
        View requestedButton = item.getRequestedButton();
        item.setRequestedButtonListener(this.clickListener);


        // The element may return no requested button; in that case only the listener handed to it
        // above is set.
        if (requestedButton != null) {
            requestedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedModel.add(friend);
                    item.setInitialViewState(true);
                    item.onRequest(friend);

                }
            });
        }

    }

    @Override
    public int getItemCount() {
        return this.friendList.size() + this.contactList.size();
    }

    public int getItemViewType(int position) {

        if (position < this.contactList.size()) {
            return VIEW_TYPE_CONTACT;
        }
        return VIEW_TYPE_FRIEND;
    }

    /**
     * Binding and removeModel use the given set from now on, so changes the caller makes to it
     * show up on the next bind.
     */
    public void setSelectedFriendIdList(Set<String> selectedFriendId) {
        this.selectedFriendId = selectedFriendId;
    }


    /**
     * The friend's id is also removed; otherwise the next bind would add it back to selectedModel
     * from selectedFriendId.
     */
    public void removeModel(Model model) {
        if (this.selectedModel != null) {
            this.selectedModel.remove(model);
            if (model instanceof Friend && this.selectedFriendId != null)
                this.selectedFriendId.remove(((Friend) model).otherId);
            this.notifyDataSetChanged();
        }
    }

    /**
     * A null argument keeps the current list, so contacts or friends can be replaced on their own.
     */
    public void setData(List<Friend> friends, List<Contact> contacts) {

        if (friends != null)
            this.friendList = friends;
        if (contacts != null)
            this.contactList = contacts;

        notifyDataSetChanged();
    }

    /**
     * The holder stores the row view, and each getter casts it, so callers must pick the getter
     * that matches the row's view type.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        View listItemElement;

        public ViewHolder(View listItemElement) {
            super(listItemElement);
            this.listItemElement = listItemElement;
        }

        public PhotosShareElementFriend getListItemElement() {
            return (PhotosShareElementFriend) this.listItemElement;
        }

        public RequestContactElement getRequestContactElement() {
            return (RequestContactElement) this.listItemElement;
        }

    }
}
