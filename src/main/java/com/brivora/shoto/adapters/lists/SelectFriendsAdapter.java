/*
 * Shows a selectable list of friends and contacts grouped under text headers. setData takes a map
 * from category name to items, the category order and a selection set. calculateItemCount then
 * flattens them into positionList, one header row followed by that category's items, and records
 * the last row of each group in lastItems. getItemViewType maps each row to header, Friend or
 * Contact, onCreateViewHolder builds a TextView or SelectFriendsElement for it, and
 * onBindViewHolder fills it. Toggling a row adds or removes its model in the shared selection set
 * and posts a SwapDialogFriendSelectedEvent with the new selection size.
 */
package com.brivora.shoto.adapters.lists;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.ToggleImageCallback;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.SwapDialogFriendSelectedEvent;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.views.listElements.SelectFriendsElement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectFriendsAdapter extends RecyclerView.Adapter<SelectFriendsAdapter.ViewHolder> {

	HashArrayList<String, Model> data;

	List<String> categories;

	/**
	 * setData replaces this with the caller's set, so toggles made here change that same set
	 * object.
	 */
	Set<Model> selectedFriends = new SetNotifier<>();

	public void setData(HashArrayList<String, Model> data, List<String> categories, Set<Model> selectedFriends) {
		this.data = data;
		this.categories = categories;
		this.selectedFriends = selectedFriends;

		// The flat list is rebuilt before the notify because getItemCount and binding both read
		// positionList.
		calculateItemCount();

		notifyDataSetChanged();
	}

	/**
	 * Flat rows, each a category String header or a Friend or Contact model beneath it;
	 * getItemCount is its size.
	 */
	protected List<Object> positionList = new ArrayList<>();
	/**
	 * Index of the final row of each group, used to hide the divider under it; for a category
	 * missing from data this is the header's own index.
	 */
	protected Set<Integer> lastItems = new HashSet<>();

	// calcuate item count
	protected void calculateItemCount() {
		positionList.clear();
		lastItems.clear();

		int currentCount = 0;

		// Example: categories A and B, A holding two items and B absent from data, give rows [A,
		// a1, a2, B] and lastItems {2, 3}.
		for (String key : categories) {
			positionList.add(key);
			currentCount++;

			List arrayForKey = data.get(key);

			if (arrayForKey != null) {
				for (int i = 0; i < arrayForKey.size(); i++) {
					positionList.add(arrayForKey.get(i));
					currentCount++;
				}
			}

			lastItems.add(currentCount - 1);

		}
	}

	protected Boolean isLastChild(int position) {
		return lastItems.contains(Integer.valueOf(position));
	}

	@Override
	public int getItemCount() {
		return positionList.size();
	}

	@Override
	public int getItemViewType(int position) {
		Object item = positionList.get(position);

		if (item instanceof Friend) {
			return 1;
		}

		else if (item instanceof Contact) {
			return 2;
		}

		// Headers are plain Strings, so anything that is neither Friend nor Contact is treated as
		// a header.
		return 0;
	}

	@Override
	public SelectFriendsAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		SelectFriendsAdapter.ViewHolder holder = null;

		// Type 0 gets a styled TextView; types 1 and 2 share the same element view and are filled
		// differently at bind time.
		if (i == 0) {
			holder = getHeaderViewHolder(viewGroup.getContext());
		}

		else {
			SelectFriendsElement element = new SelectFriendsElement(viewGroup.getContext());
			element.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

			holder = new ViewHolder(element);
		}

		return holder;
	}

	class ViewHolder extends RecyclerView.ViewHolder {
		TextView headerView;
		SelectFriendsElement friendView;

		public ViewHolder(TextView view) {
			super(view);
			this.headerView = view;
		}

		public ViewHolder(SelectFriendsElement view) {
			super(view);
			this.friendView = view;
		}
	}

	protected SelectFriendsAdapter.ViewHolder getHeaderViewHolder(Context context)

	{
		TextView headerView = new TextView(context);
		headerView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, Util.dpToPx(30)));
		headerView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		headerView.setPadding(Util.dpToPx(10), 0, 0, 0);
		headerView.setBackgroundColor(Util.getColor(R.color.album_view_element_bgcolor));
		headerView.setTextColor(Util.getColor(R.color.black));
		headerView.setTextSize(14);

		return new SelectFriendsAdapter.ViewHolder(headerView);
	}

	@Override
	public void onBindViewHolder(SelectFriendsAdapter.ViewHolder viewHolder, int position) {
		int type = getItemViewType(position);

		final Object item = positionList.get(position);

		if (type == 0) // header
		{
			viewHolder.headerView.setText((String) item);
		}

		else if (type == 1) {
			final SelectFriendsElement view = viewHolder.friendView;
			// Holders are recycled, so the element is reset before a new friend, state and
			// listener are applied.
			view.resetElement();

			final Model model = (Model) item;
			final Friend friend = (Friend) item;

			// The last row of a group draws no divider.
			view.showDivider(!isLastChild(position));
			view.setFriend(friend);
			view.setInitialState(getToggleInitialState(model));
			// The listener closes over this row's model, so a toggle updates the shared set and
			// reports the new total size along with the model and its state.
			view.setOnToggleListener(new ToggleImageCallback() {
				@Override
				public void onToggle(Boolean state) {
					if (state) {
						selectedFriends.add(model);
					} else {
						selectedFriends.remove(model);
					}

					EventBus.getDefault().post(new SwapDialogFriendSelectedEvent(selectedFriends.size(), model, state));
				}
			});
		}

		else if (type == 2) {
			final SelectFriendsElement view = viewHolder.friendView;
			view.resetElement();
			final Model contactModel = (Model) item;
			final Contact contact = (Contact) item;
			int colorSeed = Util.getContactAvatarColor(contact.contactId);

			view.showDivider(!isLastChild(position));
			view.setContact(contact, colorSeed);
			view.setInitialState(getToggleInitialState(contactModel));
			view.setOnToggleListener(new ToggleImageCallback() {
				@Override
				public void onToggle(Boolean state) {
					if (state) {
						selectedFriends.add(contactModel);
					} else {
						selectedFriends.remove(contactModel);
					}

					EventBus.getDefault().post(new SwapDialogFriendSelectedEvent(selectedFriends.size(), contactModel, state));
				}
			});

		}
	}

	/**
	 * Returns whether the model is in the selection set, so a recycled row shows the right state.
	 */
	protected Boolean getToggleInitialState(Model model) {
		if (selectedFriends.contains(model)) {
			return true;
		}

		return false;
	}
}
