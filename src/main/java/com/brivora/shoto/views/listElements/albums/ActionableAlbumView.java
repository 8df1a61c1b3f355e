/*
 * Shows one album as a row with a title, a subtitle, three square thumbnails and an action button.
 * init inflates the layout returned by getLayout, sizes the thumbnails to the screen and finds the
 * child views. setAlbum then stores the album and its flags and builds the text, taking it from
 * the album's trip in GlobalCache when one exists. It then switches the button into either "get
 * photos" swap mode (locked) or "view" mode. setAssets is called separately to fill the thumbnail
 * slots.
 */
package com.brivora.shoto.views.listElements.albums;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brivora.shoto.AlbumViewActivityNew;
import com.brivora.shoto.R;
import com.brivora.shoto.TripViewActivityNew;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.split.Split;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.views.buttons.SpinnerButton;
import com.brivora.shoto.views.dialogs.PhotosSwapDialog;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.images.CustomVideoView;
import com.brivora.shoto.views.textViews.BaseTextView;

import org.json.JSONException;

public class ActionableAlbumView extends RelativeLayout {
    /**
     * Thumbnail size in pixels, seeded from the small image preset; init overwrites both values,
     * and setDimensions changes only these fields without resizing views already laid out.
     */
    int ITEM_WIDTH = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getWidth();
    int ITEM_HEIGHT = BaseImageView.size.getImageDimensions(BaseImageView.size.small).getHeight();
    CustomVideoView photo1, photo2, photo3;
    BaseTextView title, subtitle;
    SpinnerButton actionButton;
    /**
     * Assigned together by setAlbum; isLocked is also read by getAssetsCountsText, so it must be
     * set before the subtitle is built.
     */
    boolean isLocked = false;
    boolean isSwapped = false;
    boolean isInvited = true;
    /**
     * Stays null until setAlbum; the button click handlers read it at click time, not when they
     * are attached.
     */
    Album album = null;

    public ActionableAlbumView(Context context) {
        super(context, null);

        init(context);
    }

    public ActionableAlbumView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public void setDimensions(int width, int height) {
        ITEM_WIDTH = width;
        ITEM_HEIGHT = height;
    }

    /**
     * Inflation must come first because every findViewById below searches the inflated children;
     * subclasses can change the layout through getLayout.
     */
    protected void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(this.getLayout(), this, true);

        setupPhotosAdapter();

        title = (BaseTextView) findViewById(R.id.title);
        subtitle = (BaseTextView) findViewById(R.id.subtitle);

        actionButton = (SpinnerButton) findViewById(R.id.actionButton);
        // Puts the button in its idle, enabled state with 12 sp text before any mode is chosen.
        actionButton.stopLoading();
        actionButton.activate();
        actionButton.setTextSize(12);

        resetElement();
    }

    public Boolean resetElement() {
        return true;
    }

    /**
     * The width set here is replaced at once by setupPhotosView, which also subtracts a 6 dp
     * margin.
     */
    protected void setupPhotosAdapter() {
        ITEM_WIDTH = Util.deviceDimensions().x / 3;
        ITEM_HEIGHT = ITEM_WIDTH;

        photo1 = (CustomVideoView) findViewById(R.id.photo1);
        photo2 = (CustomVideoView) findViewById(R.id.photo2);
        photo3 = (CustomVideoView) findViewById(R.id.photo3);

        if (photo1 != null) photo1.hideVideoIcon();
        if (photo2 != null) photo2.hideVideoIcon();
        if (photo3 != null) photo3.hideVideoIcon();

        setupPhotosView();
    }

    /**
     * Three equal squares across the screen, e.g. with a 1080 px wide display and 6 dp = 18 px,
     * each side is (1080 - 18) / 3 = 354 px.
     */
    protected void setupPhotosView() {
        ITEM_WIDTH = (Util.deviceDimensions().x - Util.dpToPx(6)) / 3;
        ITEM_HEIGHT = ITEM_WIDTH;

        // Existing params are reused and cast to LinearLayout.LayoutParams, so each thumbnail's
        // parent in the layout must be a LinearLayout.
        LinearLayout.LayoutParams photo1Params = (LinearLayout.LayoutParams)photo1.getLayoutParams();
        if (photo1Params == null) photo1Params = new LinearLayout.LayoutParams(ITEM_WIDTH, ITEM_HEIGHT);
        photo1Params.width = ITEM_WIDTH;
        photo1Params.height = ITEM_HEIGHT;
        photo1.setLayoutParams(photo1Params);

        LinearLayout.LayoutParams photo2Params = (LinearLayout.LayoutParams)photo2.getLayoutParams();
        if (photo2Params == null) photo2Params = new LinearLayout.LayoutParams(ITEM_WIDTH, ITEM_HEIGHT);
        photo2Params.width = ITEM_WIDTH;
        photo2Params.height = ITEM_HEIGHT;
        photo2.setLayoutParams(photo2Params);

        LinearLayout.LayoutParams photo3Params = (LinearLayout.LayoutParams)photo3.getLayoutParams();
        if (photo3Params == null) photo3Params = new LinearLayout.LayoutParams(ITEM_WIDTH, ITEM_HEIGHT);
        photo3Params.width = ITEM_WIDTH;
        photo3Params.height = ITEM_HEIGHT;
        photo3.setLayoutParams(photo3Params);
    }

    /**
     * A null album yields null, which sends callers down their album-only path.
     */
    protected Trip getTrip(Album album) {
        if (album == null) return null;

        return GlobalCache.getInstance().getTripForAlbum(album.albumId);
    }

    /**
     * Fields are stored first because getAssetsCountsText and the click handlers read them.
     */
    public void setAlbum(Album album, int photoCount, int videoCount, boolean isLocked, boolean isSwapped, boolean isInvited) {
        this.album = album;
        this.isLocked = isLocked;
        this.isSwapped = isSwapped;
        this.isInvited = isInvited;

        // A trip found for the album supplies the title and names; otherwise the album's own
        // title, name and header date are used.
        Trip trip = getTrip(album);
        if (trip != null) {
            if (isLocked) setTitle(Util.getString(R.string.album_match_gave_header_title));
            else          setTitle(trip.getFormattedTitle());

            try {
                String person1 = trip.getNames().getString(0);
                String person2 = trip.getNames().getString(0);
                String assets = getAssetsCountsText(photoCount, videoCount);

                // Locked rows hide names and show only the asset text.
                setSubtitle(!isLocked ? person1 + ", " + person2 + ", " + assets : assets);
            } catch (JSONException e) {
                // A JSON failure is reported and leaves the subtitle unchanged, but the title is
                // already set.
                ExceptionHandler.sendException(e);
            }
        }
        else {
            // Reached when no trip exists, including for a null album, so album must be non-null
            // here.
            if (isLocked) setTitle(Util.getString(R.string.album_match_gave_header_title));
            else          setTitle(album.getTitle());

            String person1 = album.getName();
            String date = album.getFormattedHeaderDate();
            String assets = getAssetsCountsText(photoCount, videoCount);

            setSubtitle(!isLocked ? person1 + ", " + date + ", " + assets : assets);
        }

        // Locked albums get the swap action; all others get the view action.
        if (isLocked) setupSwap();
        else          setupView();
    }

    /**
     * Example: 3 photos and 1 video give "3" plus the plural photos string and "1" plus the
     * singular video string, joined by the two-argument format resource; zero of both leaves an
     * empty string.
     */
    protected String getAssetsCountsText(int photoCount, int videoCount) {
        String photoText = null;
        if (photoCount > 0) {
            photoText = photoCount + " " + Util.getString(photoCount > 1 ? R.string.photos : R.string.photo);
        }

        String videoText = null;
        if (videoCount > 0) {
            videoText = videoCount + " " + Util.getString(videoCount > 1 ? R.string.videos : R.string.video);
        }

        String assets = "";
        if (photoText != null && videoText != null) {
            assets = Util.getString(R.string.album_match_header_title_two_friends, photoText, videoText);
        }
        else if (photoText != null) {
            assets = photoText;
        }
        else if (videoText != null) {
            assets = videoText;
        }

        // When locked, the text is wrapped in a remotely configurable label, keyed by the given
        // name, with the resource text as default and the counts passed in as the "assets"
        // variable.
        if (isLocked) {
            DynamicLabel label = new DynamicLabel("label:album_match:swap_bar:subtitle:text",
                Util.getString(R.string.album_match_expand_filter_subtitle),
                new DynamicLabel.Context("assets", assets));

            assets = label.getBody();
        }

        return assets;
    }

    /**
     * Prefers the trip screen when the album belongs to a trip, falls back to the album screen,
     * and does nothing if album is null.
     */
    protected void openActivity(Context context) {
        Trip trip = getTrip(album);
        if (trip != null) {
            Intent intent = new Intent(context, TripViewActivityNew.class);
            intent.putExtra(States.extras.tripId.value(), trip.tripId);
            context.startActivity(intent);
        }
        else if (album != null) {
            Intent intent = new Intent(context, AlbumViewActivityNew.class);
            intent.putExtra(States.extras.albumId.value(), album.albumId);
            context.startActivity(intent);
        }
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setSubtitle(String text) { subtitle.setText(text); }

    /**
     * setupView and setupSwap each install their own listener, so a listener set here is replaced
     * if setAlbum runs afterwards.
     */
    public void setSwapButtonListener(OnClickListener listener) {
        actionButton.setOnClickListener(listener);
    }

    /**
     * A null array leaves all thumbnails as they were; slots beyond the array's length show the
     * placeholder, and entries after the third are ignored.
     */
    public void setAssets(AssetInterface[] assets) {
        if (assets == null) return;

        int i = assets.length;
        if (i > 0) {
            AssetInterface asset = assets[0];
            photo1.loadAsset(asset, BaseImageView.size.thumbnail);
            // Videos get clearView after loading; other assets have the video icon hidden.
            if (asset instanceof Video) {
                photo1.clearView();
            }
            else { photo1.hideVideoIcon(); }
        }
        else {
            photo1.setAsset(null);
            photo1.loadPhotoFromResource(R.drawable.image_place_holder);
            photo1.hideVideoIcon();
        }

        if (i > 1) {
            AssetInterface asset = assets[1];
            photo2.loadAsset(asset, BaseImageView.size.thumbnail);
            if (asset instanceof Video) {
                photo2.clearView();
            }
            else { photo2.hideVideoIcon(); }
        }
        else {
            photo2.setAsset(null);
            photo2.loadPhotoFromResource(R.drawable.image_place_holder);
            photo2.hideVideoIcon();
        }

        if (i > 2) {
            AssetInterface asset = assets[2];
            photo3.loadAsset(asset, BaseImageView.size.thumbnail);
            if (asset instanceof Video) {
                photo3.clearView();
            }
            else { photo3.hideVideoIcon(); }
        }
        else {
            photo3.setAsset(null);
            photo3.loadPhotoFromResource(R.drawable.image_place_holder);
            photo3.hideVideoIcon();
        }
    }

    /**
     * Tints the existing background in place, so the view's background must be a GradientDrawable.
     */
    private void setViewColor(View view, int color){
        GradientDrawable drawable = (GradientDrawable) view.getBackground();
        drawable.setColor(color);
    }

    public void setupView() {
        // The colour string comes from a Split variable with the app blue as fallback;
        // Color.parseColor throws IllegalArgumentException if the string cannot be parsed.
        int color = Color.parseColor(Split.getInstance().getVariable("string:viewer:color:hash", Util.getString(R.string.app_blue_color_hex)));

        actionButton.setBackgroundResource(R.drawable.border_gray_white_filled);
        actionButton.setTextColor(color);
        // Passing 0 clears any title icon left from an earlier mode.
        actionButton.setTitleIcon(0);
        actionButton.setText(Util.getString(R.string.view).toUpperCase());
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(v.getContext());
            }
        });
    }

    public void setupSwap() {
        // Uses the Split swap colour, falling back to the app green, and tints the current
        // background rather than replacing it.
        int color = Color.parseColor(Split.getInstance().getVariable("string:swap:color:hash", Util.getString(R.string.app_green_color_hex)));

        setViewColor(actionButton, color);
        actionButton.setTextColor(Util.getColor(R.color.white));
        actionButton.setText(Util.getString(R.string.get_photos_caps));
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Trip trip = getTrip(album);
                // The dialog receives the trip when one exists, otherwise only the album; nothing
                // opens if album is null.
                if (trip != null) { new PhotosSwapDialog(v.getContext(), trip, album).slideUp(); }
                else if (album != null) { new PhotosSwapDialog(v.getContext(), album).slideUp(); }
            }
        });
    }

    /**
     * Subclasses override this to inflate a different layout, which must still contain the photo,
     * title, subtitle and actionButton ids.
     */
    protected int getLayout() {
        return R.layout.actionable_album_view;
    }
}
