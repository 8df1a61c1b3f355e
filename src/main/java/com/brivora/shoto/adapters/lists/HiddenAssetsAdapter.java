/*
 * Shows hidden photos and videos as a grid in a RecyclerView. A fixed "add more" cell sits at
 * adapter position 0, so the asset at list index i appears at position i + 1, and blank cells pad
 * out the last row. setData supplies the asset list and an id-to-asset map. Binding picks a cell
 * type for each position and, depending on edit mode, wires either selection toggles or opening
 * the asset in SingleImageActivity. Selected assets live in a SetNotifier that callers can
 * observe, and selectRange needs onAttachedToRecyclerView to have run first because it looks
 * holders up through the stored RecyclerView.
 */
package com.brivora.shoto.adapters.lists;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.R;
import com.brivora.shoto.SingleImageActivity;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.ListDataChangedInterface;
import com.brivora.shoto.interfaces.OpenAssetInterface;
import com.brivora.shoto.interfaces.ToggleImageCallback;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.drag.DisableViewPagerEvent;
import com.brivora.shoto.lib.fastscroll.SectionTitleProvider;
import com.brivora.shoto.lib.util.GlideUtils;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.views.AddMoreView;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.images.HiddenDraweeView;
import com.brivora.shoto.views.images.ToggleShareNormalAssetView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

 /**
  * Implements SectionTitleProvider to give the fast-scroll bar a date label, and
  * OpenAssetInterface so non-editable cells can call back here to open their asset.
  */
 public class HiddenAssetsAdapter extends RecyclerView.Adapter<HiddenAssetsAdapter.ViewHolder> implements SectionTitleProvider, OpenAssetInterface {
  /**
   * Defaults come from the small image size and can be replaced by setDimensions;
   * onCreateViewHolder uses ITEM_HEIGHT as every cell's height.
   */
  protected int ITEM_WIDTH = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getWidth();
  protected int ITEM_HEIGHT = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getHeight();

  private ItemClickListener mClickListener;
  private String envelopeId = null;
  private boolean editable = false, reversePhotoIds = true;
  private RecyclerView recyclerView;
  private View.OnClickListener addMoreListener;
  private static final int VIEW_TYPE_EMPTY = 0;
  private static final int VIEW_TYPE_PHOTO = 1;
  private static final int VIEW_TYPE_VIDEO = 2;
  private static final int VIEW_TYPE_ADD_MORE = 3;

  /**
   * Assets in display order; adapter position p maps to index p - 1 because of the add-more cell.
   */
  protected List<AssetInterface> positionList = new ArrayList<>();

  /**
   * Selected assets; toggle callbacks add and remove entries, and rebinding reads it back so a
   * recycled cell shows the right state.
   */
  private SetNotifier<AssetInterface> selectedAssets = new SetNotifier<>();

  /**
   * Keyed by asset id; passed to GlideUtils and GlobalCache, and read by
   * getSelectedHiddenPathsList.
   */
  Map<String, AssetInterface> assetIdToPath = new HashMap<>();

  /**
   * The id equals the position, so an id follows the slot rather than the asset.
   */
  @Override
  public long getItemId(int position){
      return position;
  }

  /**
   * Exactly one of the three view fields is set, chosen by the constructor; the other two stay
   * null, which bindAddMoreView and selectRange rely on.
   */
  public class ViewHolder extends RecyclerView.ViewHolder {
    ToggleShareNormalAssetView image;
    View emptyView;
    AddMoreView addMore;

    public ViewHolder(ToggleShareNormalAssetView view) {
      super(view);
      this.image = view;
    }

    public ViewHolder(AddMoreView view) {
      super(view);
      this.addMore = view;
    }

    public ViewHolder(View view) {
      super(view);
      this.emptyView = view;
    }


    public ToggleShareNormalAssetView getImageView() {
      return this.image;
    }
  }

  public void setDimensions(int width, int height) {
    ITEM_WIDTH = width;
    ITEM_HEIGHT = height;
  }

  // allows clicks events to be caught
  public void setClickListener(ItemClickListener itemClickListener) {
    this.mClickListener = itemClickListener;
  }

  /**
   * Acts only when the mode changes. Leaving edit mode clears the selection before the redraw, so
   * every cell rebinds unselected, and the posted DisableViewPagerEvent carries the new mode.
   */
  public void setEditable(boolean editable) {
    if (this.editable != editable) {
      this.editable = editable;
      if (!this.editable) {
        //Clear the set
        this.selectedAssets.clear();
      }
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
   * A null listener is ignored and any earlier callback stays in place.
   */
  public void setOnDataChangedListener(ListDataChangedInterface listDataChangedInterface) {
    if (listDataChangedInterface != null) {
      this.selectedAssets.setCallback(listDataChangedInterface);
    }
  }

  public Set<AssetInterface> getSelectedList() {
    return this.selectedAssets;
  }

  /**
   * Maps each selected asset through assetIdToPath by its id and collects the mapped asset's name;
   * equal names collapse into one entry.
   */
  public Set<String> getSelectedHiddenPathsList() {
    Set<String> paths = new HashSet<>();
    for (AssetInterface asset : selectedAssets) {
      paths.add(assetIdToPath.get(asset.getAssetId()).getName());
    }
    return paths;
  }

  /**
   * Removes every matching asset by equality, clears the selection and redraws everything, since
   * removals can shift any position. A null set does nothing.
   */
  public void removedItems(Set<AssetInterface> removedAssets) {
    if (removedAssets == null) {
      return;
    }
    this.positionList.removeAll(removedAssets);
    this.selectedAssets.clear();
    notifyDataSetChanged();
  }

  public void removeItem(AssetInterface asset) {
    if (asset == null) {
      return;
    }

    // The index is read before removal; + 1 turns the list index into the adapter position past
    // the add-more cell. An asset not in the list triggers no notification.
    int index = this.positionList.indexOf(asset);
    this.positionList.remove(asset);
    if (index > -1) {
      notifyItemRemoved(index + 1);
    }
  }

  public void setEnvelopeId(String envelopeId) {
    this.envelopeId = envelopeId;
  }

  public void reversePhotoIds(boolean reversePhotoIds) {
    this.reversePhotoIds = reversePhotoIds;
  }

  public List<AssetInterface> getPositionList() {
    return this.positionList;
  }

  /**
   * Keeps the given list and map as they are and registers the map with GlideUtils before the
   * redraw, so thumbnails can resolve through it.
   */
  public void setData(Context context, List<AssetInterface> positionList, Map<String, AssetInterface> assetIdToPath) {
    this.positionList = positionList;
    this.assetIdToPath = assetIdToPath;
    GlideUtils.getInstance().register(context, assetIdToPath);
    notifyDataSetChanged();
  }

  @Override
  public String getSectionTitle(int position) {
    // Position 0 is the add-more cell and has no date. Padding cells past the list have none either.
    if (position == 0 || position > this.positionList.size()) {
      return null;
    }

    // The position is shifted by one to skip the add-more cell.
    Object resultObject = this.positionList.get(position - 1);
    String dateString;

    if (resultObject instanceof Photo) {
      dateString = ((Photo) resultObject).startedAt;
    } else if (resultObject instanceof Video) {
      dateString = ((Video) resultObject).startedAt;
    } else {
      // Items that are neither Photo nor Video borrow the date of the item before them when one
      // exists; otherwise the date string stays empty.
      Object newobj = null;
      if (position > 1) {
        newobj = this.positionList.get(position - 2);
      } else if (position == 0 && this.positionList.size() > 1) {
        newobj = this.positionList.get(position + 2);
      }
      if (newobj != null) {
        if (newobj instanceof Photo) {
          dateString = ((Photo) newobj).startedAt;
        } else if (newobj instanceof Video) {
          dateString = ((Video) newobj).startedAt;
        } else {
          dateString = "";
        }
      } else {
        dateString = "";
      }
    }
    // The doubled quote in the pattern prints a literal apostrophe before the two-digit year.
    return TimeUtil.formatDate(TimeUtil.stringToDate(dateString), "MMM dd ''yy");
  }

  // total number of cells, padded up to full grid rows
  @Override
  public int getItemCount() {
    // For example, 7 assets with 3 columns: 8 cells with add-more, 8 / 3 = 2 rows plus 1 for the
    // remainder, so 3 rows and 9 cells, leaving one blank cell. An empty list returns 0, so not
    // even the add-more cell shows.
    int size = this.positionList != null ? this.positionList.size() : 0;
    int numberOfColumns;
    int numberOfRows;
    if (size > 0) {
      // + 1 for add more button
      size += 1;
      numberOfColumns = Util.getNumberOfGridColumns();
      numberOfRows = size / numberOfColumns;
      if (size % numberOfColumns > 0) numberOfRows++;
      // This sets size to numberOfRows * numberOfColumns.
      size += (numberOfRows * numberOfColumns) - size;
    }
    return size;
  }

  @Override
  public int getItemViewType(int position) {
    if (position == 0) {
      //This is add more view
      return VIEW_TYPE_ADD_MORE;
    }
    int itemIndex = position - 1;
    int viewType = VIEW_TYPE_EMPTY;
    // Positions past the list are blank padding. An item that is neither Photo nor Video gets the
    // add-more type.
    if (itemIndex < this.positionList.size()) {
      viewType = VIEW_TYPE_ADD_MORE;
      Object item = this.positionList.get(itemIndex);
      if (item instanceof Photo) {
        viewType = VIEW_TYPE_PHOTO;
      } else if (item instanceof Video) {
        viewType = VIEW_TYPE_VIDEO;
      }
    }
    return viewType;
  }

  // creates the cell views programmatically
  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    ViewHolder holder = null;
    // Every cell fills its column's width and takes ITEM_HEIGHT, so the layout manager controls
    // the column width.
    RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ITEM_HEIGHT);
    // An unrecognised view type leaves the holder null.
    switch (viewType) {
      case VIEW_TYPE_EMPTY:
        View view = new View(parent.getContext());
        view.setLayoutParams(layoutParams);
        holder = new ViewHolder(view);
        break;
      case VIEW_TYPE_PHOTO:
      case VIEW_TYPE_VIDEO:
        final ToggleShareNormalAssetView imageView = new ToggleShareNormalAssetView(parent.getContext());
        imageView.setLayoutParams(layoutParams);
        holder = new ViewHolder(imageView);
        break;
      case VIEW_TYPE_ADD_MORE:
        AddMoreView addMoreView = new AddMoreView(parent.getContext());
        addMoreView.setBackgroundResource(R.drawable.bg_white_rounded_corners);
        addMoreView.setLayoutParams(layoutParams);
        holder = new ViewHolder(addMoreView);
        break;
    }

    return holder;
  }

  @Override
  public void onOpenAsset(Context context, AssetInterface asset) {
    // The asset list travels through GlobalCache rather than the intent. The extras carry only the
    // starting asset id and the flags.
    AnalyticsLib.track("h_photoopen");
    Intent intent = new Intent(context, SingleImageActivity.class);
    //no need to hold on to a null photo
    List<AssetInterface> assetsForPager = new ArrayList<>();
    // Null entries are skipped so the pager gets only real assets.
    for (AssetInterface item : this.positionList) {
      if (item == null) {
        continue;
      }
      assetsForPager.add(item);
    }
    GlobalCache.getInstance().setSingleImageViewAssets(assetsForPager);
    GlobalCache.getInstance().setEncryptedPaths(assetIdToPath);
    intent.putExtra(States.extras.currentPhotoId.value(), asset.getAssetId());
    intent.putExtra(States.extras.encrypted.value(), true);
    // The reverse flag is sent only when enabled, which it is by default.
    if (reversePhotoIds) {
      intent.putExtra(States.extras.reverse.value(), true);
    }
    // The envelope id is added only when it is non-empty.
    if (envelopeId != null && !envelopeId.isEmpty()) {
      intent.putExtra(States.extras.envelopeId.value(), envelopeId);
    }
    context.startActivity(intent);
  }

  // binds the data to the item.
  @Override
  public void onBindViewHolder(final ViewHolder holder, int position) {

    // The type is worked out again from the position, using the same rules as getItemViewType.
    switch (getItemViewType(position)) {
      case VIEW_TYPE_ADD_MORE:
        bindAddMoreView(holder, position);
        break;
      case VIEW_TYPE_EMPTY:
        holder.emptyView.setBackgroundResource(R.drawable.empty_view_round_corners);
        break;
      case VIEW_TYPE_PHOTO:
        bindPhotoView(holder, position);
        break;
      case VIEW_TYPE_VIDEO:
        bindVideoView(holder, position);
        break;
    }
  }

  private void setPhoto(ToggleShareNormalAssetView imageView, final AssetInterface asset) {
    // Hidden assets are drawn by the HiddenDraweeView that the cell holds; other assets load a
    // thumbnail through Glide.
    if (asset.hidden()) {

      ((HiddenDraweeView) imageView.getImageView()).setAsset(asset);
    } else {
      GlideUtils.getInstance().loadGlideThumb(imageView.getContext(), asset, null, imageView.getImageView());
    }
  }

  private void bindAddMoreView(ViewHolder holder, int position) {
    if (holder.addMore != null) {
      holder.addMore.setIcon(R.drawable.shoto_icon_add_hidden_photos);
      holder.addMore.setTitle(Util.getString(R.string.add_photos));
      holder.addMore.setOnClickListener(addMoreListener);
    }
  }

  private void bindVideoView(final ViewHolder holder, final int position) {
    AssetInterface asset = this.positionList.get(position - 1);
    ToggleShareNormalAssetView imageView = holder.image;
    // Holders are recycled, so earlier icons and state are cleared before the new asset is bound.
    imageView.clearView();
    final Video video = (Video) asset;
    imageView.setAsset(video);

    //Show video icon
    imageView.showVideoIcon(true);
    setPhoto(imageView, video);
    // The shared icon is shown only when the grid is not scoped to an envelope.
    if (video.shared() && TextUtils.isEmpty(this.envelopeId)) {
      imageView.setSharedImageIcon();
    }

    // In edit mode a tap flips the toggle; otherwise a tap opens the asset through this adapter's
    // onOpenAsset.
    if (editable) {
      imageView.showToggle();
      imageView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ToggleShareNormalAssetView toggleView = (ToggleShareNormalAssetView) v;
          toggleView.toggle();
        }
      });
      imageView.setOnToggleClickListener(new ToggleImageCallback() {
        @Override
        public void onToggle(Boolean toggled) {
          if (toggled) {
            selectedAssets.add(video);
          } else {
            selectedAssets.remove(video);
          }
        }
      });
    } else {
      imageView.hideToggle();
      imageView.setOpenAssetListener(this);
    }

    // Restores the selection from selectedAssets, so scrolling a selected video away and back
    // keeps it checked.
    imageView.setInitialState(this.selectedAssets.contains(video));

    // The captured position is forwarded to the listener. Without a listener the method returns
    // false, so the long press is not consumed.
    imageView.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        if (mClickListener != null) {
          return mClickListener.onItemLongClick(v, position, holder);
        }
        return false;
      }
    });

    // Set after the mode branch, so in either mode toggling updates selectedAssets.
    imageView.setOnToggleClickListener(new ToggleImageCallback() {
      @Override
      public void onToggle(Boolean toggled) {
        if (toggled) {
          selectedAssets.add(video);
        } else {
          selectedAssets.remove(video);
        }
      }
    });
  }

  /**
   * Mirrors bindVideoView without the video icon; the list item at position - 1 must be a Photo
   * here.
   */
  private void bindPhotoView(final ViewHolder holder, final int position) {
    ToggleShareNormalAssetView imageView = holder.image;
    imageView.clearView();
    final Photo photo = (Photo) this.positionList.get(position - 1);
    imageView.setAsset(photo);

    setPhoto(imageView, photo);
    if (photo.shared() && TextUtils.isEmpty(this.envelopeId)) {
      imageView.setSharedImageIcon();
    }

    if (editable) {
      imageView.showToggle();
      imageView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ToggleShareNormalAssetView toggleView = (ToggleShareNormalAssetView) v;
          toggleView.toggle();
        }
      });
      imageView.setOnToggleClickListener(new ToggleImageCallback() {
        @Override
        public void onToggle(Boolean toggled) {
          if (toggled) {
            selectedAssets.add(photo);
          } else {
            selectedAssets.remove(photo);
          }
        }
      });
    } else {
      imageView.hideToggle();
      imageView.setOpenAssetListener(this);
    }

    // Restores the selection on rebind, as for videos.
    imageView.setInitialState(this.selectedAssets.contains(photo));

    imageView.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        if (mClickListener != null) {
          return mClickListener.onItemLongClick(v, position, holder);
        }
        return false;
      }
    });

    // Set after the mode branch, so in either mode toggling keeps selectedAssets in step.
    imageView.setOnToggleClickListener(new ToggleImageCallback() {
      @Override
      public void onToggle(Boolean toggled) {
        if (toggled) {
          selectedAssets.add(photo);
        } else {
          selectedAssets.remove(photo);
        }
      }
    });
  }

  /**
   * Keeps the RecyclerView so selectRange can find the holders that are laid out.
   */
  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);
    this.recyclerView = recyclerView;
  }

  /**
   * Both bounds are inclusive adapter positions. Positions without a laid-out holder, and the
   * add-more and blank cells (which have no image view), are skipped. With allHiddenOrShared,
   * already-toggled cells get enableToggle and the rest are toggled; otherwise every cell flips
   * its state.
   */
  public void selectRange(int start, int end, boolean allHiddenOrShared) {
    for (int i = start; i <= end; i++) {
      RecyclerView.ViewHolder holder = this.recyclerView.findViewHolderForAdapterPosition(i);
      if (holder != null && holder instanceof ViewHolder) {
        ToggleShareNormalAssetView view = ((ViewHolder) holder).getImageView();
        if (view != null) {
          if (allHiddenOrShared && view.getToggleState()) {
            view.enableToggle();
          } else {
            view.toggle();
          }
        }
      }
    }
  }

  // callbacks for item click events
  public interface ItemClickListener {
    void onItemClick(View view, int position);

    /**
     * Return true to consume the long press.
     */
    boolean onItemLongClick(View view, int position, RecyclerView.ViewHolder holder);
  }
 }
