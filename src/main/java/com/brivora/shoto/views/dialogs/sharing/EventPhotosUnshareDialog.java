/*
 * A dialog that lists the current user's photos and videos in one envelope, all preselected, so
 * the user can choose which ones to unshare. getData loads the matching rows on a background
 * executor, groups them by album id, sorts them and loads their albums. It then hands everything
 * to the adapter on the UI thread and shows the count on the button. Each selection change goes
 * through dataChanged. nextScreen starts EnvelopeUnshareTask, and the dialog closes when an
 * EnvelopeUpdatedEvent for this envelope arrives.
 */
package com.brivora.shoto.views.dialogs.sharing;

import android.content.Context;
import android.os.Bundle;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.interfaces.ListDataChangedInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.controllers.ShareController;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.EnvelopeUpdatedEvent;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Envelope;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.queues.executors.ListAdapterExecutor;
import com.brivora.shoto.threads.tasks.EnvelopeUnshareTask;
import com.brivora.shoto.threads.tasks.VoidTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class EventPhotosUnshareDialog extends PublicShareTripDialog implements ListDataChangedInterface {

    Envelope envelope;

    public EventPhotosUnshareDialog(Context context, Envelope envelope) {
        super(new ShareController(null), context);
        this.envelope = envelope;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onEvent below receives EnvelopeUpdatedEvent only through this registration.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void setText() {
        String button_title = Util.getString(R.string.edit_event_button_title);
        // Until data loads, the button shows the plain title with no count.
        spinnerButton.setText(
                button_title.toUpperCase().toString()
        );
        spinnerButton.setTextColor(Util.getColor(R.color.white));
        spinnerButton.setTextSize(15);

        // Title and help text come from DynamicLabel keys, with local string resources as the
        // second argument.
        title.setText(
                new DynamicLabel("label:edit:remove:photos:envelope:title",
                        Util.getString(R.string.edit_event_title)
                ).getBody().toUpperCase().toString());

        shareTitle.setText(
                new DynamicLabel("label:edit:remove:photos:envelope:help_text",
                        Util.getString(R.string.edit_event_select_photos_messages).toUpperCase()
                ).getBody());
    }

    @Override
    protected void getData() {
        new VoidTask() {
            @Override
            protected Void doInBackground(Void... params) {
                // Leaves before any shared collection is reset if the task was cancelled first.
                if (isCancelled()) return null;

                // Resets the collections shared with onPostExecute, so each load starts from an
                // empty state.
                assetsHash = new HashArrayList<>();
                selectedAssets.clear();
                assets = new ArrayList<>();
                assets.clear();

                List<AssetInterface> assetsTmp = new ArrayList<>();
                Set<String> photoIds = envelope.getPhotoIdList();
                Set<String> videoIds = envelope.getVideoIdList();

                // Keeps only rows owned by the current user. For example, if the envelope lists
                // photos p1 and p2 but only p1 has this user's id, only p1 loads.
                List<Photo> photos = ModelUtil.searchIn(Photo.class, "PhotoId",
                        "UserId = '" + Constants.user_id() + "'",
                        new ModelUtil.ParamsList(photoIds));
                List<Video> videos = ModelUtil.searchIn(Video.class, "VideoId",
                        "UserId = '" + Constants.user_id() + "'",
                        new ModelUtil.ParamsList(videoIds));

                assetsTmp.addAll(photos);
                assetsTmp.addAll(videos);

                for (AssetInterface asset : assetsTmp) {
                    // Groups the assets by album id for the adapter, and keeps a flat list in
                    // assets.
                    assetsHash.put(asset.getAlbumId(), asset);
                    assets.add(asset);
                }

                // Every loaded asset starts out selected.
                selectedAssets.addAll(assets);

                sortPhotos(assetsHash);
                // A second cancellation check, just before the album query.
                if (isCancelled()) return null;

                // Only albums whose ids hold at least one loaded asset are fetched.
                albums = Album.sortedAlbums(ModelUtil.searchIn(Album.class, "AlbumId",
                        new ModelUtil.ParamsList(
                                assetsHash.keySet())
                        )
                );

                allPhotosSelected = true;
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                centeredLoadingScreen.stopLoading();
                // Hands the data to the adapter. From this point, changes to selectedAssets call
                // dataChanged.
                getAdapter().setData(albums, assetsHash, selectedAssets);
                selectedAssets.setCallback(EventPhotosUnshareDialog.this);

                // With nothing loaded, shows the no-photo dialog instead of an empty list.
                if (assetsHash.isEmpty()){
                    showNoPhotoDialog();
                }

                // Puts the count in the label. For example, 12 selected assets are formatted with
                // "12".
                spinnerButton.setText(
                        Util.getString(R.string.edit_event_button_title_count,
                                "" + selectedAssets.size())
                                .toUpperCase().toString()
                );

                toggleSelectButtonText();
            }
        }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    @Override
    public void dataChanged() {
        // Reposts to the UI thread, because the button and adapter are updated here.
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                // A non-empty selection enables the button and shows the count. An empty one
                // disables it and shows the plain title.
                if (!selectedAssets.isEmpty()) {
                    spinnerButton.activate();
                    spinnerButton.setText(
                            Util.getString(R.string.edit_event_button_title_count,
                                    "" + selectedAssets.size())
                                    .toUpperCase().toString()
                    );
                } else {
                    spinnerButton.deactivate();
                    spinnerButton.setText(
                            Util.getString(R.string.edit_event_button_title)
                                    .toUpperCase().toString()
                    );
                }
                // Set from whether anything is selected: true with 1 of 10 selected, false with 0.
                allPhotosSelected = (selectedAssets.size() != 0);

                toggleSelectButtonText();
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void nextScreen() {
        // The button is disabled and shows loading while the unshare task runs.
        spinnerButton.disable();
        spinnerButton.startLoading();
        // Gives the task a copy of the selection, so later changes to selectedAssets do not reach
        // it. The context is held only weakly.
        new EnvelopeUnshareTask(new WeakReference<Context>(getContext()),
                envelope, new ArrayList<AssetInterface>(selectedAssets))
                .executeOnExecutor(ListAdapterExecutor.getExecutor());
    }

    public void onEvent(EnvelopeUpdatedEvent finishFlashEvent) {
        // Events with a null id or another envelope's id are ignored.
        if (finishFlashEvent.getEnvelopeId() != null &&
                finishFlashEvent.getEnvelopeId().equals(envelope.envelopeId)
                ){
            this.dismiss();
        }
    }
}
