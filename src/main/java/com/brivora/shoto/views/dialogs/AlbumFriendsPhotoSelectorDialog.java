/*
 * Shows a photo chooser whose action button sends the chosen photos to matched friends, and keeps
 * that button usable only while there is something to send. The button starts inactive. Selection
 * changes go through setSelectedCount and setSelectAllText, which turn it on only when at least
 * one photo is selected and the match set is non-empty. Events from the bus update the photo count
 * on the UI thread or close the dialog. Closing the dialog hands the current selection to the
 * optional callback.
 */
package com.brivora.shoto.views.dialogs;

import android.content.Context;
import android.view.View;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.ElementRequestedEvent;
import com.brivora.shoto.lib.eventbus.events.SwapDialogAssetsSelectedEvent;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.views.buttons.SpinnerButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AlbumFriendsPhotoSelectorDialog extends PhotoChooserDialog {
    SpinnerButton actionButton;
    /**
     * Optional receiver of the selected photos, called from dismiss().
     */
    AlbumFriendsPhotoSelectorDialogCallback callback;
    /**
     * Set from outside through setSelectedMatches; null is treated the same as an empty set.
     */
    Set<Object> selectedMatches;
    /**
     * Outside click handler for the action button; it may be null, in which case a click only
     * starts the spinner.
     */
    View.OnClickListener listener;

    public AlbumFriendsPhotoSelectorDialog(Context activity, int style, View.OnClickListener listener) {
        super(activity, style);
        this.listener = listener;
    }

    @Override
    protected void setupViews() {
        // setSelectAllText and setSelectedCount use actionButton without a null check, so it is
        // assigned and styled before the parent's setup runs.
        actionButton = (SpinnerButton) findViewById(R.id.actionButton);
        actionButton.setText(Util.getString(R.string.share_and_get).toUpperCase());
        actionButton.setTextSize(16);
        actionButton.setTextColor(Util.getColor(R.color.white));
        actionButton.setBackgroundResource(R.drawable.button_blue_gradient);
        actionButton.stopLoading();
        actionButton.deactivate();
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner starts before the outside listener runs.
                actionButton.startLoading();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        super.setupViews();
        // Registration happens during view setup, so both onEvent handlers only fire once the
        // views exist.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void setupPhotoRecyclerView() {
        super.setupPhotoRecyclerView();
        photoAdapter.setShowHeaders(false);
    }

    @Override
    protected String getInitialTitle() {
        // A null cache counts as zero assets. For example, a count of 0 with no cached assets
        // still gives the "all selected" title.
        List<AssetInterface> allAssets = GlobalCache.getInstance().getAllAssets();
        if (allAssets == null) {
            allAssets = new ArrayList<>();
        }
        boolean selectedEverything = givePhotoCount == allAssets.size();
        return selectedEverything ? Util.getString(R.string.all_selected) : Util.getPluralPhotos(givePhotoCount);
    }

    @Override
    protected void setSelectAllText() {
        if (selectedAllPhotos) {
            selectAll.setText(Util.getString(R.string.deselect_all).toUpperCase());
        } else {
            selectAll.setText(Util.getString(R.string.select_all).toUpperCase());
        }

        int matchesSize = selectedMatches != null ? selectedMatches.size() : 0;

        if (!selectedPhotos.isEmpty() && matchesSize > 0) {
            actionButton.activate();
        } else {
            actionButton.deactivate();
        }
    }

    @Override
    protected void setSelectedCount() {
        // containsAll is true for an empty photo list. In that case the title reads "all selected"
        // even though nothing is shown.
        selectedAllPhotos = selectedPhotos.containsAll(photos);
        setTitleText(selectedAllPhotos ? Util.getString(R.string.all_selected) : Util.getPluralPhotos(givePhotoCount));
        setSelectAllText();

        int matchesSize = selectedMatches != null ? selectedMatches.size() : 0;

        if (!selectedPhotos.isEmpty() && matchesSize > 0) {
            actionButton.activate();
        } else {
            actionButton.deactivate();
        }
    }

    public void setSelectedMatches(Set<Object> matches) {
        selectedMatches = matches;
    }

    public void onEvent(ElementRequestedEvent e) {
        dismiss();
    }

    @Override
    public void onEvent(final SwapDialogAssetsSelectedEvent e) {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                // The count and the button both change views, so the update runs on the UI thread.
                // The check after setSelectedCount runs last, so a count above zero turns the
                // button on even when no matches are set.
                AlbumFriendsPhotoSelectorDialog.this.givePhotoCount = e.getSelectedCount();
                AlbumFriendsPhotoSelectorDialog.this.setSelectedCount();

                if (AlbumFriendsPhotoSelectorDialog.this.givePhotoCount > 0) {
                    actionButton.activate();
                } else {
                    actionButton.deactivate();
                }
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (callback != null) {
            // Runs after the parent dismiss and receives the selection as it stands at close time.
            callback.onDismiss(selectedPhotos);
        }
    }

    public void setCallback(AlbumFriendsPhotoSelectorDialogCallback callback) {
        this.callback = callback;
    }

    @Override
    public int getLayout() {
        return R.layout.album_friends_photo_selector_diaog_view;
    }

    public interface AlbumFriendsPhotoSelectorDialogCallback {
        void onDismiss(Set<AssetInterface> photos);
    }

}
