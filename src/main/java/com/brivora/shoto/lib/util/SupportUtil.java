/*
 * Collects static Android helpers for sharing text, images and invitations through system intents,
 * for confirmation and progress dialogs around background deletion, merge and wallpaper tasks, for
 * SMS, and for view ids and positions. Deletion runs from a confirmation dialog into
 * deleteFiles_i, which removes files, MediaStore rows and Fresco cache entries off the UI thread,
 * then tells the caller and queues PhotoCreatorWorker. Image sharing runs saveToDisk first, which
 * can download an http image and add a watermark copy, and then maps the file to a MediaStore
 * content URI through getImageContentUri. The invite helpers open another app and post a toast two
 * seconds later. The only static mutable state is the view id counter.
 */
package com.brivora.shoto.lib.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.brivora.shoto.R;
import com.brivora.shoto.callback.OnCancelMargeDialog;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.FileHandlingCallback;
import com.brivora.shoto.lib.CustomApplication;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AssetsDeletedEvent;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.HighPriorityQueue;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.queues.executors.FullViewLoaderExecutor;
import com.brivora.shoto.threads.tasks.DeleteAlbumTask;
import com.brivora.shoto.threads.tasks.MergeAlbumTask;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.threads.workers.ImageResizeWorker;
import com.brivora.shoto.threads.workers.PhotoCreatorWorker;
import com.brivora.shoto.views.images.BaseImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class SupportUtil {

    /**
     * Returns the SDK level of the device the app is running on, so the checks below compare
     * against the running platform rather than the build target.
     */
    public static int getAPILevel() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * For Android Lollipop+
     */
    public static void setStatusBarColor(Activity activity, int color) {
        // Window.setStatusBarColor exists only from API 21, so on older devices the call is
        // skipped and the bar keeps its theme colour.
        if (getAPILevel() >= Build.VERSION_CODES.LOLLIPOP)
            activity.getWindow().setStatusBarColor(color);
    }

    /**
     * setBackground or setBackgroundDrawable handled here
     */
    public static void setBackground(View view, Drawable drawable) {
        // View.setBackground was added in API 16, so API 15 and below fall back to the deprecated
        // setBackgroundDrawable, which sets the same drawable.
        if (getAPILevel() > 15)
            view.setBackground(drawable);
        else
            view.setBackgroundDrawable(drawable);
    }

    public static void debugWebviews() {
        // WebView.setWebContentsDebuggingEnabled exists only from KitKat and applies to every
        // WebView in the app; older devices do nothing here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    /**
     * Builds a share message from the album's title and publish link, opens the system share
     * chooser with it, then also copies the same text to the clipboard. An album that is neither
     * an Album nor a TripGroupDecorator leaves the text empty, but the chooser and the clipboard
     * copy still happen.
     */
    public static void publicShareIntent(Context context, AlbumInterface album) {
        String sharableText = "";

        // generate an text popup message
        if (album instanceof Album) {
            // allow share text to be editable
            final DynamicLabel label = new DynamicLabel(
                    "string:album:share:message",
                    Util.getString(R.string.public_album_text),
                    new DynamicLabel.Context(
                            "name", album.getTitle(),
                            "link", Util.generatePublishUrl(album.generateCode())
                    )
            );
            // Both branches use the same label key and differ only in their fallback string,
            // public_album_text here and public_trip_text below.
            sharableText = label.getBody();

        } else if (album instanceof TripGroupDecorator) {
            // allow share text to be editable
            final DynamicLabel label = new DynamicLabel(
                    "string:album:share:message",
                    Util.getString(R.string.public_trip_text),
                    new DynamicLabel.Context(
                            "name", album.getTitle(),
                            "link", Util.generatePublishUrl(album.generateCode())
                    )
            );
            sharableText = label.getBody();
        }
        //perform share
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, sharableText);
        // The chooser title is read through the application context from CustomApplication, not
        // through the context passed in.
        context.startActivity(Intent.createChooser(sendIntent, CustomApplication.getContext().getResources().getString(R.string.envelope_share_title)));
        // Runs after startActivity returns, so the clipboard copy and its toast happen while the
        // chooser is opening, and the text stays on the clipboard even if the user backs out of
        // the chooser.
        copyToClipboard(context, sharableText);
    }

    /**
     * Opens a plain-text chooser and then queues a toast built from the invite label for two
     * seconds later. Any exception thrown while building or starting the intent is passed to
     * ExceptionHandler instead of reaching the caller.
     */
    public static void shareWithOtherApps(Context context, String sharableText) {
        try {
            Intent share_app = new Intent(Intent.ACTION_SEND);
            share_app.setType("text/plain");
            share_app.putExtra(Intent.EXTRA_TEXT, sharableText);
            // The chooser title is a literal here rather than a string resource, so it is shown
            // untranslated.
            context.startActivity(Intent.createChooser(share_app, "Share with"));
            // The delay is 2000 ms, and the toast is queued whether or not the user picks an app.
            ThreadUtil.postToUiThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    final DynamicLabel inviteToastLabel = new DynamicLabel("string:appinvite:back",
                            Util.getString(R.string.toast_invite_sms));
                    ToastUtil.makeLongToast(inviteToastLabel.getBody());
                }
            }, 2000);
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

    /**
     * Parses the text as a URI and opens it with ACTION_VIEW directly, with no chooser. The
     * follow-up toast reuses the toast_invite_sms fallback under its own label key.
     */
    public static void openInBrowser(Context context, String sharableText) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharableText));
            context.startActivity(browserIntent);
            ThreadUtil.postToUiThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    final DynamicLabel inviteToastLabel = new DynamicLabel("string:open_in_browser:back",
                            Util.getString(R.string.toast_invite_sms));
                    ToastUtil.makeLongToast(inviteToastLabel.getBody());
                }
            }, 2000);
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

    /**
     * Opens a chooser for an email with subject and body, then queues the same invite toast after
     * two seconds; failures are reported, not thrown.
     */
    public static void sendEmail(Context context, String bodyText, String subject) {
        try {
            Intent email = new Intent(Intent.ACTION_SEND);
            email.putExtra(Intent.EXTRA_SUBJECT, subject);
            email.putExtra(Intent.EXTRA_TEXT, bodyText);
            email.setType("text/plain");
            // This second setType replaces the text/plain set just above, so the intent is sent as
            // message/rfc822.
            email.setType("message/rfc822");

            context.startActivity(Intent.createChooser(email, "Send email"));
            ThreadUtil.postToUiThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    final DynamicLabel inviteToastLabel = new DynamicLabel("string:appinvite:back",
                            Util.getString(R.string.toast_invite_sms));
                    ToastUtil.makeLongToast(inviteToastLabel.getBody());
                }
            }, 2000);
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

    /**
     * Puts the text on the clipboard under the clip label "shoto". The confirmation toast is
     * posted to the UI thread, and any failure is reported through ExceptionHandler.
     */
    public static void copyToClipboard(Context context, String text) {
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("shoto", text);
            clipboard.setPrimaryClip(clip);

            ThreadUtil.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.makeLongToast(Util.getString(R.string.copied_to_clipboard));
                }
            });
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

    /**
     * Asks for confirmation in a dialog that back and outside taps cannot dismiss. Only Yes starts
     * deleteFiles_i; Cancel closes the dialog without calling refCallback.
     */
    public static void deleteFiles(final Context context, final Set<AssetInterface> assets, final FileHandlingCallback refCallback) {
        // show dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.shoto);
        builder.setMessage(R.string.delete_files_alert_message)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // alert=true makes the task show a progress dialog and dismiss it when
                        // done; the task is started before this confirmation dialog is cancelled.
                        deleteFiles_i(true, context, assets, refCallback);
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * Confirms album deletion the same way; Yes runs DeleteAlbumTask with the notifier on
     * FullViewLoaderExecutor, and No just closes the dialog.
     */
    public static void deleteAlbums(final Context context, final SetNotifier<Object> notifier) {
        // show dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.shoto);
        builder.setMessage(R.string.delete_album_alert_message)
                .setCancelable(false)
                .setNegativeButton(R.string.no, (dialog, which) ->
                        dialog.cancel()
                )
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    // delete albums
                    (new DeleteAlbumTask(context, notifier)).executeOnExecutor(FullViewLoaderExecutor.getExecutor());
                    dialog.cancel();
                });
        builder.create().show();
    }

    /**
     * Confirms a merge of the given objects into a new album with this title and folder name; Yes
     * runs MergeAlbumTask on FullViewLoaderExecutor.
     */
    public static void mergeAlbums(final Context context, final ArrayList<Object> objects, final String newAlbumTitle, final String folderName, final SetNotifier<Object> notifier,
                                   final Object target, final OnCancelMargeDialog dialog) {
        // show dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.shoto);
        builder.setMessage(R.string.merge_album_alert_message)
                .setCancelable(false)
                .setNegativeButton(R.string.no, (dialog1, which) -> {
                    dialog1.cancel();
                    // The lambda parameter is named dialog1 so that dialog here still refers to
                    // the OnCancelMargeDialog passed in, which is told of the cancel only on No.
                    dialog.onMergeDialogCancel();
                })
                .setPositiveButton(R.string.yes, (dialog2, which) -> {
                    // merge albums
                    (new MergeAlbumTask(context, objects, newAlbumTitle, folderName, notifier, target)).executeOnExecutor(FullViewLoaderExecutor.getExecutor());
                    dialog2.cancel();
                });
        builder.create().show();
    }

    /**
     * Runs deletion on DialogLoaderExecutor. For each asset it deletes the named file, its
     * MediaStore row and two Fresco cache entries, calls cleanDelete and posts an
     * AssetsDeletedEvent. Afterwards it dismisses the progress dialog, calls refCallback, queues
     * PhotoCreatorWorker and, if any file failed, shows an error alert. The alert flag controls
     * only the progress dialog. ref is iterated in the background, so callers should not change
     * the set while the task runs.
     */
    public static void deleteFiles_i(final boolean alert, final Context context,
                                     final Set<AssetInterface> ref, final FileHandlingCallback refCallback) {
        // make a task
        new VoidTask() {
            // Created only when alert is true, and onPostExecute dismisses it under the same
            // check.
            ProgressDialog progressDialog;
            // Set in doInBackground and read in onPostExecute; true when at least one named file
            // was missing or could not be deleted.
            boolean error;
            // Gathers the album id of each processed asset; repeated ids collapse in the set.
            Set<String> albumIds = new HashSet<>();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // show a dialog
                if (alert) {
                    progressDialog = createProgressDialog(context, Util.getString(R.string.deleting_files));
                }
            }

            @Override
            protected Void doInBackground(Void... params) {

                // Reset at the start so each run reports only its own failures.
                error = false;

                //invalidation
                ImagePipeline imagePipeline = Fresco.getImagePipeline();

                // deletes these files
                for (AssetInterface asset :
                        ref) {
                    // Assets with an empty name skip the file step but still go through the media
                    // database, cache, cleanDelete and event steps below.
                    if (!TextUtils.isEmpty(asset.getName())) {
                        File n = new File(asset.getName());
                        if (n.exists()) {
                            if (n.delete()) {
                                LogUtil.controlledLog("SupportUtil", "Deleted file : " + asset.getName());
                            } else {
                                error = true;
                                LogUtil.controlledLog("SupportUtil", "Unable to delete file : " + asset.getName());
                            }
                        } else {
                            // A file that no longer exists also counts as an error, so deleting an
                            // asset whose file is already gone ends with the error alert.
                            error = true;
                            LogUtil.controlledLog("SupportUtil", "Unable to delete file : " + asset.getName());
                        }
                    }

                    // add album id; for which album has change
                    albumIds.add(asset.getAlbumId());

                    // delete assets from media database
                    deleteFromMediaDB(context, asset.getName(), asset instanceof Video);

                    //Fresco cache
                    if (imagePipeline != null) {
                        // Both the thumbnail and the medium URL are evicted, so neither size of
                        // the deleted asset is served from Fresco's cache afterwards.
                        imagePipeline.evictFromCache(Uri.parse(BaseImageView.getAssetUrl(asset, BaseImageView.size.thumbnail)));
                        imagePipeline.evictFromCache(Uri.parse(BaseImageView.getAssetUrl(asset, BaseImageView.size.medium)));
                    }

                    // Called after the file, media and cache steps; what it removes depends on the
                    // asset's own implementation.
                    asset.cleanDelete();

                    //Post event to bus
                    EventBus.getDefault().post(new AssetsDeletedEvent(asset));
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // remove dialog
                if (alert) {
                    progressDialog.dismiss();
                }

                if (refCallback != null) {
                    // Runs before the photo creator is queued and before any error alert, and it
                    // runs even when some files failed to delete.
                    refCallback.onFilesDeleted();
                }

                //enqueue photo creator task of queue
                HighPriorityQueue.getInstance().enqueueTask(new PhotoCreatorWorker());

                // handle error
                if (error) {
                    // cancelable=false means the alert shows only an OK button.
                    showAlertDialog(context, Util.getString(R.string.delete_files_error_message), false);
                }
            }
        }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    /**
     * delete an assets from media database
     */
    public static void deleteFromMediaDB(Context context, String path, boolean video) {
        // Finds the MediaStore row whose DATA column equals the exact path and deletes it by id;
        // only the first match is removed. An empty path returns without touching the database,
        // and failures are reported instead of thrown.
        try {
            if (TextUtils.isEmpty(path))
                return;
            String where = MediaStore.Images.Media.DATA + "=?";
            String[] selectionArgs = new String[]{path};
            Cursor cursor;

            String[] projection = {MediaStore.Images.Media._ID};

            // Both URIs default to the images table; the video flag switches both to the video
            // table.
            Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Uri deleteUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            if (video) {
                queryUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                deleteUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            }
            ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(queryUri, projection, where, selectionArgs, null);
            try {
                if (cursor.moveToFirst()) {

                    // The images _ID constant also works for the video table, since both use the
                    // same "_id" column name.
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));

                    // Remove entry from media DB
                    contentResolver.delete(ContentUris.withAppendedId(deleteUri, id), null, null);
                }
            } finally {
                // Closed in finally so the cursor is released even if the delete throws.
                cursor.close();
            }

        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }


    /**
     * Asks the media scanner to rescan the external storage root. On API 14 and up this uses
     * MediaScannerConnection with a callback that only logs; below that it broadcasts
     * ACTION_MEDIA_MOUNTED for the root.
     */
    public static void callMediaScanBroadcast(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            MediaScannerConnection.scanFile(context,
                    new String[]{Environment.getExternalStorageDirectory().toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            LogUtil.controlledLog("ExternalStorage",
                                    "Scanned " + path + ":");
                            LogUtil.controlledLog("ExternalStorage", "-> uri=" + uri);

                        }
                    });
        } else {
            context.sendBroadcast(new Intent(
                    Intent.ACTION_MEDIA_MOUNTED,
                    Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }
    }

    /**
     * Sets a user-owned or downloadable, non-GIF photo as the wallpaper. It loads the medium-size
     * image on DialogLoaderExecutor behind a progress dialog, then shows a success or failure
     * toast.
     */
    public static void setAsWallpaper(final Context context, final AssetInterface asset) {
        new VoidTask() {
            ProgressDialog progressDialog;
            boolean error;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = createProgressDialog(context, Util.getString(R.string.setting_wallpaper));
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Starts as true so every early exit counts as failure, whether the asset is
                // unsuitable, the bitmap is null or an IOException is thrown; only a finished
                // setBitmap clears it.
                error = true;
                if (asset != null && asset instanceof Photo && (asset.isUsers() || asset.isDownloadable()) &&
                        !(((Photo) asset).mediaType(States.mediaType.gif))) {
                    // set image as a wallpaper
                    WallpaperManager wallpapermanager = WallpaperManager.getInstance(context);

                    try {
                        String imageUrl = asset.getUrl(BaseImageView.size.medium);
                        Bitmap scaledBitmap = ImageResizeWorker.getBitmap(context, imageUrl);
                        if (scaledBitmap == null)
                            return null;
                        // The wallpaper gets a mutable copy, and the loaded bitmap is recycled
                        // only after setBitmap has returned.
                        Bitmap mutableBitmap = scaledBitmap.copy(scaledBitmap.getConfig(), true);
                        wallpapermanager.setBitmap(mutableBitmap);
                        scaledBitmap.recycle();
                        //Invalidation
                        Fresco.getImagePipeline().evictFromCache(Uri.parse(imageUrl));
                        error = false;
                    } catch (IOException ignored) {
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The dialog is always created in onPreExecute, so it is dismissed here without a
                // check.
                progressDialog.dismiss();
                if (error) {
                    ToastUtil.makeShortToast(Util.getString(R.string.wallpaper_set_error));
                } else {
                    ToastUtil.makeShortToast(Util.getString(R.string.wallpaper_set_success));
                }
            }
        }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    /**
     * Shows an indeterminate spinner at once that back cannot cancel, so the caller must dismiss
     * the returned dialog itself; both tasks above create it in onPreExecute and dismiss it in
     * onPostExecute.
     */
    public static ProgressDialog createProgressDialog(Context context, String message) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
        return progressDialog;
    }

    /**
     * A null message shows nothing. The dialog can never be dismissed by back or an outside tap;
     * cancelable only adds a Cancel button beside OK, and both buttons just close it.
     */
    public static void showAlertDialog(Context context, String message, boolean cancelable) {
        if (message == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.shoto);
        builder.setMessage(message)
                .setCancelable(false);
        if (cancelable) {
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        }
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * Joins the numbers with commas into one smsto: URI, so {"a","b","c"} becomes "smsto:a,b,c",
     * and opens the messaging app with the body filled in; the user still sends it there. An empty
     * array does nothing, and exceptions, including a null array, are reported.
     */
    public static void sendSMS(Context context, String message, String[] numbers) {
        try {
            if (numbers.length > 0) {
                String numbersInAString = numbers[0];
                for (int i = 1; i < numbers.length; i++) {
                    numbersInAString = numbersInAString + "," + numbers[i];
                }
                Uri uri = Uri.parse("smsto:" + numbersInAString);
                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                smsIntent.setData(uri);
                smsIntent.putExtra("sms_body", message);
                // The exit_on_sent extra is added only below API 18.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    smsIntent.putExtra("exit_on_sent", true);
                }
                context.startActivity(smsIntent);

                ThreadUtil.postToUiThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final DynamicLabel inviteToastLabel = new DynamicLabel("string:appinvite:back",
                                Util.getString(R.string.toast_invite_sms));
                        ToastUtil.makeLongToast(inviteToastLabel.getBody());
                    }
                }, 2000);
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

    /**
     * Posts to the UI thread, records the message count for the album in analytics, then opens the
     * compose screen through the array overload.
     */
    public static void sendSMS(final Context context, final String smsText,
                               final String[] phoneNumber, final Album album) {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                AnalyticsLib.smsGenerated(album, phoneNumber.length);
                sendSMS(context, smsText, phoneNumber);
            }
        });
    }

    public static void sendSMS(final Context context, final String smsText,
                               final String[] phoneNumber, final Trip trip) {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                // Same as the album overload, with the trip passed to analytics.
                AnalyticsLib.smsGenerated(trip, phoneNumber.length);
                sendSMS(context, smsText, phoneNumber);
            }
        });
    }

    /**
     * View#generateViewId() requires minimum API Level 17
     */
    static AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Below API 17, View.generateViewId is unavailable, so a compare-and-set loop on the shared
     * counter stands in: read the value, compute the next one and retry if another thread changed
     * it first. Ids run from 1 to 0x00FFFFFF and then wrap to 1, so 0 is never returned; a counter
     * at 0x00FFFFFF returns that value and stores 1.
     */
    public static int generateViewId() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            for (; ; ) {
                final int result = sNextGeneratedId.get();
                int newValue = result + 1;
                if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
                if (sNextGeneratedId.compareAndSet(result, newValue)) {
                    return result;
                }
            }
        } else {
            return View.generateViewId();
        }

    }

    private static Intent createShareIntent(String filePath) {
        Uri uri = null;
        String authority = CustomApplication.getContext().getPackageName() + ".fileprovider";
        if (filePath.startsWith("content://")) {
            uri = Uri.parse(filePath);
        } else {
            File file = new File(filePath.replace("file:///", ""));
            uri = FileProvider.getUriForFile(CustomApplication.getContext(), authority, file);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setData(uri);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);

        return intent;
    }

    /**
     * Finds the activities that accept the image share intent and builds one copy targeted at each
     * package except this app. The first copy becomes the chooser's main intent and the rest go in
     * EXTRA_INITIAL_INTENTS. Returns null when nothing resolves or only this app does; the caller
     * starts the returned intent.
     */
    public static Intent shareExcludingApp(final Context context, String filePath) {
        List<ResolveInfo> resInfo;
        List<Intent> targetedShareIntents = new ArrayList<>();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        resInfo = context.getPackageManager().queryIntentActivities(createShareIntent(filePath), 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo resolveInfo : resInfo) {
                // A fresh intent per target is needed because setPackage changes the intent it is
                // called on.
                final Intent targetedShareIntent = createShareIntent(filePath);

                if (resolveInfo.activityInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
                    // skip shoto
                } else {
                    targetedShareIntent.setPackage(resolveInfo.activityInfo.packageName);
                    targetedShareIntents.add(targetedShareIntent);
                }
            }
            if (targetedShareIntents.isEmpty())
                return null;
            // remove(0) takes the first target out of the list so it is not also listed among the
            // initial intents.
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));

            return chooserIntent;
        }
        return null;
    }

    public static void shareImage(final Context context, String filePath, boolean isImage, boolean isWatermarkEnabled) {
        // Passes null text and an empty action, so the full chooser is shown.
        shareImage(context, filePath, isImage, null, isWatermarkEnabled, "");
    }

    /**
     * Share image to other apps
     */
    public static void shareImage(final Context context, String filePath, boolean isImage, String sharableText, boolean isWatermarkEnabled, String action) {
        try {
            Uri uri = null;
            // isImage is passed as saveToDisk's isExternalImage, so only image shares can go
            // through its download step.
            filePath = saveToDisk(context, filePath, isImage, isWatermarkEnabled);
            String authority = context.getPackageName() + ".fileprovider";
            if (!TextUtils.isEmpty(filePath)) {
                if (filePath.startsWith("content://")) {
                    uri = Uri.parse(filePath);
                } else {
                    File file = new File(filePath.replace("file:///", ""));
                    uri = FileProvider.getUriForFile(context, authority, file);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                }else {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                }
                intent.setData(uri);
                if (isImage)
                    intent.setType("image/*");
                else
                    intent.setType("video/*");
                if (!TextUtils.isEmpty(sharableText)) {
                    intent.putExtra(Intent.EXTRA_TEXT, sharableText);
                }
                intent.putExtra(Intent.EXTRA_STREAM, uri);

                // Here action holds a package name, as passed to setPackage.
                if (action != null && !action.isEmpty()) {
                    intent.setPackage(action);
                    context.startActivity(intent);
                } else
                    context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_via)));
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

    /**
     * Returns a path or content URI string ready to share. Stage one runs only for http URLs with
     * isExternalImage set: it reuses or downloads the image into ExternalShare/Shoto as a JPEG.
     * Stage two runs when watermark is set and writes a watermarked copy into the Watermarked
     * subfolder. Where possible, the saved file is turned into a MediaStore content URI.
     */
    public static String saveToDisk(Context context, String imageUrl, boolean isExternalImage, boolean watermark) {
        String savedPath = "";

        try {
            //fetch localpath for external image
            if (isExternalImage) {

                //new path
                String fileName = "";
                // With isExternalImage set but a non-http input, imageUrl is left unchanged for
                // the watermark stage.
                if (imageUrl.startsWith("http")) {
                    //fetch file name
                    URL url = new URL(imageUrl);
                    String path = url.getPath();
                    // Keeps the last path segment up to its first dot and then adds ".jpg"; for
                    // ".../photos/beach.png" this gives "beach" and then "beach.jpg".
                    fileName = path.split("/")[path.split("/").length - 1].split("\\.")[0];
                    if (!fileName.endsWith(".jpg")) {
                        fileName = fileName + ".jpg";
                    }

                    //base path
                    String savePath = FileUtil.getBasePath() + "/ExternalShare/Shoto/";
                    FileUtil.createNoMedia(savePath);
                    String imagePath = savePath + fileName;
                    // savedPath is set before any download, so the fallback returns below refer to
                    // this file.
                    savedPath = imagePath;

                    //check if file already exists
                    if (new File(imagePath).exists()) {
                        // An existing file is reused by name, so two URLs whose last segments give
                        // the same file name share one saved copy.
                        Uri fileUri = getImageContentUri(context, new File(savedPath));
                        if (fileUri != null) {
                            imageUrl = fileUri.toString();
                        } else {
                            imageUrl = imagePath;
                        }
                    } //save file to disk
                    else {
                        Bitmap externalImageBitmap = ImageResizeWorker.getBitmap(context, imageUrl);
                        if (externalImageBitmap != null) {
                            //ensure the parent directory exists
                            File saveFile = new File(imagePath);
                            if (saveFile.getParentFile() != null)
                                saveFile.getParentFile().mkdirs();

                            //save file to disk
                            FileOutputStream fileOutputStream = new FileOutputStream(imagePath);
                            // 90 is the JPEG quality.
                            externalImageBitmap.compress(Bitmap.CompressFormat.JPEG, 90 /*ignored for PNG*/, fileOutputStream);
                            fileOutputStream.close();

                            // the file is saved; fall back to its path if the media lookup fails
                            try {
                                Uri fileUri = getImageContentUri(context, new File(savedPath));
                                if (fileUri != null) {
                                    imageUrl = fileUri.toString();
                                } else
                                    imageUrl = savedPath;
                            } catch (Exception e) {
                                ExceptionHandler.sendException(e);
                                // Returning here exits the whole method, so the watermark stage is
                                // skipped and the plain file path is shared.
                                return savedPath;
                            }
                        } else {
                            // image could not be fetched
                            imageUrl = "";
                        }
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
            // Any failure in stage one returns an empty string, so nothing is shared.
            return "";
        }

        try {
            //apply watermark
            if (watermark) {
                //fetch file name
                String fileName = "";

                // imageUrl may already be a content URI, whose last segment is the MediaStore id;
                // ".../images/media/42" becomes "42.jpg".
                String name = new File(imageUrl).getName();
                if (name.endsWith(".jpg")) {
                    fileName = name;
                } else {
                    fileName = name + ".jpg";
                }

                //base path
                String savePath = FileUtil.getBasePath() + "/ExternalShare/Shoto/Watermarked/";
                FileUtil.createNoMedia(savePath);
                String imagePath = savePath + fileName;
                savedPath = imagePath;

                //check if file already exists
                if (new File(imagePath).exists()) {
                    // An existing watermarked copy is reused without redrawing and returned as its
                    // content URI when the lookup succeeds.
                    Uri fileUri = getImageContentUri(context, new File(savedPath));
                    if (fileUri != null) {
                        imageUrl = fileUri.toString();
                    }

                    return imageUrl;
                }

                //save file to disk
                Bitmap watermarkImageBitmap = addWatermark(context, Uri.parse(imageUrl));
                if (watermarkImageBitmap != null) {
                    //ensure the parent directory exists
                    File saveFile = new File(imagePath);
                    if (saveFile.getParentFile() != null)
                        saveFile.getParentFile().mkdirs();

                    //save file to disk
                    FileOutputStream fileOutputStream = new FileOutputStream(imagePath);
                    watermarkImageBitmap.compress(Bitmap.CompressFormat.JPEG, 90 /*ignored for PNG*/, fileOutputStream);
                    fileOutputStream.close();

                    // the file is saved; fall back to its path if the media lookup fails
                    try {
                        Uri fileUri = getImageContentUri(context, new File(savedPath));
                        if (fileUri != null) {
                            imageUrl = fileUri.toString();
                        } else
                            imageUrl = savedPath;
                    } catch (Exception e) {
                        ExceptionHandler.sendException(e);
                        return savedPath;
                    }
                } else
                    return imageUrl;
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
            // Watermark failures fall back to the image without a watermark rather than to an
            // empty string.
            return imageUrl;
        }

        return imageUrl;
    }

    /**
     * Decodes the source image, draws it into a new bitmap of the same size and config, and draws
     * the watermark drawable at half size in the bottom-left corner. Content URIs are opened
     * through the ContentResolver and other URIs by their path as a file. Returns null when the
     * source cannot be decoded.
     */
    private static Bitmap addWatermark(Context context, Uri imageFileUri) throws FileNotFoundException {
        InputStream is;
        if (URLUtil.isHttpUrl(imageFileUri.getPath()) ||
                URLUtil.isHttpsUrl(imageFileUri.getPath()) ||
                ContentResolver.SCHEME_CONTENT.equals(imageFileUri.getScheme())) {
            is = context.getContentResolver().openInputStream(imageFileUri);
        } else {
            is = new FileInputStream(imageFileUri.getPath());
        }

        Bitmap bm;
        try {
            bm = BitmapFactory.decodeStream(is);
        } finally {
            try {
                // The stream is closed even if decoding throws.
                is.close();
            } catch (IOException ignored) {
            }
        }
        Bitmap watermarkimage = null;
        if (bm != null) {
            int w = bm.getWidth(), h = bm.getHeight();

            watermarkimage = Bitmap.createBitmap(w, h, bm.getConfig());
            Canvas canvas = new Canvas(watermarkimage);
            canvas.drawBitmap(bm, 0, 0, null);

            BitmapFactory.Options opts = new BitmapFactory.Options();
            // With inScaled false, the watermark is loaded at its stored pixel size with no
            // density scaling.
            opts.inScaled = false;
            opts.inDensity = bm.getDensity();
            Bitmap watermark = BitmapFactory.decodeResource(context.getResources(), R.drawable.watermark, opts);
            //resize watermark to half
            watermark = Bitmap.createScaledBitmap(watermark, watermark.getWidth()/2, watermark.getHeight()/2, true);

            // Drawing at x 0 and y equal to the height minus the watermark height puts it in the
            // bottom-left corner; for a 1000 px tall photo and a 120 px watermark it starts at y
            // 880.
            canvas.drawBitmap(watermark, 0, h - watermark.getHeight(), null);
        }
        return watermarkimage;
    }

    /**
     * Looks up the images table by the file's exact absolute path and returns the URI of the
     * matching id. If there is no row and the file exists, it inserts one with the path, name and
     * image/jpeg type and returns the new URI. Returns null when there is no row and no file.
     */
    public static Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            // The id is read with getInt, so it is narrowed to an int before being appended to the
            // URI.
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
        } else {
            if (cursor != null)
                cursor.close();
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                values.put(MediaStore.Images.Media.TITLE, imageFile.getName());
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    public static boolean isSIMAvailable() {
        // only a ready SIM counts as available
        boolean isSIMAvailable = false;
        int simState = ((TelephonyManager) CustomApplication.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE)).getSimState();
        // States not listed here, such as NOT_READY, fall through and leave the result false.
        switch (simState) {
            case TelephonyManager.SIM_STATE_ABSENT:
                isSIMAvailable = false;
                break;
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                isSIMAvailable = false;
                break;
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                isSIMAvailable = false;
                break;
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                isSIMAvailable = false;
                break;
            case TelephonyManager.SIM_STATE_READY:
                isSIMAvailable = true;
                break;
            case TelephonyManager.SIM_STATE_UNKNOWN:
                isSIMAvailable = false;
                break;
        }

        return isSIMAvailable;
    }

    /**
     * Sends without any UI and returns silently when no SIM is ready. Both PendingIntents use
     * request code 0 and are told apart by action. A new receiver pair is registered on each call,
     * and each receiver unregisters itself after its first result.
     * Results are only logged, and a toast is shown just for no service or radio off.
     */
    public static void sendSMSInternally(String phonenumber, String message) {
        if (!isSIMAvailable())
            return;

        Context ctx = CustomApplication.getContext();
        String SENT = "SMS_SENT";
        String DELIVERED = "SMS_DELIVERED";

        // Both PendingIntents use flags 0, so a call made while a matching one already exists gets
        // that existing PendingIntent back.
        PendingIntent sentPI = PendingIntent.getBroadcast(ctx, 0,
                new Intent(SENT), 0);

        PendingIntent deliveredPI = PendingIntent.getBroadcast(ctx, 0,
                new Intent(DELIVERED), 0);

        //---when the SMS has been sent---
        ctx.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent receivedIntent) {
                // Unregisters through ctx, the application context the receiver was registered on,
                // not through the context passed to onReceive.
                ctx.unregisterReceiver(this);
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        LogUtil.controlledLog("NOX", "SMS sent");
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        LogUtil.controlledLog("NOX", "Generic failure");
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        LogUtil.controlledLog("NOX", "No service");
                        ToastUtil.makeShortToast(Util.getString(R.string.sms_no_service_error));
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        LogUtil.controlledLog("NOX", "Null PDU");
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        LogUtil.controlledLog("NOX", "Radio off");
                        ToastUtil.makeShortToast(Util.getString(R.string.sms_no_service_error));
                        break;
                }
            }
        }, new IntentFilter(SENT));

        //---when the SMS has been delivered---
        ctx.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent receivedIntent) {
                ctx.unregisterReceiver(this);
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        LogUtil.controlledLog("NOX", "SMS delivered");
                        break;
                    case Activity.RESULT_CANCELED:
                        LogUtil.controlledLog("NOX", "SMS not delivered");
                        break;
                }
            }
        }, new IntentFilter(DELIVERED));

        // Sends a single message through the default SmsManager with the default service centre;
        // this needs the SEND_SMS permission.
        SmsManager sms = SmsManager.getDefault();
        sms.sendTextMessage(phonenumber, null, message, sentPI, deliveredPI);
    }

    /**
     * Adds getLeft values up the parent chain until the parent is the root view; a view at 10
     * inside a parent at 30 that sits directly under the root returns 40. Each parent up to the
     * root must be a View for the cast to hold.
     */
    public static int getRelativeLeft(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getLeft();
        else
            return myView.getLeft() + getRelativeLeft((View) myView.getParent());
    }

    /**
     * Same walk as getRelativeLeft, adding getTop values.
     */
    public static int getRelativeTop(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getTop();
        else
            return myView.getTop() + getRelativeTop((View) myView.getParent());
    }

    /**
     * Reads screen coordinates; index 1 of the array is y.
     */
    public static int getAbsoluteTop(View myView) {
        int[] location = new int[2];
        myView.getLocationOnScreen(location);
        return location[1];
    }

    /**
     * Index 0 of the screen location array is x.
     */
    public static int getAbsoluteLeft(View myView) {
        int[] location = new int[2];
        myView.getLocationOnScreen(location);
        return location[0];
    }

    /**
     * Sends text directly to one package with no chooser. FLAG_ACTIVITY_NEW_TASK is needed because
     * the context from getAnyContext may not be an activity. Failures, such as the package not
     * being installed, are reported through ExceptionHandler.
     */
    public static void shareTextToAnyApp(String packageName, String text) {
        try {
            Context context = Util.getAnyContext();
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            sendIntent.setPackage(packageName);
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(sendIntent);
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }
}
