/*
 * Builds a card for one envelope's hidden photos and videos: a header with date, title and a
 * button sits above a grid capped at one row of square thumbnails. setEnvelope resets the header,
 * stores the envelope and starts DetailsTask on the list-element executor. That task collects the
 * hidden photos and then the hidden videos into one list off the UI thread, then fills the header
 * and hands the list to the adapter. The header button starts a second background task that
 * unhides each hidden asset in that list, then posts an EnvelopeAssetsChangedEvent and asks
 * RemovedTimelineData to reload.
 */
package com.brivora.shoto.views.listElements.envelopes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.data.RemovedTimelineData;
import com.brivora.shoto.adapters.lists.envelopes.EnvelopePhotosAdapter;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.EnvelopeAssetsChangedEvent;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.executors.ListAdapterExecutor;
import com.brivora.shoto.threads.queues.executors.ListElementExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.RemovedAlbumLibraryHeaderView;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.layoutManagers.BaseGridlayoutManager;
import com.brivora.shoto.views.listElements.GridItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * Removed envelope card with one row of hidden assets
 */
public class EnvelopeRemovedOneRowElement extends LinearLayout{

    /**
     * Read once when the class loads and used both as the grid's span count and as the adapter's
     * item cap, so one row holds exactly this many cells.
     */
    protected static final int DEFAULT_GRID_ITEM_COUNT = Util.getNumberOfGridColumns();

    RemovedAlbumLibraryHeaderView headerView;
    BaseRecyclerView recyclerView;
    EnvelopePhotosAdapter adapter;
    /**
     * The ITEM_WIDTH and ITEM_HEIGHT initial values below are overwritten by setupAdapter, which
     * runs from the constructor body after these initializers.
     */
    int PADDING = Util.getCellPadding();
    int ITEM_WIDTH = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getWidth();
    int ITEM_HEIGHT = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getHeight();

    Envelope envelope;
    /**
     * Written by DetailsTask on a background thread, then read on the UI thread in onPostExecute
     * and by the unhide task.
     */
    List<AssetInterface> assets;

    Boolean isTop;

    public EnvelopeRemovedOneRowElement(Context context) {
        super(context);

        // get view
        View root = LayoutInflater.from(context).inflate(getLayout(), this, true);

        // setup elements
        setupElements(root);

        EventBus.getDefault().register(this);
    }

    /**
     * Initial setup needed for some elements
     */
    protected void setupElements(View view){
        // assign elements
        headerView = view.findViewById(R.id.headerView);
        recyclerView = (BaseRecyclerView) view.findViewById(R.id.gridView);

        // setup fixed size
        recyclerView.setHasFixedSize(false);

        // configure grid layout manager
        recyclerView.setLayoutManager(new BaseGridlayoutManager(view.getContext(), DEFAULT_GRID_ITEM_COUNT));
        // The decoration uses the same cell padding that setupAdapter adds to the recycler height.
        recyclerView.addItemDecoration(new GridItemDecoration(Util.getCellPadding(), true));
        recyclerView.setItemAnimator(null);

        // create timeline adapter
        adapter = new EnvelopePhotosAdapter();
        adapter.setClickListener(null);


        // set adapter - needs to be done after layout manager
        recyclerView.setAdapter(adapter);

        // Subclasses override setupAdapter to change the row count; it runs inside this
        // constructor, so an override can only rely on fields assigned before this call.
        setupAdapter();
    }

    /**
     * Sizes the grid cells and the recycler height for a single row
     */
    protected void setupAdapter(){
        // Cells are square, so the width is reused as the height. The recycler is one cell plus
        // padding tall: for a 100 px thumbnail and 4 px padding it is 104 px.
        ITEM_WIDTH = Util.getPhotoThumbWidth(Util.dpToPx(20));
        ITEM_HEIGHT = ITEM_WIDTH;

        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
        params.height = ITEM_HEIGHT + PADDING;
        recyclerView.setLayoutParams(params);

        // Caps the adapter at one row, e.g. 4 columns gives at most 4 thumbnails even if the
        // envelope hides 10 assets.
        adapter.setDefaultMaxItems(DEFAULT_GRID_ITEM_COUNT);
        adapter.setDimensions(ITEM_WIDTH, ITEM_HEIGHT);
    }

    //
    // layouts
    //

    protected int getLayout(){
        return R.layout.list_item_removed_album;
    }

    // reset
    public Boolean resetElement(){

        // reset headers footers
        headerView.resetElement();

        return true;
    }

    // set envelope
    public void setEnvelope(Envelope envelope, Boolean isTop){
        // reset view
        resetElement();

        // set envelope
        this.envelope = envelope;

        // set top
        this.isTop = isTop;

        // enable share button on header view
        headerView.enableShareButton();

        // load env details -  assets etc
        setAsyncDetails(envelope.envelopeId);
    }

    //
    // Details
    //

    // do details task
    protected void setAsyncDetails(String envelopeId){
        // Only the id is handed to the task; the task still reads and may assign the envelope
        // field.
        new DetailsTask(envelopeId).executeOnExecutor(ListElementExecutor.getExecutor());
    }

    // setup headers and footers
    protected void setHeadersFooters(){
        headerView.setDate(envelope.getDateRange());
        headerView.setTitle(envelope.title);
        headerView.setShareButtonListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                unhideEnvelope();
            }
        });
        headerView.resetElement();
    }

    // load hidden photos and videos
    protected class DetailsTask extends VoidTask {

        String envelopeId;

        public DetailsTask(String string){
            envelopeId = string;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Looks the envelope up by id only when no envelope object is held.
            if(envelope == null){
                envelope = Envelope.searchById(envelopeId);
            }

            if(envelope == null){
                // With no envelope found, the task is cancelled rather than completing, so no
                // empty data is pushed to the adapter.
                this.cancel(true);
                return null;
            }

            // Null lists become empty lists, so the addAll calls below never receive null.
            List<Photo> photos = envelope.getHiddenPhotos();
            if(photos == null){
                photos = new ArrayList<Photo>();
            }

            List<Video> videos = envelope.getHiddenVideos();
            if(videos == null){
                videos = new ArrayList<Video>();
            }

            // combine assets
            assets = new ArrayList<AssetInterface>();
            assets.addAll(photos);
            assets.addAll(videos);


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // setup headers / footers
            setHeadersFooters();

            // set data in adapter
            adapter.setData(assets, assets.size(), envelope.envelopeId);
        }
    }


    // unhide all hidden assets of the envelope
    protected void unhideEnvelope(){

        // call background task
        new VoidTask(){
            @Override
            protected Void doInBackground(Void... voids) {

                // Works on the list built by the last DetailsTask, and calls unHide only on assets
                // still reporting hidden.
                for(AssetInterface asset : assets){
                    if(asset.hidden()){
                        asset.unHide();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // fire event
                EventBus.getDefault().post(new EnvelopeAssetsChangedEvent(envelope.envelopeId));

                // reload timeline data
                RemovedTimelineData.getInstance().getData();
            }
        }.executeOnExecutor(ListAdapterExecutor.getExecutor());

    }

}
