/*
 * A list cell that shows an album, envelope or section as a titled folder: a grid of asset
 * thumbnails, an optional matched row with an icon and text, a countdown for public albums, and a
 * selection toggle with a mask overlay. init inflates the layout, wires the grid and toggle, and
 * registers the view on the event bus so that hide and delete events remove assets from what is
 * shown. Each bind goes through setupForAlbum, setupForEnvelope or setSection, which set the title
 * and hand assets to the adapter through the shared assets and totalAssets fields. The event
 * handlers later read and shrink those same fields.
 */
package com.brivora.shoto.views.listElements.gallery;

import android.content.Context;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.FolderViewAssetsAdapter;
import com.brivora.shoto.adapters.lists.data.OtherSection;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.ToggleImageCallback;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AssetsDeletedEvent;
import com.brivora.shoto.lib.eventbus.events.AssetsHideEvent;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.ElapsedTimeView;
import com.brivora.shoto.views.images.BaseAppCompatImageView;
import com.brivora.shoto.views.images.ToggleImageView;
import com.brivora.shoto.views.listElements.SpannedGridLayoutManager;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AlbumFolderView extends RelativeLayout {
    protected Boolean checked = false;
    Album album;
    BaseTextView title;
    SpannedGridLayoutManager manager;
    LinearLayout matchedWrap;
    BaseAppCompatImageView matchedIcon;
    BaseTextView matched;
    BaseRecyclerView recyclerView;
    FolderViewAssetsAdapter adapter;
    Envelope envelope;
    OtherSection section;
    boolean isFirstAlbumOfTrip;

    ToggleImageView toggler;
    ImageView mask;

    AlubmFolderViewCallback callback;
    ToggleImageCallback toggleCallback;

    List<AssetInterface> assets;
    int totalAssets;

    Trip trip;
    private ElapsedTimeView vTimeView;

    public AlbumFolderView(Context context) {
        super(context);
        init(context);
    }

    public AlbumFolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected void init(Context context) {
        LayoutInflater.from(context).inflate(getLayout(), this, true);

        this.title = (BaseTextView) this.findViewById(R.id.title);
        this.matchedWrap = (LinearLayout) this.findViewById(R.id.matchedWrap);
        this.matchedIcon = (BaseAppCompatImageView) this.findViewById(R.id.matchedIcon);
        this.matched = (BaseTextView) this.findViewById(R.id.matched);
        this.recyclerView = (BaseRecyclerView) this.findViewById(R.id.recyclerView);
        this.vTimeView = (ElapsedTimeView) this.findViewById(R.id.vTimeView);
        vTimeView.setVisibility(GONE);

        this.toggler = (ToggleImageView) this.findViewById(R.id.toggler);
        this.mask = (ImageView) this.findViewById(R.id.mask);

        initToggle(context);

        isFirstAlbumOfTrip = false;

        // Position 0 gets a 2x2 span and every later position 1x1, so the first thumbnail is drawn
        // as a large cover beside the smaller ones.
        manager = new SpannedGridLayoutManager(position -> {
            if (position == 0) {
                return new SpannedGridLayoutManager.SpanInfo(2, 2);
            } else {
                return new SpannedGridLayoutManager.SpanInfo(1, 1);
            }
        }, 4, 1f);
        recyclerView.setLayoutManager(manager);

        adapter = new FolderViewAssetsAdapter();
        recyclerView.setAdapter(adapter);
        // A grid tap first notifies the folder callback and then performs a click on this whole
        // view, so tapping the thumbnails acts like tapping the folder.
        adapter.setCallback(() -> {
            if (callback != null) {
                callback.onGridClick();
            }
            performClick();
        });

        setupPhotosList();

        resetElement();

        this.setClipChildren(false);

        // Registration lets the two onEvent methods below receive hide and delete events from the
        // default bus.
        EventBus.getDefault().register(this);

    }

    public Boolean resetElement() {
        hideMatched();
        return true;
    }

    protected void setupPhotosList() {
        // Quarter of the width left after 45 dp, minus 10 dp, using integer division; for example
        // with a width of 1080 px, 135 px for 45 dp and 30 px for 10 dp, (945 / 2) / 2 − 30 = 236
        // − 30 = 206.
        int itemWidth = (Util.deviceDimensions().x - Util.dpToPx(45)) / 2 / 2 - Util.dpToPx(10);
        // The cast requires the recycler's parent in the layout to be a LinearLayout; new params
        // are built only when none are set yet.
        LinearLayout.LayoutParams listParams = (LinearLayout.LayoutParams) recyclerView.getLayoutParams();
        if (listParams == null) {
            listParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemWidth);
        }
        // itemWidth / 2 * 2 drops an odd pixel (207 gives 206), so the height is two half-width
        // rows plus 7.5 dp and 15 dp of spacing.
        listParams.height = itemWidth / 2 * 2 + (int) Util.dpToPx(7.5f) + Util.dpToPx(15);
        recyclerView.setLayoutParams(listParams);

        // Each 1x1 cell is half of itemWidth on both sides, e.g. 103 by 103 for an itemWidth of
        // 206.
        adapter.setDimentions(itemWidth / 2, itemWidth / 2);
    }

    public void hideMatched() {
        // INVISIBLE rather than GONE keeps the row's space, so hiding the matched row does not
        // change the cell's height.
        if (this.matchedWrap.getVisibility() != INVISIBLE) {
            this.matchedWrap.setVisibility(INVISIBLE);
        }
    }

    public void showMatched() {
        if (this.matchedWrap.getVisibility() != VISIBLE) {
            this.matchedWrap.setVisibility(VISIBLE);
        }
    }

    public void showLocation() {
        showMatched();
        showLocationIcon();
        showLocationText();
    }

    public void showLocationText() {
        // Reads trip, which is assigned only by setupForAlbum when isLocationMatched is true.
        setMatchedText(trip.getAllNames());
    }

    public void showLocationIcon() {
        this.matchedIcon.setImageResource(R.drawable.shoto_icon_gallery_location_matched);
    }

    public void showAlbumMatchIcon() {
        this.matchedIcon.setImageResource(R.drawable.shoto_icon_gallery_matched);
    }

    public void showEventIcon() {
        this.matchedIcon.setImageResource(R.drawable.shoto_icon_event_shared_album);
    }

    public void setTitle(String titlee) {
        this.title.setText(titlee);
    }

    /**
     * Setting any matched text also makes the matched row visible.
     */
    public void setMatchedText(String matchedString) {
        this.showMatched();
        this.matched.setText(matchedString);
    }

    public void setSection(OtherSection section) {
        // Rebinding happens only when the section name differs from the current title ignoring
        // case, so binding a section with the same name again keeps the earlier assets and count.
        if (!section.getSectionName().equalsIgnoreCase(title.getText().toString())) {
            this.section = section;
            resetElement();
            setTitle(section.getSectionName());
            LogUtil.controlledLog("ZEUS", "setSection with photos : " + section.getTotalPhotos());
            manager.onAdapterChanged(null, null);
            this.assets = section.getAssets();
            this.totalAssets = section.getTotalPhotos();
            adapter.setData(section.getAssets(), section.getTotalPhotos());
        }
    }

    /**
     * Both the adapter and the fields read by the event handlers are updated; callers pass 0 when
     * their total is null.
     */
    protected void setAssets(List<AssetInterface> assets, int totalPhotos) {
        LogUtil.controlledLog("ZEUS", "setAssets with photos : " + totalPhotos);
        manager.onAdapterChanged(null, null);
        adapter.setData(assets, totalPhotos);
        this.assets = assets;
        this.totalAssets = totalPhotos;
    }

    /**
     * Each scroll step turns the matched icon 5 degrees clockwise when moving forward and 5
     * degrees back otherwise, posted to the UI thread; nothing turns while the matched row is
     * hidden.
     */
    public void onScroll(boolean forward) {
        if (matchedWrap.getVisibility() == VISIBLE) {
            ThreadUtil.postToUiThread(() -> {
                if (forward) {
                    matchedIcon.setRotation(matchedIcon.getRotation() + 5f);
                } else {
                    matchedIcon.setRotation(matchedIcon.getRotation() - 5f);
                }
            });
        }
    }

    public void setupForAlbum(Album album, List<AssetInterface> assets, Integer totalPhotos, boolean isMatched,
                              Spannable matchedSpannableString, boolean isLocationMatched, Trip trip) {
        this.resetElement();

        this.album = album;

        // The album title is used unless this is a location match with a non-null trip, in which
        // case the trip title replaces it.
        String title = this.album.getTitle();

        if (isLocationMatched) {
            this.trip = trip;

            if (trip != null) {
                title = trip.getTitle();
            }
        }

        this.setTitle(title);

        this.setAssets(assets, totalPhotos == null ? 0 : totalPhotos);

        // An album match takes precedence: when both flags are true the spannable text and album
        // icon are shown and the trip location is not.
        if (isMatched) {
            showMatched();
            matched.setText(matchedSpannableString);
            showAlbumMatchIcon();
        } else if (isLocationMatched) {
            showLocation();
        }

        if (album != null && !TextUtils.isEmpty(album.publicEndedAt)) {

            // diff compares publicEndedAt with the current ISO time in seconds; only a positive
            // value shows the countdown, started from that value, and zero or less hides it.
            long diff = (long) TimeUtil.timeDiff(album.publicEndedAt, TimeUtil.getISODate(), TimeUnit.SECONDS);
            if (diff > 0) {

                vTimeView.setVisibility(VISIBLE);
                vTimeView.setTimeSecond(diff);
            } else {
                vTimeView.setVisibility(GONE);
            }
        } else {
            vTimeView.setVisibility(GONE);
        }
    }

    /**
     * Envelopes always show the matched row with the event icon.
     */
    public void setupForEnvelope(Envelope envelope, List<AssetInterface> assets, Integer totalPhotos) {
        this.resetElement();

        this.envelope = envelope;
        this.setTitle(envelope.title);
        this.setAssets(assets, totalPhotos == null ? 0 : totalPhotos);
        showMatched();
        showEventIcon();
    }

    /**
     * This overload presents an album like an envelope: event icon, album title, no trip lookup
     * and no countdown update.
     */
    public void setupForAlbum(Album album, List<AssetInterface> assets, Integer totalPhotos) {
        this.resetElement();

        this.album = album;
        this.setTitle(album.title);
        this.setAssets(assets, totalPhotos == null ? 0 : totalPhotos);
        showMatched();
        showEventIcon();
    }

    /**
     * The event's assets are copied and intersected with the shown list, so only assets actually
     * present lower totalAssets; e.g. 10 shown of 25 total, with 3 hidden of which 2 are shown,
     * leaves 8 shown and a total of 23. removeAll changes the list object the view was given in
     * place.
     */
    public void onEvent(AssetsHideEvent event) {
        ThreadUtil.postToUiThread(() -> {
            if (assets != null) {
                List<AssetInterface> toDelete = new ArrayList<>(event.getAssets());
                toDelete.retainAll(assets);
                totalAssets -= toDelete.size();
                assets.removeAll(toDelete);
                setAssets(assets, totalAssets);
            }
        });
    }

    /**
     * Same as the hide handler for one asset: the total drops by 1 only if that asset is in the
     * shown list.
     */
    public void onEvent(AssetsDeletedEvent event) {
        ThreadUtil.postToUiThread(() -> {
            if (assets != null) {
                List<AssetInterface> toDelete = new ArrayList<>();
                toDelete.add(event.getAsset());
                toDelete.retainAll(assets);
                totalAssets -= toDelete.size();
                assets.removeAll(toDelete);
                setAssets(assets, totalAssets);
            }
        });
    }

    public void setCallback(AlubmFolderViewCallback callback) {
        this.callback = callback;
    }

    /**
     * The toggle listener forwards the toggler's checked state to toggleCallback; the click
     * listener toggles only while the toggler is visible, and toggle() also updates the mask.
     */
    private void initToggle(Context context) {
        this.toggler.setImageResources(R.drawable.shoto_icon_checked_blue_circle, R.drawable.shoto_icon_unchecked_circle);
        this.toggler.setOnToggleListener((on) -> {
            if (this.toggleCallback != null) {
                this.toggleCallback.onToggle(this.toggler.isChecked());
            }
        });
        this.toggler.setOnClickListener((v) -> {
            if (this.toggler.getVisibility() == VISIBLE) {
                this.toggle();
            }
        });
    }

    public void setToggleImageResources(int onId, int offId) {
        this.toggler.setImageResources(onId, offId);
    }

    public void setOnToggleClickListener(ToggleImageCallback callback) {
        this.toggleCallback = callback;
    }

    /**
     * Sets the toggler state and mirrors it in the mask in one step, as setToggle does.
     */
    public void setInitialState(boolean on) {
        this.toggler.setInitialState(on);
        setBorder(on);
    }

    /**
     * Only passes the flag to the toggler; the mask is left as it was.
     */
    public void setToggleFalse(boolean on) {
        this.toggler.setToggle(on);
    }


    public void hideToggle() {
        this.toggler.setVisibility(GONE);
    }

    public void showToggle() {
        this.toggler.setVisibility(VISIBLE);
    }

    public void toggle() {
        this.toggler.toggle();
        setBorder(this.toggler.isChecked());
    }


    public void enableToggle() {
        this.toggler.setToggle(true);
    }

    public void disableToggle() {

        this.toggler.setToggle(false);
    }

    public boolean getToggleState() {
        return this.toggler.isChecked();
    }

    /**
     * The mask overlay marks the folder as selected and is removed with GONE when not.
     */
    protected void setBorder(boolean isToggled) {
        if (isToggled) {
            mask.setVisibility(VISIBLE);

        } else {
            mask.setVisibility(GONE);

        }
    }

    public void setToggle(Boolean newState) {
        this.toggler.setInitialState(newState);
        setBorder(newState);
    }

    /**
     * Subclasses may return another layout, which must contain every id looked up in init; it is
     * called from the constructor, before subclass fields are initialised.
     */
    protected int getLayout() {
        return R.layout.view_album_folder;
    }

    /**
     * Fired on a grid tap, just before this view's own click is performed.
     */
    public interface AlubmFolderViewCallback {
        void onGridClick();
    }
}
