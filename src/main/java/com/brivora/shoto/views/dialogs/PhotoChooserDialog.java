/*
 * Shows a transparent full-screen dialog with a date-grouped grid of every cached asset, where the
 * user picks the assets to give. onCreate sizes square cells, builds the views and loads the asset
 * list and selected set from GlobalCache on a background task, which then hands them to the
 * adapter. The selection changes through a select-all toggle, long-press toggles limited to the
 * user's own assets, and drag ranges started by the long press. SwapDialogAssetsSelectedEvent
 * updates the title count and enables or disables the done button; done and back both just
 * dismiss.
 */
package com.brivora.shoto.views.dialogs;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.SelectPhotosAdapter;
import com.brivora.shoto.feature.drag.DragTouchListener_1;
import com.brivora.shoto.feature.drag.RvItemClickListener;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.SwapDialogAssetsSelectedEvent;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.SortUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.threads.queues.executors.ListAdapterExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.CenteredLoadingScreen;
import com.brivora.shoto.views.buttons.AlphaBaseButton;
import com.brivora.shoto.views.buttons.AlphaImageButton;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.images.TogglePhotoView;
import com.brivora.shoto.views.images.ToggleVideoView;
import com.brivora.shoto.views.layoutManagers.BaseGridlayoutManager;
import com.brivora.shoto.views.listElements.GridItemDecoration;
import com.brivora.shoto.views.textViews.AlphaBaseText;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Dialog to select photos to give
 */
public class PhotoChooserDialog extends AbstractDialog {

    /**
     * Flips the whole selection; its text names the action the next tap will take.
     */
    AlphaBaseText selectAll;

    CenteredLoadingScreen centeredLoadingScreen;
    List<AssetInterface> photos;
    Set<AssetInterface> selectedPhotos;

    BaseTextView giveTitle;
    /**
     * True when selectedPhotos holds every asset in photos. sortData and setSelectedCount
     * recompute it with containsAll, and the toggle flips it. With no assets at all, containsAll
     * returns true, so the label starts on the none text.
     */
    boolean selectedAllPhotos = false;

    BaseRecyclerView photoRecyclerView;
    AlphaBaseButton doneButton;
    SelectPhotosAdapter photoAdapter;

    /**
     * Used both as the grid's span count and as the full-row span in setupPhotoRecyclerView.
     */
    int photoColumnsToShow = Util.getNumberOfGridColumns();
    int PADDING = Util.getCellPadding();
    /**
     * Thumbnail size at construction. onCreate replaces both values with a square side before the
     * adapter is created.
     */
    int ITEM_WIDTH = BaseImageView.size.getImageDimensions(BaseImageView.size.thumbnail)
            .getWidth();
    int ITEM_HEIGHT = BaseImageView.size.getImageDimensions(BaseImageView.size.thumbnail)
            .getHeight();
    /**
     * Shown in the title. It starts with the constructor value and is replaced by each
     * SwapDialogAssetsSelectedEvent.
     */
    int givePhotoCount;


    /**
     * Only stores the count; the window and views are set up in onCreate.
     */
    public PhotoChooserDialog(Context context, int givePhotoCount) {
        super(context);
        this.givePhotoCount = givePhotoCount;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cell side comes from getPhotoThumbWidth given 20 dp, and the height is set equal to
        // it so cells are square. This must come before setupViews, whose setupPhotoRecyclerView
        // passes these sizes to the adapter.
        int editorWidth = Util.dpToPx(20);
        ITEM_WIDTH = Util.getPhotoThumbWidth(editorWidth);
        ITEM_HEIGHT = ITEM_WIDTH;

        setupDefault(getLayout());
        setupViews();
        // Registration lets onEvent receive selection-count events.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void setupDefault(int layout) {

        getWindow().setBackgroundDrawable(new ColorDrawable(Util.getColor(R.color.transparent)));
        setContentView(layout);
        setCancelable(true);
        makeFullScreen();

        getWindow().getDecorView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Clearing FLAG_DIM_BEHIND keeps the screen under the transparent background from being
        // darkened.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    protected void setupViews() {

        // The loading screen and the grid must exist before handleDrag2, which attaches to the
        // grid and the adapter, and before sortData, whose onPostExecute stops the loader and
        // feeds the adapter.
        setupLoadingScreen();
        setupPhotoRecyclerView();

        selectAll = (AlphaBaseText) findViewById(R.id.selectAll);
        selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // photos and selectedPhotos stay null until sortData's background step assigns
                // them, so a tap during loading does nothing.
                if (photos == null || selectedPhotos == null) return;
                if (!selectedAllPhotos) {
                    selectedAllPhotos = true;
                    selectedPhotos.addAll(photos);
                    AnalyticsLib.track("Share within Shoto - All Toggled");
                } else {
                    selectedAllPhotos = false;
                    selectedPhotos.clear();
                    AnalyticsLib.track("Share within Shoto - None Toggled");
                }
                setSelectAllText();
                // The set is edited directly, so the whole list is redrawn to show the new state.
                photoAdapter.notifyDataSetChanged();
            }
        });

        giveTitle = findViewById(R.id.giveTitle);
        setTitleText(getInitialTitle());

        AlphaImageButton backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        doneButton = findViewById(R.id.doneButton);
        // The layout may have no done button; onEvent also returns early in that case.
        if (doneButton != null) {
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

        }
        // Started last because its completion uses the loading screen, the label and the adapter
        // built above.
        sortData();
        handleDrag2();
    }

    protected String getInitialTitle() {
        return Util.getString(R.string.give_photos, givePhotoCount);
    }

    protected void setTitleText(String text) {
        giveTitle.setText(text);
    }

    /**
     * While everything is selected the label shows the none text; otherwise it shows the all text.
     */
    protected void setSelectAllText() {
        if (selectedAllPhotos) selectAll.setText(Util.getString(R.string.none_caps));
        else selectAll.setText(Util.getString(R.string.all_caps));
    }

    protected void setupPhotoRecyclerView() {
        photoRecyclerView = findViewById(R.id.photoList);
        BaseGridlayoutManager manager = new BaseGridlayoutManager(photoRecyclerView.getContext(), photoColumnsToShow);
        // Other view types take one column, so a row holds photoColumnsToShow cells. In a
        // four-column grid that is four photos, while a type 3 item fills all four.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // view type 3 spans the whole row
                return photoAdapter.getItemViewType(position) == 3 ? photoColumnsToShow : 1;

            }
        });
        photoRecyclerView.setLayoutManager(manager);
        photoRecyclerView.setHasFixedSize(true);
        // With no item animator, redraws from notifyDataSetChanged and range selection happen
        // without change animations.
        photoRecyclerView.setItemAnimator(null);
        photoRecyclerView.addItemDecoration(new GridItemDecoration(Util.getCellPadding(), true));
        photoAdapter = new SelectPhotosAdapter();
        photoAdapter.setDimentions(ITEM_WIDTH, ITEM_HEIGHT);
        photoRecyclerView.setAdapter(photoAdapter);
    }

    /**
     * Reads the cached assets and the selection off the main thread. A null list or set is
     * replaced by an empty list or a new SetNotifier, so later containsAll and toggle calls have
     * objects to work on. The assets are then grouped by date and everything goes to the adapter
     * on completion.
     */
    protected void sortData() {
        new VoidTask() {
            List<Object> photosSortKeys;
            HashArrayList<Object, AssetInterface> data;

            {
                // Runs when the task object is built, before doInBackground, so sortDataByDate
                // receives a list to fill with the group keys.
                photosSortKeys = new ArrayList<>();
            }

            @Override
            protected Void doInBackground(Void... args) {
                photos = GlobalCache.getInstance().getAllAssets();
                if (photos == null)
                    photos = new ArrayList<>();

                selectedPhotos = GlobalCache.getInstance().getSelectedAssets();
                if (selectedPhotos == null)
                    selectedPhotos = new SetNotifier<>();

                // Computed before the adapter has data; onPostExecute then sets the label to
                // match.
                selectedAllPhotos = selectedPhotos.containsAll(photos);
                data = SortUtil.sortDataByDate(photos, photosSortKeys);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                setSelectAllText();
                centeredLoadingScreen.stopLoading();
                photoAdapter.setData(data, photosSortKeys, selectedPhotos);
            }
        }.executeOnExecutor(ListAdapterExecutor.getExecutor());
    }

    private void setupLoadingScreen() {

        centeredLoadingScreen = findViewById(R.id.loadingScreen);
        centeredLoadingScreen.startLoading();
    }

    /**
     * Refreshes the title and recomputes whether everything is selected, since the grid may have
     * changed the selection without going through the toggle.
     */
    protected void setSelectedCount() {
        setTitleText(Util.getString(R.string.give_photos, new String[]{Integer.toString(givePhotoCount)}));
        selectedAllPhotos = selectedPhotos.containsAll(photos);
        setSelectAllText();
    }

    public void onEvent(SwapDialogAssetsSelectedEvent event) {
        if(doneButton == null) return;
        // The updates touch views, so they are posted to the UI thread.
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                givePhotoCount = event.getSelectedCount();

                setSelectedCount();
                // A count of zero deactivates the done button; any positive count activates it.
                if(givePhotoCount > 0) doneButton.activate();
                else doneButton.deactivate();
            }
        });
    }

    DragTouchListener_1 dtl;
    /**
     * Sets up drag selection. A long press on a cell starts a drag at its position, and
     * DragTouchListener_1 reports each changed range to photoAdapter.selectRange.
     */
    private void handleDrag2() {
        dtl = new DragTouchListener_1();
        // 80 dp converted to pixels and truncated to int by the cast; the bottom offset uses its
        // negative.
        int offset = (int) Util.convertDpToPixel(80, getContext());
        dtl.setTouchRegionBottomOffset(-offset);
        dtl.setTouchRegionTopOffset(offset);
        dtl.withSelectListener(new DragTouchListener_1.OnDragSelectListener() {
            @Override
            public void onSelectChange(int start, int end, boolean isSelected){
                LogUtil.print("DRAG  start:"+start+",end:"+end+",isSelected:"+isSelected);
                photoAdapter.selectRange(start, end, isSelected);
            }
        });
        photoRecyclerView.addOnItemTouchListener(dtl);
        photoAdapter.setClickListener(new RvItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {}

            @Override
            public boolean onItemLongClick(View view, int position, RecyclerView.ViewHolder viewHolder) {
                // A long press toggles the pressed cell only when it has a photo or video toggle
                // and its item is an AssetInterface owned by the user. An asset the user does not
                // own gets a toast instead.
                if(viewHolder != null) {

                    SelectPhotosAdapter.ViewHolder holder = (SelectPhotosAdapter.ViewHolder)viewHolder;
                    TogglePhotoView toggleImageView = holder.getToggleImageView();
                    ToggleVideoView toggleVideoView = holder.getToggleVideoView();
                    if (toggleImageView != null || toggleVideoView != null) {
                        LogUtil.print("Drag onItemLongClick long press adapter position:" + viewHolder.getAdapterPosition());
                        // The item is looked up by the position passed to the listener, not by the
                        // adapter position that is logged.
                        Object dataObject = photoAdapter.getPositionList().get(position);
                        if(dataObject instanceof AssetInterface) {
                            AssetInterface asset = (AssetInterface) dataObject;
                            // only the user's own assets can be toggled
                            if (asset != null && asset.isUsers()) {
                                if (toggleImageView != null) toggleImageView.toggle();
                                else toggleVideoView.toggle();
                            } else {
                                ToastUtil.makeShortToast(Util.getString(R.string.cannot_share_received_photo_video));
                            }
                        }
                    }
                    // Drag selection starts from this position whenever a holder was given,
                    // whether or not the cell was toggled.
                    dtl.startDragSelection(position);
                }
                // Returns false for every long press.
                return false;
            }

            // Has an empty body, so clicks reported through this method have no effect here.
            public void onItemClickOnNoSelectedAssets(View view, int position) {

            }
        });

    }

    public int getLayout() {
        return R.layout.photo_chooser_diaog_view;
    }
}
