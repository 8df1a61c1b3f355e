/*
 * Supplies the pages of a full-screen swipe viewer, one per asset, choosing a zoomable photo view,
 * an animated GIF view or a video thumbnail with a play button by asset type. It runs in one of
 * two modes: plain, where views load assets by URL, and encrypted, switched on by the
 * three-argument setData, where images load through GlideUtils with a registered id-to-path map.
 * In plain mode, pages removed by destroyItem go into a small cache of soft references keyed by
 * their tag, 0 for photo and GIF views and 1 for video views, and the create methods take from it
 * before building new views.
 */
package com.brivora.shoto.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LruCache;
import androidx.viewpager.widget.PagerAdapter;

import com.github.chrisbanes.photoview.PhotoView;
import com.brivora.shoto.ExoPlayerActivity;
import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.ImageLoadedCallback;
import com.brivora.shoto.lib.CalculatedConstants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.GlideUtils;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.images.GIFDraweeView;
import com.brivora.shoto.views.images.SingleImageView;
import com.brivora.shoto.views.images.SinglePhotoDraweeView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.relex.photodraweeview.OnPhotoTapListener;

public class FullScreenImageAdapter extends PagerAdapter {

    /**
     * Set to true by the three-argument setData and never reset by the other overload, so once set
     * it stays on for the adapter's life.
     */
    boolean encrypted = false;
    Map<String, AssetInterface> assetIdtoPathMap;
    private View mCurrentView;
    private List<AssetInterface> assets = new ArrayList<>();
    ImageLoadedCallback callback;
    OnPhotoTapListener tapListener;
    /**
     * Holds up to 16 keys, each with a list of softly held views that the garbage collector may
     * clear when memory is low.
     */
    LruCache<Object, List<SoftReference<View>>> lruCache;
    int maxHeight, maxWidth;

    /**
     * tapListener may be null; every click handler checks it before calling.
     */
    public FullScreenImageAdapter(ImageLoadedCallback callback, OnPhotoTapListener tapListener) {
        this.callback = callback;
        this.tapListener = tapListener;
        lruCache = new LruCache<>(16);
        // Video thumbnails are capped to the screen height minus the status bar and to the full
        // screen width.
        maxHeight = Util.deviceDimensions().y - CalculatedConstants.getInstance().getStatusBarHeight();
        maxWidth = Util.deviceDimensions().x;
    }

    /**
     * Appends to the key's list rather than replacing it, so several views of one type can wait
     * for reuse.
     */
    public void addToCache(Object key, View view) {
        List<SoftReference<View>> viewReferences = lruCache.get(key);
        if (viewReferences == null) {
            viewReferences = new ArrayList<>();
        }

        viewReferences.add(new SoftReference<>(view));

        lruCache.put(key, viewReferences);
    }

    /**
     * Takes the key's list out, returns its first view still alive and stores the list back
     * without that entry. For example, with A cleared, B and C it returns B and leaves A and C;
     * cleared entries before the live one stay listed. If no view is alive the list is not put
     * back, so the key disappears and null is returned.
     */
    @Nullable
    public View getFromCache(Object key) {
        List<SoftReference<View>> softViewReferences = new ArrayList<>();
        List<SoftReference<View>> softReferences = lruCache.remove(key);
        View savedView = null;

        if (softReferences != null && !softReferences.isEmpty()) {

            for (SoftReference<View> softReference : softReferences) {
                if (softReference != null && softReference.get() != null) {
                    softViewReferences.addAll(softReferences);
                    softViewReferences.remove(softReference);
                    lruCache.put(key, softViewReferences);
                    savedView = softReference.get();
                    break;
                }
            }
        }

        return savedView;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The object is the page view itself, as instantiateItem returns it, so getCurrentView
        // gives the view of the page now shown.
        mCurrentView = (View) object;
    }

    public View getCurrentView() {
        return mCurrentView;
    }

    @Override
    public int getCount() {
        return assets.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Page keys are the views themselves, so identity is the whole check.
        return (view == object);
    }

    public void setData(List<AssetInterface> assets) {
        this.assets = assets;

        notifyDataSetChanged();
    }

    /**
     * The id-to-path map is registered with GlideUtils before the refresh, so it is in place
     * before the pager asks for new pages.
     */
    public void setData(Context context, List<AssetInterface> assets, Map<String, AssetInterface> assetIdtoPathMap) {
        this.assets = assets;

        encrypted = true;
        this.assetIdtoPathMap = assetIdtoPathMap;

        GlideUtils.getInstance().register(context, this.assetIdtoPathMap);

        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View itemView = null;

        AssetInterface asset = assets.get(position);
        // GIFs are Photos whose mediaType equals the gif value. Any other asset type gets a bare
        // View.
        if (asset instanceof Photo) {
            if (States.mediaType.gif.value().equals(((Photo)asset).mediaType)) {
                itemView = createGIFView(container, position);
            } else {
                itemView = createPhotoView(container, position);
            }
        } else if (asset instanceof Video){
            itemView = createVideoView(container, position);
        } else {
            itemView = new View(container.getContext());
        }

        return itemView;
    }

    private View createPhotoView(@NonNull ViewGroup container, int position) {
        // Key 0 is shared with GIF views, so the cached view may be of the other kind; it is then
        // dropped from the cache and a new view is built.
        View savedView = getFromCache(0);

        AssetInterface asset = assets.get(position);

        View itemView = null;
        if (encrypted) {
            PhotoView photoView = null;
            if (savedView instanceof PhotoView) {
                photoView = (PhotoView) savedView;
                itemView = photoView;
            }

            if (itemView == null) {
                photoView = new PhotoView(container.getContext());
                itemView = photoView;
            }

            final PhotoView finalPhotoView = photoView;

            // Each double tap steps the zoom from below medium to medium, then to maximum, then
            // back to minimum. It scales around the tap point. Exceptions are swallowed, and
            // false leaves the event unconsumed.
            photoView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    return false;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {

                    try {
                        float scale = finalPhotoView.getScale();
                        float x = e.getX();
                        float y = e.getY();

                        if (scale < finalPhotoView.getMediumScale()) {
                            finalPhotoView.setScale(finalPhotoView.getMediumScale(), x, y, true);
                        } else if (scale >= finalPhotoView.getMediumScale() && scale < finalPhotoView.getMaximumScale()) {
                            finalPhotoView.setScale(finalPhotoView.getMaximumScale(), x, y, true);
                        } else {
                            finalPhotoView.setScale(finalPhotoView.getMinimumScale(), x, y, true);
                        }
                    } catch (Exception ex) {

                    }

                    return false;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    return false;
                }
            });

            // Passes the view's own position in its parent, not where the tap landed, to the tap
            // listener.
            photoView.setOnClickListener(view -> {
                if (tapListener != null) {
                    tapListener.onPhotoTap(view, view.getX(), view.getY());
                }
            });
            GlideUtils.getInstance().loadGlideImage(container.getContext(), asset, callback, photoView);
        } else {
            SinglePhotoDraweeView draweeView = null;
            if (savedView instanceof SinglePhotoDraweeView) {
                draweeView = (SinglePhotoDraweeView) savedView;
                itemView = draweeView;
            }

            if (itemView == null) {
                draweeView = new SinglePhotoDraweeView(container.getContext());
                itemView = draweeView;
            }

            BaseImageView.size imageSize = BaseImageView.size.medium;
            if (((Photo) asset).canLoadLarge()) {
                imageSize = BaseImageView.size.large;
            }

            String assetUrl = BaseImageView.getAssetUrl(asset, imageSize);
            draweeView.setCallback(callback);
            draweeView.getHierarchy().setPlaceholderImage(R.drawable.image_place_holder_black);
            draweeView.setPhotoUri(Uri.parse(assetUrl), draweeView.getContext());
            // Tag 0 is the cache key destroyItem files this view under for later reuse.
            draweeView.setTag(0);

            draweeView.setOnPhotoTapListener(tapListener);
        }

        try {
            // The -1, -1 sizes are MATCH_PARENT for width and height. An exception from addView,
            // such as the view still having a parent, is reported and the view is returned anyway.
            container.addView(itemView, -1, -1);
        } catch (Exception ex) {
            ExceptionHandler.sendException(ex);
        }

        return itemView;
    }

    private View createGIFView(@NonNull ViewGroup container, int position) {
        // Same reuse on key 0 as createPhotoView, so a cached SinglePhotoDraweeView is taken and
        // discarded when a GIF needs a GIFDraweeView.
        View savedView = getFromCache(0);

        AssetInterface asset = assets.get(position);

        View itemView = null;
        if (encrypted) {
            PhotoView photoView = null;
            if (savedView instanceof PhotoView) {
                photoView = (PhotoView) savedView;
                itemView = photoView;
            }

            if (itemView == null) {
                photoView = new PhotoView(container.getContext());
                itemView = photoView;
            }

            final PhotoView finalPhotoView = photoView;

            // Same double-tap zoom cycle as the photo view.
            photoView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    return false;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {

                    try {
                        float scale = finalPhotoView.getScale();
                        float x = e.getX();
                        float y = e.getY();

                        if (scale < finalPhotoView.getMediumScale()) {
                            finalPhotoView.setScale(finalPhotoView.getMediumScale(), x, y, true);
                        } else if (scale >= finalPhotoView.getMediumScale() && scale < finalPhotoView.getMaximumScale()) {
                            finalPhotoView.setScale(finalPhotoView.getMaximumScale(), x, y, true);
                        } else {
                            finalPhotoView.setScale(finalPhotoView.getMinimumScale(), x, y, true);
                        }
                    } catch (Exception ex) {

                    }

                    return false;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    return false;
                }
            });

            photoView.setOnClickListener(view -> {
                if (tapListener != null) {
                    tapListener.onPhotoTap(view, view.getX(), view.getY());
                }
            });
            GlideUtils.getInstance().loadGlideImage(container.getContext(), asset, callback, photoView);
        } else {
            GIFDraweeView draweeView = null;
            if (savedView instanceof GIFDraweeView) {
                draweeView = (GIFDraweeView) savedView;
                itemView = draweeView;
            }

            if (itemView == null) {
                draweeView = new GIFDraweeView(container.getContext());
                itemView = draweeView;
            }

            // GIFs always load the medium size; unlike photos they have no large option.
            BaseImageView.size imageSize = BaseImageView.size.medium;

            String assetUrl = BaseImageView.getAssetUrl(asset, imageSize);
            draweeView.setCallback(callback);
            draweeView.getHierarchy().setPlaceholderImage(R.drawable.image_place_holder_black);
            draweeView.setAutoplayAnimations(true);
            draweeView.setPhotoUri(Uri.parse(assetUrl), draweeView.getContext());
            draweeView.setTag(0);

            draweeView.setOnPhotoTapListener(tapListener);
        }

        try {
            container.addView(itemView, -1, -1);
        } catch (Exception ex) {
            ExceptionHandler.sendException(ex);
        }

        return itemView;
    }

    private View createVideoView(@NonNull ViewGroup container, int position) {
        // Only video views below get tag 1, so the cast holds for plain-mode pages; in encrypted
        // mode no tag is set and nothing is cached.
        SingleImageView imageView = (SingleImageView) getFromCache(1);

        if (imageView == null) {
            imageView = new SingleImageView(container.getContext());
        }

        // Size limits and the video icon are applied every time, because the view may be a reused
        // one.
        imageView.getImageView().setMaxWidth(maxWidth);
        imageView.getImageView().setMaxHeight(maxHeight);
        imageView.setDimensions(0, 0);
        imageView.showVideoIcon();

        final Video video = (Video) assets.get(position);

        if (encrypted) {
            GlideUtils.getInstance().loadGlideImage(container.getContext(), video, callback, imageView.getImageView());
        } else {
            imageView.loadAsset(video);
            imageView.setTag(1);
        }

        // When callback is null nothing is set, so a reused view keeps any callback it already
        // had.
        if (callback != null) {
            imageView.setLoadCallback(callback);
        }

        container.addView(imageView);

        imageView.setOnClickListener(view -> {
            if (tapListener != null) {
                tapListener.onPhotoTap(view, view.getX(), view.getY());
            }
        });

        // Encrypted videos reach ExoPlayerActivity as a path from GlideUtils with the encrypted
        // flag set; plain videos pass only their videoId.
        imageView.setVideoPlayButtonListener(v -> {
            Intent videoIntent = new Intent(v.getContext(), ExoPlayerActivity.class);
            if (encrypted) {
                videoIntent.putExtra(States.extras.video_name.value(), GlideUtils.getInstance().getEncryptedPath(video));
                videoIntent.putExtra(States.extras.encrypted.value(), true);
            } else {
                videoIntent.putExtra(States.extras.videoIds.value(), video.videoId);
            }

            v.getContext().startActivity(videoIntent);
        });

        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        View view = (View) object;
        // The view must leave the container before it is cached, because a view that still has a
        // parent cannot be added to another page.
        container.removeView(view);

        // Unencrypted views are kept for reuse, keyed by their view type tag
        if(!encrypted && view.getTag() != null) {
            addToCache(view.getTag(), view);
        }
    }
}
