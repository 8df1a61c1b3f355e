/*
 * Draws a round avatar for a user, friend, contact, social user or face: a Fresco SimpleDraweeView
 * with a centered bold label for initials drawn over it. The bind methods (setFriend, setFace,
 * setContact, setSocialUser) record the shown id in userId. They then pick initials on a colored
 * circle, a cached bitmap, a local file or a remote URL. Image loads go through setAvatarUri,
 * which builds a Fresco request with circular rounding and a placeholder tinted with bgColor.
 * Sizing is posted to the UI thread. The view subscribes to the EventBus in init and reloads
 * itself when a face or avatar event names the id it is showing.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.activeandroid.query.Select;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.brivora.shoto.FaceDetailViewActivity;
import com.brivora.shoto.R;
import com.brivora.shoto.UserProfileViewActivity;
import com.brivora.shoto.lib.CalculatedConstants;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.cache.AvatarCache;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.FaceChangedEvent;
import com.brivora.shoto.lib.eventbus.events.UserAvatarChangedEvent;
import com.brivora.shoto.lib.eventbus.events.UserFaceChangedEvent;
import com.brivora.shoto.lib.eventbus.events.profile.LoadAvatarAfterOnboardEvent;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.FileUtil;
import com.brivora.shoto.lib.util.PermissionUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.lib.util.StringUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.models.Contact;
import com.brivora.shoto.models.Face;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.SocialUser;
import com.brivora.shoto.threads.runnables.RecyclingBitmapDrawable;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import me.grantland.widget.AutofitHelper;

public class AvatarIconView extends RelativeLayout {

    /**
     * Text size last chosen by setSize or setCustomSize. reset() writes it back, because the
     * autofitter may have shrunk the label since then.
     */
    int defTextSize;

    /**
     * Each constant holds a pixel edge length, read from CalculatedConstants when the enum is
     * first loaded, and used as both width and height. Order matters: init indexes values() with
     * an XML integer whose default of 2 is medium, so reordering the constants changes what
     * existing layouts get.
     */
    public enum size {
        small(CalculatedConstants.getInstance().getAvatar_small()),
        mediumsmall(CalculatedConstants.getInstance().getAvatar_mediumsmall()),
        medium(CalculatedConstants.getInstance().getAvatar_medium()),
        large(CalculatedConstants.getInstance().getAvatar_large()),
        xlarge(CalculatedConstants.getInstance().getAvatar_xlarge()),
        xxlarge(CalculatedConstants.getInstance().getAvatar_xxlarge()),
        xsmall(CalculatedConstants.getInstance().getAvatar_xsmall()),
        xmediumsmall(CalculatedConstants.getInstance().getAvatar_xmediumsmall()),
        medium_large(CalculatedConstants.getInstance().getAvatar_medium_large()),
        xxxlarge(CalculatedConstants.getInstance().getAvatar_xxx_large()),
        avatar_me_list(CalculatedConstants.getInstance().getAvatar_me_list()),
        avatar_tag_and_share_list(CalculatedConstants.getInstance().getAvatar_tag_and_share_list()),
        avatar_64(CalculatedConstants.getInstance().getAvatar_64()),
        avatar_30(CalculatedConstants.getInstance().getAvatar_30()),
        avatar_53(CalculatedConstants.getInstance().getAvatar_53());

        private int value;

        private size(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    /**
     * Label sizes handed to the autofitter and the title by setSize. setCustomSize always uses
     * TITLE_SIZE.
     */
    final int SMALL_TITLE_SIZE = 10;
    final int MEDIUM_SMALL_TITLE_SIZE = 14;
    final int TITLE_SIZE = 16;
    final int LARGE_TITLE_SIZE = 22;
    final int XLARGE_TITLE_SIZE = 32;

    /**
     * Id of whatever is currently shown: a user, contact, social user or face id. The bind methods
     * compare against it to skip rebinding the same id, and the event handlers compare against it
     * to decide whether to refresh. It is null after reset().
     */
    String userId;
    BaseTextView title;
    SimpleDraweeView avatar; // the image itself
    GradientDrawable backgroundDrawable;
    AvatarIconCallback avatarIconCallback;
    /**
     * Read only by openProfile. The click listener set in setFace ignores it.
     */
    boolean enableClick = true;

    /**
     * Set true by checkMemoryCache when a cached bitmap was shown. setAvatar clears it first and
     * then skips the file or network load when it comes back true.
     */
    boolean setFromMemory = false;

    size currentSize;

    /**
     * Last Uri passed to setAvatarUri, read later by the load listener.
     */
    Uri uri;
    /**
     * Fill color of the placeholder circle that setAvatarUri builds for every load.
     */
    int bgColor;

    String TAG = getClass().getSimpleName();

    AutofitHelper autoFitter;

    /**
     * Id that openProfile looks up in the Friend and Contact tables; only setTempUserId changes
     * it.
     */
    String tempUserid = "";
    /**
     * The signed-in user's avatar photo id, captured once in init.
     */
    String userAvatarId = "";

    // Constructors ---
    public AvatarIconView(Context context) {
        super(context);
        init(context, null, size.medium);
    }

    public AvatarIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, size.medium);
    }

    public AvatarIconView(Context context, size size) {
        super(context);
        init(context, null, size);
    }


    /**
     * Returns early in the layout editor, so there the children, the autofitter and the bus
     * registration never exist. That is why several methods null-check avatar. The autofitter must
     * be created before setSize, because the runnable that setSize posts uses it.
     */
    protected void init(final Context context, final AttributeSet attrs, final size size) {
        if (isInEditMode()) {
            return;
        }

        userAvatarId = PreferencesUtil.getAvatarId();

        avatar = new SimpleDraweeView(context);
        // This works only because avatar was created on the line above; setScaleType silently does
        // nothing while avatar is null.
        setScaleType(ImageView.ScaleType.CENTER_CROP);
        bgColor = Util.getColor(R.color.avatar_Q);

        title = new BaseTextView(context);

        autoFitter = AutofitHelper.create(title);
        autoFitter.setMaxLines(1);
        autoFitter.setEnabled(true);

        //will increase the size of my view a little bit breaking my on layout below
        title.setIncludeFontPadding(false);
        title.setTextColor(Util.getColor(R.color.white));
        title.setTypeFace(context, Typeface.BOLD);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        title.setLayoutParams(titleParams);

        // The avatar goes in first and the title second, so the initials draw on top of the image.
        addView(avatar);
        addView(title);

        if (attrs != null) {
            // The "size" attribute is read as an ordinal into size.values(), so it must be between
            // 0 and 14; with no attribute, 2 selects medium. The constructor's size argument is
            // ignored when attrs are present.
            int position = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "size", 2);
            setSize(size.values()[position]);
        } else {
            setSize(size);
        }

        // From here on the view receives the onEvent calls below for as long as it stays
        // registered.
        EventBus.getDefault().register(this);

        setClickListener(context);
    }

    public size getCurrentSize() {
        return currentSize;
    }

    /**
     * currentSize changes right away, so setAvatarUri calls made before the posted runnable runs
     * already use the new edge for resize options and rounding. The layout changes themselves
     * happen later, on the UI thread.
     */
    public void setSize(final size size) {
        currentSize = size;

        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                // Set our background size
                ViewGroup.LayoutParams params = getLayoutParams();

                // A detached view has no params yet and gets plain ViewGroup params. Otherwise the
                // existing params are changed in place, which keeps any fields specific to the
                // parent layout.
                if (params == null) {
                    params = new ViewGroup.LayoutParams(size.value(), size.value());
                } else {
                    params.height = size.value();
                    params.width = size.value();
                }

                setLayoutParams(params);

                RelativeLayout.LayoutParams imageRelatviveParams = new RelativeLayout.LayoutParams(size.value(), size.value());
                avatar.setLayoutParams(imageRelatviveParams);

                // Caps the label a little under the edge; for a 100px avatar, the maximum width is
                // 100 minus the pixel value of 5dp.
                title.setMaxWidth(size.value() - Util.dpToPx(5));
                int newHeightSize = 0;

                // Set our default text size
                switch (size) {
                    case mediumsmall:
                        newHeightSize = MEDIUM_SMALL_TITLE_SIZE;
                        break;

                    case xxlarge:
                        newHeightSize = XLARGE_TITLE_SIZE;
                        break;

                    case large:
                        newHeightSize = LARGE_TITLE_SIZE;
                        break;

                    case xsmall:
                    case small:
                        newHeightSize = SMALL_TITLE_SIZE;
                        break;

                    case medium:
                    default:
                        newHeightSize = TITLE_SIZE;
                        break;
                }

                defTextSize = newHeightSize;

                // Setting the maximum to the same value means the autofitter can only shrink the
                // label below this size to keep it on one line.
                autoFitter.setTextSize(newHeightSize);
                autoFitter.setMaxTextSize(newHeightSize);
                title.setTextSize(newHeightSize);

                setMinimumHeight(size.value());
                setMinimumWidth(size.value());
                avatar.setMinimumHeight(size.value());
                avatar.setMinimumWidth(size.value());

                avatar.setMaxHeight(size.value());
                avatar.setMaxWidth(size.value());

                // Side padding is one eighth of the edge, so a 96px avatar gets 12px on each side.
                int padding = size.value() / 8;
                title.setPadding(padding, 0, padding, 0);

            }
        });
    }

    /**
     * Works like setSize with separate width and height, but always uses TITLE_SIZE and leaves
     * currentSize alone. Later image loads therefore still resize and round using the previous
     * enum size.
     */
    public void setCustomSize(final int width, final int height) {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                // Set our background size
                ViewGroup.LayoutParams params = getLayoutParams();

                if (params == null) {
                    params = new ViewGroup.LayoutParams(width, height);
                } else {
                    params.height = height;
                    params.width = width;
                }

                setLayoutParams(params);

                RelativeLayout.LayoutParams imageRelatviveParams = new RelativeLayout.LayoutParams(width, height);
                avatar.setLayoutParams(imageRelatviveParams);

                title.setMaxWidth(width - Util.dpToPx(5));
                int newHeightSize = 0;

                newHeightSize = TITLE_SIZE;

                defTextSize = newHeightSize;

                autoFitter.setTextSize(newHeightSize);
                autoFitter.setMaxTextSize(newHeightSize);
                title.setTextSize(newHeightSize);

                setMinimumHeight(height);
                setMinimumWidth(width);
                avatar.setMinimumHeight(height);
                avatar.setMinimumWidth(width);

                avatar.setMaxHeight(height);
                avatar.setMaxWidth(width);

                // Padding comes from the width only, even when the height differs.
                int padding = width / 8;
                title.setPadding(padding, 0, padding, 0);

            }
        });
    }

    /**
     * Opens a profile only when clicks are enabled, tempUserid is non-null and the shown id is not
     * the signed-in user. The table checks use tempUserid: first Friend.OtherId, then
     * Contact.ContactId, and the method returns if neither row exists. The intent itself carries
     * userId.
     */
    public void openProfile() {
        if (enableClick && tempUserid != null && !isSelf()) {
            boolean friend = new Select().from(Friend.class).where("OtherId = ?", tempUserid).exists();
            if (!friend) {
                boolean contact = new Select().from(Contact.class).where("ContactId = ?", tempUserid).exists();
                if (!contact) {
                    return;
                }
            }

            Intent intent = new Intent(getContext(), UserProfileViewActivity.class);
            intent.putExtra(States.extras.userId.value(), userId);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            getContext().startActivity(intent);
        }
    }

    public void setClickListener(Context context) {
    }

    public void setClickEnabled(boolean enableClick) {
        this.enableClick = enableClick;
    }

    /**
     * Clears every click listener, including the one setFace attaches.
     */
    public void removeClickListener() {
        setOnClickListener(null);
    }

    /**
     * Rebinds only when socialUserId changes. Initials on the avatar_E color appear first. If the
     * user has an avatar URL, it loads over them and the load listener clears the initials once
     * the image arrives. Clicks end up disabled either way.
     */
    public void setSocialUser(SocialUser user) {
        if (userId == null || !userId.equals(user.socialUserId)) {
            userId = user.socialUserId;

            setDefaultAvatar(States.avatarColors.avatar_E.color(), user.getInitials());

            if (user.hasAvatar()) {
                setFromMemory = false;

                if (!setFromMemory) {
                    setAvatarUri(Uri.parse(user.avatarUrl), currentSize.value(), currentSize.value());
                }
            }
        }

        setClickEnabled(false);
        removeClickListener();
    }

    /**
     * Contacts get only initials on the avatar_E color; no image is requested.
     */
    public void setContact(Contact contact) {
        if (userId == null || !userId.equals(contact.contactId)) {
            userId = contact.contactId;

            setDefaultAvatar(States.avatarColors.avatar_E.color(), contact.getInitials());
        }

        setClickEnabled(false);
        removeClickListener();
    }

    /**
     * On a new face id, the old image is cleared. The display URL is loaded if there is one;
     * otherwise the circle is colored from the face id. The face-detail listener is attached on
     * every call, even for an unchanged id, after the earlier one is removed.
     */
    public void setFace(final Face face) {
        if (userId == null || !userId.equals(face.faceId)) {
            userId = face.faceId;

            removeDrawable();

            String url = face.getDisplayUrl();
            if (!TextUtils.isEmpty(url)) {
                setAvatarUrl(url);
            } else {
                setDefaultColor(Util.getFaceAvatarColor(face.faceId));
            }
        }

        setClickEnabled(false);
        removeClickListener();

        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), FaceDetailViewActivity.class);
                intent.putExtra(States.extras.faceId.value(), face.faceId);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                v.getContext().startActivity(intent);
            }
        });
    }

    /**
     * For self, the signed-in id is used, and it counts as having an avatar when a stored avatar
     * id exists. A friend counts as having one if it has an avatar or a faceId, and system friends
     * are not clickable. For null, an empty id with initials of the anonymous string is shown,
     * with clicks off.
     */
    public void setFriend(Friend friend, boolean self) {
        if (self) {
            setFriend(Constants.user_id(), null, !PreferencesUtil.getAvatarId().isEmpty(), 0,
                    States.avatarColors.avatar_E.color(), "");
        } else if (friend != null) {
            boolean hasAvatar = friend.hasAvatar() || !TextUtils.isEmpty(friend.faceId);
            setFriend(friend.otherId, friend.getInitials(), hasAvatar, friend.avatarIndex,
                    friend.getAvatarColor(), friend.faceId);

            if (friend.system()) {
                setClickEnabled(false);
            }
        } else {
            setFriend("", StringUtil.getInitials(Util.getString(R.string.anonymous)), false, 0,
                    States.avatarColors.avatar_E.color(), "");
            setClickEnabled(false);
        }
    }

    /**
     * When the id is unchanged, only the signed-in user is refreshed; any other repeated id keeps
     * its current image. That is why the event handlers call reset() first when they need a full
     * rebind.
     */
    public void setFriend(String userId, String initials, boolean hasAvatar, int avatarIndex,
            int bgColor, String faceId) {
        if (this.userId != null && this.userId.equals(userId)) {
            if (userId.equals(Constants.user_id())) {
                if (hasAvatar) {
                    setTitle(initials);
                    setAvatar(avatarIndex, faceId, false);
                } else {
                    setEmptyAvatar();
                }
            }

        } else {
            // Assigned before the branches below because isSelf() and getKey() read this field,
            // not the parameter.
            this.userId = userId;

            this.bgColor = bgColor;

            removeDrawable();

            if (hasAvatar) {
                setTitle(initials);

                setAvatar(avatarIndex, faceId, false);
            } else if (!TextUtils.isEmpty(userId) && !isSelf()) {
                setDefaultAvatar(bgColor, initials);
                setAvatarUri(Uri.parse(SyncAPI.getAvatarUrl(userId)), currentSize.value(), currentSize.value());
            } else if (Constants.user_id().equals(userId)) {
                setEmptyAvatar();
            } else {
                setDefaultAvatar(bgColor, initials);
            }
        }
    }

    /**
     * Clears the image and userId so that the next bind call redraws, even for the same id. It
     * also restores the text size the autofitter may have reduced.
     */
    public void reset() {
        removeDrawable();

        autoFitter.setTextSize(defTextSize);
        autoFitter.setMaxTextSize(defTextSize);
        title.setTextSize(defTextSize);
        userId = null;
    }

    /**
     * True only while this view still shows the given id, so a caller can tell whether the view
     * was rebound in the meantime.
     */
    public synchronized boolean continueSet(String userId) {
        return this.userId != null && this.userId.equals(userId);
    }

    protected boolean isSelf() {
        return Constants.user_id() != null && Constants.user_id().equals(userId);
    }

    /**
     * Cache key: the stored avatar photo id for the signed-in user, otherwise userId and the index
     * joined by an underscore, for example "u42_3".
     */
    protected String getKey(Integer avatarIndex) {
        return isSelf() ?
                PreferencesUtil.getAvatarId() :
                userId + "_" + avatarIndex;
    }

    /**
     * A cached drawable is used only if its bitmap is still valid. This method never sets
     * setFromMemory back to false, so callers must clear it first.
     */
    protected void checkMemoryCache(Integer avatarIndex, size size) {
        RecyclingBitmapDrawable d = AvatarCache.getInstance().get(getKey(avatarIndex), size);
        if (d != null && d.hasValidBitmap()) {
            setFromMemory = true;
            avatar.setImageDrawable(d);
        }
    }

    /**
     * Every image path ends here. Resize options are added only when both sizes are positive, and
     * the old controller is passed on so Fresco can reuse it for this view.
     */
    protected void setAvatarUri(final Uri uri, int w, int h) {
        this.uri = uri;

        ImageRequestBuilder imageRequestBuilder
                = ImageRequestBuilder.newBuilderWithSource(uri);

        imageRequestBuilder.setProgressiveRenderingEnabled(false); //turn off silently progressive rendering

        if (w > 0 && h > 0) {
            imageRequestBuilder.setResizeOptions(new ResizeOptions(w, h));
        }

        ImageRequest request = imageRequestBuilder.build();

        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setControllerListener(new BaseControllerListener() {
                    @Override
                    public void onFinalImageSet(String id, Object imageInfo, Animatable anim) {
                        // Removes the initials once the final image is set, so the text no longer
                        // sits over the photo.
                        title.setText("");

                        // Tracks only http URIs that contain the signed-in user's avatar id
                        // captured in init.
                        if (uri != null && uri.toString().startsWith("http") &&
                                !TextUtils.isEmpty(userAvatarId) &&
                                uri.toString().contains(userAvatarId)) {
                            AnalyticsLib.track("Starting download of photos from Event");
                        }
                    }

                    @Override
                    public void onSubmit(String id, Object callerContext) {

                    }

                    @Override
                    public void onFailure(String id, Throwable throwable) {

                    }

                    @Override
                    public void onRelease(String id) {

                    }
                })
                .setOldController(avatar.getController())
                .build();

        // Both radius and circle come from currentSize, even after setCustomSize has given the
        // view other dimensions.
        RoundingParams roundingParams = RoundingParams.fromCornersRadius(currentSize.value() / 2);
        roundingParams.setRoundAsCircle(true);
        avatar.getHierarchy().setRoundingParams(roundingParams);
        avatar.getHierarchy().setFadeDuration(0); //won't animate the avatar

        // The drawable is loaded once per view and mutated, so setColor changes only this view's
        // copy and not the shared resource. Later calls recolor the same instance.
        if (backgroundDrawable == null) {
            backgroundDrawable = (GradientDrawable)
                    CustomApplication.getContext().getResources().getDrawable(R.drawable.gray_circle).mutate();
        }
        backgroundDrawable.setColor(bgColor);
        avatar.getHierarchy().setPlaceholderImage(backgroundDrawable);

        if (controller != null) {
            avatar.setController(controller);
        }
    }

    /**
     * For the signed-in user, the initials argument is replaced by initials from the stored name.
     * If the initials are empty, the generic user icon fills the circle.
     */
    protected void setDefaultAvatar(int bgColor, String initials) {
        if (isSelf()) {
            initials = StringUtil.getInitials(PreferencesUtil.getName());
        }

        setTitle(initials);

        setDefaultColor(bgColor);

        if (TextUtils.isEmpty(initials)) {
            avatar.setImageResource(R.drawable.ic_user);
        }
    }

    /**
     * Shows the generic user icon with no label.
     */
    protected void setEmptyAvatar() {
        setTitle("");
        avatar.setImageResource(R.drawable.ic_user);
    }

    private boolean isProfileIsHidden() {
        return PreferencesUtil.isUserAvatarHidden();
    }

    /**
     * For another user with a position of 0 or less, only a faceId triggers a load, from the faces
     * path on the server; without one, nothing changes. Otherwise the memory cache is tried, then
     * a path is resolved. With no local file, the server avatar URL for userId is used. For
     * example, position 3 for another user with no file on disk loads
     * SyncAPI.getAvatarUrl(userId).
     */
    protected void setAvatar(int position, String faceId, boolean forceReload) {
        String file = "";

        if (position <= 0 && !isSelf()) {
            if (!TextUtils.isEmpty(faceId)) {
                file = "/faces/" + faceId + ".jpg";
                setAvatarUri(Uri.parse(SyncAPI.getUserUrlV2(file, "")), currentSize.value(), currentSize.value());
            }
        } else {
            setFromMemory = false;

            checkMemoryCache(position, currentSize);

            if (!setFromMemory) {
                boolean useThumbnail = false;

                if (isSelf()) {
                    Photo avatarPhoto = Photo.searchById(PreferencesUtil.getAvatarId());
                    if (avatarPhoto != null) {
                        boolean writeAllowed = false;

                        // If the permission check throws, the exception is reported and permission
                        // counts as not granted, which sends the load to the thumbnail.
                        try {
                            writeAllowed = PermissionUtil.isPermissionsGranted(getContext(), PermissionUtil.getPermissionsStorage());
                        } catch (Exception e) {
                            ExceptionHandler.sendException(e);
                        }

                        // without storage permission, or without a local file for an uploaded
                        // photo, fall back to the thumbnail url
                        if (!writeAllowed) {
                            useThumbnail = true;
                        } else if (!TextUtils.isEmpty(avatarPhoto.getName())) {
                            file = avatarPhoto.getName();
                        } else if (avatarPhoto.uploaded() &&
                                   TextUtils.isEmpty(avatarPhoto.getName())) {
                            useThumbnail = true;
                        }

                        if (useThumbnail) {
                            // The thumbnail URL skips the local file check below. The fresh
                            // AtomicReference passed here is not read afterwards.
                            file = avatarPhoto.getRemoteDownload(BaseImageView.size.thumbnail, new AtomicReference<BaseImageView.size>());
                        }
                    }
                } else {
                    file = FileUtil.getAvatarPath(userId);
                }

                if (!useThumbnail && new File(file).exists()) {
                    file = "file://" + file;
                } else if (!useThumbnail) {
                    if (!TextUtils.isEmpty(userId)) {
                        file = SyncAPI.getAvatarUrl(userId);

                        // forceReload is true only when this is called from the event handlers, so
                        // list binding keeps using the cache.
                        if (forceReload) {
                            // evict the cached image before a fresh download
                            ImagePipeline imagePipeline = Fresco.getImagePipeline();
                            if (imagePipeline != null) {
                                imagePipeline.evictFromCache(Uri.parse(file));
                            }
                        }
                    }
                }

                setAvatarUri(Uri.parse(file), currentSize.value(), currentSize.value());
            }
        }
    }

    /**
     * Passes an empty Uri, so what shows is the placeholder circle in the stored color.
     */
    public void setDefaultColor(int bgColor) {
        this.bgColor = bgColor;
        setAvatarUri(Uri.parse(""), currentSize.value(), currentSize.value());
    }

    /**
     * Uses the bundled team icon as the source, on a white placeholder.
     */
    public void setupForShotoTeam() {
        this.bgColor = Util.getColor(R.color.white);
        setAvatarUri(
                ImageRequestBuilder.newBuilderWithResourceId(R.drawable.shoto_icon_shoto_team).build()
                        .getSourceUri(), currentSize.value(),
                currentSize.value());
    }

    /**
     * Only null falls back to the generic icon; an empty string still goes through setAvatarUri.
     */
    public void setAvatarUrl(String url) {
        if (url != null) {
            setAvatarUri(Uri.parse(url), currentSize.value(), currentSize.value());
        } else {
            setEmptyAvatar();
        }
    }

    /**
     * The null check covers edit mode, where avatar is never created.
     */
    protected void removeDrawable() {
        if (avatar != null) {
            avatar.setImageDrawable(null);
        }
    }

    /**
     * All UI work is posted to the UI thread. The drawable is flagged as displayed before it is
     * attached, and the initials are cleared.
     */
    public synchronized void setImageBitmap(final RecyclingBitmapDrawable bitmap) {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                removeDrawable();

                bitmap.setIsDisplayed(true);

                avatar.setImageDrawable(bitmap);

                title.setText("");
            }
        });
    }

    /**
     * Acts only when the event has a faceId and names the shown user. The Friend row is read on
     * the posting thread. On deletion, reset() runs first, because setFriend would otherwise skip
     * a non-self id it already shows. Otherwise a forced reload uses the new face.
     */
    public void onEvent(UserFaceChangedEvent event) {
        final String faceId = event.getFaceId();
        String userId = event.getUserId();
        boolean deleted = event.isDeleted();

        if (faceId != null && this.userId != null && this.userId.equals(userId)) {
            final Friend user = Friend.searchByOtherId(userId);

            if (deleted) {
                if (user != null) {
                    ThreadUtil.postToUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reset();
                            setFriend(user, false);
                        }
                    });
                }
            } else {
                // refresh with the new image

                if (user != null) {
                    ThreadUtil.postToUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setAvatar(user.avatarIndex, faceId, true);
                        }
                    });
                }
            }
        }
    }

    /**
     * Matches on the face's owner (otherId) rather than the face id, then forces a reload through
     * the owner's Friend row.
     */
    public void onEvent(FaceChangedEvent event) {
        final Face face = event.getFace();
        if (face != null && userId != null && userId.equals(face.otherId)) {
            final Friend user = Friend.searchByOtherId(face.otherId);

            if (user != null) {
                ThreadUtil.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setAvatar(user.avatarIndex, face.faceId, true);
                    }
                });
            }
        }
    }

    public void onEvent(UserAvatarChangedEvent event) {
        loadAvatarIcon(event);
    }

    /**
     * This event is accepted as a UserAvatarChangedEvent, so both handlers share the same checks.
     */
    public void onEvent(LoadAvatarAfterOnboardEvent event) {
        loadAvatarIcon(event);
    }

    /**
     * Acts only on success, for the shown user, when the index is not 0. The reload uses an empty
     * faceId and evicts the cached image.
     */
    protected void loadAvatarIcon(final UserAvatarChangedEvent event) {
        if (event.isSuccess()) {
            if (userId != null && userId.equals(event.getUserId()) &&
                    event.getIndex() != 0) {
                ThreadUtil.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setAvatar(event.getIndex(), "", true);
                    }
                });
            }
        }
    }

    /**
     * Sets the drawable directly, bypassing Fresco's request and placeholder.
     */
    public void setCustomAvatar(int resourceId) {
        title.setText("");
        avatar.setImageDrawable(getResources().getDrawable(resourceId));
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        if (avatar != null) {
            avatar.setScaleType(scaleType);
        }
    }

    /**
     * Also switches to CENTER_INSIDE and a grey circle background. Nothing else shown here
     * switches the scale type back.
     */
    public void setImageResource(int resId) {
        if (avatar != null) {
            avatar.setImageResource(resId);
            avatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            avatar.setBackgroundResource(R.drawable.circle_grey_inactive);
        }
    }

    public void setTextColor(int color) {
        title.setTextColor(color);
    }

    public void setText(String text) {
        title.setText(text);
    }

    public BaseTextView getTitle() {
        return title;
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    /**
     * The id that openProfile checks against the Friend and Contact tables.
     */
    public void setTempUserId(String id) {
        tempUserid = id;
    }

    public void setAvatarIconCallback(AvatarIconCallback avatarIconCallback) {
        this.avatarIconCallback = avatarIconCallback;
    }

    public String getUserId() {
        return userId;
    }

    public interface AvatarIconCallback {
        void onClick();
    }
}
