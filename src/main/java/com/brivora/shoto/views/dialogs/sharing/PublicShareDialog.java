/*
 * Full-screen picker for publishing one album. It loads the album's photos and videos that are the
 * user's own or downloadable and shows them in a grid with every item selected. The user can
 * change the selection before a PublicAlbumTask starts. assets holds the loaded items and
 * selectedAssets the chosen subset. getData refills both on a background executor and then hands
 * them to the adapter on the UI thread. The task's outcome returns as an AlbumPublicEvent while
 * the dialog is registered on the EventBus.
 */
package com.brivora.shoto.views.dialogs.sharing;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.albums.AlbumSharePhotosGridAdapter;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.ListDataChangedInterface;
import com.brivora.shoto.lib.CalculatedConstants;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.controllers.ShareController;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumPublicEvent;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.queues.executors.ListAdapterExecutor;
import com.brivora.shoto.threads.tasks.PublicAlbumTask;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.CenteredLoadingScreen;
import com.brivora.shoto.views.buttons.AlphaBaseButton;
import com.brivora.shoto.views.buttons.AlphaImageButton;
import com.brivora.shoto.views.buttons.SpinnerButton;
import com.brivora.shoto.views.dialogs.AbstractDialog;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.layoutManagers.BaseGridlayoutManager;
import com.brivora.shoto.views.listElements.GridItemDecoration;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PublicShareDialog extends AbstractDialog implements ListDataChangedInterface {
    /**
     * Drives the select-all button: true makes the label offer none_caps and the next tap clear
     * the selection. dataChanged sets it true whenever at least one asset is selected, not only
     * when all are.
     */
    protected Boolean allPhotosSelected = true;
    protected BaseTextView shareTitle;
    protected List<AssetInterface> assets;
    /**
     * Once getData's result handler runs, this dialog is its ListDataChangedInterface callback, so
     * selection changes reach dataChanged.
     */
    protected SetNotifier<AssetInterface> selectedAssets;
    ShareController controller;
    /**
     * Optional; nextScreen informs it right after starting the share task, not when the task
     * finishes.
     */
    ShareCallback callback;
    protected BaseTextView title;
    protected RecyclerView.Adapter adapter;
    protected BaseRecyclerView recyclerView;
    protected AlphaBaseButton selectAll;
    protected int PADDING = Util.getCellPadding();
    /**
     * Both thumbnail dimensions are replaced in setupDialog with a square size before setupAdapter
     * passes them to the adapter.
     */
    protected int ITEM_WIDTH = BaseImageView.size.getImageDimensions(BaseImageView.size.thumbnail).getWidth();
    protected int ITEM_HEIGHT = BaseImageView.size.getImageDimensions(BaseImageView.size.thumbnail).getHeight();
    protected CenteredLoadingScreen centeredLoadingScreen;
    protected RelativeLayout container;
    protected RelativeLayout wrapper;
    protected RelativeLayout topBar;
    protected AlphaImageButton cancelButton;
    protected SpinnerButton spinnerButton;

    public PublicShareDialog(Context context) {
        super(context);
        assets = new ArrayList<>();
        selectedAssets = new SetNotifier<>();
    }

    public PublicShareDialog(ShareController controller, Context context) {
        super(context);
        this.controller = controller;
        if (this.controller != null) this.controller.addDialog(this);
        assets = new ArrayList<>();
        selectedAssets = new SetNotifier<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, and the content view must
        // exist before setupDialog looks up its views.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Util.getColor(R.color.shadow_overlay2)));
        setContentView(getLayout());
        setCancelable(true);
        makeFullScreen();
        setupDialog();
        AnalyticsLib.track("Share Publicly Picker");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registers for AlbumPublicEvent, which reports the outcome of the task started in
        // nextScreen, while the dialog is shown.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A dismissed dialog takes no more results; showing it again registers it again.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Sizes the view to a square of the small avatar dimension; the cast throws ClassCastException
     * unless the view's layout params are RelativeLayout.LayoutParams.
     */
    protected void setDimensions(View view) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.height = CalculatedConstants.getInstance().getAvatar_small();
        params.width = CalculatedConstants.getInstance().getAvatar_small();
        view.setLayoutParams(params);
    }

    protected void setupDialog() {
        title = (BaseTextView) findViewById(R.id.title);
        shareTitle = (BaseTextView) findViewById(R.id.shareTitle);
        centeredLoadingScreen = (CenteredLoadingScreen) findViewById(R.id.loadingScreen);
        centeredLoadingScreen.setBackgroundResource(R.drawable.rounded_lt_gray_background_5dp);
        centeredLoadingScreen.startLoading();
        recyclerView = (BaseRecyclerView) findViewById(R.id.recyclerView);
        BaseGridlayoutManager layoutManager = new BaseGridlayoutManager(getContext(), Util.getNumberOfGridColumns());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new GridItemDecoration(Util.getCellPadding(), true));
        container = (RelativeLayout) findViewById(R.id.container);
        wrapper = (RelativeLayout) findViewById(R.id.wrapper);
        topBar = (RelativeLayout) findViewById(R.id.topBar);
        selectAll = (AlphaBaseButton) findViewById(R.id.selectAll);
        // Selects every loaded asset when the flag is false and clears the selection when it is
        // true. It then flips the label and redraws the grid so check states match.
        selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!allPhotosSelected) {
                    allPhotosSelected = true;
                    selectedAssets.clear();
                    selectedAssets.addAll(assets);
                } else {
                    allPhotosSelected = false;
                    selectedAssets.clear();
                }
                toggleSelectButtonText();
                adapter.notifyDataSetChanged();
            }
        });
        cancelButton = (AlphaImageButton) findViewById(R.id.action_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        spinnerButton = (SpinnerButton) findViewById(R.id.spinnerButton);
        spinnerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextScreen();
            }
        });
        spinnerButton.stopLoading();
        spinnerButton.activate();
        spinnerButton.setBackgroundResource(R.drawable.button_blue_gradient_semi_rounded);
        centeredLoadingScreen.startLoading();
        setText();
        // Cells are square: the height copies the width computed from a 54dp base. Both must be
        // set before setupAdapter reads them.
        ITEM_WIDTH = Util.getPhotoThumbWidth(Util.dpToPx(54));
        ITEM_HEIGHT = ITEM_WIDTH;
        // The adapter must exist before getData, since the loader's result handler hands its lists
        // to getAdapter().
        setupAdapter();
        getData();
    }

    /**
     * The label names the action the next tap performs: none_caps while everything counts as
     * selected, all_caps otherwise.
     */
    protected void toggleSelectButtonText() {
        if (allPhotosSelected) selectAll.setText(Util.getString(R.string.none_caps));
        else selectAll.setText(Util.getString(R.string.all_caps));
    }

    protected void setText() {
        spinnerButton.setText(Util.getString(R.string.get_share_link));
        spinnerButton.setTextColor(Util.getColor(R.color.white));
        spinnerButton.setTextSize(15);
        title.setText(new DynamicLabel("label:share:photos:public:title", Util.getString(R.string.publish_album)).getBody());
    }

    /**
     * Filters and sorts on the list-adapter executor, then touches views only in onPostExecute on
     * the UI thread.
     */
    protected void getData() {
        new VoidTask() {

            @Override
            protected Void doInBackground(Void... params) {
                // A fresh list replaces the old one, and the selection is cleared so a reload
                // starts empty before everything is reselected below.
                assets = new ArrayList<>();
                selectedAssets.clear();
                for (Photo photo : controller.getAlbum().photos()) {
                    // Only assets that are the user's own or downloadable are offered; the rest
                    // are left out of both lists.
                    if (photo.isUsers() || photo.isDownloadable()) assets.add(photo);
                }
                for (Video video : controller.getAlbum().videos()) {
                    if (video.isUsers() || video.isDownloadable()) assets.add(video);
                }
                // Sorts ascending by start time, so the earliest asset comes first, with photos
                // and videos interleaved by this order.
                Collections.sort(assets, new Comparator<AssetInterface>() {
                    @Override
                    public int compare(AssetInterface asset1, AssetInterface asset2) {
                        return asset1.getStartedAt().compareTo(asset2.getStartedAt());
                    }
                });
                selectedAssets.addAll(assets);
                allPhotosSelected = true;
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                centeredLoadingScreen.stopLoading();
                // The adapter gets the list and the live selection set. The callback is attached
                // only afterwards, so the grid already has data when dataChanged redraws it.
                getAdapter().setData(assets, selectedAssets, true);
                selectedAssets.setCallback(PublicShareDialog.this);
                // With nothing eligible to share, the alert offers only OK, which closes both the
                // alert and this picker.
                if (assets.isEmpty()) showNoPhotoDialog();
                toggleSelectButtonText();
            }
        }.executeOnExecutor(ListAdapterExecutor.getExecutor());
    }

    protected AlbumSharePhotosGridAdapter getAdapter() {
        return (AlbumSharePhotosGridAdapter) adapter;
    }

    protected void setupAdapter() {
        adapter = new AlbumSharePhotosGridAdapter();
        getAdapter().setDimentions(ITEM_WIDTH, ITEM_HEIGHT);
        recyclerView.setAdapter(adapter);
    }

    protected void showNoPhotoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.DialogAppCompatTheme);
        builder.setMessage(Util.getString(R.string.no_photo_to_share_message));
        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void dataChanged() {
        // View updates are posted to the UI thread because view methods must run there.
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                // Sharing needs at least one asset, so the button is active only while the
                // selection is non-empty. For example, with 1 of 5 assets selected, the button is
                // active and allPhotosSelected becomes true, so the label offers none_caps.
                if (!selectedAssets.isEmpty()) {
                    spinnerButton.activate();
                } else {
                    spinnerButton.deactivate();
                }
                allPhotosSelected = selectedAssets.size() == 0 ? false : true;
                toggleSelectButtonText();
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Returns a new list, so callers can change it without touching the live selection.
     */
    public List<AssetInterface> getSelectedAssets() {
        return new ArrayList<>(selectedAssets);
    }

    protected void nextScreen() {
        // Disabling blocks repeat taps while the task runs; onEvent re-enables the button when a
        // result arrives.
        spinnerButton.disable();
        spinnerButton.startLoading();
        HashArrayList<String, AssetInterface> assetsHash = new HashArrayList<>();
        // The task receives a map with a single key, the album's id, mapped to a copy of the
        // selection. Later taps in the grid therefore don't change what is being shared.
        assetsHash.put(controller.getAlbum().albumId, new ArrayList<>(selectedAssets));
        new PublicAlbumTask(getContext(), controller.getAlbum(), assetsHash).executeOnExecutor(AsyncTaskExecutor.getExecutor());
        if (callback != null) callback.onShareTap();
    }

    public void setCallback(ShareCallback callback) {
        this.callback = callback;
    }

    /**
     * Any result re-enables the button and stops the spinner. Only success closes the controller,
     * when one was given.
     * On failure the dialog stays open and can be tapped again.
     */
    public void onEvent(final AlbumPublicEvent event) {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override

            public void run() {
                spinnerButton.setEnabled(true);
                spinnerButton.stopLoading();
                if (event.getSuccess()) {
                    AnalyticsLib.track("Shared Publicly Complete");
                    ToastUtil.makeLongToast(Util.getString(R.string.request_photos_public_success_msg));
                    if (controller != null) controller.close();
                }
            }
        });
    }

    /**
     * Any layout returned here must contain every id setupDialog looks up, such as recyclerView,
     * selectAll, action_cancel and spinnerButton.
     */
    protected int getLayout() {
        return R.layout.dialog_publish_photos;

    }

    public interface ShareCallback {
        void onShareTap();
    }
}
