/*
 * All-photos tab for an album detail screen. It routes selection, hiding, deletion and edit mode
 * through sectionPhotosAdapter, and reports to the host activity through DetailActivityListener.
 * The listener is set in onAttach only if the host implements the interface. onAssetsSelected and
 * showMemberTextHideAnimation call it without a null check, so hosts that reach them must
 * implement it. enableDrag installs drag-to-select once: a touch listener on the list, a
 * long-press handler that starts the drag, and an app-bar offset listener that tells the drag
 * listener whether the bar is expanded. setFilter swaps the list's adapter by filter type.
 */
package com.brivora.shoto.fragments;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.AssetTimelineAdapter;
import com.brivora.shoto.adapters.lists.albums.AlbumViewSectionedPhotosAdapter;
import com.brivora.shoto.feature.drag.DragTouchListener_1;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.views.images.ToggleGalleryPhotoView;
import com.brivora.shoto.views.images.ToggleGalleryVideoView;

import java.lang.ref.WeakReference;
import java.util.Set;

public class AlbumAllPhotosFragment extends BaseAllPhotosFragment {
    /**
     * Stays null until handleDrag creates it.
     */
    DragTouchListener_1 dtl;
    /**
     * Keeps handleDrag from adding the touch and offset listeners a second time.
     */
    boolean handleDragFlag = false;
    private DetailActivityListener listener;

    @Override
    protected int getLayout() {
        return R.layout.fragment_all_photos;
    }

    @Override
    public void notifyDataSetChanged() {

    }

    public void feedAllData() {
        getData();
    }


    @Override
    protected void getData() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Forwards to the host without a null check, so the host must implement
     * DetailActivityListener.
     */
    @Override
    public void onAssetsSelected(Set<AssetInterface> assets) {
        listener.onAssetsSelected(assets);
    }

    /**
     * The selection is read when the posted task runs on the UI thread, not at the time of this
     * call.
     */
    @Override
    public void onFilesHide() {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                Set<AssetInterface> selectedList = sectionPhotosAdapter.getSelectedList();
                sectionPhotosAdapter.removedItems(selectedList);
            }
        });
    }

    /**
     * Same removal as onFilesHide, but skipped entirely when the adapter does not exist yet.
     */
    @Override
    public void onFilesDeleted() {
        if (sectionPhotosAdapter != null) {
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    Set<AssetInterface> selectedList = sectionPhotosAdapter.getSelectedList();
                    sectionPhotosAdapter.removedItems(selectedList);
                }
            });
        }
    }

    @Override
    public void setEditable(boolean flag) {
        sectionPhotosAdapter.setEditable(flag);
    }

    @Override
    public boolean isEditable() {
        return super.isEditable();
    }

    @Override
    public Set<AssetInterface> getSelectedList() {
        return sectionPhotosAdapter.getSelectedList();
    }

    /**
     * Types -1, 0, 1 and 3 share sectionPhotosAdapter, 2 shows contributors and 4 shows user
     * photos. Any other value, e.g. 5, is still stored in currentFilterType but leaves the current
     * adapter in place.
     */
    @Override
    public void setFilter(final int spinnerType) {
        currentFilterType = spinnerType;
        switch (spinnerType) {

            case -1:
            case 0:
            case 1:
            case 3:
                recyclerView.setAdapter(sectionPhotosAdapter);
                break;

            case 2:

                recyclerView.setAdapter(sectionedConributorPhotosAdapter);
                break;

            case 4:
                recyclerView.setAdapter(sectionUserPhotoAdapterAdapter);
                break;
        }

    }

    /**
     * Removes only from sectionPhotosAdapter, even while another adapter is showing.
     */
    @Override
    public void removeItem(AssetInterface item) {

        sectionPhotosAdapter.removeItem(item);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof DetailActivityListener) {
            listener = (DetailActivityListener) context;
        }

    }

    @Override
    protected void enableDrag() {
        if (!handleDragFlag) {
            handleDrag();
            handleDragFlag = true;
        }
    }

    @Override
    protected void showMemberTextHideAnimation() {

        listener.showMemberTextHideAnimation();
    }

    /**
     * Returns without installing anything if the model has no app bar or its reference has been
     * cleared.
     */
    public void handleDrag() {
        WeakReference<AppBarLayout> appBar = baseAllPhotosModel.getAppBar();

        if (appBar == null || appBar.get() == null) {
            return;
        }


        AppBarLayout abl = appBar.get();

        dtl = new DragTouchListener_1()
                .withSelectListener(new DragTouchListener_1.OnDragSelectListener() {
                    @Override
                    public void onSelectChange(int start, int end, boolean isSelected) {
                        // Dragging across items selects or deselects the whole index range in the
                        // adapter.
                        sectionPhotosAdapter.selectRange(start, end, isSelected);
                    }

                });
        dtl.setAppBarLayout(abl);// passing app bar layout to drag listener to read it scroll position
        recyclerView.addOnItemTouchListener(dtl);
        // Replaces the adapter's click listener; a single tap only logs analytics.
        sectionPhotosAdapter.setClickListener(new AssetTimelineAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                sendSingleTapEvent();
            }

            @Override
            public boolean onItemLongClick(View view, int position, RecyclerView.ViewHolder viewHolder) {
                sendLongPressEvent();
                if (listener != null) {
                    if (listener.getEditableFilter()) {
                        sectionPhotosAdapter.setEditable(true);
                        listener.invalidateMenu();
                        listener.toggleViewPager(false);
                    }
                }

                if (viewHolder != null) {
                    AlbumViewSectionedPhotosAdapter.ViewHolder holder = (AlbumViewSectionedPhotosAdapter.ViewHolder) viewHolder;
                    ToggleGalleryPhotoView photo = holder.getImage();
                    ToggleGalleryVideoView video = holder.getVideo();
                    if (photo != null || video != null) {
                        // Only entries of the position list that are assets get toggled.
                        Object o = sectionPhotosAdapter.getPositionList().get(position);
                        if (o instanceof AssetInterface) {
                            AssetInterface asset = (AssetInterface) o;
                            if (asset != null) {
                                if (photo != null) {
                                    photo.toggle();
                                } else {
                                    video.toggle();
                                }

                            } else {
                                ToastUtil.makeShortToast(Util.getString(R.string.cannot_share_received_photo_video));
                            }
                        }
                    }
                    // The drag starts whenever a view holder was given, even if the pressed entry
                    // is not an asset.
                    dtl.startDragSelection(position);
                }
                // Together with sendLongPressEvent, one long press logs "longpressphotoselection"
                // twice: once with Source and Type properties, once with only a source.
                AnalyticsLib.track("longpressphotoselection", new EventProperties("source", "All photos tab"));

                return false;
            }
        });


        if ((AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) abl.getLayoutParams()).getBehavior() != null) {
            ValueAnimator va = ValueAnimator.ofInt();
            va.setInterpolator(new DecelerateInterpolator());
            va.setIntValues(0, 900);
            va.setDuration(400).setStartDelay(2000);
            va.start();
        }
        abl.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {

                // Only a fully collapsed bar counts as not expanded. For a scroll range of 300, an
                // offset of -300 gives false, while -150 or 0 gives true.
                if (Math.abs(offset) == appBarLayout.getTotalScrollRange()) {
                    // If collapsed
                    dtl.setAppBarExpanded(false);
                } else if (offset == 0) {
                    // If expanded
                    dtl.setAppBarExpanded(true);
                } else {
                    // Neither
                    dtl.setAppBarExpanded(true);
                }
            }

        });


    }


    /**
     * Logs a toggle event tagged with the All photos tab as source and a Type of none.
     */
    protected void sendSingleTapEvent() {
        EventProperties eventProperties = new EventProperties();
        eventProperties.put(Util.getString(R.string.source), "All photos tab");
        eventProperties.put("Type", Util.getString(R.string.none));
        AnalyticsLib.track("Share within Shoto - Photos Toggled", eventProperties);
    }

    protected void sendLongPressEvent() {
        EventProperties eventProperties = new EventProperties();
        eventProperties.put(Util.getString(R.string.source), "All photos tab");
        eventProperties.put("Type", Util.getString(R.string.share_and_get));
        AnalyticsLib.track("longpressphotoselection", eventProperties);
    }

    /**
     * Implemented by the host activity; onAttach picks it up from the context.
     */
    public interface DetailActivityListener {
        void onAssetsSelected(Set<AssetInterface> list);

        void showMemberTextHideAnimation();

        void toggleViewPager(boolean flag);

        boolean getEditableFilter();

        void invalidateMenu();
    }
}
