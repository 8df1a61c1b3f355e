/*
 * Shows one shared album as a full-size cover photo with a gradient fade, a centered title and
 * date, an unread dot and, for invited albums, a sender badge. setupViews builds the view tree
 * once, in the constructor. setAlbum later binds an Album and its photos: it loads the first photo
 * as the cover, fills in the text, finds the sender in a background task and sets the unread dot.
 * The fade and the text appear only once the cover reports it is fully loaded, and they hide when
 * the cover is cleared or fails. Album renames arrive through the event bus and refresh the text
 * on the UI thread.
 */
package com.brivora.shoto.views.listElements.albums;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brivora.shoto.AlbumViewActivityNew;
import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.ImageLoadedCallback;
import com.brivora.shoto.lib.CalculatedConstants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumNameChangedEvent;
import com.brivora.shoto.lib.util.SupportUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.threads.queues.executors.ListElementExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.images.AvatarIconView;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.images.UnreadIndicator;
import com.brivora.shoto.views.images.VerticalGridImageView;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.List;

public class AlbumSharedElement extends FrameLayout {
    Context context;

    VerticalGridImageView coverPhoto;
    View fade;
    BaseTextView title;
    BaseTextView date;
    AvatarIconView inviteIcon;
    LinearLayout inviteWrap;
    BaseTextView inviteName;
    UnreadIndicator indicator;
    LinearLayout textHolder;

    Album album;
    List<Photo> photos;

    Boolean coverLastUpdated = true;
    /**
     * Sent to the album activity as the hiddenAlbum extra when this element is clicked.
     */
    Boolean hiddenElement = false;

    //Constructors and initializers
    public AlbumSharedElement(Context context, Boolean hiddenElem) {
        super(context);
        this.context = context;
        hiddenElement = hiddenElem;
        setupViews(context);
        // Registration is what lets onEvent receive AlbumNameChangedEvent.
        EventBus.getDefault().register(this);
    }

    /**
     * A hook for subclasses. setupViews calls it before setDimensions, so the view it returns gets
     * the large layout params.
     */
    protected VerticalGridImageView createCoverPhoto(Context context) {
        return new VerticalGridImageView(context);
    }

    protected void setupViews(Context context) {
        coverPhoto = createCoverPhoto(context);
        fade = new View(context);

        // The gradient runs from bottom to top and starts and ends on the same colour, so it is
        // symmetric around the middle stop.
        GradientDrawable fadeBackground = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{
                Util.getColor(R.color.gradient_top),
                Util.getColor(R.color.gradient_middle),
                Util.getColor(R.color.gradient_top)
        });

        SupportUtil.setBackground(fade, fadeBackground);

        // Must run after coverPhoto and fade exist, because it sets layout params on both.
        setDimensions(fadeBackground);
        // Stays hidden until the load callback reports the cover as fully loaded.
        fade.setVisibility(GONE);

        textHolder = new LinearLayout(context);
        textHolder.setOrientation(LinearLayout.VERTICAL);
        LayoutParams textHolderParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textHolderParams.gravity = Gravity.CENTER;
        textHolder.setLayoutParams(textHolderParams);

        title = new BaseTextView(context);
        title.setTextSize(18);
        title.setIncludeFontPadding(false);
        title.setTextColor(Util.getColor(R.color.white));
        title.setTypeFace(context, 1);
        title.setGravity(Gravity.CENTER);
        title.setPadding(Util.dpToPx(10), 0, Util.dpToPx(10), 0);
        title.setMaxLines(3);
        title.setEllipsize(TextUtils.TruncateAt.END);

        date = new BaseTextView(context);
        date.setTextSize(14);
        date.setTextColor(Util.getColor(R.color.gray_date));
        date.setTypeFace(context, 4);
        date.setGravity(Gravity.CENTER);
        date.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        dateParams.gravity = Gravity.CENTER;
        date.setLayoutParams(dateParams);

        RelativeLayout wrapper = new RelativeLayout(context);
        // date, wrapper and inviteName share this one LayoutParams instance, so changing it
        // affects all three.
        wrapper.setLayoutParams(dateParams);

        // The indicator needs an ID so the title can be placed RIGHT_OF it inside the
        // RelativeLayout.
        int unreadId = SupportUtil.generateViewId();

        indicator = new UnreadIndicator(context);
        // Starts hidden; setIndicator shows it for unread albums.
        indicator.hide();
        indicator.setId(unreadId);

        RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        indicatorParams.addRule(RelativeLayout.CENTER_VERTICAL);
        indicatorParams.rightMargin = Util.dpToPx(5);
        indicator.setLayoutParams(indicatorParams);

        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.RIGHT_OF, unreadId);
        titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
        title.setLayoutParams(titleParams);

        wrapper.addView(indicator);
        wrapper.addView(title);

        LinearLayout.LayoutParams inviteOne = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        inviteOne.gravity = Gravity.CENTER;
        inviteOne.topMargin = Util.dpToPx(15);

        LinearLayout.LayoutParams inviteTwo = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        inviteTwo.gravity = Gravity.CENTER;
        inviteTwo.leftMargin = Util.dpToPx(5);

        inviteWrap = new LinearLayout(context);
        inviteWrap.setPadding(Util.dpToPx(15), Util.dpToPx(5), Util.dpToPx(15), Util.dpToPx(5));
        inviteWrap.setOrientation(LinearLayout.HORIZONTAL);
        inviteWrap.setBackgroundResource(R.drawable.rounded_gray_background);
        inviteWrap.setLayoutParams(inviteOne);

        inviteName = new BaseTextView(context);
        inviteName.setTextSize(14);
        inviteName.setIncludeFontPadding(false);
        inviteName.setSingleLine(true);
        inviteName.setTextColor(Util.getColor(R.color.white));
        inviteName.setTypeFace(context, 0);
        inviteName.setLayoutParams(dateParams);

        inviteIcon = new AvatarIconView(context);
        inviteIcon.setLayoutParams(inviteTwo);

        inviteWrap.addView(inviteName);
        inviteWrap.addView(inviteIcon);
        // Hidden until setInvitedIcon decides to show it.
        inviteWrap.setVisibility(GONE);

        textHolder.addView(wrapper);
        textHolder.addView(date);
        textHolder.addView(inviteWrap);

        // In a FrameLayout, later children draw on top, so the order is cover, then fade, then
        // text.
        addView(coverPhoto);
        addView(fade);
        addView(textHolder);

        // Cleared or failed loads use INVISIBLE, not GONE, so the overlay keeps its space; only a
        // full load reveals it.
        coverPhoto.setLoadCallback(new ImageLoadedCallback() {
            @Override
            public void onCleared() {
                toggleViews(INVISIBLE);
            }

            @Override
            public void onError() {
                toggleViews(INVISIBLE);
            }

            @Override
            public void onLoaded() {
            }

            @Override
            public void onFullyLoaded() {
                toggleViews(VISIBLE);
            }
        });

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openAlbumActivity();
            }
        });
    }

    /**
     * The cover and the fade share one LayoutParams sized to the large constants, and the gradient
     * gets the same size so it fills the cover exactly.
     */
    protected void setDimensions(GradientDrawable fadeBackground) {
        CalculatedConstants calc = CalculatedConstants.getInstance();

        LayoutParams bigParams = new LayoutParams(calc.getLarge_width(), calc.getLarge_height());
        coverPhoto.setLayoutParams(bigParams);

        fadeBackground.setSize(calc.getLarge_width(), calc.getLarge_height());

        fade.setLayoutParams(bigParams);
    }

    protected void toggleViews(int visibility) {
        fade.setVisibility(visibility);
        textHolder.setVisibility(visibility);
    }

    /**
     * Needs setAlbum to have run first, because it reads album.albumId.
     */
    protected void openAlbumActivity() {
        Intent intent = new Intent(getContext(), AlbumViewActivityNew.class);
        intent.putExtra(States.extras.albumId.value(), album.albumId);
        intent.putExtra(States.extras.hiddenAlbum.value(), hiddenElement);

        getContext().startActivity(intent);
    }

    //Setters
    protected void resetElement(Album album) {
        // Clears the cover only when switching to a different album id. On the first bind (album
        // still null) or a rebind of the same album, the current image is kept.
        if (this.album != null && !this.album.albumId.equals(album.albumId)) {
            coverPhoto.clearView();
        }
    }

    public void setAlbum(Album data, List<Photo> photo) {
        // Must run before this.album is replaced, because it compares the old id with the new one.
        resetElement(data);
        this.album = data;
        this.photos = photo;

        // An empty list loads no cover, so the element keeps whatever cover it showed before.
        if (!photo.isEmpty()) {
            setPhoto(photo.get(0));
        }

        setText();
        setAsyncData();
        setIndicator();
    }

    protected void setAsyncData() {
        // Albums without an invite hide the badge right away and start no background task.
        if (!album.invited()) {
            setInvitedIcon(false, null);
            return;
        }

        // The Friend lookup runs in doInBackground on ListElementExecutor; the view changes happen
        // in onPostExecute.
        new VoidTask() {
            String name;
            Friend innerFriend;
            Boolean showWrapper = false;

            @Override
            protected Void doInBackground(Void... params) {
                // The sender is taken to be the uploader of the first photo, so an invited album
                // with no photos still hides the badge.
                if (album.invited() && !photos.isEmpty()) {
                    showWrapper = true;

                    innerFriend = Friend.searchByOtherId(photos.get(0).userId);
                    // The label is the fixed "sent from" string; the sender is identified by the
                    // avatar icon, not by name.
                    name = Util.getString(R.string.sent_from);

                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // If no friend matches, the icon is left unchanged, but the badge and its label
                // are still shown.
                if (innerFriend != null) {
                    inviteIcon.setFriend(innerFriend, false);
                }
                setInvitedIcon(showWrapper, name);
            }
        }.executeOnExecutor(ListElementExecutor.getExecutor());
    }

    protected void setInvitedIcon(Boolean showWrapper, String name) {
        if (showWrapper) {
            inviteWrap.setVisibility(VISIBLE);
            inviteName.setText(name);
        } else {
            inviteWrap.setVisibility(GONE);
        }
    }

    protected void setText() {
        title.setText(album.getTitle());
        date.setText(album.getFormattedDate());
    }

    protected void setIndicator() {
        // No album bound, or the album is already read, hides the dot.
        if (album == null || album.read()) {
            indicator.hide();
        } else {
            indicator.show();
        }
    }

    /**
     * Lets subclasses load a photo at large size into an image view other than the main cover.
     */
    protected void setPhoto(Photo cover, VerticalGridImageView inCoverPhoto) {
        inCoverPhoto.loadAsset(cover, BaseImageView.size.large);
    }

    protected void setPhoto(Photo cover) {
        setPhoto(cover, coverPhoto);
    }

    //Getters
    public String getAlbumId() {
        // Needs an album to be bound.
        return album.albumId;
    }

    //Eventbus
    public void onEvent(final AlbumNameChangedEvent event) {
        // Ignores renames of other albums. The update is posted to the UI thread because it
        // changes views.
        if (getAlbumId().equals(event.getAlbum().albumId)) {
            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    // Replaces the whole album object with the event's copy before refreshing the
                    // title and date.
                    album = event.getAlbum();
                    setText();
                }
            });
        }
    }
}
