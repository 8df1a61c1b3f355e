/*
 * Reuses the photo chooser to pick an album's cover. It lists the album's photos and videos
 * grouped by date and hides select-all. Done posts an AlbumCoverChangedEvent for one chosen asset.
 * sortData builds the photos list on a background executor, from either a TripGroupDecorator or a
 * plain Album, and groups it with SortUtil. It then hands the groups, their ordered keys and the
 * shared selectedPhotos set to the adapter. An empty album opens a message whose OK button closes
 * both dialogs. The done button filters the same photos list that sortData fills, so it relies on
 * that task having finished.
 */
package com.brivora.shoto.views.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumCoverChangedEvent;
import com.brivora.shoto.lib.util.SortUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.executors.ListAdapterExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.buttons.AlphaBaseButton;

import java.util.ArrayList;
import java.util.List;

public class CoverChooserDialog extends PhotoChooserDialog {

    AlbumInterface album;

    public CoverChooserDialog(Context context, AlbumInterface album) {
        super(context, 0);
        this.album = album;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Starts with an empty asset list and an empty selection set. sortData later replaces the
        // list, while the set is the one the adapter and the done button share.
        photos = new ArrayList<>();
        selectedPhotos = new SetNotifier<>();

        EventBus.getDefault().register(this);
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        AlphaBaseButton socialButton = findViewById(R.id.doneButton);
        socialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // retainAll keeps the list order, which is photos first, then videos, in album
                // order. Example: if video V and photo P are selected, P becomes the cover. With
                // nothing selected, no event is posted, but the dialog still closes.
                photos.retainAll(selectedPhotos);
                if(!photos.isEmpty()) {
                    EventBus.getDefault().post(new AlbumCoverChangedEvent(photos.get(0)));
                }

                dismiss();
            }
        });
        giveTitle.setText( Util.getString(R.string.album_edit_cover_photo));

        // Select-all is hidden. Done still uses only the first selected asset.
        selectAll.setVisibility(View.GONE);
    }

    @Override
    protected void sortData() {
        new VoidTask() {
            List<Object> photosSortKeys = new ArrayList<Object>();
            HashArrayList<Object, AssetInterface> arrayList;

            @Override
            protected Void doInBackground(Void... params) {
                // Checked before loading and again before sorting, so a cancelled task skips the
                // rest of the work.
                if (isCancelled()) return null;
                List<Photo> savedPhotoList;
                List<Video> savedVideoList;
                // Decorators are read directly. Every other AlbumInterface is cast to Album, so
                // any other implementation would throw a ClassCastException.
                if(album instanceof TripGroupDecorator) {
                    TripGroupDecorator decorator = (TripGroupDecorator) album;
                    savedPhotoList = decorator.allPhotos();
                    savedVideoList = decorator.allVideos();
                }
                else {
                    savedPhotoList = ((Album)album).allPhotos();
                    savedVideoList = ((Album)album).allVideos();
                }
                // Photos are added before videos. That order, not the date order, decides which
                // selected asset counts as first on done.
                photos = new ArrayList<>();
                photos.addAll(savedPhotoList);
                photos.addAll(savedVideoList);

                if (isCancelled()) return null;
                // Fills photosSortKeys with the group keys in display order and returns the assets
                // grouped under those keys.
                arrayList = SortUtil.sortDataByDate(photos, photosSortKeys);
                return null;
            }

            @Override
            protected void onPostExecute(Void filteredAssets) {
                super.onPostExecute(filteredAssets);
                // Passes the same selectedPhotos set, so taps in the grid change the set the done
                // button reads.
                photoAdapter.setData(arrayList, photosSortKeys, selectedPhotos, true);
                if(arrayList.isEmpty()) {
                    showNoPhotoDialog();
                }
                // The loading screen is stopped whether or not the album had assets.
                centeredLoadingScreen.stopLoading();
            }
        }.executeOnExecutor(ListAdapterExecutor.getExecutor());
    }

    /**
     * Pressing OK closes both this alert and the chooser behind it.
     */
    protected void showNoPhotoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.DialogAppCompatTheme);
        builder.setMessage(Util.getString(R.string.no_photo_to_share_message));
        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                dismiss();
            }
        });
        builder.show();
    }
}
