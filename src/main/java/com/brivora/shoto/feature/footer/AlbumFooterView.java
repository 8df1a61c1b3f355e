/*
 * Shows a footer that previews the collection after the current one in an ordered id list and
 * opens it on tap. setData finds the next id, then getAlbumData looks up that album, trip or
 * envelope by targetType in a task that also gathers its cover asset and its photo and video
 * counts. The task's onPostExecute writes the title, description and cover into the views.
 * hideView and showView keep disableFooter in step and report to an optional AlbumFooterListener.
 * The button handler reads mNextAlbumId, mAlbumIdList and targetType as setData left them.
 */
package com.brivora.shoto.feature.footer;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.IntDef;
import androidx.appcompat.app.AppCompatActivity;

import com.brivora.shoto.AlbumViewActivityNew;
import com.brivora.shoto.EventViewActivityNew;
import com.brivora.shoto.R;
import com.brivora.shoto.TripViewActivityNew;
import com.brivora.shoto.interfaces.AssetCollectionType;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.recyclerView.RecyclerViewScrollEvent;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.buttons.BaseButton;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.images.CustomPhotoView;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

public class AlbumFooterView extends FrameLayout {

    View view;

    //data fields
    private AssetCollectionType mNextAlbum;
    /**
     * Cover picked by the loader; once isCoverSet is true it has been loaded into customPhotoView,
     * and later loads no longer replace it.
     */
    AssetInterface coverAsset;
    boolean isCoverSet = false;
    /**
     * Filled by the background loader and passed to setDescription.
     */
    int photoCount = 0, videoCount = 0;

    BaseTextView tvTitle;
    BaseTextView tvDescription;
    BaseButton btnView;
    CustomPhotoView customPhotoView;

    /**
     * True after hideView and false after showView.
     */
    boolean disableFooter = false;
    Context mContext;
    /**
     * Id that follows the current one in mAlbumIdList; used for the lookup and put into the launch
     * intent.
     */
    private String mNextAlbumId;
    private ArrayList<String> mAlbumIdList = new ArrayList<>();
    /**
     * One of the TYPE_ constants; it selects the model lookup, the cast of mNextAlbum, the date
     * source and the activity opened on tap.
     */
    int targetType;
    String TAG = getClass().getSimpleName();
    private AlbumFooterListener listener;
    /**
     * Only stored by setData and read back by isFooterAttachedInRecyclerView.
     */
    private boolean isFooterInsideAdapter = false;

    public static final int TYPE_ALBUM = 0;
    public static final int TYPE_TRIP = 1;
    public static final int TYPE_EVENT = 2;

    public AlbumFooterView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public AlbumFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public AlbumFooterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    private void init() {
        // Inflates getLayout() into this frame; the layout must supply the four ids below, since
        // setClicks uses btnView straight away.
        view = LayoutInflater.from(mContext).inflate(getLayout(), this);
        tvTitle = view.findViewById(R.id.tv_title);
        tvDescription = view.findViewById(R.id.tv_description);
        btnView = view.findViewById(R.id.btn_view);
        customPhotoView = view.findViewById(R.id.custom_photo_view);
        setClicks();
    }

    /**
     * With list [a, b, c] and albumId b the index is 1, which is at most size-2, so the next id is
     * c; albumId c, or an id not in the list, hides the footer and returns. A null list only hides
     * the view, and an empty list hides and returns before mAlbumIdList is replaced.
     */
    public void setData(String albumId, ArrayList<String> albumIdList, boolean isFooterInsideAdapter, int targetType) {
        this.isFooterInsideAdapter = isFooterInsideAdapter;
        this.targetType = targetType;
        if (albumIdList == null) {
            hideView();
        } else {
            if (albumIdList.size() == 0) {
                hideView();
                return;
            } else {
                mAlbumIdList = albumIdList;
            }

            int albumPos = albumIdList.indexOf(albumId);
            if (albumPos > -1 && albumPos <= (albumIdList.size() - 2)) {
                mNextAlbumId = albumIdList.get(albumPos + 1);
            } else {
                //not belongs to current list, disable
                hideView();
                return;
            }

            // The lookup is asynchronous, so the scroll event below is posted without waiting for
            // it; the event carries the current album's index, not the next one's.
            getAlbumData(mNextAlbumId);
            //scroll to footer position
            EventBus.getDefault().post(new RecyclerViewScrollEvent(albumPos));
        }
    }

    /**
     * Sets GONE, tells the listener the item was removed and marks the footer disabled.
     */
    public void hideView() {
        this.setVisibility(GONE);
        if (listener != null)
            listener.itemRemoved();
        disableFooter = true;
        LogUtil.controlledLog(TAG, "disable footer = " + disableFooter);
    }

    /**
     * Called after the lookup; the cover is loaded on the first call that has a cover asset, and
     * isCoverSet blocks any reload after that.
     */
    private void setNextAlbumData(Album nextAlbum) {
        String title = nextAlbum.getTitle();
        tvTitle.setText(title);
        // An empty title hides the footer and ends this method, so no description or cover is applied.
        if (title.isEmpty()) {
            hideView();
            return;
        }

        setDescription(photoCount, videoCount);
        if (!isCoverSet && coverAsset != null) {
            isCoverSet = true;
            customPhotoView.loadAsset(coverAsset, BaseImageView.size.thumbnail);
        }

    }

    /**
     * Same flow as setNextAlbumData, for a trip.
     */
    private void setNextTripData(Trip nextAlbum) {
        String title = nextAlbum.getTitle();
        tvTitle.setText(title);
        if (title.isEmpty()) {
            hideView();
            return;
        }

        setDescription(photoCount, videoCount);
        if (!isCoverSet && coverAsset != null) {
            isCoverSet = true;
            customPhotoView.loadAsset(coverAsset, BaseImageView.size.thumbnail);
        }

    }

    /**
     * Same flow as setNextAlbumData, for an envelope, whose title is read as a field.
     */
    private void setNextEventData(Envelope nextAlbum) {
        String title = nextAlbum.title;
        tvTitle.setText(title);
        if (title.isEmpty()) {
            hideView();
            return;
        }

        setDescription(photoCount, videoCount);
        if (!isCoverSet && coverAsset != null) {
            isCoverSet = true;
            customPhotoView.loadAsset(coverAsset, BaseImageView.size.thumbnail);
        }

    }

    /**
     * Picks the date text by targetType, casting mNextAlbum to the matching model; an unmatched
     * type leaves the date empty. showView at the end clears disableFooter and calls itemShown but
     * does not change the view's visibility.
     */
    private void setDescription(int photoCount, int videoCount) {


        String date = "";

        switch (targetType) {
            case TYPE_ALBUM:
                date = ((Album)mNextAlbum).getUnformattedDate();
                break;
            case TYPE_TRIP:
                date = ((Trip)mNextAlbum).getDateRange();
                break;
            case TYPE_EVENT:
                date = ((Envelope)mNextAlbum).getDateRange();
                break;
        }

        final String desc = Util.getAssetCountsTextWithDate(date, photoCount, videoCount);
        tvDescription.setText(desc);

        showView();


    }

    private void setClicks() {

        // Opens the activity for targetType with the next id and the whole id list, so the next
        // screen's footer can find its own successor.
        btnView.setOnClickListener(view -> {
            Intent intent = new Intent();
            switch (targetType) {
                case TYPE_ALBUM:
                    intent = new Intent(getContext(), AlbumViewActivityNew.class);
                    break;
                case TYPE_TRIP:
                    intent = new Intent(getContext(), TripViewActivityNew.class);
                    break;
                case TYPE_EVENT:
                    intent = new Intent(getContext(), EventViewActivityNew.class);
                    break;
            }

            // The next id goes under the album, trip and envelope keys alike, whichever activity
            // is started.
            intent.putExtra(States.extras.albumId.value(), mNextAlbumId);
            intent.putExtra(States.extras.tripId.value(), mNextAlbumId);
            intent.putExtra(States.extras.envelopeId.value(), mNextAlbumId);
            intent.putStringArrayListExtra(States.extras.albumIdList.value(), mAlbumIdList);

            // The view's context must be an AppCompatActivity, because the current screen is
            // finished right after the next one is started.
            getContext().startActivity(intent);
            ((AppCompatActivity) getContext()).finish();
        });
    }

    /**
     * doInBackground runs on the FullViewLoaderExecutor: it looks up the model for the id and, if
     * found, stores its cover and counts through setAlbumData, setTripData or setEnvelopData.
     * onPostExecute updates the views only when a model was found, so an unknown id leaves the
     * footer as it was.
     */
    private void getAlbumData(String albumId) {
        new VoidTask() {

            @Override
            protected Void doInBackground(Void... voids) {
                switch (targetType) {
                    case TYPE_ALBUM:
                        mNextAlbum = Album.searchByAlbumId(albumId);
                        if (mNextAlbum != null) setAlbumData((Album) mNextAlbum);
                        break;
                    case TYPE_TRIP:
                        mNextAlbum = Trip.searchById(albumId);
                        if (mNextAlbum != null) setTripData((Trip) mNextAlbum);
                        break;
                    case TYPE_EVENT:
                        mNextAlbum = Envelope.searchById(albumId);
                        if (mNextAlbum != null) setEnvelopData((Envelope) mNextAlbum);
                        break;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (mNextAlbum != null) {
                    switch (targetType) {
                        case TYPE_ALBUM:
                            setNextAlbumData((Album) mNextAlbum);
                            break;
                        case TYPE_TRIP:
                            setNextTripData((Trip) mNextAlbum);
                            break;
                        case TYPE_EVENT:
                            setNextEventData((Envelope) mNextAlbum);
                            break;
                    }
                }
            }
        }.executeOnExecutor(FullViewLoaderExecutor.getExecutor());


    }


    /**
     * Hidden albums take the hidden cover photo; a null photo falls back to the cover video.
     * Counts are refreshed on every call, even when the cover is kept.
     */
    private void setAlbumData(Album nextAlbum) {
        mNextAlbum = nextAlbum;
        if (!isCoverSet) {
            coverAsset = (nextAlbum.hidden()) ? nextAlbum.getHiddenCoverPhoto2() : nextAlbum.getCoverPhoto2();
            if (coverAsset == null) {
                coverAsset = nextAlbum.getCoverVideo2();
            }
        }
        photoCount = nextAlbum.getPhotoCount();
        videoCount = nextAlbum.getVideoCount();
    }


    //trip
    //----------------------------------------------
    private void setTripData(Trip nextTrip) {
        mNextAlbum = nextTrip;
        // Cover and counts come from a TripGroupDecorator wrapping the trip, with the same
        // photo-then-video fallback as albums.
        TripGroupDecorator decorator = new TripGroupDecorator(nextTrip);

        if (!isCoverSet) {
            coverAsset = decorator.getCoverPhoto();
            if (coverAsset == null) {
                coverAsset = decorator.getCoverVideo2();
            }
        }

        photoCount = videoCount = 0;
        photoCount = decorator.getPhotoCount();
        videoCount = decorator.getVideoCount();
    }

    //events
    //--------------------------------------------------------------------------------------
    private void setEnvelopData(Envelope nextAlbum) {
        // Envelopes take only a cover photo, with no video fallback, and report their active photo
        // and video counts.
        mNextAlbum = nextAlbum;
        if (!isCoverSet) {
            coverAsset = nextAlbum.getCoverPhoto();
        }
        photoCount = nextAlbum.getActivePhotoCount();
        videoCount = nextAlbum.getActiveVideoCount();
    }

    public boolean isFooterAttachedInRecyclerView() {
        return isFooterInsideAdapter;
    }

    public void setListener(AlbumFooterListener listener) {
        this.listener = listener;
    }

    public boolean isDisableFooter() {
        return disableFooter;
    }

    private void showView() {
        disableFooter = false;
        if (listener != null) {
            listener.itemShown();
        }
    }

    /**
     * Subclasses may return another layout; init inflates it during construction.
     */
    protected int getLayout() {
        return R.layout.view_album_footer;
    }

    /**
     * Lets the owner react when the footer is hidden or gets data.
     */
    public interface AlbumFooterListener {
        void itemShown();

        void itemRemoved();
    }


    /**
     * Restricts targetType arguments to the three TYPE_ values at compile time.
     */
    @IntDef({TYPE_ALBUM, TYPE_TRIP, TYPE_EVENT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface TargetType {
    }

}
