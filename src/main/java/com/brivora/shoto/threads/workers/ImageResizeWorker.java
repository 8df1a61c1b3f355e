/*
 * Produces resized copies of an asset's image. The static helpers fetch images through the Fresco
 * pipeline and turn its asynchronous callbacks into blocking calls: each creates a Semaphore with
 * one permit, takes it, starts the fetch with a subscriber, and takes it again, so the thread
 * waits until the subscriber releases the permit. getBitmapFromFresco returns a copy of the
 * decoded bitmap owned by the caller. getBitmapFromFrescoAndSave picks a URL by resize type and
 * writes the result to a per-asset file through ImageSaveWorker, or hands GIFs to a separate
 * subscriber. An instance holds an asset, a resize type and three size flags, and run passes
 * itself and the asset to a presenter that does the work.
 */
package com.brivora.shoto.threads.workers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.crashlytics.android.Crashlytics;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.datasource.DataSubscriber;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.FileUtil;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.presenter.workers.GifDataSubscriber;
import com.brivora.shoto.presenter.workers.ImageResizeWorkerPresenter;
import com.brivora.shoto.threads.runnables.RecyclingBitmapDrawable;
import com.brivora.shoto.views.images.BaseImageView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.Semaphore;

public class ImageResizeWorker extends Worker {
    public static final int THUMBNAIL_SIZE = 300;
    public static final int MILLION = 1000000;

    /**
     * Resize types decide which asset URL getBitmapFromFrescoAndSave fetches and which file name
     * getDataSource saves under. Rich media fetches the medium URL but writes its own file.
     */
    public static final int TYPE_THUMBNAIL = 1;

    public static final int TYPE_MEDIUM = 2;

    public static final int TYPE_LARGE = 3;

    public static final int TYPE_RICH_MEDIA_RESIZE = 4;

    /**
     * Marks int parameters meant to carry one of the TYPE_ values; with SOURCE retention the
     * annotation is not kept in class files and has no runtime effect.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ImageResizeType{

    }

    AssetInterface asset;
    /**
     * The three flags start true. The size constructor clears one of them depending on the
     * requested size, and the type constructor clears all three for any type other than rich
     * media.
     */
    Boolean resizeThumbnail = true;
    Boolean resizeMedium = true;
    Boolean resizeLarge = true;

    /**
     * run uses this to choose between the rich-media path and the default resize path.
     */
    private int resizeType = TYPE_MEDIUM;

    /**
     * A null size keeps the defaults: medium type with all three flags true. For example,
     * thumbnail sets the type to TYPE_THUMBNAIL and clears resizeMedium, while large sets
     * TYPE_LARGE and clears resizeLarge.
     */
    public ImageResizeWorker(AssetInterface asset, BaseImageView.size size) {
        this.asset = asset;
        if (size != null) {
            if(size == BaseImageView.size.thumbnail) {
                resizeType = TYPE_THUMBNAIL;
                resizeMedium = false;
            } else if(size == BaseImageView.size.medium) {
                resizeThumbnail = false;
                resizeType = TYPE_MEDIUM;
            } else if(size == BaseImageView.size.large) {
                resizeLarge = false;
                resizeType = TYPE_LARGE;
            }
        }
    }

    /**
     * Only TYPE_RICH_MEDIA_RESIZE stores the asset; for any other type, asset stays null and run
     * returns right after its first log line.
     */
    public ImageResizeWorker(AssetInterface asset, @ImageResizeType int type) {
        if (type == TYPE_RICH_MEDIA_RESIZE) {
            resizeType = type;
            this.asset = asset;
        } else {
            resizeLarge = false;
            resizeMedium = false;
            resizeThumbnail = false;
        }
    }

    /**
     * Blocks until the pipeline reports a result or a failure and returns this call's bitmap, or
     * null. A width or height of 0 or less keeps the decoded size.
     */
    public static RecyclingBitmapDrawable getBitmapFromFresco(final Context context, String url, final int width, final int height) {
        // One permit: the first acquire below takes it, so the second blocks until a callback
        // releases it, and the result array is written before that release.
        final Semaphore lock = new Semaphore(1);
        final RecyclingBitmapDrawable[] bitmapDrawable = new RecyclingBitmapDrawable[1];

        Uri uri = Uri.parse(url);

        BaseDataSubscriber dataSource = new BaseDataSubscriber<CloseableReference<CloseableBitmap>>() {

            @Override
            public void onNewResultImpl(DataSource<CloseableReference<CloseableBitmap>> dataSource) {
                // A data source that is not finished releases the permit without storing a bitmap.
                if (!dataSource.isFinished()) {
                    lock.release();
                    return;
                }
                CloseableReference<CloseableBitmap> imageReference = dataSource.getResult();
                if (imageReference != null) {
                    // The clone gives this callback its own reference; it and the original result
                    // reference are both closed in finally, whatever happens while copying.
                    CloseableReference<CloseableBitmap> closeableReference = imageReference.clone();
                    if (closeableReference != null) {
                        CloseableBitmap closeableBitmap = null;

                        try {
                            closeableBitmap = closeableReference.get();
                            Bitmap bitmap = closeableBitmap.getUnderlyingBitmap();
                            if (bitmap != null && !bitmap.isRecycled()) {
                                Bitmap resizeBitmap;
                                // Positive sizes scale to exactly width by height without
                                // filtering; otherwise a plain copy in the same config is made. In
                                // both cases the drawable holds a bitmap separate from the
                                // pipeline's, which is released when the references close.
                                if (width > 0 && height > 0) {
                                    resizeBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                                } else {
                                    resizeBitmap = bitmap.copy(bitmap.getConfig(), false);
                                }
                                bitmapDrawable[0] = new RecyclingBitmapDrawable(resizeBitmap);
                            }

                        } catch (OutOfMemoryError error) {
                            if (Constants.ACTIVATE_CRASHLYTICS) {
                                Crashlytics.logException(error);
                            }
                            // On out of memory the result is cleared, so getBitmap returns null.
                            bitmapDrawable[0] = null;
                        } catch (RuntimeException e) {
                            ExceptionHandler.sendException(e);
                            bitmapDrawable[0] = null;
                        } finally {
                            CloseableReference.closeSafely(closeableReference);
                            CloseableReference.closeSafely(imageReference);
                        }
                    }
                }
                lock.release();
            }

            @Override
            public void onFailureImpl(DataSource dataSource) {
                lock.release();
            }
        };

        // Takes the only permit before the fetch starts, so the next acquire waits for
        // onNewResultImpl or onFailureImpl.
        lock.acquireUninterruptibly();
        getFrescoBitmap(context, uri, width, height, dataSource);
        lock.acquireUninterruptibly();
        return bitmapDrawable[0];
    }

    /**
     * Decodes the local file at the asset's name twice. The first pass reads only the bounds; the
     * second decodes with a sample size that FileUtil computes from those bounds and the target
     * size using CROP scaling, and returns null if the file cannot be decoded.
     */
    public static Bitmap getResizedBitmap(AssetInterface asset, int width, int height) {

        String path = asset.getName();
        BitmapFactory.Options opt1 = new BitmapFactory.Options();
        opt1.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opt1);

        int sampleSize = FileUtil.calculateSampleSize(opt1.outWidth, opt1.outHeight, width, height, FileUtil.ScalingLogic.CROP);

        opt1.inJustDecodeBounds = false;
        opt1.inSampleSize = sampleSize;
        opt1.inPurgeable = true;

        return BitmapFactory.decodeFile(path, opt1);
    }

    /**
     * Blocks until the chosen subscriber releases the lock; the saved file is the result, and
     * nothing is returned.
     */
    public static void getBitmapFromFrescoAndSave(Context context, AssetInterface asset, int width, int height, @ImageResizeType int type) {
        String url = null;
        switch (type) {
            case TYPE_THUMBNAIL:
                url = asset.getUrl(BaseImageView.size.thumbnail);
                break;
            case TYPE_MEDIUM:
                url = asset.getUrl(BaseImageView.size.medium);
                break;
            case TYPE_LARGE:
                url = asset.getUrl(BaseImageView.size.large);
                break;
            // Rich media uses the medium URL; the subscriber later tells it apart by type and
            // saves it under its own file name.
            case TYPE_RICH_MEDIA_RESIZE:
                url = asset.getUrl(BaseImageView.size.medium);
                break;
        }

        Semaphore lock = new Semaphore(1);

        Uri uri = Uri.parse(url);
        BaseDataSubscriber dataSource = null;

        // GIF assets go to GifDataSubscriber, which gets the same lock; all other media use
        // getDataSource, which saves a JPEG.
        if (States.mediaType.gif.value().equals(asset.getMediaType())) {
            dataSource = GifDataSubscriber.INSTANCE
                    .provideGifDataSubscriber(lock, asset);
        } else {
            dataSource = getDataSource(lock, type, asset);
        }

        lock.acquireUninterruptibly();
        getFrescoBitmap(context, uri, width, height, dataSource);
        lock.acquireUninterruptibly();
    }

    /**
     * The subscriber writes the fetched bitmap to one file under the asset's resized base path,
     * chosen by type, with ImageSaveWorker running on the callback's thread and orientation "1".
     * The permit is released on failure and after any result, including when saving throws,
     * because the release sits outside the try.
     */
    public static BaseBitmapDataSubscriber getDataSource(Semaphore lock, int type, AssetInterface asset) {
        return new BaseBitmapDataSubscriber() {

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                lock.release();
            }

            @Override
            protected void onNewResultImpl(Bitmap bitmap) {
                try {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        String basePath = FileUtil.getResizedBasePath(asset);
                        String thumbnailPath = basePath + "/thumbnail.jpg";
                        String mediumPath = basePath + "/medium.jpg";
                        String largePath = basePath + "/large.jpg";
                        String richMediaPath = basePath + "/richMedia.jpg";

                        // ImageSaveWorker recycles the bitmap it is given, so it gets a copy and
                        // the pipeline's own bitmap is left alone.
                        Bitmap resizeBitmap = bitmap.copy(bitmap.getConfig(), false);

                        if (resizeBitmap != null && !resizeBitmap.isRecycled()) {
                            switch (type) {
                                case TYPE_THUMBNAIL:
                                    new ImageSaveWorker(resizeBitmap, thumbnailPath, "1", BaseImageView.size.thumbnail).run();
                                    break;
                                case TYPE_LARGE:
                                    new ImageSaveWorker(resizeBitmap, largePath, "1", BaseImageView.size.large).run();
                                    break;
                                case TYPE_MEDIUM:
                                    new ImageSaveWorker(resizeBitmap, mediumPath, "1", BaseImageView.size.medium).run();
                                    break;
                                case TYPE_RICH_MEDIA_RESIZE:
                                    // Rich media is saved as richMedia.jpg but with the medium
                                    // size, so ImageSaveWorker encodes it at quality 80.
                                    new ImageSaveWorker(resizeBitmap, richMediaPath, "1", BaseImageView.size.medium).run();
                                    break;
                            }
                        }
                    }
                } catch (Exception e) {
                    ExceptionHandler.sendException(e);
                }
                lock.release();
            }
        };
    }

    /**
     * Starts a decoded-image fetch and subscribes without blocking. Resize options are set only
     * when both sizes are positive, and CallerThreadExecutor runs the subscriber's callbacks
     * directly on whichever thread delivers the result.
     */
    public static void getFrescoBitmap(Context context, Uri uri, int width, int height, DataSubscriber dataSource) {
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        ImageRequestBuilder imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(uri);
        if (width > 0 && height > 0) {
            imageRequestBuilder.setResizeOptions(new ResizeOptions(width, height));
        }
        DataSource<CloseableReference<CloseableImage>> dataSourceFetch = imagePipeline.fetchDecodedImage(imageRequestBuilder.build(), context);
        dataSourceFetch.subscribe(dataSource, CallerThreadExecutor.getInstance());
    }

    /**
     * Blocking. Returns the bitmap of getBitmapFromFresco's result.
     */
    public static Bitmap getBitmap(Context context, String url, int width, int height) {
        Bitmap finalBitmap = null;
        RecyclingBitmapDrawable bitmapDrawable = getBitmapFromFresco(context, url, width, height);
        if (bitmapDrawable != null) {
            finalBitmap = bitmapDrawable.getBitmap();
        }
        return finalBitmap;
    }

    /**
     * Passing 0 by 0 requests no resizing, so the bitmap keeps its decoded size.
     */
    public static Bitmap getBitmap(Context context, String url) {
        Bitmap finalBitmap = null;
        RecyclingBitmapDrawable bitmapDrawable = getBitmapFromFresco(context, url, 0, 0);
        if (bitmapDrawable != null) {
            finalBitmap = bitmapDrawable.getBitmap();
        }
        return finalBitmap;
    }

    public void run() {

        LogUtil.controlledLog(this.getClass().getSimpleName(), "Beginning ");
        // A null asset, which the type constructor leaves for any type other than rich media, ends
        // the run here.
        if (asset == null) {
            return;
        }

        ImageResizeWorkerPresenter presenter = new ImageResizeWorkerPresenter();

        if (resizeType == TYPE_RICH_MEDIA_RESIZE) {
            presenter.handleRichMediaResize(asset);
        } else {
            // The default path needs the asset's name, which getResizedBitmap uses as a local file
            // path; without it there is nothing to resize.
            if (asset.getName() == null) {
                return;
            }
            presenter.handleDefaultResize(this, asset);
        }
    }
}
