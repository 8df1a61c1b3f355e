/*
 * Shows photos and videos in a grid grouped by Long keys. Each group may be led by a date header
 * and is padded with blank cells to complete its last grid row. setData stores the group map, key
 * order and a selection set, and calculateItemCount flattens them into positionList of Long
 * headers, assets and null padding. getItemViewType maps these to the four view types that
 * onCreateViewHolder builds and onBindViewHolder fills. Cell and header toggles change
 * selectedAssets, which is shared with the caller, and notify the affected rows; while it is empty
 * every toggle is hidden and a tap goes to the click listener instead.
 */
package com.brivora.shoto.adapters.lists;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.R;
import com.brivora.shoto.feature.drag.RvItemClickListener;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.ToggleImageCallback;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.views.ToggleListHeaderView;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.images.TogglePhotoView;
import com.brivora.shoto.views.images.ToggleVideoView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SelectPhotosAdapter extends RecyclerView.Adapter<SelectPhotosAdapter.ViewHolder> {

	HashArrayList<Object, AssetInterface> dataArrayList;
	List<Object> categories;
	/**
	 * Default cell size comes from the small image dimensions; setDimentions overrides it, but
	 * only for holders created afterwards, since onCreateViewHolder and getEmptyViewHolder read
	 * these values.
	 */
	int ITEM_WIDTH = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getWidth();
	int ITEM_HEIGHT = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getHeight();

	/**
	 * Only the four-argument setData sets this; the three-argument form leaves it as it was.
	 */
	boolean isProfilePhotoSelectorView = false;

	/**
	 * Only calculateItemCount reads this, so a change through setShowHeaders takes effect at the
	 * next setData.
	 */
	boolean showHeaders = true;

	public void setData(HashArrayList<Object, AssetInterface> dataArrayList, List<Object> categories, Set<AssetInterface> selectedAssets) {
		this.dataArrayList = dataArrayList;
		this.categories = categories;
		this.selectedAssets = selectedAssets;

		calculateItemCount();

		notifyDataSetChanged();
	}

	public void setData(HashArrayList<Object, AssetInterface> dataArrayList, List<Object> categories, Set<AssetInterface> selectedAssets, boolean isProfilePhotoSelectorView) {
		// Set before delegating so the notifyDataSetChanged inside setData rebinds in the new
		// mode.
		this.isProfilePhotoSelectorView = isProfilePhotoSelectorView;
		this.setData(dataArrayList, categories, selectedAssets);
	}

	protected List<Object> positionList = new ArrayList<>();

	// calcuate item count
	protected void calculateItemCount() {
		// Example with four columns and headers shown: a group of six assets gives one header, six
		// assets and two null cells, since 6 / 4 is one row plus one for the remainder and 2 × 4 −
		// 6 = 2; a group of eight gets no padding.
		positionList.clear();

		// empty cells are added to the end of a group so that it fills
		// complete grid rows.
		int currentCount = 0;

		// currentCount counts categories, not rows, so it can tell when the last category is
		// reached.
		for (Object key : categories) {
			currentCount++;

			if (showHeaders == true) {
				positionList.add(key);
			}

			List<AssetInterface> arrayForKey = dataArrayList.get(key);

			// A key with no list takes back the header just added, so that key contributes no rows
			// at all.
			if (arrayForKey == null) {
				if (showHeaders == true) {
					positionList.remove(positionList.size() - 1);
				}
				continue;
			}

			for (int j = 0, listSize=arrayForKey.size(); j < listSize; j++) {
				AssetInterface asset = arrayForKey.get(j);
				positionList.add(asset);
			}

			boolean addEmptyCells = false;

			// With headers each group is padded on its own; without them groups run together and
			// only the end of the whole list is padded, counting every row already in
			// positionList.
			if (showHeaders == false && currentCount == categories.size()) {
				addEmptyCells = true;
			} else if (showHeaders) {
				addEmptyCells = true;
			}

			if (addEmptyCells) {
				int gridSize = arrayForKey.size();

				if (showHeaders == false) {
					gridSize = positionList.size();
				}

				int cellCount = Util.getNumberOfGridColumns();

				// Integer division rounds down, so a partial last row is added below.
				int gridRows = gridSize / cellCount;

				// add extra row if there is a remainder for items
				if ((float) gridSize % (float) cellCount > 0) {
					gridRows = gridRows + 1;
				}

				// cells needed to fill the last row
				int numberOfEmptyCells = (gridRows * cellCount) - gridSize;

				// Null entries become blank cells of view type 0.
				for (int k = 0; k < numberOfEmptyCells; k++) {
					positionList.add(null);
				}

			}

		}
	}

	public void setDimentions(int width, int height) {
		this.ITEM_WIDTH = width;
		this.ITEM_HEIGHT = height;
	}

	public void setShowHeaders(boolean bool) {
		this.showHeaders = bool;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		ViewHolder holder = null;

		int spacing = Util.getCellPadding()/2;

		// Views are built per type: 0 blank padding cell, 1 photo, 2 video, 3 group header.
		switch (i) {
			case 0:
				holder = getEmptyViewHolder(viewGroup.getContext());
				break;

			case 1:
				TogglePhotoView toggleImageView = new TogglePhotoView(viewGroup.getContext());

				// for Profile photo
				if (isProfilePhotoSelectorView == true) {
					// Profile mode passes 0 in place of the unchecked image resource.
					toggleImageView.setToggleImageResources(R.drawable.shoto_icon_checked_blue_circle, 0);
				} else {
					toggleImageView.setToggleImageResources(R.drawable.shoto_icon_checked_blue_circle, R.drawable.shoto_icon_unchecked_circle);
				}

				// Toggles show only while something is selected; bind applies the same rule again
				// for recycled views.
				if (selectedAssets.size() == 0) {
					toggleImageView.hideToggle();
				} else {
					toggleImageView.showToggle();
				}
				toggleImageView
						.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, ITEM_HEIGHT));

				toggleImageView.setDimensions(ITEM_WIDTH, ITEM_HEIGHT);

				holder = new ViewHolder(toggleImageView);
				break;

			case 2:
				ToggleVideoView toggleVideoView = new ToggleVideoView(viewGroup.getContext());

				// for Profile photo
				if (isProfilePhotoSelectorView == true) {
					toggleVideoView.setToggleImageResources(R.drawable.shoto_icon_checked_blue_circle, 0);
				} else {
					toggleVideoView.setToggleImageResources(R.drawable.shoto_icon_checked_blue_circle, R.drawable.shoto_icon_unchecked_circle);
				}

				if (selectedAssets.size() == 0) {
					toggleVideoView.hideToggle();
				} else {
					toggleVideoView.showToggle();
				}
				toggleVideoView
						.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, ITEM_HEIGHT));

				toggleVideoView.setDimensions(ITEM_WIDTH, ITEM_HEIGHT);

				holder = new ViewHolder(toggleVideoView);
				break;

			case 3:
				ToggleListHeaderView headerView = new ToggleListHeaderView(viewGroup.getContext());

				holder = new ViewHolder(headerView);
				break;
		}
		return holder;
	}

	@Override
	public int getItemCount() {
		return positionList.size();
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position) {
		int type = getItemViewType(position);
		Object item = positionList.get(position);

		switch (type) {
			case 0:
				viewHolder.emptyView.setBackgroundResource(R.drawable.empty_view_round_corners);
				break;

			case 1:
				bindPhotoView(viewHolder, viewHolder.toggleImageView, position);
				break;

			case 2:
				bindVideoView(viewHolder, viewHolder.toggleVideoView, position);
				break;

			case 3:
				final ToggleListHeaderView view = viewHolder.headerView;
				view.resetElement();

				// Header keys are Long values handed to the date formatter.
				view.setText(TimeUtil.formatDateFromISOString(((Long) item).longValue(), true));

				final List<AssetInterface> assets = dataArrayList.get(item);

				int count = 0;
				if (assets != null) {
					count = assets.size();
				}

				view.setCount(count);

				// detect if assets within group are selected
				view.setToggleState(selectedAssets.containsAll(assets));

				// The header shows as on when every asset of its group is selected; toggling it
				// adds or removes the whole group at once.
				view.setToggleListener(new ToggleImageCallback() {
					@Override
					public void onToggle(Boolean state) {
						boolean wasEmpty = selectedAssets.isEmpty();
						// update selected group
						if (state == true) {
							selectedAssets.addAll(assets);
						} else {
							selectedAssets.removeAll(assets);
						}

						// Crossing between an empty and a non-empty selection changes toggle
						// visibility on every cell, so everything rebinds. Otherwise only the
						// group's cells, which directly follow the header, are refreshed: a header
						// at row 10 with five assets refreshes rows 11 to 15.
						if (wasEmpty != selectedAssets.isEmpty()) {
							notifyDataSetChanged();
						} else {
							notifyItemRangeChanged(position + 1, assets.size());
						}
					}
				});

				// Profile mode picks a single asset, so group headers show no toggle.
				if (isProfilePhotoSelectorView)
					view.hideToggle();
				else
					view.showToggle();

				break;
		}
	}

	/**
	 * Binds a photo cell: it loads the thumbnail, sets the check from the selection set, and wires
	 * toggle, tap and long-press handling, each closing over this position.
	 */
	protected void bindPhotoView(final ViewHolder holder, final TogglePhotoView photoView, final int position) {
		final Photo photo = (Photo) positionList.get(position);

		photoView.loadAsset(photo, BaseImageView.size.thumbnail);

		photoView.setInitialState(selectedAssets.contains(photo));

		photoView.setOnToggleClickListener(new ToggleImageCallback() {
			@Override
			public void onToggle(Boolean state) {
				AnalyticsLib.track("Share within Shoto - Photos Toggled");
				// If cover photo view then allow one selection
				if (isProfilePhotoSelectorView) {
					selectedAssets.clear();

					if (state == true) {
						selectedAssets.add(photo);
					}

					if (previousSelectedPosition != -1) {
						notifyItemChanged(previousSelectedPosition);
					}

					previousSelectedPosition = position;
					notifyItemChanged(previousSelectedPosition);

				} else {
					// update selected assets
					if (state == true) {
						selectedAssets.add(photo);
					} else {
						selectedAssets.remove(photo);
					}

					// Size 0 or 1 after the change covers both the first selection and the last
					// removal, when every cell's toggle visibility flips, so all rows rebind. The
					// header is then refreshed so its all-selected state follows.
					if (selectedAssets.size() == 0) {
						notifyDataSetChanged();
					} else if (selectedAssets.size() == 1) {
						notifyDataSetChanged();
					}

					// notify header item change
					notifyHeaderItemChanged(position);
				}

				if (mClickListener != null) {
					mClickListener.onItemClick(photoView, position);
				}
			}
		});

		if (selectedAssets.size() == 0) {
			photoView.hideToggle();
		} else if (selectedAssets.size() > 0) {
			photoView.showToggle();
		}

		photoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With nothing selected a tap goes to the listener; once selection has started a
				// tap toggles the cell instead.
				if (selectedAssets.size() == 0) {
					if (mClickListener != null) {
						mClickListener.onItemClickOnNoSelectedAssets(view, position);
					}
				} else {
					photoView.toggle();
				}
			}
		});

		photoView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// Without a listener, returning false leaves the long press unconsumed.
				if (mClickListener != null) {
					return mClickListener.onItemLongClick(view, position, holder);
				}
				return false;
			}
		});
	}

	/**
	 * Binds a video cell the same way bindPhotoView binds a photo, with the same profile-mode,
	 * selection and click rules.
	 */
	protected void bindVideoView(final ViewHolder holder, final ToggleVideoView videoViewElement, final int position) {
		final Video video = (Video) positionList.get(position);

		videoViewElement.loadAsset(video, BaseImageView.size.thumbnail);

		videoViewElement.setInitialState(selectedAssets.contains(video));

		videoViewElement.setOnToggleClickListener(new ToggleImageCallback() {
			@Override
			public void onToggle(Boolean state) {
				AnalyticsLib.track("Share within Shoto - Photos Toggled");
				// If cover photo view then allow one selection
				if (isProfilePhotoSelectorView == true) {
					selectedAssets.clear();

					if (state == true) {
						selectedAssets.add(video);
					}

					if (previousSelectedPosition != -1) {
						notifyItemChanged(previousSelectedPosition);
					}

					previousSelectedPosition = position;
					notifyItemChanged(previousSelectedPosition);

				} else {
					if (state == true) {
						selectedAssets.add(video);
					} else {
						selectedAssets.remove(video);
					}

					if (selectedAssets.size() == 0) {
						notifyDataSetChanged();
					} else if (selectedAssets.size() == 1) {
						notifyDataSetChanged();
					}

					// notify header item change
					notifyHeaderItemChanged(position);
				}

				if (mClickListener != null) {
					mClickListener.onItemClick(videoViewElement, position);
				}
			}
		});

		if (selectedAssets.size() == 0) {
			videoViewElement.hideToggle();
		} else {
			videoViewElement.showToggle();
		}

		videoViewElement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (selectedAssets.size() == 0) {
					if (mClickListener != null) {
						mClickListener.onItemClickOnNoSelectedAssets(view, position);
					}
				} else {
					videoViewElement.toggle();
				}
			}
		});

		videoViewElement.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				if (mClickListener != null) {
					return mClickListener.onItemLongClick(view, position, holder);
				}
				return false;
			}
		});
	}

	@Override
	public int getItemViewType(int position) {
		Object item = positionList.get(position);

		if (item instanceof Photo) {
			return 1;
		} else if (item instanceof Video) {
			return 2;
		} else if (item instanceof Long) {
			return 3;
		} else if (item == null) {
			// Null padding and any other object fall back to the blank cell type.
			return 0;
		} else {
			return 0;
		}
	}

	/**
	 * Walks back from position to the nearest Long header and refreshes it; an asset at row 5
	 * under a header at row 2 refreshes row 2. With headers hidden none is found and nothing is
	 * notified.
	 */
	protected void notifyHeaderItemChanged(int position) {
		boolean headerFound = false;
		int headerPosition = 0;

		// walk backwards to find the group header
		for (int i = position; i >= 0; i--) {
			Object item = positionList.get(i);

			if (item instanceof Long) {
				headerPosition = i;
				headerFound = true;
				break;
			}
		}

		if (headerFound) {
			notifyItemChanged(headerPosition);
		}
	}

	/**
	 * The blank padding cell takes the current ITEM_HEIGHT so it lines up with the grid rows.
	 */
	protected SelectPhotosAdapter.ViewHolder getEmptyViewHolder(Context context) {
		View emptyView = new View(context);
		emptyView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, ITEM_HEIGHT));

		return new ViewHolder(emptyView);
	}

	/**
	 * Each constructor fills only the field for its view type and leaves the others null, which
	 * selectRange relies on to pick out photo and video cells. Padding cells use the View
	 * overload, since Java picks the most specific constructor for the argument's static type.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder {
		TogglePhotoView toggleImageView;
		ToggleVideoView toggleVideoView;
		ToggleListHeaderView headerView;
		View emptyView;

		public ViewHolder(TogglePhotoView view) {
			super(view);
			this.toggleImageView = view;
		}

		public ViewHolder(ToggleVideoView view) {
			super(view);
			this.toggleVideoView = view;
		}

		public TogglePhotoView getToggleImageView() {
			return toggleImageView;
		}

		public ToggleVideoView getToggleVideoView() {
			return toggleVideoView;
		}

		public ViewHolder(ToggleListHeaderView view) {
			super(view);
			this.headerView = view;
		}

		public ViewHolder(View view) {
			super(view);
			this.emptyView = view;
		}
	}

	/**
	 * Returns the adapter's own list, not a copy.
	 */
	public List<Object> getPositionList() {
		return positionList;
	}

	private RecyclerView recyclerView;

	/**
	 * Keeps the RecyclerView so selectRange can look up bound holders; selectRange needs the
	 * adapter attached first.
	 */
	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		this.recyclerView = recyclerView;
	}

	/**
	 * Works on positions startPos to lastPos inclusive, but only on rows with a bound holder
	 * (findViewHolderForAdapterPosition gives null for rows not laid out), only on photos and
	 * videos, and only on assets whose isUsers() is true. With autoSelect, a cell whose toggle is
	 * already on gets enableToggle() instead of toggle().
	 */
	public void selectRange(int startPos, int lastPos, boolean autoSelect) {
		for (int i = startPos; i <= lastPos; i++) {
			RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
			if (holder != null && holder instanceof ViewHolder) {
				ViewHolder viewHolder = (ViewHolder) holder;
				TogglePhotoView toggleImageView = viewHolder.getToggleImageView();
				ToggleVideoView toggleVideoView = viewHolder.getToggleVideoView();

				if (toggleImageView != null || toggleVideoView != null) {
					LogUtil.print("DRAG  range adapter position:" + viewHolder.getAdapterPosition());

					if(positionList.get(i) instanceof AssetInterface) {
						AssetInterface assetInterface = (AssetInterface) positionList.get(i);

						// only allow selection of current users assets
						if (assetInterface!= null && assetInterface.isUsers()) {
							if (toggleImageView != null) {
								if (autoSelect && toggleImageView.getToggleState()) {
									toggleImageView.enableToggle();
								} else {
									toggleImageView.toggle();
								}
							} else {
								if (autoSelect && toggleVideoView.getToggleState()) {
									toggleVideoView.enableToggle();
								} else {
									toggleVideoView.toggle();
								}
							}
						}
					}
				}
			}
		}
	}

	protected RvItemClickListener mClickListener;

	public void setClickListener(RvItemClickListener itemClickListener) {
		mClickListener = itemClickListener;
	}

	/**
	 * Row of the last pick in profile mode; it stays at -1 until the first pick, so there is no
	 * earlier row to refresh.
	 */
	int previousSelectedPosition = -1;

	// Selected items
	Set<AssetInterface> selectedAssets = new SetNotifier<>();

	/**
	 * Returns the same set object the adapter mutates, normally the one passed to setData.
	 */
	public Set<AssetInterface> getSelectedAssets() {
		return selectedAssets;
	}

	/**
	 * get all assets in the current adapter
	 */
	public List<AssetInterface> getAllAssets() {
		// Collects every asset in row order; isInstance is false for null padding and for Long
		// headers, so both are skipped.
		List<AssetInterface> assets = new ArrayList<>();

		for (Object item : positionList) {
			if (AssetInterface.class.isInstance(item)) {
				AssetInterface assetInterface = (AssetInterface) item;
				assets.add(assetInterface);
			}
		}

		return assets;
	}
}
