/*
 * A list row that shows a cover image, a title, a subtitle and an elapsed-time view for whichever
 * trip, album, envelope or notification the caller set on it. Callers set the model through the
 * setters and then call setDetailsAsync. Its DetailsTask sets the title, builds the cover and
 * subtitle text on the list adapter executor, and applies them in onPostExecute. Bus events whose
 * id matches the held model reload it through updateView, which swaps in the fresh model and then
 * sets the cover or reruns setDetailsAsync. Subclasses pick their own layout through getLayout and
 * can hook init, setupDimensions and resetElement.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.activeandroid.query.Select;
import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.ImageLoadedCallback;
import com.brivora.shoto.lib.CalculatedConstants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumLocationUpdatedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumNameChangedEvent;
import com.brivora.shoto.lib.eventbus.events.AlbumViewersChangedEvent;
import com.brivora.shoto.lib.eventbus.events.AssetsDeletedEvent;
import com.brivora.shoto.lib.eventbus.events.ElementRequestedEvent;
import com.brivora.shoto.lib.eventbus.events.EnvelopeAssetsChangedEvent;
import com.brivora.shoto.lib.eventbus.events.EnvelopeSubmittedEvent;
import com.brivora.shoto.lib.eventbus.events.EnvelopeUpdatedEvent;
import com.brivora.shoto.lib.eventbus.events.TripSharedEvent;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.executors.ListAdapterExecutor;
import com.brivora.shoto.threads.queues.executors.ListElementExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.dialogs.EditAlbumViewDialog;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.Set;

public class ListCoverViewAlbumView extends RelativeLayout {

    private ElapsedTimeView vTime;
    LinearLayout titleWrapper;
    protected BaseImageView coverViewImage;
    ViewGroup coverWrapper;
    ImageView coverViewOverlay;
    protected BaseTextView title;
    protected BaseTextView description;

    /**
     * The model this row shows. DetailsTask checks them in the order trip, album, envelope,
     * notification, so when more than one is set the earliest in that order decides the title,
     * cover and subtitle.
     */
    Album album;
    Trip trip;
    Notification notification;
    Envelope envelope;

    /**
     * The context a caller supplied through setActivityContext, kept apart from getContext; it
     * stays null until that setter runs.
     */
    Context context;

    // Opens the edit dialog for the trip if one is set, otherwise for the album
    View.OnClickListener editAlbumListener = view -> {
        if (trip != null) {
            new EditAlbumViewDialog(getContext(), trip).slideUp();
        } else {
            new EditAlbumViewDialog(getContext(), album).slideUp();
        }
    };

    public ListCoverViewAlbumView(Context context) {
        this(context, null);
    }

    public ListCoverViewAlbumView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor chains here, so init runs once per instance, from inside the base
     * constructor.
     */
    public ListCoverViewAlbumView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Inflates the layout from getLayout into this view, looks up the children, sizes them and
     * clears the image. In the layout editor it returns at once, so every view field stays null
     * there.
     */
    protected void init() {
        if (isInEditMode()) return;
        LayoutInflater.from(getContext()).inflate(getLayout(), this, true);
        titleWrapper = (LinearLayout) findViewById(R.id.titleWrapper);

        title = (BaseTextView) findViewById(R.id.title);
        description = (BaseTextView) findViewById(R.id.description);
        coverViewImage = (BaseImageView) findViewById(R.id.coverViewImage);
        coverViewOverlay = (ImageView) findViewById(R.id.coverViewOverlay);
        vTime = (ElapsedTimeView) findViewById(R.id.vTimeView);
        // A TextView only scrolls a marquee while it is selected, so this keeps a long title
        // moving if the layout uses marquee ellipsizing.
        title.setSelected(true);

        coverWrapper = (ViewGroup) findViewById(R.id.coverWrapper);
        // Must come after the lookups above, because it reads and rewrites these children's layout
        // params.
        setupDimensions();

        resetElement();

        // From here on, until the view is detached, the onEvent methods below receive bus events.
        // They hop to the UI thread before touching views.
        EventBus.getDefault().register(this);
    }

    /**
     * Pairs with the unregister in onDetachedFromWindow, so a row that is detached and attached
     * again receives events again.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    /**
     * Clears the cover image. The null check matters in edit mode, where init returns before the
     * lookup. Always returns true.
     */
    public Boolean resetElement() {
        if (coverViewImage != null) {
            coverViewImage.clearView();
        }
        return true;
    }

    public View getTitleWrapper() {
        return titleWrapper;
    }

    public BaseImageView getCoverViewImage() {
        return coverViewImage;
    }

    public ImageView getCoverViewOverlay() {
        return coverViewOverlay;
    }

    /**
     * Stores the context that subclasses use to start activities.
     */
    public void setActivityContext(Context c) {
        context = c;
    }

    public void setAlbum(Album album) {
        this.album = album;
    }

    public void setTrip(Trip trip) {
        this.trip = trip;
    }

    public void setEnvelope(Envelope envelope) {
        this.envelope = envelope;
    }

    public void setNotification(Notification notification) {
        this.notification = notification;
    }

    /**
     * Gives the wrapper, image and overlay full width and the shared medium height, and tells the
     * image the device width by that height. For example, a medium height of 300 gives all three
     * height 300, and the image is told deviceWidth x 300. The casts need each child to sit
     * directly in a RelativeLayout. The image and overlay may be missing from a layout; the
     * wrapper may not.
     */
    protected void setupDimensions() {
        CalculatedConstants consts = CalculatedConstants.getInstance();
        RelativeLayout.LayoutParams params;

        params = (RelativeLayout.LayoutParams) coverWrapper.getLayoutParams();
        params.height = consts.getMedium_height();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        coverWrapper.setLayoutParams(params);

        if (coverViewImage != null) {
            params = (RelativeLayout.LayoutParams) coverViewImage.getLayoutParams();
            params.height = consts.getMedium_height();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            coverViewImage.setLayoutParams(params);
            coverViewImage.setDimensions(Util.deviceDimensions().x, consts.getMedium_height());
        }
        if (coverViewOverlay != null) {
            params = (RelativeLayout.LayoutParams) coverViewOverlay.getLayoutParams();
            params.height = consts.getMedium_height();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            coverViewOverlay.setLayoutParams(params);
        }
    }

    /**
     * GONE rather than INVISIBLE, so a hidden timer takes up no space.
     */
    public void timerVisibility(boolean visible){
        vTime.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setTimer(long timerState){
        vTime.setTimeMillis(timerState);
    }

    public View getTimerView(){
        return vTime;
    }

    public void setTitle(String title){
        this.title.setText(title);
    }

    public void setDescription(String description){
        this.description.setText(description);
    }

    /**
     * A null asset leaves the current image in place; setBackground is the variant that falls back
     * to the default photo. Loads at thumbnail size.
     */
    public void setCoverAsset(AssetInterface asset) {
        if (asset == null) return;
        if (coverViewImage != null) {
            coverViewImage.loadAsset(asset, BaseImageView.size.thumbnail);
        }
    }

    public void setCoverAsset(AssetInterface asset, BaseImageView.size size) {
        if (asset == null) return;
        if (coverViewImage != null) {
            coverViewImage.loadAsset(asset, size);
        }
    }

    /**
     * A null or empty url is ignored and keeps the current image.
     */
    public void setCoverUrl(String url) {
        if (TextUtils.isEmpty(url)) return;
        if (coverViewImage != null) {
            coverViewImage.loadImageFromUri(url);
        }
    }

    public void setLoadCallback(ImageLoadedCallback callback) {
        if (coverViewImage != null) {
            coverViewImage.setLoadCallback(callback);
        }
    }

    /**
     * Unlike setCoverAsset, a null asset shows the default photo, so the previous item's cover is
     * not left showing.
     */
    public void setBackground(AssetInterface asset) {
        if (asset != null) {
            setCoverAsset(asset);
        } else {
            setBackgroundDefault();
        }
    }

    public void setBackground(AssetInterface asset, BaseImageView.size size) {
        if (asset != null) {
            setCoverAsset(asset, size);
        } else {
            setBackgroundDefault();
        }
    }


    public void setBackgroundDefault() {
        if (coverViewImage != null) {
            coverViewImage.loadDefaultPhoto();
        }
    }

    /**
     * A null or empty title shows the album title hint string instead.
     */
    public void setCoverTitle(String title) {
        setTitle(TextUtils.isEmpty(title) ? Util.getString(R.string.album_title_hint) : title);
    }

    public void setCoverSubtitle(String subtitle) {
        setDescription(subtitle);
    }

    /**
     * Each call starts a new DetailsTask. The handlers in this class call it only after posting to
     * the UI thread, because the task's onPreExecute writes the title view directly.
     */
    public void setDetailsAsync() {
        new DetailsTask().executeOnExecutor(ListAdapterExecutor.getExecutor());
    }

    /**
     * False when either the id or the held model is null, so events reaching a row with no model
     * are ignored.
     */
    protected Boolean albumMatches(String album_id) {
        return album_id != null && album != null && album.albumId.equals(album_id);
    }

    protected Boolean tripMatches(String trip_id) {
        return trip_id != null && trip != null && trip.tripId.equals(trip_id);
    }

    protected Boolean envelopeMatches(String envelope_id) {
        return envelope_id != null && envelope != null && envelope.envelopeId.equals(envelope_id);
    }

    /**
     * Rebuilds the cover and subtitle when the held album is among those with deleted assets. A
     * row holding only a trip or an envelope does not react to this event.
     */
    public void onEvent(AssetsDeletedEvent event){
        LogUtil.controlledLog("NOX","got AssetsDeletedEvent in ListCoverViewAlbumView");
        if(event != null){
            if(album != null){
                if(event.getAlbumIds().contains(album.albumId)){
                    ThreadUtil.postToUiThread(() -> {
                        setDetailsAsync();
                    });
                }
            }
        }
    }

    /**
     * Adopts the event's album instance but refreshes only the title; the cover and subtitle are
     * not reloaded.
     */
    public void onEvent(AlbumNameChangedEvent event) {
        if (albumMatches(event.getAlbum().albumId)) {
            ThreadUtil.postToUiThread(() -> {
                album = event.getAlbum();
                setCoverTitle(event.getAlbum().getTitle());
            });
        }
    }

    /**
     * Handled like a name change: only the title is refreshed, from the updated album.
     */
    public void onEvent(AlbumLocationUpdatedEvent event) {
        if (albumMatches(event.getAlbum().albumId)) {
            ThreadUtil.postToUiThread(() -> {
                album = event.getAlbum();
                setCoverTitle(event.getAlbum().getTitle());
            });
        }
    }

    /**
     * Reloads the model with this id from storage and swaps it into the matching field on
     * completion. An album or trip gets its cover set only when one was found, so a null cover
     * keeps the current image. An envelope always reruns setDetailsAsync. When setDetails is true,
     * setDetailsAsync also runs afterwards. clazz is matched with isAssignableFrom, so the
     * branches are tried in the order album, trip, envelope.
     */
    private void updateView(String id, Class clazz, boolean setDetails) {
        new VoidTask() {

            int type = -1; // 0 album, 1 trip, 2 envelope
            AssetInterface cover = null;
            Album loadedAlbum = null;
            Trip loadedTrip = null;
            Envelope loadedEnvelope = null;

            // Results stay in the task's own fields here and reach the view's fields only in
            // onPostExecute.
            @Override
            protected Void doInBackground(Void... args) {
                if (clazz.isAssignableFrom(Album.class)) {
                    type = 0;
                    loadedAlbum = Album.searchByAlbumId(id);
                    cover = loadedAlbum.getCoverPhoto2();

                } else if (clazz.isAssignableFrom(Trip.class)) {
                    type = 1;
                    loadedTrip = Trip.searchById(id);
                    cover = new TripGroupDecorator(loadedTrip).getCoverPhoto();
                } else if (clazz.isAssignableFrom(Envelope.class)) { // Envelope type
                    type = 2;
                    loadedEnvelope = Envelope.searchById(id);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Writing the loaded model into the view's field before any setDetailsAsync call
                // means that task reads the fresh copy.
                if (type == 0) {
                    album = loadedAlbum;
                } else if (type == 1) {
                    trip = loadedTrip;
                } else if (type == 2) {
                    envelope = loadedEnvelope;
                }
                if (type == 0 || type == 1) {
                    if (cover != null) {
                        setBackground(cover);
                    }
                } else {
                    setDetailsAsync();
                }

                if (setDetails) setDetailsAsync();

            }
        }.executeOnExecutor(ListElementExecutor.getExecutor());
    }

    /**
     * Envelope updates, successful submissions and asset changes all pass setDetails false,
     * because updateView's envelope branch already runs setDetailsAsync.
     */
    public void onEvent(EnvelopeUpdatedEvent event) {
        if (envelopeMatches(event.getEnvelopeId())) {
            ThreadUtil.postToUiThread(() -> {
                updateView(event.getEnvelopeId(), Envelope.class, false);
            });
        }
    }

    public void onEvent(EnvelopeSubmittedEvent event) {
        // A failed submission leaves the row as it is.
        if (event.isSuccess() && envelopeMatches(event.getEnvelopeId())) {
            ThreadUtil.postToUiThread(() -> {
                updateView(event.getEnvelopeId(), Envelope.class, false);
            });
        }
    }

    public void onEvent(EnvelopeAssetsChangedEvent event){
        if(envelopeMatches(event.getEnvelopeId())){
            ThreadUtil.postToUiThread(() -> {
                updateView(event.getEnvelopeId(), Envelope.class, false);
            });
        }
    }

    /**
     * Only an album row reacts: the element id is compared with the album id and never with trip
     * or envelope ids.
     */
    public void onEvent(ElementRequestedEvent event) {

        if (albumMatches(event.getElementId())) {
            ThreadUtil.postToUiThread(() -> {
                updateView(event.getElementId(), Album.class, true);
            });
        }
    }

    /**
     * A viewer change reloads the album and its full details, not only the title.
     */
    public void onEvent(AlbumViewersChangedEvent event) {
        if (albumMatches(event.getAlbum().albumId)) {
            ThreadUtil.postToUiThread(() -> {
                updateView(event.getAlbum().albumId, Album.class, true);
            });
        }
    }

    /**
     * A shared trip reloads the trip from storage, then its cover and details.
     */
    public void onEvent(TripSharedEvent event) {
        if (tripMatches(event.getTrip().tripId)) {
            ThreadUtil.postToUiThread(() -> {
                updateView(event.getTrip().tripId, Trip.class, true);
            });
        }
    }

    /**
     * Called from init during base construction, so an override must not depend on its own class's
     * fields.
     */
    protected int getLayout() {
        return R.layout.list_cover_view_album_view;
    }

    /**
     * Carries the cover and subtitle from the background step to onPostExecute.
     */
    protected class DetailsTask extends VoidTask {

        AssetInterface cover = null;
        String text = "";

        /**
         * Sets the title before loading, using the same trip, album, envelope order. The
         * notification is not consulted, so a row with none of the first three gets the hint
         * title.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String title = "";
            if (trip != null) {
                title = trip.getFormattedTitle();
            } else if (album != null) {
                title = album.getTitle();
            } else if (envelope != null) {
                title = envelope.title;
            }

            setCoverTitle(title);
        }

        @Override
        protected Void doInBackground(Void... args) {
            // Subtitle is the count-and-date text, with a dot separator and the trip name appended
            // when the trip has one.
            if (trip != null) {
                TripGroupDecorator tripGroupDecorator = new TripGroupDecorator(trip);

                int counts[] = {tripGroupDecorator.getPhotoCount(), tripGroupDecorator.getVideoCount()};
                int photoCount = counts[0];
                int videoCount = counts[1];
                cover = tripGroupDecorator.getCoverPhoto();
                String date = trip.startedAt;
                Set<String> albumIdsSet = trip.getAlbumIds();
                String albumIdsArray[] = new String[albumIdsSet.size()];
                albumIdsArray = albumIdsSet.toArray(albumIdsArray);
                // With no cover photo from the decorator, the first active video in any of the
                // trip's albums becomes the cover.
                if (cover == null) {
                    cover = (AssetInterface) (new Select()).from(Video.class)
                            .where("Status = 'active' AND AlbumId IN (" + ModelUtil.makeQuery(albumIdsArray) + ")")
                            .executeSingle();
                }
                text = Util.getAssetCountsTextWithDate(date, photoCount, videoCount);
                if (!TextUtils.isEmpty(trip.getName()))
                    text += " " + Util.getString(R.string.dot) + " " + trip.getName();
            } else if (album != null) {
                // Same pattern for an album: cover photo first, then the first active video in the
                // album, with the values bound as query parameters.
                cover = album.getCoverPhoto2();
                int photoCount = album.getPhotoCount();
                int videoCount = album.getVideoCount();
                String date = album.getUnformattedDate();

                if (cover == null) {
                    cover = (AssetInterface) (new Select()).from(Video.class)
                            .where("Status = ? AND AlbumId = ?", States.status.active.value(), album.albumId)
                            .executeSingle();
                }

                text = Util.getAssetCountsTextWithDate(date, photoCount, videoCount);
                if (!TextUtils.isEmpty(album.getName()))
                    text += " " + Util.getString(R.string.dot) + " " + album.getName();
            } else if (envelope != null) {
                // For an envelope the date range comes first, and counts are appended only when
                // getAssetCountsText returns non-empty text. No video fallback is tried for the
                // cover.
                cover = envelope.getCoverPhoto();

                int photoCount = envelope.getActivePhotoCount();
                int videoCount = envelope.getActiveVideoCount();
                String date = envelope.getDateRange();

                String countsText = Util.getAssetCountsText(photoCount, videoCount);
                text = date;
                if (!TextUtils.isEmpty(countsText))
                    text += " " + Util.getString(R.string.dot) + " " + countsText;
            } else if (notification != null && notification.getLabel() != null) {
                // A notification counts only when it has a label. Its first cover asset, if any,
                // becomes the cover, and its own subtitle leads the text.
                if (!notification.getCoverAssets().isEmpty()) {
                    cover = notification.getCoverAssets().get(0);
                }

                int photoCount = notification.getPhotoCount();
                int videoCount = notification.getVideoCount();
                String nText = notification.getnCoverSubtitle();

                String countsText = Util.getAssetCountsText(photoCount, videoCount);
                text = nText;
                if (!TextUtils.isEmpty(countsText))
                    text += " " + Util.getString(R.string.dot) + " " + countsText;
            } else {
                // With no usable model, the subtitle is the current date with zero counts. The
                // cover stays null, which onPostExecute turns into the default photo.
                text = Util.getAssetCountsTextWithDate(TimeUtil.getISODate(), 0, 0);
            }

            return null;
        }

        /**
         * For an envelope, a photo cover loads at medium size and anything else loads at thumbnail
         * size. Other models use setBackground's thumbnail default. In every branch a null cover
         * shows the default photo.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            setCoverSubtitle(text);
            if (envelope != null) {
                if (cover instanceof Photo) {
                    setBackground(cover, BaseImageView.size.medium);
                } else {
                    setBackground(cover, BaseImageView.size.thumbnail);
                }
            } else {
                setBackground(cover);
            }

        }

    }
}
