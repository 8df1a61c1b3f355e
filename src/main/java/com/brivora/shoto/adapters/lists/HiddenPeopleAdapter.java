/*
 * Feeds a RecyclerView of hidden people in which adapter position 0 is an "add" tile and each
 * later position p shows the model at index p-1 of positionList. Face and Friend models get their
 * own binding, and any other model type is bound as another add tile. In normal mode a click opens
 * HiddenFaceDetailViewActivity and a long click switches the adapter into edit mode. In edit mode
 * every row is rebound with a toggler whose state adds or removes its model in the shared
 * selectedPeople set. Callers supply rows through setData and drop them through removeItem or
 * removedItems.
 */
package com.brivora.shoto.adapters.lists;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.brivora.shoto.HiddenFaceDetailViewActivity;
import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.ListDataChangedInterface;
import com.brivora.shoto.interfaces.ToggleImageCallback;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.HashList;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.drag.DisableViewPagerEvent;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Face;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.views.FacePhotosView;
import com.brivora.shoto.views.images.AvatarIconView;
import com.brivora.shoto.views.images.BaseImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HiddenPeopleAdapter extends RecyclerView.Adapter<com.brivora.shoto.adapters.lists.HiddenPeopleAdapter.ViewHolder> {

	/**
	 * Defaults come from the small image size until setDimensions replaces them.
	 */
	protected int ITEM_WIDTH = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getWidth();
	protected int ITEM_HEIGHT = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getHeight();

	/**
	 * Models in display order. setData stores the caller's list itself, so removals here change
	 * that same list and getPositionList returns it.
	 */
	protected List<Model> positionList;
	private static final int VIEW_TYPE_EMPTY = 0;
	private static final int VIEW_TYPE_FACE = 1;
	private static final int VIEW_TYPE_FRIEND = 2;
	private static final int VIEW_TYPE_ADD_MORE = 3;
	private View.OnClickListener addMoreListener;

	HashList<String,String> photosCountMap;
	/**
	 * Keyed by a face's otherId or contactId, and read by bindFaceView to draw a face with its
	 * Friend or Contact.
	 */
	Map<String, Model> otherIdToFriendMap;

	private boolean editable = false;
	private View.OnLongClickListener onLongClickListener = null;

	/**
	 * Holds the models toggled on in edit mode and is returned as-is by getSelectedList, so
	 * callers see later changes.
	 */
	private SetNotifier<Model> selectedPeople;

	public HiddenPeopleAdapter() {
		// With stable ids on, getItemId gives each row its position as id, so an id follows the
		// slot rather than the model.
		super.setHasStableIds(true);
		this.positionList = new ArrayList<>();
		this.selectedPeople = new SetNotifier<>();
		this.photosCountMap = new HashList<>();
		this.otherIdToFriendMap = new HashList<>();
	}

	public void setDimensions(int width, int height) {
		ITEM_WIDTH = width;
		ITEM_HEIGHT = height;
	}

	/**
	 * Acts only on a real change, so repeated long clicks don't repost the event. Leaving edit
	 * mode clears the selection before the full rebind, which lets every row drop its toggler.
	 */
	public void setEditable(boolean editable) {
		if (this.editable != editable) {
			this.editable = editable;
			if (!editable) this.selectedPeople.clear();

			notifyDataSetChanged();

			EventBus.getDefault().post(new DisableViewPagerEvent(editable, true));
		}
	}

	public boolean isEditable() {
		return this.editable;
	}

	public void setAddMoreListener(View.OnClickListener addMoreListener) {
		this.addMoreListener = addMoreListener;
	}

	/**
	 * A null listener is ignored and the earlier callback stays.
	 */
	public void setOnDataChangedListener(ListDataChangedInterface listener) {
		if (listener != null) {
			this.selectedPeople.setCallback(listener);
		}
	}

	public Set<Model> getSelectedList() {
		return this.selectedPeople;
	}

	public void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
		this.onLongClickListener = onLongClickListener;
	}

	/**
	 * Removes every model in the given set, empties the selection and refreshes all rows; a null
	 * set does nothing.
	 */
	public void removedItems(Set<Model> selectedPeopleList) {
		if (selectedPeopleList == null) return;

		this.positionList.removeAll(selectedPeopleList);
		this.selectedPeople.clear();

		notifyDataSetChanged();
	}

	public void removeItem(AssetInterface asset) {
		if (asset == null) return;

		int index = this.positionList.indexOf(asset);
		this.positionList.remove(asset);
		// The index is read before removal, because indexOf would return -1 afterwards. Model
		// index 2 is adapter position 3.
		if (index > -1) {
			// adapter position 0 is the "add" item
			notifyItemRemoved(index + 1);
			// With no model left the "add" item goes too (see getItemCount).
			if (this.positionList.isEmpty()) notifyItemRemoved(0);
		}
	}

	public List<Model> getPositionList() {
		return this.positionList;
	}

	public void setData(List<Model> list, HashList<String,String> photoCountMap, Map<String, Model> otherIdToFriendMap) {
		this.positionList = list;
		this.otherIdToFriendMap = otherIdToFriendMap;
		this.photosCountMap = photoCountMap;

		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		int size = this.positionList != null ? this.positionList.size() : 0;
		// One extra slot for the add tile, e.g. 3 models give 4 items. An empty or null list gives
		// 0, so the add tile is hidden too.
		return size > 0 ? ++size : 0;
	}

	@Override
	public int getItemViewType(int position) {
		if (position == 0) {
			return VIEW_TYPE_ADD_MORE;
		}

		// Shifts past the add tile, so position 1 reads list index 0.
		--position;

		Object object = this.positionList.get(position);
		if (object instanceof Face) {
			return VIEW_TYPE_FACE;
		} else if (object instanceof Friend) {
			return VIEW_TYPE_FRIEND;
		}
		// Models that are neither Face nor Friend are shown as an add tile.
		return VIEW_TYPE_ADD_MORE;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		ViewHolder viewHolder = null;

		switch (viewType) {
			case VIEW_TYPE_ADD_MORE:
			case VIEW_TYPE_FACE:
			case VIEW_TYPE_FRIEND:
				FacePhotosView avatar = new FacePhotosView(parent.getContext());
				// Each tile is a quarter of the device width wide, and its height wraps the
				// content.
				int width = Util.deviceDimensions().x / 4;
				avatar.setLayoutParams(new RecyclerView.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
				viewHolder = new ViewHolder(avatar);
				break;
		}

		return viewHolder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// The type is worked out again from the position, so binding follows the current list
		// contents.
		int viewType = getItemViewType(position);

		switch (viewType) {
			case VIEW_TYPE_ADD_MORE:
				bindAddMoreView(holder, position);
				break;
			case VIEW_TYPE_FACE:
				bindFaceView(holder, position);
				break;
			case VIEW_TYPE_FRIEND:
				bindFriendView(holder, position);
				break;
		}
	}

	private void bindAddMoreView(ViewHolder holder, int position) {
		final FacePhotosView avatarCount = holder.avatar;
		// Holders are recycled between tiles, so the view is reset before the add icon and add
		// listener are set.
		avatarCount.resetElement();
		AvatarIconView avatar = avatarCount.getAvatar();
		avatar.setDefaultColor(Util.getColor(R.color.white));
		avatar.setCustomAvatar(R.drawable.shoto_icon_add_hidden_people);
		avatarCount.setOnClickListener(addMoreListener);
		avatarCount.setAvatarClickListener(addMoreListener);
		avatarCount.hideToggler();
		String addMore = Util.getString(R.string.add);
		List<String> addWords = new ArrayList<>();
		addWords.add(addMore);
		DynamicLabel dynamicLabel = new DynamicLabel("", addMore);
		// The word "add" is both the label text and the highlighted word.
		avatarCount.setTitle(dynamicLabel.getHighlights(7, addWords));
		avatarCount.setTextColor(Util.getColor(R.color.splash_bg_color_dark));
	}

	private void bindFriendView(ViewHolder holder, int position) {
		final FacePhotosView avatarView1 = holder.avatar;
		// Subtracting one undoes the add-tile offset used in getItemViewType.
		final Friend friend = (Friend) this.positionList.get(position-1);

		// reset element
		avatarView1.resetElement();

		avatarView1.setAvatar(friend);

		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Edit mode is read when the click happens, so a click toggles in edit mode and
				// otherwise opens the detail screen.
				if (isEditable()) {
					avatarView1.toggle();
				} else if (friend != null) {
					// track 'h_peopleopen' event
					AnalyticsLib.track("h_peopleopen");
					Intent intent = new Intent(v.getContext(), HiddenFaceDetailViewActivity.class);
					intent.putExtra(States.extras.userId.value(), friend.otherId);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					v.getContext().startActivity(intent);
				}
			}
		};

		avatarView1.setOnClickListener(onClickListener);
		avatarView1.setAvatarClickListener(onClickListener);

		if (isEditable()) {
			avatarView1.showToggler();
			// The toggler starts from the current selection, so a recycled or rebound row shows
			// whether its friend is already selected.
			avatarView1.setInitialTogglerState(selectedPeople.contains(friend));
			avatarView1.setToggleListener(new ToggleImageCallback() {
				@Override
				public void onToggle(Boolean toggled) {
					if (toggled) {
						selectedPeople.add(friend);
					} else {
						selectedPeople.remove(friend);
					}
				}
			});

			// In edit mode a long press does nothing and is not consumed.
			View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return false;
				}
			};

			avatarView1.setOnLongClickListener(longClickListener);
			avatarView1.setAvatarLongClickListener(longClickListener);
		} else {
			View.OnLongClickListener secondLongClickListener = new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// A long press enters edit mode, which rebinds all rows, and then passes the
					// event on to the outer listener if one was set.
					setEditable(true);

					if (onLongClickListener != null) {
						onLongClickListener.onLongClick(v);
					}

					return false;
				}
			};

			avatarView1.setOnLongClickListener(secondLongClickListener);
			avatarView1.setAvatarLongClickListener(secondLongClickListener);
		}
	}

	private void bindFaceView(ViewHolder holder, int position) {
		final FacePhotosView avatarView1 = holder.avatar;
		final Face friendFace = (Face) this.positionList.get(position-1);

		// reset element
		avatarView1.resetElement();

		String userId = friendFace.otherId;
		// The detail lookup key is otherId, falling back to contactId when otherId is empty.
		if(TextUtils.isEmpty(userId) && !TextUtils.isEmpty(friendFace.contactId)) {
			userId = friendFace.contactId;
		}

		if (!TextUtils.isEmpty(userId)) {
			Model model = otherIdToFriendMap.get(userId);
			// If the map has no model for the key, the face is drawn as the user's own when the
			// key equals Constants.user_id(), and as a plain face otherwise.
			if (model == null) {
				if (userId.equals(Constants.user_id())) {
					avatarView1.setMyFaceAvatar(friendFace);
				} else {
					avatarView1.setFaceAvatar(friendFace);
				}
			} else {
				// A mapped Friend or Contact is drawn together with the face. Any other mapped
				// type leaves the view as reset.
				if (model instanceof Friend) {
					avatarView1.setAvatar((Friend) model, friendFace);
				} else if (model instanceof Contact) {
					avatarView1.setContact((Contact) model, friendFace);
				}
			}
		} else {
			// Without any id, the face is drawn on its own.
			avatarView1.setFaceAvatar(friendFace);
		}

		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isEditable()) {
					avatarView1.toggle();
				} else {
					// track 'h_peopleopen' event
					AnalyticsLib.track("h_peopleopen");
					Intent intent = new Intent(v.getContext(), HiddenFaceDetailViewActivity.class);
					// A face row opens the detail screen by faceId, while a friend row passes its
					// otherId under the userId extra.
					intent.putExtra(States.extras.faceId.value(), friendFace.faceId);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					v.getContext().startActivity(intent);
				}
			}
		};
		avatarView1.setOnClickListener(onClickListener);
		avatarView1.setAvatarClickListener(onClickListener);

		if (isEditable()) {
			avatarView1.showToggler();
			// Selection is tracked by the Face object itself, matching what removedItems later
			// removes from positionList.
			avatarView1.setInitialTogglerState(selectedPeople.contains(friendFace));
			avatarView1.setToggleListener(new ToggleImageCallback() {
				@Override
				public void onToggle(Boolean toggled) {
					if (toggled) {
						selectedPeople.add(friendFace);
					} else {
						selectedPeople.remove(friendFace);
					}
				}
			});
			View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return false;
				}
			};

			avatarView1.setOnLongClickListener(longClickListener);
			avatarView1.setAvatarLongClickListener(longClickListener);
		} else {
			View.OnLongClickListener secondLongClickListener = new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					setEditable(true);

					if (onLongClickListener != null) {
						onLongClickListener.onLongClick(v);
					}

					return false;
				}
			};

			avatarView1.setOnLongClickListener(secondLongClickListener);
			avatarView1.setAvatarLongClickListener(secondLongClickListener);
		}
	}

	/**
	 * onCreateViewHolder always passes a FacePhotosView, so avatar is set. The View constructor
	 * leaves avatar null and sets only emptyView.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder {
		View emptyView;
		FacePhotosView avatar;
		public ViewHolder(FacePhotosView avatarView) {
			super(avatarView);
			this.avatar = avatarView;
		}
		public ViewHolder(View emptyView) {
			super(emptyView);
			this.emptyView = emptyView;
		}
		public FacePhotosView getAvatar() {
			return this.avatar;
		}

	}
}
