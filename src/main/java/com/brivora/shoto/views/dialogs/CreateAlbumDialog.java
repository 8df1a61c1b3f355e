/*
 * Shows a three-column grid of the user's photos to pick from, either for a new album or, when
 * albumId is set, for adding to that album. onCreate builds the views and adapter, installs drag
 * selection, then calls getData. getData runs in the background: it gathers the user's own active
 * photos, drops those without an album id, moves assets the presenter marks as new into a leading
 * section, and groups the rest by date. Every selection change refreshes the title, the add button
 * and the select-all label. The add button either opens EditAlbumViewDialog with the selection or
 * runs AddPhotosToAlbumTask, and a NewAlbumCreatedEvent later closes the dialog.
 */
package com.brivora.shoto.views.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.R;
import com.brivora.shoto.adapters.CreateAlbumAdapter;
import com.brivora.shoto.adapters.lists.albums.AlbumViewSectionedPhotosAdapter;
import com.brivora.shoto.adapters.lists.data.PhotoAdapterData;
import com.brivora.shoto.feature.drag.DragTouchListener_1;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.NewAlbumCreatedEvent;
import com.brivora.shoto.lib.eventbus.events.PhotoCreatorCycleComplete;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.SortUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.presenter.libraryFragment.AllPhotosFragmentPresenter;
import com.brivora.shoto.presenter.libraryFragment.AllVideosFragmentPresenter;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.queues.executors.TimelineExecutor;
import com.brivora.shoto.threads.tasks.AddPhotosToAlbumTask;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.CenteredLoadingScreen;
import com.brivora.shoto.views.buttons.AlphaBaseButton;
import com.brivora.shoto.views.buttons.AlphaImageButton;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.images.ToggleGalleryGIFView;
import com.brivora.shoto.views.images.ToggleGalleryPhotoView;
import com.brivora.shoto.views.images.ToggleGalleryVideoView;
import com.brivora.shoto.views.listElements.GridItemDecoration;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class CreateAlbumDialog extends AbstractDialog {
  private Context context;
  private BaseRecyclerView recyclerView;
  private CreateAlbumAdapter adapter;
  private AllPhotosFragmentPresenter allPhotosFragmentPresenter;
  private BaseTextView pageTitle;
  private String albumId;
  private BaseTextView select_all;
  CenteredLoadingScreen centeredLoadingScreen;
  /**
   * Guards getData so that a call made while a load is running returns at once. onPostExecute
   * clears it.
   */
  private AtomicBoolean currentlyFetching = new AtomicBoolean(false);
  private AlphaBaseButton addPhotos;
  /**
   * Replaced from adapter.getSelectedList on each data change, and read later by the add button.
   */
  private SetNotifier<AssetInterface> assetInterfaceList;

  /**
   * Starting size taken from the small image size. setUpRecyclerView replaces both values with a
   * square thumbnail size.
   */
  protected int ITEM_WIDTH = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getWidth();
  protected int ITEM_HEIGHT = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getHeight();
  private DragTouchListener_1 dtl;
  /**
   * The number of assets in the date-grouped sections, set in setAdapter. It does not include the
   * new-assets section.
   */
  private int dataSize;

  public CreateAlbumDialog(Context context, String albumId) {
    super(context);
    this.context = context;
    this.albumId = albumId;
    AnalyticsLib.track("Created Add Album View");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setupDefault(R.layout.dialog_add_album_view);
    setupDialog();
    EventBus.getDefault().register(this);

    // Runs after setupDialog, because it needs the recyclerView and adapter that setupDialog
    // creates.
    handleDrag2();

    // The presenter must already be set here, since the background task calls isNewAsset on it.
    getData();
  }

  private void setupDialog() {
    centeredLoadingScreen = findViewById(R.id.loadingScreen);
    centeredLoadingScreen.changeBackground(R.color.transparent);
    centeredLoadingScreen.stopLoading();

    pageTitle = findViewById(R.id.pageTitle);
    select_all = findViewById(R.id.select_all);
    addPhotos = findViewById(R.id.addPhotos);

    AlphaImageButton close = findViewById(R.id.action_close);
    setUpRecyclerView();
    allPhotosFragmentPresenter = provideAllPhotosFragmentPresenter();
    close.setOnClickListener(v -> dismiss());
    // Runs only when a selection list exists and the adapter is editable. Example: with 0
    // selected, the add button hides and the title prompts. With 5 selected, the title shows 5
    // plus the selected text and the button reads add (5).
    adapter.setOnDataChangedListener(() -> {
      assetInterfaceList = adapter.getSelectedList();
      String selectedPhotos;
      if (assetInterfaceList != null && isEditable()) {
        selectedPhotos = assetInterfaceList.size() + Util.getString(R.string.photos_selected_space);
        if (assetInterfaceList.size() == 0) {
          addPhotos.setVisibility(View.GONE);
          pageTitle.setText(Util.getString(R.string.select_photos_to_create_album));
          selectedPhotos = Util.getString(R.string.add_photos);

        } else {
          addPhotos.setVisibility(View.VISIBLE);
          pageTitle.setText(selectedPhotos);
          // The label flips to deselect only when every counted asset is selected. Dropping below
          // that count does not flip it back here.
          if(assetInterfaceList.size() == dataSize){
            select_all.setText(Util.getString(R.string.deselect));
          }

          selectedPhotos = Util.getString(R.string.add_photos) + " (" + assetInterfaceList.size() + ")";
        }
        addPhotos.setText(selectedPhotos);
      }
    });

    select_all.setOnClickListener(v -> {
      adapter.getPositionList();
      // The action depends on the label's current text, compared case-insensitively with the
      // select-all string.
      if (select_all.getText().toString().equalsIgnoreCase(Util.getString(R.string.select_all))) {
        adapter.selectDeselectAll(true);
        select_all.setText(Util.getString(R.string.deselect));
      }else {
        adapter.selectDeselectAll(false);
        select_all.setText(Util.getString(R.string.select_all));
      }
    });
    addPhotos.setOnClickListener(v -> {
      if (assetInterfaceList != null && assetInterfaceList.size() > 0) {
        // A null or empty albumId means a new album is being made. Otherwise the photos are added
        // to the existing album.
        if (TextUtils.isEmpty(albumId)) {
          dismiss();
          new EditAlbumViewDialog(context, assetInterfaceList).slideUp();
        } else {
          ArrayList<Photo> photos = new ArrayList<>();
          // Only Photo instances are kept. Example: 3 photos and 1 video selected means 3 photos
          // are sent.
          for (Object obj : assetInterfaceList) {
            if (obj != null && obj instanceof Photo) {
              photos.add((Photo) obj);
            }
          }
          // In this class, the spinner stops only in onEvent(NewAlbumCreatedEvent).
          centeredLoadingScreen.startLoading();
          new AddPhotosToAlbumTask(albumId, photos, context.getString(R.string.photos_added_successfully)).executeOnExecutor(AsyncTaskExecutor.getExecutor());
        }
      }
    });
  }

  public boolean isEditable() {
    return adapter != null && adapter.isEditable();
  }

  private void setUpRecyclerView() {
    recyclerView = findViewById(R.id.recyclerView);
    recyclerView.setHasFixedSize(false);
    GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setItemAnimator(null);
    adapter = new CreateAlbumAdapter();
    recyclerView.setAdapter(adapter);
    recyclerView.addItemDecoration(new GridItemDecoration(Util.getCellPadding(), true));
    // Thumbnail width comes from Util with a 20dp inset. Height equals width, so cells are square.
    ITEM_WIDTH = Util.getPhotoThumbWidth(Util.dpToPx(20));
    ITEM_HEIGHT = ITEM_WIDTH;
    adapter.setDimentions(ITEM_WIDTH, ITEM_HEIGHT);
    adapter.setEditable(true);
  }

  private AllPhotosFragmentPresenter provideAllPhotosFragmentPresenter() {
    // Built for the camera list with onBackPressed as its callback. It is used only for its
    // isNewAsset check.
    return new AllVideosFragmentPresenter("camera", this::onBackPressed);
  }

  private void handleDrag2() {
    // A drag from cell start to cell end selects or deselects that whole range through the
    // adapter.
    dtl = new DragTouchListener_1()
        .withSelectListener((start, end, isSelected) -> {
          LogUtil.print("DRAG  start:" + start + ",end:" + end + ",isSelected:" + isSelected);
          adapter.selectRange(start, end, isSelected);
        });
    int offset = Util.dpToPx(150);
    dtl.setTouchRegionBottomOffset(-offset);
    recyclerView.addOnItemTouchListener(dtl);
    adapter.setClickListener(new CreateAlbumAdapter.ItemClickListener() {

      @Override
      public boolean onItemLongClick(View view, int position, RecyclerView.ViewHolder holder) {
        AnalyticsLib.track("lphotoselect");
        // A long press turns on editing and stops nested scrolling so the drag that follows is not
        // taken as a scroll.
        adapter.setEditable(true);
        recyclerView.setNestedScrollingEnabled(false);

        // Toggle the pressed item and start a drag selection from it
        if (holder != null) {
          CreateAlbumAdapter.ViewHolder viewHolder = (CreateAlbumAdapter.ViewHolder) holder;
          ToggleGalleryPhotoView image = viewHolder.getImage();
          ToggleGalleryVideoView video = viewHolder.getVideo();
          ToggleGalleryGIFView gifImage = viewHolder.getGif();

          // Toggles whichever view the holder has, checking the photo view first, then the GIF
          // view, then the video view.
          if (image != null || video != null || gifImage != null) {
            LogUtil.print("Drag onItemLongClick long press adapter position:" + holder.getAdapterPosition());
            Object asset = adapter.getPositionList().get(position);
            if (asset instanceof AssetInterface) {
              AssetInterface photo = (AssetInterface) asset;
              if (photo != null) {
                if (image != null) {
                  image.toggle();
                } else if (gifImage != null) {
                  gifImage.toggle();
                } else {
                  video.toggle();
                }
              } else {
                ToastUtil.makeShortToast(Util.getString(R.string.cannot_share_received_photo_video));
              }
            }
          }

          // The drag selection starts at the pressed position whenever a holder exists, even if
          // nothing was toggled.
          dtl.startDragSelection(position);
        }
        return false;
      }

      @Override
      public void onItemClick(View view, int position, RecyclerView.ViewHolder holder) {
      }
    });
  }

  /**
   * Reloads only for the first cycle-complete event while the camera loading flag is unset. The
   * flag is set first, so later events do nothing.
   */
  public void onEvent(PhotoCreatorCycleComplete event) {
    if (!getFirstTimeLoaderSetting()) {
      setFirstTimeLoaderSetting(true);
      getData();
    }
  }

  protected void setFirstTimeLoaderSetting(boolean value) {
    PreferencesUtil.setLibraryListLoadingShown("camera", value);
  }

  protected boolean getFirstTimeLoaderSetting() {
    return PreferencesUtil.getLibraryListLoadingShown("camera");
  }

  public void getData() {
    // The check and the set are two separate steps, so this guards repeated main-thread calls
    // rather than acting as an atomic lock.
    if (currentlyFetching.get()) return;
    currentlyFetching.set(true);
    new VoidTask() {
      List<Object> photosSortKeys = new ArrayList<>();
      HashArrayList<Object, AssetInterface> sortedPhotosList;
      List<String> albumsIdsReceived = new ArrayList<>();
      HashArrayList<String, String> sharedAlbumIdToFriendIdsHash = new HashArrayList<>();
      boolean shouldHideReceived = false;
      static final String NEW_ASSETS = "new_assets";
      List<AssetInterface> toBeShownAssets = new ArrayList<>();

      @Override
      protected Void doInBackground(Void... voids) {
        //region Photos owned by me
        String loggedInUserId = Constants.user_id();
        // The user's own photos with Network 0 whose status is active or justTaken. The user id is
        // joined straight into the SQL text.
        List<String> myPhotos = ModelUtil.search(Photo.class, "PhotoId",
            "Network = 0 AND (Status = 'active' OR Status = 'justTaken') " +
                "AND UserId = '" + loggedInUserId + "'");
        //endregion

        //region  photo ids not owned by me and within my active envelopes
        List<String> photoIdJsonFromEveryEnvelope =
            ModelUtil.search(Envelope.class, "PhotoIds", "Status = 'active'");
        // Collects the ids from the JSON arrays of every active envelope. The Set merges ids found
        // in several envelopes.
        Set<String> allPhotoIdsInMyEnvelopes = new SetNotifier<>();
        for (String photoIdListJson : photoIdJsonFromEveryEnvelope) {
          List<String> photoIdList = JsonUtil.toList(JsonUtil.safeJsonArray(photoIdListJson));
          allPhotoIdsInMyEnvelopes.addAll(photoIdList);
        }
        // I only want photo ids not owned by me
        if (!allPhotoIdsInMyEnvelopes.isEmpty()) {
          // Removes the ids that belong to the user's own Photo rows, leaving ids of others'
          // photos. It is skipped when the set is empty.
          allPhotoIdsInMyEnvelopes.removeAll(ModelUtil.getColumnIn(Photo.class, "PhotoId", "PhotoId",
              new ModelUtil.ParamsList(allPhotoIdsInMyEnvelopes), "UserId = '" + loggedInUserId + "'"));
        }
        //endregion

        // from here onwards,  myPhotos means photos that must be displayed
        myPhotos.removeAll(allPhotoIdsInMyEnvelopes);

        //region  all photos list, filtering done

        String whereColumnName = "PhotoId";
        List<Photo> photoList = ModelUtil.searchIn(Photo.class, whereColumnName, new ModelUtil.ParamsList(myPhotos));
        toBeShownAssets.addAll(photoList);

        Set<AssetInterface> assetsWithoutAlbums = new HashSet<>();
        Set<AssetInterface> newAssets = new HashSet<>();
        Set<String> newAlbumIds = new HashSet<>();
        for (AssetInterface photo : toBeShownAssets) {
          String albumIdPhotoBelongsTo = photo.getAlbumId();
          // Assets with no album id are dropped entirely and appear in no section.
          if (albumIdPhotoBelongsTo == null) {
            assetsWithoutAlbums.add(photo);
            continue;
          } else {
            newAlbumIds.add(albumIdPhotoBelongsTo);
          }
          boolean isNewAsset = allPhotosFragmentPresenter.isNewAsset(photo);
          if (isNewAsset) {
            newAssets.add(photo);
          }
        }
        toBeShownAssets.removeAll(assetsWithoutAlbums);
        toBeShownAssets.removeAll(newAssets);

        // Sorted newest first by start time before grouping, so each date group keeps that order.
        Collections.sort(toBeShownAssets, (AssetInterface o1, AssetInterface o2) -> o2.getStartedAt().compareTo(o1.getStartedAt()));
        sortedPhotosList = SortUtil.sortDataByDate(toBeShownAssets, photosSortKeys);
        if (!newAssets.isEmpty()) {
          // Inserted at key index 0, so the new-assets section comes first. Its list is copied
          // from a HashSet, so the order inside it is not fixed.
          photosSortKeys.add(0, NEW_ASSETS);
          ArrayList<AssetInterface> newAssetsList = new ArrayList<>(newAssets);
          sortedPhotosList.put(NEW_ASSETS, newAssetsList);
        }
        //endregion

        return null;
      }

      @Override
      protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // When nothing was grouped, the adapter keeps its old data. The fetching flag is cleared
        // either way.
        if (!sortedPhotosList.isEmpty()) {
          // The received-album lists and the hide flag are passed empty and false. setAdapter does
          // not read them.
          setAdapter(toBeShownAssets, sortedPhotosList, photosSortKeys, albumsIdsReceived, sharedAlbumIdToFriendIdsHash, shouldHideReceived);
        }
        currentlyFetching.set(false);
      }
    }.executeOnExecutor(TimelineExecutor.getExecutor());
  }

  protected void setAdapter(List<AssetInterface> visibleAssets, HashArrayList<Object, AssetInterface> sortedPhotos,
                            List<Object> photosSortKeys, List<String> albumsIdsReceived,
                            HashArrayList<String, String> sharedAlbumIdToFriendIdsHash,
                            boolean showReceivedEnvelopes) {
    PhotoAdapterData photoAdapterData = new PhotoAdapterData();
    photoAdapterData.setAssetHash(sortedPhotos);
    photoAdapterData.setOrderedCategories(photosSortKeys);
    photoAdapterData.setMyPhotos(0);
    photoAdapterData.setType(AlbumViewSectionedPhotosAdapter.StringHeaderType.time.value());
    photoAdapterData.setAllAssets(visibleAssets);
    // Counts visibleAssets, which excludes the new-assets section. The select-all check compares
    // the selection size against this.
    dataSize = visibleAssets.size();
    adapter.setData(photoAdapterData);
  }

  /**
   * Ends the loading spinner started by the add button and closes the dialog.
   */
  public void onEvent(NewAlbumCreatedEvent event) {
    centeredLoadingScreen.stopLoading();
    dismiss();
  }
}
