/*
 * Creates resized copies of photo and video assets on disk. handleDefaultResize fills in whichever
 * of the thumbnail, medium and large files are missing under the asset's resized base path.
 * handleRichMediaResize builds a richMedia file, first downloading the full-size source when the
 * asset has no local name. Both rely on performResizeMedium, which copies videos and GIFs byte for
 * byte and re-renders other photos through ImageResizeWorker at about one megapixel. Writes are
 * bracketed with FileBarrier checkWriting, setWriting and finishedWriting, and the FFmpeg video
 * path writes the medium file from callbacks rather than inline.
 */
package com.brivora.shoto.presenter.workers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.barriers.FileBarrier;
import com.brivora.shoto.lib.exceptions.DefaultException;
import com.brivora.shoto.lib.ffmpeg.ExecuteBinaryResponseHandler;
import com.brivora.shoto.lib.ffmpeg.FFmpeg;
import com.brivora.shoto.lib.ffmpeg.LoadBinaryResponseHandler;
import com.brivora.shoto.lib.ffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.brivora.shoto.lib.ffmpeg.exceptions.FFmpegNotSupportedException;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.FileUtil;
import com.brivora.shoto.lib.util.LogUtil;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.runnables.DownloadImageRunnable;
import com.brivora.shoto.threads.runnables.DownloadVideoRunnable;
import com.brivora.shoto.threads.workers.ImageResizeWorker;
import com.brivora.shoto.threads.workers.ImageSaveWorker;
import com.brivora.shoto.views.images.BaseImageView;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

public class ImageResizeWorkerPresenter {

    /**
     * Resolved from string resources when the presenter is constructed, and used as the message of
     * the exception that rejects GIFs in handleRichMediaResize.
     */
    String gifExceptionMessage = (Util.getString(R.string.gif_not_supported));
    /**
     * Instance state. When true, the medium video is a plain copy
     * of the original.
     */
    boolean shareOriginal = true;

    public void handleDefaultResize(ImageResizeWorker presenter, AssetInterface asset) {
        if (asset instanceof Photo) {
            Photo photo = (Photo) asset;
            try {
                String idPath = FileUtil.getResizedBasePath(photo);
                String smallP = idPath + "/thumbnail.jpg";
                // GIFs keep the .gif extension for medium and large, while the thumbnail is always
                // a .jpg.
                String extension = ((Photo) asset).mediaType(States.mediaType.gif) ? "gif" : "jpg";
                String mediumP = idPath + "/medium." + extension;
                String largeP = idPath + "/large." + extension;

                File small = new File(smallP);
                File medium = new File(mediumP);
                File large = new File(largeP);
                boolean smallFileDontExists = !small.exists();
                boolean bigFileDontExists = !medium.exists();
                boolean largeFileDontExists = !large.exists();

                // Nothing happens when all three files exist; otherwise each missing size is
                // produced independently of the others.
                if (smallFileDontExists || bigFileDontExists || largeFileDontExists) {
                    FileBarrier.checkWriting(photo.getName());
                    File assetName = new File(photo.getName());
                    if (assetName.exists()) {

                        if (bigFileDontExists) {
                            // Mode 2 is passed here, whereas the thumbnail call passes 1 and rich
                            // media passes 4.
                            performResizeMedium(asset, mediumP, assetName, 2);
                        }
                        if (smallFileDontExists) {
                            // thumbnail is created through Fresco
                            ImageResizeWorker.getBitmapFromFrescoAndSave(Util.getActivityRef() != null ? Util.getActivityRef().get() : null, asset, 300, 300, 1);
                        }
                        if (largeFileDontExists) {
                            FileBarrier.checkWriting(largeP);
                            // The large photo is an unscaled copy of the source file.
                            FileBarrier.setWriting(largeP);
                            //we copy the given image for large size
                            FileUtil.copyFile(assetName,new File(largeP),null);
                            FileBarrier.finishedWriting(largeP);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure is reported and swallowed, so sizes after the failing step are not
                // produced in this call.
                ExceptionHandler.sendException(e);
            }
        } else if (asset instanceof Video) {
            Video video = (Video) asset;
            String idPath = FileUtil.getResizedBasePath(asset);
            String smallP = idPath + "/thumbnail.jpg";
            String bigP = idPath + "/medium.mp4";
            String largeP = idPath + "/large.mp4";
            File small = new File(smallP);
            File big = new File(bigP);
            File large = new File(largeP);
            boolean smallFileDontExists = !small.exists();
            boolean bigFileDontExists = !big.exists();
            boolean largeFileDontExists = !large.exists();

            /** Creates thumbnail, medium and large versions of the video */
            String path = video.getName();
            File videoAsset = new File(path);
            // Videos are only processed when they belong to the user and the local source file
            // exists.
            if ((smallFileDontExists || bigFileDontExists || largeFileDontExists) && video.isUsers() && videoAsset.exists()) {
                if (smallFileDontExists) {
                    // If no thumbnail frame can be extracted, the thumbnail is skipped without an
                    // error.
                    Bitmap smallBitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
                    if (smallBitmap != null) {
                        Bitmap bitmap = FileUtil.createScaledBitmap(smallBitmap, 300, 300, FileUtil.ScalingLogic.FIT);
                        ImageSaveWorker imageWorker = new ImageSaveWorker(bitmap, smallP, "1", BaseImageView.size.thumbnail);
                        imageWorker.run();
                    }
                }
                if (bigFileDontExists) {

                    /**--- Video to Medium Size ---*/
                    String inputPath = video.name;
                    // The first frame is read only to learn the dimensions. Without a frame the
                    // size counts as 0 by 0, which takes the plain-copy branch below.
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(inputPath);
                    Bitmap videoFrame = retriever.getFrameAtTime();

                    int width = videoFrame != null ? videoFrame.getWidth() : 0;
                    int height = videoFrame != null ? videoFrame.getHeight() : 0;

                    // The rotation is only written to the log and does not affect the scaling.
                    float rotation = Float.parseFloat(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                    try {
                        retriever.release();
                    } catch (IOException e) {
                        ExceptionHandler.sendException(e);
                    }
                    int newWidth = 640;
                    // The filter fixes the width at 640 and derives the height from the aspect
                    // ratio, rounded down to an even number. For example, a 1920x1080 source gives
                    // ow/a = 360, then trunc(180)*2 = 360, so the output is 640x360.
                    String scaleFilter = "scale=" + newWidth + ":trunc(ow/a/2)*2";
                    // Cleared before the branch so the plain copy below is skipped whenever FFmpeg
                    // is used; FFmpeg failures copy through copyOriginalToMedium instead.
                    shareOriginal = false;
                    // The threshold works out to 640*(640*9)/16 = 230,400 pixels, the size of
                    // 640x360, and long arithmetic keeps the product from overflowing. A 1280x720
                    // video (921,600) is compressed, while a 480x360 video (172,800) is copied as
                    // is.
                    if ((long) width * height > (long) newWidth * (newWidth * 9)/16) {
                        LogUtil.controlledLog("NOX", "rotation: " + rotation + ", scale filter: " + scaleFilter);

                        // Re-encodes with libx264 at the ultrafast preset, copies the audio
                        // unchanged and writes straight to the medium path.
                        final String[] cmd = new String[] {"-i",inputPath,"-c:v","libx264","-preset","ultrafast","-vf",scaleFilter,"-c:a","copy",bigP};

                        //Compressing Video
                        try {
                            FFmpeg ffmpeg = FFmpeg.getInstance(Util.getAnyContext());
                            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

                                @Override
                                public void onStart() {
                                }

                                @Override
                                public void onFailure() {
                                    // Loading failed, so the original is copied as the medium file.
                                    copyOriginalToMedium(inputPath, bigP);
                                    // shareOriginal video, ffmpeg load failed
                                    try {
                                        // The DefaultException is thrown and caught immediately so
                                        // that it reaches ExceptionHandler as a reported exception
                                        // after the fallback copy is done.
                                        throw new DefaultException("Problem loading FFMpeg library");
                                    } catch (RuntimeException e) {
                                        ExceptionHandler.sendException(e);
                                    }
                                }

                                @Override
                                public void onSuccess() {
                                    try {
                                        // Encoding starts only after the binary has loaded. If a
                                        // command is already running, the exception is reported
                                        // and no medium file is written here.
                                        ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {

                                            @Override
                                            public void onStart() {}

                                            @Override
                                            public void onProgress(String message) {
                                                LogUtil.controlledLog("NOX", "ffmpeg log: " + message);
                                            }

                                            @Override
                                            public void onFailure(String message) {
                                                // Encoding failed, so the original is shared
                                                // instead.
                                                copyOriginalToMedium(inputPath, bigP);
                                            }

                                            @Override
                                            public void onSuccess(String message) {
                                            }

                                            @Override
                                            public void onFinish() {
                                            }
                                        });
                                    } catch (FFmpegCommandAlreadyRunningException e) {
                                        // Handle if FFmpeg is already running
                                        ExceptionHandler.sendException(e);
                                    }
                                }

                                @Override
                                public void onFinish() {
                                }
                            });
                        } catch (FFmpegNotSupportedException e) {
                            // Handle if FFmpeg is not supported by device
                            ExceptionHandler.sendException(e);
                            // On a device where FFmpeg is unsupported, the original is copied as
                            // the medium file.
                            copyOriginalToMedium(inputPath, bigP);
                        }
                    } else {
                        // Videos at or below 640x360 worth of pixels are not re-encoded; the copy
                        // below makes the medium file.
                        shareOriginal = true;
                    }

                    /*
                    If the video is not compressed, the original video is copied as the medium file
                     */
                    if (shareOriginal) {
                        // Creates the medium file if needed, then copies the original into it
                        // using a 4096-byte buffer.
                        try {
                            //we create the medium file
                            final File mediumFile = new File(bigP);
                            if (!mediumFile.exists()) {
                                mediumFile.createNewFile();
                            }
                            //we copy the video asset
                            final byte[] buffer = new byte[4096];
                            FileUtil.copyFile(new File(video.name), mediumFile, buffer);
                        } catch (IOException e) {
                            ExceptionHandler.sendException(e);
                        }
                    }
                }

                // we copy the video to the large file
                if (largeFileDontExists) {
                    // The large video is always an unscaled copy of the source.
                    FileBarrier.checkWriting(largeP);
                    FileBarrier.setWriting(largeP);

                    // we create the large file
                    final File largeFile = new File(largeP);

                    // we copy the video asset
                    try {
                        FileUtil.copyFile(videoAsset, largeFile,null);
                    } catch (IOException e) {
                        ExceptionHandler.sendException(e);
                    }
                    FileBarrier.finishedWriting(largeP);
                }
            }
        }

        // Logged after both branches, including when nothing needed to be created.
        LogUtil.controlledLog(getClass().getSimpleName(), "Finished ");
    }

    /**
     * Returns the richMedia path even when nothing was written to it. It returns null for an asset
     * that is neither a Photo nor a Video, or when an exception occurs before the path is set; a
     * GIF photo, for example, throws straight into the catch and yields null.
     */
    public File handleRichMediaResize(AssetInterface assetInterface) {

        File share = null;
        try {
            if (assetInterface instanceof Photo) {

                if (((Photo) assetInterface).mediaType(States.mediaType.gif)) {
                    throw new IllegalArgumentException(gifExceptionMessage);
                }
                String name = assetInterface.getName();
                // With no local name, the standard download path is used, and the full-size file
                // is downloaded there first when it is missing or empty.
                if (TextUtils.isEmpty(name)) {
                    name = FileUtil.getDownloadPath(assetInterface.getAssetId(), assetInterface.getUserId());

                    File checkExists = new File(name);
                    if (!checkExists.exists() || checkExists.length() <= 0L) {
                        AtomicReference<BaseImageView.size> sizeAtomicReference = new AtomicReference<>(BaseImageView.size.full);
                        String downloadLink = assetInterface.getRemoteDownload(BaseImageView.size.full, sizeAtomicReference);
                        new DownloadImageRunnable(assetInterface, BaseImageView.size.full, downloadLink, true).performDownload();
                    }
                }

                String path = FileUtil.getResizedBasePath(assetInterface) + "/richMedia." + (((Photo) assetInterface).mediaType(States.mediaType.gif) ? "gif" : "jpg");
                share = new File(path);

                FileBarrier.checkWriting(name);
                File photoAsset = new File(name);
                // A photo's richMedia file is rebuilt on every call while the source exists,
                // unlike the video branch, which skips an existing file.
                if (photoAsset.exists()) {
                    performResizeMedium(assetInterface, path, photoAsset, 4);
                }
            } else if (assetInterface instanceof Video) {
                String path = FileUtil.getResizedBasePath(assetInterface) + "/richMedia.mp4";
                String videoPath = assetInterface.getName();

                if (TextUtils.isEmpty(videoPath)) {
                    videoPath = FileUtil.getVideoDownloadPath(assetInterface.getAssetId(), assetInterface.getUserId());

                    File checkExists = new File(videoPath);
                    if (!checkExists.exists() || checkExists.length() <= 0L) {
                        AtomicReference<BaseImageView.size> sizeAtomicReference = new AtomicReference<>(BaseImageView.size.full);
                        String downloadLink = assetInterface.getRemoteDownload(BaseImageView.size.full, sizeAtomicReference);
                        new DownloadVideoRunnable(assetInterface, BaseImageView.size.full, downloadLink, true).performDownload();
                    }
                }

                share = new File(path);

                // A video is only processed when richMedia.mp4 is absent and the source is
                // non-empty.
                if (!share.exists()) {
                    FileBarrier.checkWriting(videoPath);
                    File videoAsset = new File(videoPath);
                    if (videoAsset.exists() && videoAsset.length() > 0L) {
                        performResizeMedium(assetInterface, path, videoAsset, 4);
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
        return share;
    }

    /**
     * Videos and GIFs are copied unchanged, with a 4096-byte buffer for videos and none for GIFs,
     * and finishedWriting runs even if the copy throws. Any other asset is cast to Photo and
     * rescaled. MODE is passed through to ImageResizeWorker.
     */
    public void performResizeMedium(AssetInterface assetInterface, String resizeTarget, File assetFile, int MODE) throws Exception {
        if (assetInterface instanceof Video || ((Photo) assetInterface).mediaType(States.mediaType.gif)) {
            FileBarrier.checkWriting(resizeTarget);
            FileBarrier.setWriting(resizeTarget);
            final byte[] buffer = assetInterface instanceof Video ? new byte[4096] : null;
            try {
                FileUtil.copyFile(assetFile, new File(resizeTarget), buffer);
            } finally {
                FileBarrier.finishedWriting(resizeTarget);
            }
        } else {
            Point imageMeasurements = FileUtil.getBitmapDimensions(assetFile.getAbsolutePath());

            // The ratio is height over width. For a 4000x3000 photo it is 0.75, giving 1e6/0.75 =
            // 1,333,333, whose square root is 1154.7. That rounds up to a width of 1155 and a
            // height of 867, and both become 1156x868 after the even adjustment.
            double ratio = ((float) imageMeasurements.y / imageMeasurements.x);

            // scale to about one megapixel, keeping the aspect ratio
            double largeMegaPixels = 1E06 / ratio;
            double exactWidth = Math.sqrt(largeMegaPixels);
            int largeWidth = (int) Math.ceil(exactWidth);
            int largeHeight = (int) Math.ceil(exactWidth * ratio);

            //we need even measurements
            if (largeWidth % 2 != 0) {
                largeWidth++;
            }

            if (largeHeight % 2 != 0) {
                largeHeight++;
            }

            //we create the resized image using fresco
            Context context = Util.getActivityRef() != null ? Util.getActivityRef().get() : null;
            // Height is passed before width here.
            ImageResizeWorker.getBitmapFromFrescoAndSave(context, assetInterface, largeHeight, largeWidth, MODE);
        }
    }

    /**
     * Used by the FFmpeg failure paths. It creates the target if needed, copies the source with a
     * 4096-byte buffer, and reports and swallows any IOException.
     */
    private void copyOriginalToMedium(String sourcePath, String mediumPath) {
        try {
            final File mediumFile = new File(mediumPath);
            if (!mediumFile.exists()) {
                mediumFile.createNewFile();
            }
            FileUtil.copyFile(new File(sourcePath), mediumFile, new byte[4096]);
        } catch (IOException e) {
            ExceptionHandler.sendException(e);
        }
    }
}
