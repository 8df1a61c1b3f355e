/*
 * Base for the share settings sheets: it inflates a subclass layout into a CoordinatorLayout,
 * attaches a bottom-sheet behavior and handles showing and hiding. showDialog hands both settings
 * maps to the subclass through reloadShareSettings before scheduling the expansion, and hideDialog
 * collapses the sheet. Settled sheet states reach a DialogExpandListener, and subclasses report
 * their Done button through the ActionListener.
 */
package com.brivora.shoto.feature.smartShare.settings;

import android.view.LayoutInflater;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.brivora.shoto.feature.smartShare.model.AppShareSettings;
import com.brivora.shoto.feature.smartShare.model.SmartShareSettings;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.LockedBottomSheetBehavior;

import java.util.HashMap;

public abstract class SettingsController {
    private final View view;
    private BottomSheetBehavior<View> bottomSheetBehavior;
    private DialogExpandListener listener;
    /**
     * One shared instance, so hideDialog can cancel a pending expansion with removeCallbacks; it
     * reads bottomSheetBehavior only when it runs.
     */
    private final Runnable expandRunnable = () -> bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    protected ActionListener actionListener;
    protected AlbumInterface albumInterface;
    boolean disableAlbumSmartShare = false;

    /**
     * getLayout and initViews are called here, before the subclass's own field initializers run,
     * so they may rely only on state this constructor has set, such as disableAlbumSmartShare.
     */
    public SettingsController(CoordinatorLayout layout, boolean draggable, boolean disableAlbumSmartShare) {
        this.disableAlbumSmartShare = disableAlbumSmartShare;
        view = LayoutInflater.from(layout.getContext()).inflate(getLayout(), null);
        layout.addView(view);

        ((CoordinatorLayout.LayoutParams) view.getLayoutParams()).setBehavior(draggable ? new BottomSheetBehavior<>() : new LockedBottomSheetBehavior<>());

        view.requestLayout();

        // Must follow setBehavior, since BottomSheetBehavior.from reads the behavior from the
        // view's CoordinatorLayout params.
        initBottomSheet(view);
        initViews(view);
    }

    public void setListener(DialogExpandListener listener) {
        this.listener = listener;
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    private void initBottomSheet(View view) {
        bottomSheetBehavior = BottomSheetBehavior.from(view);
        // Not hideable and starting collapsed, so the sheet moves only between collapsed and
        // expanded.
        bottomSheetBehavior.setHideable(false);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View view, int newState) {
                // Only the collapsed and expanded states are forwarded; dragging and settling are
                // ignored.
                switch (newState) {
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        if (listener != null) {
                            listener.onCollapsed();
                        }
                        break;
                    case BottomSheetBehavior.STATE_EXPANDED:
                        if (listener != null) {
                            listener.onExpanded();
                        }
                        break;
                }
            }

            @Override
            public void onSlide(View view, float v) {

            }
        });
    }

    /**
     * Settings are loaded into the views before the sheet is raised; expansion waits 300 ms, while
     * onPreExpand fires immediately, ahead of it.
     */
    public void showDialog(HashMap<SmartShareSettings, Boolean> shotoShareSettings, HashMap<AppShareSettings, Boolean> appShareSettings) {
        reloadShareSettings(shotoShareSettings, appShareSettings);
        view.bringToFront();
        view.postDelayed(expandRunnable, 300);

        if (listener != null) {
            listener.onPreExpand();
        }
    }

    protected abstract int getLayout();

    protected void initViews(View layout) {
    }


    public void hideDialog() {
        // Cancelling the pending expansion keeps a hide within 300 ms of showDialog from being
        // undone.
        view.removeCallbacks(expandRunnable);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        if (listener != null) {
            listener.onPreCollapsed();
        }
    }

    protected void reloadShareSettings(HashMap<SmartShareSettings, Boolean> shotoShareSettings, HashMap<AppShareSettings, Boolean> appShareSettings) {
    }

    protected void notifyDoneClicked() {
    }

    public void setPrimaryDataViews(boolean suppressEvents) {
    }

    /**
     * Returns false while an expansion is still pending or settling.
     */
    public boolean isShowing() {
        return bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    public void setAlbumInterface(AlbumInterface albumInterface) {
        this.albumInterface = albumInterface;
    }

    public interface DialogExpandListener {
        void onPreExpand();

        void onPreCollapsed();

        void onExpanded();

        void onCollapsed();
    }

    public interface ActionListener {
        void onAppShareDoneClicked(HashMap<AppShareSettings, Boolean> shareSettings, boolean saveChecked);

        void onShotoShareDoneClicked(HashMap<SmartShareSettings, Boolean> shareSettings, boolean saveChecked);
    }
}
