/*
 * Loads the photos and videos that fall within an envelope's date queries and keeps those near any
 * of the envelope's locations. It groups them by album for a selectable grid, preselects the ones
 * inside a location's radius, and submits the chosen set. getData fills assetsHash, assets,
 * selectedAssets and albums on a background executor, then hands them to the adapter on the UI
 * thread. Later selection changes come back through dataChanged. nextScreen stores the selection
 * on envelopeController and starts EnvelopeSubmitTask. onEvent closes the controller and the
 * dialog once a successful EnvelopeSubmittedEvent arrives for the same envelope id.
 */
package com.brivora.shoto.views.dialogs.sharing;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.google.android.gms.maps.model.LatLng;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.PhotosGridAdapter;
import com.brivora.shoto.adapters.lists.albums.AlbumSharePhotosGroupGridAdapter;
import com.brivora.shoto.feature.drag.DragTouchListener_1;
import com.brivora.shoto.feature.drag.RvItemClickListener;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.ListDataChangedInterface;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.controllers.EnvelopeSubmitController;
import com.brivora.shoto.lib.controllers.ShareController;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.EnvelopeSubmittedEvent;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.queues.executors.ShareAndRequestTaskExecutor;
import com.brivora.shoto.threads.tasks.EnvelopeSubmitTask;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.images.TogglePhotoView;
import com.brivora.shoto.views.images.ToggleVideoView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class EventPhotosUploadDialog extends PublicShareTripDialog implements ListDataChangedInterface {

    /**
     * Supplies the envelope read by getData, receives the selected assets in nextScreen, and is
     * closed when that envelope's submission succeeds.
     */
    EnvelopeSubmitController envelopeController;
    /**
     * Drag-to-select listener built in handleDrag2; a long press on a grid item starts its drag
     * selection.
     */
    DragTouchListener_1 dtl;

    public EventPhotosUploadDialog(Context context,
                                   EnvelopeSubmitController controller) {
        // The superclass gets a ShareController with a null argument, while this dialog's data and
        // submit steps reach the envelope through envelopeController via getController.
        super(new ShareController(null), context);
        envelopeController = controller;
        envelopeController.addDialog(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this registration, onEvent(EnvelopeSubmittedEvent) is never delivered and the
        // dialog stays open after a successful submit.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void setText() {
        String submit = Util.getString(R.string.submit);
        spinnerButton.setText(submit.toUpperCase().toString());
        spinnerButton.setTextColor(Util.getColor(R.color.white));
        spinnerButton.setTextSize(15);
        // The title and help text come from DynamicLabel keys, with the resource strings passed
        // alongside each key.
        title.setText(new DynamicLabel("label:edit:share:photos:envelope:title", Util.getString(R.string.send_photos))
                .getBody().toUpperCase().toString());
        shareTitle.setText(new DynamicLabel("label:edit:share:photos:envelope:help_text",
                Util.getString(R.string.label_envelope_submit_photos_help_text)).getBody());
    }

    @Override
    protected void getData() {
        new VoidTask() {
            @Override
            protected Void doInBackground(Void... params) {
                // Cancellation is checked between the two queries and before the album lookup, so
                // a cancelled load returns early instead of continuing to fill the shared fields.
                if (isCancelled())
                    return null;
                // The shared collections are reset so that a reload does not mix in the assets or
                // selections of an earlier load.
                assetsHash = new HashArrayList<>();
                selectedAssets.clear();

                Envelope envelope = getController().getEnvelope();

                assets = new ArrayList<>();
                assets.clear();

                List<AssetInterface> models = new ArrayList<>();

                //get Photos
                List<Photo> photoList = new Select().from(Photo.class)
                        .where(envelope.getPhotoDateQuery())
                        .execute();
                if (isCancelled())
                    return null;
                models.addAll(photoList);
                // get videos
                List<Video> videoList = new Select().from(Video.class)
                        .where(envelope.getVideoDateQuery())
                        .execute();
                if (isCancelled())
                    return null;
                models.addAll(videoList);


                // collectedPks lets each asset id be collected once across all envelope locations,
                // so the first location that accepts an asset wins. othersMedia gathers assets
                // from the "others" network over every location pass.
                Set<Object> collectedPks = new SetNotifier<>();
                Set<AssetInterface> othersMedia = new SetNotifier<>();
                for (Envelope.Location envelopeLocation : envelope.getLocationList()) {


                    for (AssetInterface item : models) {
                        if (!collectedPks.contains(item.getAssetId())) {

                            // "Others"-network assets skip the distance test entirely and go to
                            // their own group, whatever their location.
                            if (item.getNetwork().intValue() == States.networkType.others.value()) {
                                othersMedia.add(item);
                                continue;
                            }
                            // -1 marks an asset without location
                            double distance = -1;

                            LatLng latLng = item.getLocationPair();
                            if(latLng !=null) {
                                // Example with limit 500 and radius 100: an asset at distance 80
                                // is listed and preselected, and one at 300 is listed only. An
                                // asset with no location keeps distance -1, so it passes the limit
                                // test whenever the limit is at least -1, but it never passes the
                                // radius test.
                                distance = Math.abs(Util.getDistanceBwLocations(latLng.latitude, latLng.longitude, envelopeLocation.getLat().doubleValue(), envelopeLocation.getLng().doubleValue()));
                            }

                            double centerDistance = envelopeLocation.getLimit();
                            // The radius is truncated to a whole number before the comparison, so
                            // a radius of 99.9 acts as 99.
                            double zeroRadius = envelopeLocation.getRadius().intValue();


                            // collectedPks.add runs only when the asset is within this location's
                            // limit. An asset that is too far from one location can therefore
                            // still be collected by a later one.
                            if (distance <= centerDistance && collectedPks.add(item.getAssetId())) {
                                assetsHash.put(item.getAlbumId(), item);
                                assets.add(item);
                            }
                            // Preselection is tested on its own and needs a real distance, so it
                            // does not depend on whether the line above listed the asset.
                            if (distance > -1 && distance <= zeroRadius){
                                selectedAssets.add(item);
                            }
                        }
                    }


                }

                // "Others" assets are added after all the location-matched ones and are also
                // stored as a single list under the othersTabHeading key.
                assets.addAll(othersMedia);
                assetsHash.put(AlbumSharePhotosGroupGridAdapter.othersTabHeading, new ArrayList(othersMedia));
                sortPhotos(assetsHash);

                //get Albums data
                if (isCancelled())
                    return null;
                // Albums are looked up for every key in assetsHash, and the result is then ordered
                // by Album.sortedAlbums.
                albums = Album.sortedAlbums(ModelUtil.searchIn(Album.class,
                        "AlbumId", new ModelUtil.ParamsList(assetsHash.keySet())));
                // The flag is cleared even when some assets were preselected; dataChanged sets it
                // again on the next selection change.
                allPhotosSelected = false;
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                centeredLoadingScreen.stopLoading();

                // The callback is attached only after the adapter has its data, so any later
                // change to selectedAssets calls dataChanged.
                getAdapter().setData(albums, assetsHash, selectedAssets);
                selectedAssets.setCallback(EventPhotosUploadDialog.this);
                if (assetsHash.isEmpty()) {
                    showNoPhotoDialog();
                }

                // The button label shows the preselected count through submit_count; for example,
                // 3 preselected assets put 3 into the text.
                spinnerButton.setText(Util.getString(R.string.submit_count, new String[]{""+selectedAssets.size()}).toUpperCase().toString());
                toggleSelectButtonText();

            }
        }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    @Override
    public void dataChanged() {
        // The UI updates are posted to the UI thread because dataChanged is called from the
        // selection set's callback and touches views.
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                if (!selectedAssets.isEmpty()) {
                    spinnerButton.activate();
                    spinnerButton.setText(Util.getString(R.string.submit_count, new String[]{""+selectedAssets.size()}).toUpperCase().toString());

                } else {
                    spinnerButton.deactivate();
                    spinnerButton.setText(Util.getString(R.string.submit).toUpperCase().toString());
                }
                // The flag becomes true whenever at least one asset is selected, not only when
                // every asset is selected.
                allPhotosSelected = selectedAssets.size() == 0 ? false : true;
                toggleSelectButtonText();
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void nextScreen() {

        // The button is disabled and shows loading while the submit task runs, which blocks
        // repeated taps.
        spinnerButton.disable();
        spinnerButton.startLoading();

        // The selection is copied onto the controller before the task that receives the controller
        // is started.
        getController().setSelectedAssets(new ArrayList<>(selectedAssets));
        // The context is wrapped in a WeakReference so the queued task does not keep the context
        // strongly reachable.
        new EnvelopeSubmitTask(new WeakReference<Context>(getContext()),getController()).executeOnExecutor(ShareAndRequestTaskExecutor.getExecutor());

        // The share-tap callback fires as soon as the task is queued, before any submit result has
        // arrived.
        if (callback != null) {
            callback.onShareTap();
        }
    }

    private EnvelopeSubmitController getController() {
        return envelopeController;
    }

    /**
     * The handler reacts only to a successful event whose envelope id matches this controller's
     * envelope. A null id, a failure, or another envelope's event leaves the dialog open.
     */
    public void onEvent(EnvelopeSubmittedEvent event) {
        if (event.isSuccess()) {
            if (event.getEnvelopeId() != null && event.getEnvelopeId()
                    .equals(getController().getEnvelope().envelopeId)) {
                ToastUtil.makeShortToast(new DynamicLabel("label:envelope:submitted:toast", Util.getString(R.string.toast_envelope_submitted), new DynamicLabel.Context("title", getController().getEnvelope().title))
                        .getBody());
                envelopeController.close();
                dismiss();
            }
        }
    }

    @Override
    protected void setupAdapter() {
        super.setupAdapter();
        // The drag handling is attached after super.setupAdapter so that the adapter and
        // recyclerView it uses already exist.
        handleDrag2();
    }

    private void handleDrag2() {


        final AlbumSharePhotosGroupGridAdapter adapter = getAdapter();

        dtl = new DragTouchListener_1();
        // The 100 dp touch-region offset is converted to pixels, so it scales with screen density.
        int offset = (int) Util.convertDpToPixel(100, getContext());
        dtl.setTouchRegionBottomOffset(-offset);
        dtl.setTouchRegionTopOffset(offset);
        dtl.withSelectListener(new DragTouchListener_1.OnDragSelectListener() {
            @Override
            public void onSelectChange(int start, int end, boolean isSelected) {
                LogUtil.print("DRAG  start:" + start + ",end:" + end + ",isSelected:" + isSelected);
                // The position range and selection state from the drag are passed to the adapter
                // to apply.
                adapter.selectRange(start, end, isSelected);
            }
        });
        recyclerView.addOnItemTouchListener(dtl);
        adapter.setClickListener(new RvItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

            }

            @Override
            public boolean onItemLongClick(View view, int position, RecyclerView.ViewHolder holder) {
                // A long press toggles the pressed item only when it is the user's own photo or
                // video; otherwise a toast explains that received media can't be shared. The drag
                // selection then starts at that position either way, and returning false leaves
                // the event unconsumed.
                if (holder != null) {
                    PhotosGridAdapter.ViewHolder vh = (PhotosGridAdapter.ViewHolder) holder;

                    TogglePhotoView tgv = vh.getToggleImageView();
                    ToggleVideoView tvv = vh.getToggleVideoView();
                    if (tgv != null || tvv != null) {
                        LogUtil.print("Drag onItemLongClick long press adapter position:" + holder.getAdapterPosition());
                        // The callback position indexes adapter.getPositionList(). Entries that
                        // are not assets skip the toggle.
                        Object dataObject = adapter.getPositionList().get(position);
                        if (dataObject instanceof AssetInterface) {
                            AssetInterface item = (AssetInterface) dataObject;
                            if (item != null && item.isUsers()) {
                                if (tgv != null) {
                                    tgv.toggle();
                                } else {
                                    tvv.toggle();
                                }
                            } else {
                                ToastUtil.makeShortToast(Util.getString(R.string.cannot_share_received_photo_video));
                            }
                        }
                    }
                    dtl.startDragSelection(position);
                }
                return false;
            }

            @Override
            public void onItemClickOnNoSelectedAssets(View view, int position) {

            }
        });

    }

}
