/*
 * Offers download choices for either an album or an envelope; each constructor sets one source and
 * leaves the other null. setupOptions builds two options, download all and pick photos, with
 * labels from DynamicLabel keys and string resources, then lets ContextMenuDialog turn them into
 * buttons. Download all starts a background download, asking for confirmation first when an
 * envelope has 20 or more photos. Pick photos opens the photo dialog matching the source type.
 */
package com.brivora.shoto.views.dialogs.contextual;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.View;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.tasks.DownloadEnvelopeTask;
import com.brivora.shoto.threads.tasks.DownloadTask;
import com.brivora.shoto.views.dialogs.photos.DownloadAlbumPhotoDialog;
import com.brivora.shoto.views.dialogs.photos.DownloadEventPhotoDialog;
import com.brivora.shoto.views.dialogs.photos.DownloadTripPhotoDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DownloadMenuDialog extends ContextMenuDialog {

    AlbumInterface album;
    Envelope envelope;
    WeakReference<Context> context;

    public DownloadMenuDialog(Context context, AlbumInterface album) {
        // The null list is replaced in setupOptions before any buttons are built.
        super(context, null);
        this.album = album;
        this.context = new WeakReference<>(context);
    }

    public DownloadMenuDialog(Context context, Envelope envelope) {
        super(context, null);
        this.envelope = envelope;
        this.context = new WeakReference<>(context);
    }

    @Override
    protected void setupOptions() {
        {
            // A new list each time means the menu always holds exactly these two options.
            options = new ArrayList<>();
            // Tracked each time the options are built, which happens when the dialog is created.
            AnalyticsLib.track("Opened download photo dialog");
            //download all option
            options.add(new Pair<>(new DynamicLabel("label:download:album:options_menu:all", Util.getString(R.string.album_download_context_all)).getBody(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The menu closes before the download or confirmation alert starts, so
                            // the alert uses the stored context rather than this dialog.
                            dismiss();
                            // The envelope path runs only when there is no album and an envelope
                            // is set; otherwise the album is downloaded.
                            if (album == null && envelope != null) {
                                // Large envelopes need confirmation: 25 photo ids shows the alert,
                                // 19 starts the download at once.
                                if (envelope.getPhotoIds().length() >= 20) {
                                    new AlertDialog.Builder(context.get())
                                            .setMessage(new DynamicLabel("label:download:event:options_menu:all:alert:text", Util.getString(R.string.envelope_download_alert_text)).getBody())
                                            .setPositiveButton(Util.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    new DownloadEnvelopeTask(envelope, true).executeOnExecutor(AsyncTaskExecutor.getExecutor());
                                                    dialog.dismiss();
                                                }
                                            })
                                            .setNegativeButton(Util.getString(R.string.no), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .create()
                                            .show();
                                } else {
                                    new DownloadEnvelopeTask(envelope, true).executeOnExecutor(AsyncTaskExecutor.getExecutor());
                                }
                            } else {
                                new DownloadTask(album, true).executeOnExecutor(AsyncTaskExecutor.getExecutor());
                            }
                        }
                    }));
            //download selected option
            options.add(new Pair<>(new DynamicLabel("label:download:album:options_menu:select", Util.getString(R.string.album_download_context_select)).getBody(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Chosen by source type: an envelope, an Album or a TripGroupDecorator
                            // each get their own picker; any other album type opens nothing but
                            // still closes the menu.
                            if (album == null && envelope != null) {
                                new DownloadEventPhotoDialog(envelope, getContext()).slideUp();
                            } else if (album instanceof Album) {
                                new DownloadAlbumPhotoDialog(album, getContext()).slideUp();
                            } else if (album instanceof TripGroupDecorator) {
                                new DownloadTripPhotoDialog((TripGroupDecorator) album, getContext()).slideUp();
                            }
                            dismiss();
                        }
                    }));
        }
        // The parent turns the two pairs into buttons, download all first and pick photos second.
        super.setupOptions();
    }
}
