/*
 * Abstract frame layout that wraps one Fresco SimpleDraweeView and loads asset images, local
 * files, content URIs or drawable resources into it, with rounded corners, a placeholder and
 * optional load-progress drawable. Loads go from the asset or string entry points through
 * getAssetUrl and the string setPhotoUri into the Uri setPhotoUri, which builds the image request
 * and controller. The hierarchy is built at construction and rebuilt whenever corner radii or
 * progress settings change. Flags such as setAsCircle, progRenderingEnabled and placeHolder are
 * read at load time, so they must be set before the load they should affect. Load results reach an
 * optional ImageLoadedCallback and the isLoaded flag.
 */
package com.brivora.shoto.views.images;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.common.RotationOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.brivora.shoto.R;
import com.brivora.shoto.feature.loadingProgress.CustomProgressBar;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.ImageLoadedCallback;
import com.brivora.shoto.interfaces.OpenAssetInterface;
import com.brivora.shoto.lib.CalculatedConstants;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.ImageSize;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.lib.util.ThreadUtil;

public abstract class BaseImageView extends FrameLayout {



    /**
     * Five density-independent pixels converted to pixels once per instance; used for all four
     * corners unless a layout attribute or setCornerRadius overrides them.
     */
    final int DEFAULT_CORNER_RADIUS = Util.dpToPx(5);

    protected SimpleDraweeView mainImageView = null;
    protected Boolean scaleLoader = false;
    protected Drawable placeHolder = new ColorDrawable(Util.getColor(R.color.in_active_circle));
    protected float scaleLoaderAmount = .5f;
    protected AssetInterface asset;
    protected boolean setAsCircle = false;
    protected boolean progRenderingEnabled = false;
    protected ImageLoadedCallback callback;
    protected Context context;

    /**
     * Default request size is the medium dimensions from CalculatedConstants, computed at
     * construction; setDimensions replaces both values for later loads.
     */
    protected int ITEM_WIDTH = size.getImageDimensions(size.medium).getWidth();
    protected int ITEM_HEIGHT = size.getImageDimensions(size.medium).getHeight();

    protected boolean isLoaded;
    protected OpenAssetInterface openAssetListener;
    protected CustomProgressBar.ImageLoadingProgress mImageLoadingProgress;
    protected boolean mSetImageLoaderProgress;
    /**
     * Per-corner radii in pixels feed createHierarchy; only handleAttrs and setCornerRadius change
     * them, and each sets all four to one value.
     */
    int cardCornerRadius = DEFAULT_CORNER_RADIUS, topLeftCornerRadius = DEFAULT_CORNER_RADIUS, topRightCornerRadius = DEFAULT_CORNER_RADIUS, bottomLeftCornerRadius = DEFAULT_CORNER_RADIUS, bottomRightCornerRadius = DEFAULT_CORNER_RADIUS;


    /**
     * Code-only construction skips handleAttrs, so the corners keep DEFAULT_CORNER_RADIUS.
     */
    public BaseImageView(Context context) {
        super(context);
        this.context = context;
        init(context);
    }

    /**
     * Attributes are read before init so that createHierarchy sees the layout's corner radius.
     */
    public BaseImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        handleAttrs(attrs);
        init(context);
    }

    public BaseImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        handleAttrs(attrs);
        init(context);
    }

    /**
     * Reads the first attribute of the BaseImageView styleable as a pixel dimension and copies it
     * to every corner; the TypedArray is recycled in finally even if the read throws.
     */
    public void handleAttrs(AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.BaseImageView, 0, 0
        );

        try {
            this.cardCornerRadius =
                    a.getDimensionPixelSize(
                            0, DEFAULT_CORNER_RADIUS);
            this.topLeftCornerRadius = this.cardCornerRadius;
            this.topRightCornerRadius = this.cardCornerRadius;
            this.bottomLeftCornerRadius = this.cardCornerRadius;
            this.bottomRightCornerRadius = this.cardCornerRadius;
        } finally {
            a.recycle();
        }
    }

    /**
     * Named image sizes; value() gives the lowercase name and getImageDimensions gives the pixel
     * size used for resize requests.
     */
    static public enum size {
        small("small"), thumbnail("thumbnail"), medium("medium"), large("large"), full("full");

        private String value;

        size(String value) {
            this.value = value;
        }

        public String value() {
            return this.value;
        }


        /**
         * Maps a size to width and height from CalculatedConstants, or to the device's dimensions
         * for full; a null argument matches no branch and yields 0 by 0.
         */
        public static ImageSize getImageDimensions(BaseImageView.size size) {
            int w = 0;
            int h = 0;
            CalculatedConstants calculatedConstants = CalculatedConstants.getInstance();
            if (size == small) {
                w = calculatedConstants.getSmall_image_width();
                h = calculatedConstants.getSmall_image_height();
            } else if (size == thumbnail) {
                w = calculatedConstants.getVertical_thumbnail_width();
                h = calculatedConstants.getVertical_thumbnail_width();
            } else if (size == medium) {
                w = calculatedConstants.getMedium_width();
                h = calculatedConstants.getMedium_height();
            } else if (size == large) {
                w = calculatedConstants.getLarge_width();
                h = calculatedConstants.getLarge_height();
            } else if (size == full) {
                w = Util.deviceDimensions().x;
                h = Util.deviceDimensions().y;
            }

            return new ImageSize(w, h);
        }
    }

    public static String getAssetUrl(AssetInterface assetInterface, size s) {
        String url;
        if (assetInterface.getUserId() != null && assetInterface.isUsers()) {
            if (!TextUtils.isEmpty(assetInterface.getName())) {
                url = assetInterface.getName();
                if (TextUtils.isEmpty(url)) {
                    url = assetInterface.getUrl(s);
                } else if (!url.startsWith("content") && !url.startsWith("file")) {
                    url = "file://" + assetInterface.getName();
                }
            } else if (assetInterface.uploaded() || assetInterface.downloadable()) {
                url = assetInterface.getUrl(s);
            } else {
                url = assetInterface.getName();
                if (TextUtils.isEmpty(url)) {
                    url = assetInterface.getUrl(s);
                } else if (!url.startsWith("content") && !url.startsWith("file")) {
                    url = "file://" + assetInterface.getName();
                }
            }
        } else {
            // Assets without a user id or not belonging to the user prefer the local name and fall
            // back to getUrl(s) only when the name is null or empty.
            url = assetInterface.getName();
            if (!TextUtils.isEmpty(url)) {
                if (!url.startsWith("content") && !url.startsWith("file")) {
                    url = "file://" + assetInterface.getName();
                }
            } else {
                url = assetInterface.getUrl(s);
            }
        }

        // Assets recorded in GlobalCache's envelope map get an envelope_id query parameter, but
        // only when the URL points at the API host, so local file and content URIs are left
        // unchanged.
        String eid = GlobalCache.getInstance().getEnvelopePhotoIds().get(assetInterface.getAssetId());
        if (eid != null) {
            if (url.contains(Constants.getAPIUrl())) {
                RequestParams params = new RequestParams();
                params.put("envelope_id", eid);
                // The parameter string is appended after a question mark regardless of any query
                // the URL may already carry.
                url = url + "?" + params.getParamString();
            }
        }

        return url;
    }

    public ImageView getImageView() {
        return this.mainImageView;
    }


    /**
     * Runs from every constructor after field initializers, so subclasses overriding it run before
     * their own constructor bodies. The drawee view must exist before createHierarchy and
     * setScaleType, both of which use it.
     */
    protected void init(Context context) {
        mainImageView = new SimpleDraweeView(this.context);
        this.addView(mainImageView);
        createHierarchy();
        this.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    /**
     * Builds a fresh hierarchy with a 200 ms fade, the current placeholder and the per-corner
     * radii, replacing whatever hierarchy the drawee view had.
     */
    protected void createHierarchy() {
        RoundingParams roundingParams = RoundingParams.fromCornersRadii(topLeftCornerRadius, topRightCornerRadius, bottomRightCornerRadius, bottomLeftCornerRadius);
        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(this.getResources());
        GenericDraweeHierarchy hierarchy;
        // The progress drawable is added only when both the flag and the listener are set, so
        // setImageLoadingProgressListener must be called before setImageLoaderProgress(true).
        if (mSetImageLoaderProgress && mImageLoadingProgress != null) {
            hierarchy = builder.setFadeDuration(200)
                    .setPlaceholderImage(placeHolder)
                    .setRoundingParams(roundingParams)
                    .setProgressBarImage(new CustomProgressBar(mImageLoadingProgress))
                    .build();
        } else {
            hierarchy = builder.setFadeDuration(200)
                    .setPlaceholderImage(placeHolder)
                    .setRoundingParams(roundingParams)
                    .build();
        }
        mainImageView.setHierarchy(hierarchy);
    }

    protected void setupLayoutParams(ViewGroup.LayoutParams lp){
        mainImageView.setLayoutParams(lp);
    }



    /**
     * Only affects loads started afterwards; the current image is not re-requested.
     */
    public void setDimensions(int w, int h) {
        this.ITEM_WIDTH = w;
        this.ITEM_HEIGHT = h;
    }

    /**
     * Sizes this frame with the first params and the inner drawee view with the second, so the two
     * can differ.
     */
    public void setLayoutParams(ViewGroup.LayoutParams lp, FrameLayout.LayoutParams flp) {
        super.setLayoutParams(lp);
        mainImageView.setLayoutParams(flp);
    }


    public void scaleLoader(Boolean val) {
        this.scaleLoader = val;
    }

    public void scaleLoader(Boolean val, float scaleAmount) {
        this.scaleLoader = val;
        this.scaleLoaderAmount = scaleAmount;
    }

    /**
     * Returns true when the new asset has the same asset id as the one already set, which lets
     * loadAsset skip a redundant reload. Any exception, such as a null id on the current asset, is
     * reported and gives false, so the load proceeds.
     */
    public Boolean continueLoad(AssetInterface newAsset) {
        Boolean val = false;
        try {
            if (this.asset != null && newAsset != null) {
                if (this.asset.getAssetId().equals(newAsset.getAssetId())) {
                    val = true;
                }
            }
        } catch (Exception E) {
            ExceptionHandler.sendException(E);
        }
        return val;
    }

    private void removePhoto() {
        try {
            if (mainImageView != null) {
                mainImageView.setImageDrawable(null);
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

    public void setImageResource(int drawableRes) {
        mainImageView.setImageResource(drawableRes);
    }

    public synchronized void setAsset(AssetInterface asset) {
        this.asset = asset;
    }

    /**
     * Resets placeholder, circle and progressive flags to their defaults for the next load without
     * clearing the displayed image, then notifies the callback.
     */
    public void clearView() {
        placeHolder = new ColorDrawable(Util.getColor(R.color.in_active_circle));
        setAsCircle = false;
        progRenderingEnabled = false;
        if (callback != null) {
            callback.onCleared();
        }
    }

    /**
     * Lets the current controller release its image when the host detaches this view.
     */
    public void detach() {
        if (mainImageView != null && mainImageView.getController() != null) {
            mainImageView.getController().onDetach();
        }
    }

    public void loadAsset(AssetInterface asset, size s) {
        loadAsset(asset, s, placeHolder, 0);
    }

    public void loadAssetWithErrorImage(AssetInterface asset, size s, int errorImage) {
        loadAsset(asset, s, placeHolder, errorImage);
    }

    /**
     * Does nothing when the same asset is already assigned. Otherwise it stores the asset, clears
     * the shown drawable and marks the view unloaded before requesting the new URL; a null asset
     * just clears the view.
     */
    public void loadAsset(AssetInterface asset, size s, Drawable placeholderImage, int errorImage) {
        if (!continueLoad(asset)) {
            setAsset(asset);
            removePhoto();
            isLoaded = false;
            if (asset != null) {
                setPhotoUri(getAssetUrl(asset, s), ITEM_WIDTH, ITEM_HEIGHT, placeholderImage, errorImage);

            }
        }
    }

    /**
     * Clearing the asset first means the next loadAsset for any asset is not skipped by
     * continueLoad; the resource load is posted to the UI thread.
     */
    public void loadDefaultPhoto() {
        setAsset(null);
        ThreadUtil.postToUiThread( () -> loadPhotoFromResource(R.drawable.default_cover_art, size.large) );
    }

    /**
     * A null or empty URL falls back to loading errorImageRes as a drawable resource instead of
     * making a request.
     */
    protected void setPhotoUri(String url, int width, int height, Drawable placeholderImage, int errorImageRes) {
        if (!TextUtils.isEmpty(url)) {
            setPhotoUri(Uri.parse(url), width, height, placeholderImage, errorImageRes, false);
        } else {
            loadPhotoFromResource(errorImageRes);
        }
    }

    /**
     * Builds a Fresco request with EXIF auto-rotation and the current progressive flag, wraps it
     * in a controller whose listener updates isLoaded and the callback, and applies it to the
     * drawee view.
     */
    protected void setPhotoUri(Uri uri, int width, int height, Drawable placeholderImage, int errorImageRes, boolean ignoreCache) {
        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(uri);

        builder.setRotationOptions(RotationOptions.autoRotate());
        builder.setProgressiveRenderingEnabled(progRenderingEnabled);

        // Resizing is requested only when both sides are positive; a zero or negative side decodes
        // at full size.
        if ((width > 0 && height > 0)) {
            int w = width, h = height;
            ResizeOptions options = new ResizeOptions(w, h);
            builder.setResizeOptions(options);
        }

        // Every caller shown passes false, so these requests use the small image cache.
        if (ignoreCache) {
            builder.setCacheChoice(ImageRequest.CacheChoice.DEFAULT);
        } else {
            builder.setCacheChoice(ImageRequest.CacheChoice.SMALL);
        }

        /**
         * We are extending the BaseControllerListener.
         * Since i only want to do onFinalImageSet(), onFailure() and onRelease()
         */
        BaseControllerListener cl = new BaseControllerListener() {

            @Override
            public void onSubmit(String id, Object callerContext) {


            }

            @Override
            public void onFinalImageSet(
                    String id,
                    Object imageInfo,
                    Animatable animatable) {
                isLoaded = true;
                if (callback != null) {
                    callback.onFullyLoaded();
                }
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                // Failure clears isLoaded so hasBitmap reports false, then notifies the callback
                // and logs the message.
                isLoaded = false;
                if (callback != null) {
                    callback.onError();
                }
                LogUtil.controlledLog(getClass().getName(), "Unable to load image" + throwable.getMessage());
            }

            @Override
            public void onRelease(String id) {
                if (callback != null) {
                    callback.onCleared();
                }
            }
        };

        // Passing the old controller lets Fresco reuse it rather than building a new one for each
        // load.
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(builder.build())
                .setControllerListener(cl)
                .setAutoPlayAnimations(false)
                .setOldController(mainImageView.getController())
                .build();


        // A null placeholder or a non-positive error resource leaves the hierarchy's existing
        // value in place.
        if (placeholderImage != null)
            mainImageView.getHierarchy().setPlaceholderImage(placeholderImage);
        if (errorImageRes > 0)
            mainImageView.getHierarchy().setFailureImage(errorImageRes);


        // Circle rounding replaces the per-corner rounding on the current hierarchy.
        if (setAsCircle) {
            RoundingParams roundingParams = RoundingParams.fromCornersRadius(5f);
            roundingParams.setRoundAsCircle(true);
            mainImageView.getHierarchy().setRoundingParams(roundingParams);
        }
        if (controller != null) {
            mainImageView.setController(controller);
        }
    }

    public void setAsCircle() {
        setAsCircle = true;
    }


    public void setProgressiveRenderingEnabled() {
        progRenderingEnabled = true;
    }

    /**
     * Treats the id as a color resource and wraps it in a ColorDrawable; 0 and -1 are ignored. It
     * applies from the next load on.
     */
    public void setPlaceHolder(int resId) {
        if (resId != 0 && resId != -1) {
            placeHolder = new ColorDrawable(Util.getColor(resId));
        }
    }

    public void setPlaceHolder(Drawable drawable) {
        if (drawable != null) {
            placeHolder = drawable;
        }
    }

    /**
     * Translates an ImageView scale type into Fresco's equivalent; unmapped types such as MATRIX
     * or FIT_START fall back to CENTER_CROP.
     */
    public void setScaleType(ImageView.ScaleType scaleType) {
        ScalingUtils.ScaleType type = ScalingUtils.ScaleType.CENTER_CROP;
        if (scaleType == ImageView.ScaleType.FIT_CENTER) {
            type = ScalingUtils.ScaleType.FIT_CENTER;
        } else if (scaleType == ImageView.ScaleType.CENTER) {
            type = ScalingUtils.ScaleType.CENTER;
        } else if (scaleType == ImageView.ScaleType.CENTER_CROP) {
            type = ScalingUtils.ScaleType.CENTER_CROP;
        } else if (scaleType == ImageView.ScaleType.CENTER_INSIDE) {
            type = ScalingUtils.ScaleType.CENTER_INSIDE;
        } else if (scaleType == ImageView.ScaleType.FIT_END) {
            type = ScalingUtils.ScaleType.FIT_END;
        } else if (scaleType == ImageView.ScaleType.FIT_XY) {
            type = ScalingUtils.ScaleType.FIT_XY;
        }

        mainImageView.getHierarchy().setActualImageScaleType(type);
    }

    public void loadImageFromUri(String uri) {
        setPhotoUri(uri, ITEM_WIDTH, ITEM_HEIGHT, placeHolder, 0);
    }

    public void loadImageFromUri(String uri, Drawable placeholderImage) {
        setPhotoUri(uri, ITEM_WIDTH, ITEM_HEIGHT, placeholderImage, 0);
    }

    public void loadImageFromUriWithErrorImage(String uri, int errorResource) {
        setPhotoUri(uri, ITEM_WIDTH, ITEM_HEIGHT, placeHolder, errorResource);
    }

    /**
     * Resizes to the dimensions of the given named size rather than ITEM_WIDTH and ITEM_HEIGHT;
     * the request builder only serves to turn the resource id into a URI.
     */
    public void loadPhotoFromResource(int resource, BaseImageView.size s) {

        ImageRequest request = ImageRequestBuilder
                .newBuilderWithResourceId(resource)
                .build();
        int w = size.getImageDimensions(s).getWidth(), h =size.getImageDimensions(s).getHeight();

        setPhotoUri(request.getSourceUri(), w, h, placeHolder, 0, false);
    }

    public void loadPhotoFromResource(int resource, Drawable placeholderImage) {
        ImageRequest request = ImageRequestBuilder
                .newBuilderWithResourceId(resource)
                .build();
        setPhotoUri(request.getSourceUri(), ITEM_WIDTH, ITEM_HEIGHT, placeholderImage, 0, false);
    }

    public void loadPhotoFromResource(int resource) {
        ImageRequest request = ImageRequestBuilder
                .newBuilderWithResourceId(resource)
                .build();
        setPhotoUri(request.getSourceUri(), ITEM_WIDTH, ITEM_HEIGHT, placeHolder, 0, false);
    }

    public void setLoadCallback(ImageLoadedCallback imageLoadCallback) {
        this.callback = imageLoadCallback;
    }

    /**
     * True only after the last request delivered its final image; loadAsset and failures reset it.
     */
    public Boolean hasBitmap() {
        return this.isLoaded;
    }

    public void setOpenAssetListener(OpenAssetInterface assetListener) {
        this.openAssetListener = assetListener;
        // The listener reads the asset field at click time, so it gets whichever asset is shown
        // when tapped, possibly null.
        this.setOnClickListener((v) -> {
            if (openAssetListener != null)
                openAssetListener.onOpenAsset(v.getContext(), this.asset);
        });
    }

    public void setAspectRatio(float ar) {
        mainImageView.setAspectRatio(ar);
    }

    public GenericDraweeHierarchy getHierarchy() {
        return mainImageView.getHierarchy();
    }

    /**
     * The radius is truncated to whole pixels, e.g. 4.7 becomes 4, and the hierarchy is rebuilt so
     * the new corners take effect.
     */
    public void setCornerRadius(float radius) {
        this.topLeftCornerRadius = (int) radius;
        this.topRightCornerRadius = (int) radius;
        this.bottomLeftCornerRadius = (int) radius;
        this.bottomRightCornerRadius = (int) radius;
        createHierarchy();
    }

    public void setImageLoadingProgressListener(CustomProgressBar.ImageLoadingProgress mImageLoadingProgress) {
        this.mImageLoadingProgress = mImageLoadingProgress;
    }

    /**
     * Only true triggers a rebuild, so turning progress off applies at the next rebuild, for
     * example a setCornerRadius call.
     */
    public void setImageLoaderProgress(boolean showProgress) {
        this.mSetImageLoaderProgress = showProgress;
        if (showProgress) {
            createHierarchy();
        }
    }
}
