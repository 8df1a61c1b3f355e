/*
 * Backs a RecyclerView of trip and album folder cells built from SmartAlbumData entries, with an
 * optional footer and, until the user asks for more, a cap of four album rows followed by a
 * load-more cell. setData replaces the shared data, rebuilds the trip id list passed along when an
 * album opens, reads the stored get-more date to decide the cap, and refreshes the list. Binding
 * wires each AlbumFolderView either to open a trip or album screen or, in edit mode, to toggle its
 * entry in selectedSmartAlbumData, whose callback is set through setOnDataChangedListener. Scroll
 * state and range selection reach only cells currently attached to the RecyclerView.
 */
package com.brivora.shoto.adapters.lists;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.AlbumViewActivityNew;
import com.brivora.shoto.R;
import com.brivora.shoto.TripViewActivityNew;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.ListDataChangedInterface;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.drag.DisableViewPagerEvent;
import com.brivora.shoto.lib.fastscroll.SectionTitleProvider;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.pojo.SmartAlbumData;
import com.brivora.shoto.viewHolder.FooterViewHolder;
import com.brivora.shoto.views.buttons.SpinnerButton;
import com.brivora.shoto.views.listElements.gallery.AlbumFolderView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TripLibraryAdapter
		extends RecyclerView.Adapter<RecyclerView.ViewHolder>
		implements SectionTitleProvider {

	/**
	 * View type for the trailing footer cell, kept apart from 1 for album rows and 2 for the
	 * load-more cell.
	 */
	public static final int VIEW_TYPE_FOOTER = 100;

	private TripLibraryAdapter.ItemClickListener mClickListener;
	protected boolean isUsingFooter = true;
	/**
	 * Number of footer rows added to the count when isUsingFooter is set.
	 */
	protected int addCounter = 1;
	/**
	 * False caps the list at four album rows plus a load-more cell; it becomes true once a
	 * get-more date is stored or the button is tapped.
	 */
	protected boolean isShowingAll = false;

	boolean attachSunSetFooter = false;
	/**
	 * selectedSmartAlbumData
	 * holds the currently selected smart albums; changes are reported to the registered callback
	 */
	private SetNotifier<SmartAlbumData<Album>> selectedSmartAlbumData = new SetNotifier<>();
	boolean editable = false;

	/**
	 * The data for these views
	 * SmartAlbumData objects contain albums and metadata relating to them
	 */
	List<SmartAlbumData<Album>> smartAlbumDataList = new ArrayList<>();
	protected ArrayList<String> albumIdList = new ArrayList<>();
	List<String> firstAlbumIdsOfTrips = new ArrayList<>();
	HashArrayList<String, AssetInterface> assetsHash = new HashArrayList<>();
	Map<String, Integer> assetsCountMap = new HashMap<>();
	/**
	 * Keyed by album id; onBindViewHolder reads the pair's second and first for each bound album,
	 * so every album shown needs an entry here.
	 */
	Map<String, Pair<Spannable, Boolean>> matchedDataMap;

	/**
	 * recyclerView
	 * this is a reference to the view this adapter is in so that we can get View positions
	 */
	private RecyclerView recyclerView;

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		// Kept so selectRange can look up holders by adapter position, which needs the adapter to
		// be attached first.
		this.recyclerView = recyclerView;
	}

	/**
	 * In this function we tell the visible albums about the scroll state
	 * @param isScrolling
	 */
	public void onScrolled(RecyclerView recyclerView, int dx, int dy, boolean isScrolling) {
		int childCount = recyclerView.getChildCount();

		// Only attached child views are visited, so offscreen albums never get the scroll state;
		// load-more holders have a null element and footer holders are not this ViewHolder, so
		// both are skipped.
		for (int i = 0; i < childCount; ++i) {
			View view = recyclerView.getChildAt(i);
			if (view != null) {
				RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(view);
				if (viewHolder != null && viewHolder instanceof ViewHolder) {
					ViewHolder velmHolder = (ViewHolder) viewHolder;
					if (velmHolder.element != null) {
						velmHolder.element.onScroll(isScrolling);
					}
				}
			}
		}
	}

	public void setData(List<SmartAlbumData<Album>> smartAlbumDataList,
	                    HashArrayList<String, AssetInterface> assetsHash,
	                    Map<String, Integer> assetsCountMap,
	                    Map<String, Pair<Spannable, Boolean>> matchedDataMap,
	                    List<String> firstAlbumIdsOfTrips) {
		this.smartAlbumDataList = smartAlbumDataList;
		this.assetsHash = assetsHash;
		this.assetsCountMap = assetsCountMap;
		this.matchedDataMap = matchedDataMap;
		this.firstAlbumIdsOfTrips = firstAlbumIdsOfTrips;
		setupAlbumIds();
		// A non-empty stored date means get more was tapped before, so the list starts uncapped.
		isShowingAll = !TextUtils.isEmpty(PreferencesUtil.getShowGetMoreSmartAlbumsDate());
		notifyDataSetChanged();
	}

	/**
	 * set up album ids for when an album is opened it knows what more to have in it
	 */
	protected void setupAlbumIds() {
		albumIdList.clear();
		for (SmartAlbumData<Album> smartAlbumData : smartAlbumDataList) {
			Trip trip = getTrip(smartAlbumData.getModel());
			if (trip != null) {
				// Collects trip ids rather than album ids and skips albums with no cached trip, so
				// this list can be shorter than smartAlbumDataList and its indexes need not match
				// adapter positions.
				albumIdList.add(trip.tripId);
			}
		}
	}

	protected Trip getTrip(Album album) {
		if (album == null) return null;
		return GlobalCache.getInstance().getTripForAlbum(album.albumId);
	}

	protected Album getAlbum(int position) {
		return smartAlbumDataList.get(position).getModel();
	}

	@Override
	public int getItemViewType(int position) {
		// While capped with more than four rows, the row after the fourth is the load more cell.
		if (!isShowingAll && position == 4 && getActualItemCount() > 4) {
			return 2;
		}
		// The footer sits at index getActualItemCount, for example position 3 with three albums
		// capped (min(3,4)+1 = 4 rows) or position 10 with ten albums shown in full.
		if (isUsingFooter && position == getActualItemCount()) {
			return VIEW_TYPE_FOOTER;
		}
		return 1;
	}

	// inflates the cell layout from xml when needed
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == VIEW_TYPE_FOOTER) {
			FrameLayout footerView = new FrameLayout(parent.getContext());
			return new FooterViewHolder(footerView);
		}
		else if (viewType == 2) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_gallery_smart_album_load_more, null);
			return new ViewHolder(view);
		}
		else {
			// Album cells are built in code; the AlbumFolderView-typed argument selects the
			// ViewHolder constructor that sets element.
			AlbumFolderView view = new AlbumFolderView(parent.getContext());
			return new ViewHolder(view);
		}
	}

	// binds the data to each cell as it is called
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder.getItemViewType() == VIEW_TYPE_FOOTER) {
			bindFooterView(holder);
		}

		else if (holder.getItemViewType() == 2) {
			// load more button do nothing
		}

		else {
			final ViewHolder viewHolder = (ViewHolder) holder;
			// position indexes smartAlbumDataList directly, which works because album rows always
			// come before the load-more cell and the footer.
			Album album = getAlbum(position);
			final SmartAlbumData<Album> smartAlbumData = smartAlbumDataList.get(position);
			if (viewHolder.element == null || album == null) {
				return;
			}

			final boolean openTrip = smartAlbumData.isOpenTrip();

			// matchedDataMap must hold an entry for this album id or reading second throws; assets
			// come through safeGet.
			viewHolder.element.setupForAlbum(album, assetsHash.safeGet(album.albumId), smartAlbumData.getAssetsCount(), matchedDataMap.get(album.albumId).second, matchedDataMap.get(album.albumId).first, openTrip, smartAlbumData.getTrip());

			final AlbumFolderView element = viewHolder.element;

			// Restores the toggle from the shared selection set, since a recycled view keeps no
			// selection of its own.
			element.setInitialState(selectedSmartAlbumData.contains(smartAlbumData));
			element.setOnToggleClickListener(isSelected -> {
				if (isSelected) {
					selectedSmartAlbumData.add(smartAlbumData);
				} else {
					selectedSmartAlbumData.remove(smartAlbumData);
				}
				notifyHeaderItemChanged(position);
			});

			if (editable) {
				element.showToggle();
				// In edit mode a tap toggles the cell and then reports the click with the position
				// captured at bind time.
				element.setOnClickListener(view -> {
					element.toggle();
					if (mClickListener != null) mClickListener.onItemClick(view, position);
				});
			} else {
				element.hideToggle();
				viewHolder.element.setOnClickListener(view -> {
					// Outside edit mode a tap opens the trip or album screen directly without
					// going through the click listener.
					openDetailsView(view.getContext(), smartAlbumData, openTrip);
				});
			}

			viewHolder.element.setOnLongClickListener(view -> {
				if (mClickListener != null) {
					LogUtil.print("Drag Long click adapter: adapter pos:" + viewHolder.getAdapterPosition() + ", pos=" + position);
					// The listener decides whether the long press is consumed; with none set it is
					// consumed anyway by returning true.
					return mClickListener.onItemLongClick(view, position, viewHolder);
				} else
					return true;
			});
		}
	}

	public void selectRange(int start, int end, boolean enableOnly) {
		// end is inclusive; positions whose holders are offscreen or not laid out yet return null
		// and are skipped.
		for (int i = start; i <= end; i++) {
			RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
			if(holder != null && holder instanceof TripLibraryAdapter.ViewHolder) {
				AlbumFolderView element = ((TripLibraryAdapter.ViewHolder) holder).element;
				if(element == null || smartAlbumDataList.get(i) == null) continue;

				// With enableOnly, a cell whose toggle state is set is only enabled; every other
				// cell is toggled, just as without the flag.
				if(enableOnly && element.getToggleState()) { // don't toggle, only enable toggle
					element.enableToggle();
				} else { // toggle
					element.toggle();
				}
			}
		}
	}

	private void notifyHeaderItemChanged(int position) {
		int headerPos;
		List<SmartAlbumData<Album>> dataList = getSmartAlbumDataList();
		for (headerPos = position; headerPos >= 0; headerPos--) {
			if (!(dataList.get(headerPos) instanceof SmartAlbumData)) continue;
			break;
		}
	}

	public int getActualItemCount() {
		return smartAlbumDataList.size();
	}

	@Override
	public int getItemCount() {
		// Example: 7 albums capped with a footer give min(7,4)+1 = 5 rows, showing all gives 8,
		// and capped without a footer gives 4.
		int count = getActualItemCount();
		if (isUsingFooter) {
			if (isShowingAll) {
				count = count + addCounter;
			} else {
				count = Math.min(count, 4) + addCounter;
			}
		} else if (!isShowingAll) {
			count = Math.min(count, 4);
		}
		return count;
	}

	@Override
	public String getSectionTitle(int position) {
		// The footer has no album, so it gets an empty section title.
		if (isUsingFooter && position == getActualItemCount()) {
			return "";
		}

		Album album = getAlbum(position);

		// Album rows parse the album's unformatted date string and reformat it as month, day and
		// two-digit year for the fast-scroll label.
		return TimeUtil.formatDate(TimeUtil.stringToDate(album.getUnformattedDate()), "MMM dd ''yy");
	}

	public class ViewHolder extends RecyclerView.ViewHolder {

		SpinnerButton loadMoreButton;
		AlbumFolderView element;

		/**
		 * Used for album cells; loadMoreButton stays null.
		 */
		public ViewHolder(AlbumFolderView element) {
			super(element);

			this.element = element;
		}

		/**
		 * Used for the load-more layout; element stays null, which is how the scroll and binding
		 * code tell these holders apart.
		 */
		public ViewHolder(View itemView) {
			super(itemView);

			// Set load more button
			loadMoreButton = itemView.findViewById(R.id.loadMoreButton);
			loadMoreButton.stopLoading();
			loadMoreButton.activate();
			loadMoreButton.setBackgroundResource(R.drawable.button_blue_gradient_rounded);
			loadMoreButton.setText(Util.getString(R.string.get_more));
			loadMoreButton.setTextColor(Util.getColor(R.color.white));
			loadMoreButton.setTextSize(15);
			loadMoreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Uncaps the list now and stores the date so later setData calls stay
					// uncapped, then rebinds every row.
					isShowingAll = true;
					PreferencesUtil.setShowGetMoreSmartAlbumsDate(TimeUtil.getISODate());
					TripLibraryAdapter.this.notifyDataSetChanged();
				}
			});
		}

		@SuppressWarnings("unused")
		public AlbumFolderView getElement() {
			return element;
		}
	}

	protected void bindFooterView(RecyclerView.ViewHolder holder) {
		FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
		// The footer receives the full row count, which includes itself and any load-more cell.
		footerViewHolder.bindFooterView(getItemCount());
	}

	protected void openDetailsView(Context context, SmartAlbumData<Album> smartAlbumData, boolean openTrip) {
		// A trip screen opens only when the entry is flagged as an open trip and has a trip;
		// otherwise the album screen opens.
		if (openTrip) {
			if (smartAlbumData.getTrip() != null) {
				openTripView(context, smartAlbumData.getTrip().tripId);
			} else {
				openAlbumView(context, smartAlbumData.getModel().albumId);
			}
		} else {
			openAlbumView(context, smartAlbumData.getModel().albumId);
		}
	}

	protected void openTripView(Context context, String tripId) {
		Intent intent = new Intent(context, TripViewActivityNew.class);
		intent.putExtra(States.extras.tripId.value(), tripId);
		intent.putExtra(States.extras.isFooterInsideAdapter.value(), false);
		intent.putExtra("collapseAppBarInitially", false);
		context.startActivity(intent);
	}

	protected void openAlbumView(Context context, String albumId) {
		Intent intent = new Intent(context, AlbumViewActivityNew.class);
		intent.putExtra(States.extras.albumId.value(), albumId);
		intent.putExtra(States.extras.isFooterInsideAdapter.value(), false);
		intent.putExtra("collapseAppBarInitially", false);
		// Sends the trip id list built by setupAlbumIds under the album id list key.
		intent.putStringArrayListExtra(States.extras.albumIdList.value(), albumIdList);
		context.startActivity(intent);
	}

	public void setAttachSunSetFooter(boolean attach) {
		this.attachSunSetFooter = attach;
	}

	// allows clicks events to be caught
	public void setClickListener(TripLibraryAdapter.ItemClickListener itemClickListener) {
		this.mClickListener = itemClickListener;
	}

	// callback for item click events
	public interface ItemClickListener {
		void onItemClick(View view, int position);
		boolean onItemLongClick(View view, int position, RecyclerView.ViewHolder viewHolder);
	}

	public List<SmartAlbumData<Album>> getSmartAlbumDataList() {
		return smartAlbumDataList;
	}

	public void setEditable(boolean editable) {
		if (this.editable != editable) {
			this.editable = editable;
			// Leaving edit mode empties the selection so hidden toggles keep no earlier choices.
			if (!editable) {
				selectedSmartAlbumData.clear();
			}
			notifyDataSetChanged();
			// Broadcasts the new edit state on the default EventBus inside a
			// DisableViewPagerEvent.
			DisableViewPagerEvent event = new DisableViewPagerEvent(editable);
			EventBus.getDefault().post(event);
		}
	}

	public boolean isEditable() {
		return editable;
	}

	public void setOnDataChangedListener(ListDataChangedInterface listDataChangedListener) {
		// A null listener is ignored, leaving any earlier callback in place.
		if (listDataChangedListener != null) {
			selectedSmartAlbumData.setCallback(listDataChangedListener);
		}
	}

	public SetNotifier<SmartAlbumData<Album>> getSelectedSmartAlbumData() {
		return selectedSmartAlbumData;
	}

	public SetNotifier<Object> getList() {
		// Returns a new set holding the current selection; it has no callback, and adding to or
		// removing from it leaves selectedSmartAlbumData unchanged.
		SetNotifier<Object> list = new SetNotifier<>();
		list.addAll(selectedSmartAlbumData);
		return list;
	}
}
