/*
 * Shows a full-width prompt asking the user to grant a permission, with a title, a subtitle, an
 * image and one button. The constructor reads the XML attribute first, then init inflates the
 * layout and looks up the child views, so setupFor methods work only after construction. Each
 * setupFor method fills in the texts and image and installs a button listener that requests one
 * permission group, or all of them, only when they aren't already granted. The listeners read the
 * activity field at click time, and until setActivity is called, taps do nothing.
 */
package com.brivora.shoto.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.util.PermissionUtil;
import com.brivora.shoto.views.images.BaseAppCompatImageView;
import com.brivora.shoto.views.textViews.AlphaBaseText;
import com.brivora.shoto.views.textViews.BaseTextView;

public class PermissionsInfoView extends RelativeLayout {


    BaseTextView permissionsTitle;
    BaseTextView permissionsSubtitle;
    AlphaBaseText permissionsButton;
    ViewGroup container;
    BaseAppCompatImageView permissionsImage;

    /**
     * Null until setActivity is called. Every button listener checks it first and skips the
     * request while it is null.
     */
    Activity activity=null;
    /**
     * Read from the view's XML attributes before init runs, because init uses it to decide on the
     * bottom padding.
     */
    boolean enableBottomMargin = false;

    public PermissionsInfoView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // readAttrs must run before init. In the reverse order, init would always see the default
        // false and never add the bottom padding.
        readAttrs(attributeSet);
        init(context);
    }

    public void readAttrs(AttributeSet atts ){
        TypedArray typedArray = getContext().obtainStyledAttributes(atts,R.styleable.PermissionsInfoView);

        try{
            // Index 0 is the first attribute of the PermissionsInfoView styleable. Recycling in
            // finally releases the TypedArray even if reading throws.
            enableBottomMargin  = typedArray.getBoolean(0,false);
        }finally {
            typedArray.recycle();
        }

    }

    protected void init(Context context) {
        LayoutInflater.from(context).inflate(getLayout(), this, true);

        container = (ViewGroup) findViewById(R.id.permissionsViewContainer);
        // Adds 95 dp of padding below the container's content when the attribute is true.
        if(enableBottomMargin){
            container.setPadding(0,0,0,Util.dpToPx(95));
        }

        permissionsTitle = (BaseTextView) findViewById(R.id.permissionsTitle);
        permissionsSubtitle = (BaseTextView) findViewById(R.id.permissionsSubtitle);
        permissionsButton = (AlphaBaseText) findViewById(R.id.permissionsButton);
        permissionsImage = (BaseAppCompatImageView) findViewById(R.id.permissionsImage);

        // Starts with an empty title and subtitle until a setupFor method fills them.
        resetElement();

        setPadding(Util.dpToPx(20), 0, Util.dpToPx(20), 0);
        setBackgroundColor(Util.getColor(R.color.light_gray_bg));
        // An empty click listener makes the whole view clickable, so taps on its background are
        // consumed here instead of reaching views beneath it.
        setOnClickListener(v ->{});
    }

    /**
     * Only the title and subtitle are cleared; the button text, image and listener keep their last
     * values. Always returns true.
     */
    public Boolean resetElement() {
        permissionsTitle.setText("");
        permissionsSubtitle.setText("");
        return true;
    }

    public void setupForContactsFeed(){
        permissionsTitle.setText(Util.getString(R.string.permissions_view_contact_title));
        permissionsSubtitle.setText(Util.getString(R.string.permissions_view_contact_subtitle));
        permissionsButton.setText(Util.getString(R.string.permissions_view_all_button_text));
        permissionsImage.setImageResource(R.drawable.shoto_icon_permissions_view_contact);

        setButtonListener(v ->{
            // Checks the complete permission set, so the request is skipped only once every
            // permission in it is granted.
            if (activity != null && !PermissionUtil.isPermissionsGranted(getContext(), PermissionUtil.getPermissionsAll())) {
                PermissionUtil.requestAllPermissions(activity, PermissionUtil.REQUEST_ALL);
            }
        });
    }

    /**
     * Makes the same request as setupForContactsFeed and differs from it only in the subtitle.
     */
    public void setupForGalleryFeed(){
        permissionsTitle.setText(Util.getString(R.string.permissions_view_contact_title));
        permissionsSubtitle.setText(Util.getString(R.string.permissions_view_gallery_subtitle));
        permissionsButton.setText(Util.getString(R.string.permissions_view_all_button_text));
        permissionsImage.setImageResource(R.drawable.shoto_icon_permissions_view_contact);

        setButtonListener(v ->{
            if (activity != null && !PermissionUtil.isPermissionsGranted(getContext(), PermissionUtil.getPermissionsAll())) {
                PermissionUtil.requestAllPermissions(activity, PermissionUtil.REQUEST_ALL);
            }
        });
    }

    public void setupForContacts() {
        permissionsTitle.setText(Util.getString(R.string.permissions_view_contact_title));
        permissionsSubtitle.setText(Util.getString(R.string.permissions_view_contact_subtitle));
        permissionsButton.setText(Util.getString(R.string.permissions_view_contact_button_text));
        permissionsImage.setImageResource(R.drawable.shoto_icon_permissions_view_contact);


        setButtonListener(v ->{
            // Checks only the contact permissions and requests them with REQUEST_CONTACT. Both
            // contact-friends setups use the same pair.
            if (activity != null && !PermissionUtil.isPermissionsGranted(getContext(), PermissionUtil.getPermissionsContact())) {
                PermissionUtil.requestContactsPermissions(activity, PermissionUtil.REQUEST_CONTACT);
            }
        });
    }

    /**
     * Requests storage permissions with REQUEST_STORAGE. setupForAlbums installs the same listener
     * and differs only in its title.
     */
    public void setupForGallery() {
        permissionsTitle.setText(Util.getString(R.string.permissions_view_photo_gallery_title));
        permissionsSubtitle.setText(Util.getString(R.string.permissions_view_gallery_subtitle));
        permissionsButton.setText(Util.getString(R.string.permissions_view_gallery_button_text));
        permissionsImage.setImageResource(R.drawable.shoto_icon_permissions_view_gallery);

        setButtonListener(v -> {
            if (activity != null && !PermissionUtil.isPermissionsGranted(getContext(), PermissionUtil.getPermissionsStorage())) {
                PermissionUtil.requestStoragePermissions(activity, PermissionUtil.REQUEST_STORAGE);
            }
        });
    }

    public void setupForAlbums() {
        permissionsTitle.setText(Util.getString(R.string.permissions_view_gallery_title));
        permissionsSubtitle.setText(Util.getString(R.string.permissions_view_gallery_subtitle));
        permissionsButton.setText(Util.getString(R.string.permissions_view_gallery_button_text));
        permissionsImage.setImageResource(R.drawable.shoto_icon_permissions_view_gallery);

        setButtonListener(v -> {
            if (activity != null && !PermissionUtil.isPermissionsGranted(getContext(), PermissionUtil.getPermissionsStorage())) {
                PermissionUtil.requestStoragePermissions(activity, PermissionUtil.REQUEST_STORAGE);
            }
        });
    }

    public void setupForLocation() {
        permissionsTitle.setText(Util.getString(R.string.permissions_view_location_title));
        permissionsSubtitle.setText(Util.getString(R.string.permissions_view_location_subtitle));
        permissionsButton.setText(Util.getString(R.string.permissions_view_location_button_text));
        permissionsImage.setImageResource(R.drawable.shoto_icon_permissions_view_location);

        // Written as an anonymous class, but it behaves like the lambdas above: location
        // permissions are requested with REQUEST_LOCATION only when not yet granted.
        setButtonListener(new  OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity != null && !PermissionUtil.isPermissionsGranted(getContext(), PermissionUtil.getPermissionsLocation())) {
                    PermissionUtil.requestLocationPermissions(activity, PermissionUtil.REQUEST_LOCATION);
                }
            }
        });
    }

    public void setupForContactsFriends() {
        permissionsTitle.setText(Util.getString(R.string.permissions_view_contact_friends_title));
        permissionsSubtitle.setText(Util.getString(R.string.permissions_view_contact_friends_subtitle));
        permissionsButton.setText(Util.getString(R.string.permissions_view_contact_button_text));
        permissionsImage.setImageResource(R.drawable.shoto_icon_permissions_view_contact_friends);


        setButtonListener(v ->{
            if (activity != null && !PermissionUtil.isPermissionsGranted(getContext(), PermissionUtil.getPermissionsContact())) {
                PermissionUtil.requestContactsPermissions(activity, PermissionUtil.REQUEST_CONTACT);
            }
        });
    }
    /**
     * Makes the same contact request as setupForContactsFriends but shows the newer title and
     * subtitle and a different image.
     */
    public void setupForContactFriendsNew() {
        permissionsTitle.setText(Util.getString(R.string.permissions_view_contact_friends_title_new));
        permissionsSubtitle.setText(Util.getString(R.string.permissions_view_contact_friends_subtitle_new));
        permissionsButton.setText(Util.getString(R.string.permissions_view_contact_button_text));
        permissionsImage.setImageResource(R.drawable.shoto_icon_hidden_people_empty);

        setButtonListener(v ->{
            if (activity != null && !PermissionUtil.isPermissionsGranted(getContext(), PermissionUtil.getPermissionsContact())) {
                PermissionUtil.requestContactsPermissions(activity, PermissionUtil.REQUEST_CONTACT);
            }
        });
    }


    /**
     * A view holds only one click listener, so each setupFor call replaces the listener left by
     * the previous one.
     */
    public void setButtonListener(OnClickListener onClickListener) {
        permissionsButton.setOnClickListener(onClickListener);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Subclasses may return another layout, but it must supply every id that init looks up, with
     * the same view types, or the casts or later calls fail.
     */
    protected int getLayout() {
        return R.layout.view_permissions_info;
    }

}
