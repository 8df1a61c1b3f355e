/*
 * Lets the user share their own active photos and videos with a single friend. On a background
 * executor, getData loads the user's albums and, unless forceShare is set, keeps only those that
 * include the friend. It then groups that media by album and, when there is no selection limit,
 * preselects all of it. nextScreen submits the selection through a SharePhotosToFriendController
 * built for that friend. A FriendStateChangedEvent dismisses the dialog and can open afterShareUrl
 * once in WebViewActivity. Dismissing also cancels a load that is still pending.
 */
package com.brivora.shoto.views.dialogs.sharing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.brivora.shoto.R;
import com.brivora.shoto.WebViewActivity;
import com.brivora.shoto.adapters.lists.albums.AlbumSharePhotosGroupGridAdapter;
import com.brivora.shoto.interfaces.ListDataChangedInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.controllers.ShareController;
import com.brivora.shoto.lib.controllers.SharePhotosToFriendController;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.FriendStateChangedEvent;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.buttons.SwitchToggle;
import com.brivora.shoto.views.layoutManagers.BaseGridlayoutManager;
import com.brivora.shoto.views.listElements.SpacesItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FriendShareDialog extends PublicShareTripDialog implements ListDataChangedInterface {

    Friend friend;

    /**
     * This toggle is bound only when maxPhotoSelectCount is 0 or less; otherwise it stays null.
     */
    SwitchToggle downloadToggle;
    /**
     * if false, only the user's albums that the selected friend is part of are offered
     */
    boolean forceShare;
    String afterShareUrl;
    /**
     * Guards against opening afterShareUrl more than once when several FriendStateChangedEvents
     * arrive.
     */
    boolean shownWebUrl = false;
    /**
     * Kept so dismiss can cancel a load that is still running; onPostExecute clears it.
     */
    private VoidTask dataTask;
    /**
     * A positive value starts the button inactive, hides the toggle views, skips preselection and
     * is passed to the adapter as its selection limit. Only 0 preselects everything.
     */
    int maxPhotoSelectCount;

    /**
     * The shorter constructors leave maxPhotoSelectCount at 0 and afterShareUrl null, so all
     * assets are preselected and no URL is opened.
     */
    public FriendShareDialog(Context context, Friend friend) {
        super(new ShareController(null), context);
        this.friend = friend;
        forceShare = false;
    }

    public FriendShareDialog(Context context, Friend friend, boolean forceShare) {
        super(new ShareController(null), context);
        this.friend = friend;
        this.forceShare = forceShare;
    }

    public FriendShareDialog(Context context, Friend friend, int maxPhotoSelectCount, String afterShareUrl, boolean forceShare) {
        super(new ShareController(null), context);
        this.friend = friend;
        this.maxPhotoSelectCount = maxPhotoSelectCount;
        this.afterShareUrl = afterShareUrl;
        this.forceShare = forceShare;
        this.shownWebUrl = false;
    }

    @Override
    protected int getLayout() {
        return R.layout.dialog_publish_photo_download;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void setText() {
        String share = Util.getString(R.string.share);
        spinnerButton.setText(share.toUpperCase().toString());
        spinnerButton.setTextColor(Util.getColor(R.color.white));
        spinnerButton.setTextSize(15);
        // With a limit set, the button stays inactive until dataChanged sees a non-empty
        // selection.
        if(maxPhotoSelectCount > 0)
            spinnerButton.deactivate();
        title.setText(new DynamicLabel("label:edit:share:photos:friend:title", Util.getString(R.string.share)).getBody());
    }

    @Override
    protected void setupDialog() {
        super.setupDialog();
        if (maxPhotoSelectCount > 0) {
            findViewById(R.id.toggle_container).setVisibility(View.GONE);
            findViewById(R.id.wrapper).setVisibility(View.GONE);
        } else {
            downloadToggle = (SwitchToggle) findViewById(R.id.download_toggle);
            downloadToggle.setChecked(true);
        }
    }

    @Override
    protected void getData() {

        dataTask = new VoidTask() {
            @Override
            protected Void doInBackground(Void... voids) {

                HashMap<String, Album> albumMap = new HashMap<>();
                List<Album> albumList = new Select().from(Album.class).where("UserId = '" + Constants.user_id() + "'").execute();
                // Without forceShare, an album is kept only if the friend's otherId is among its
                // userIds.
                if (!forceShare) {
                    List<Album> albumToKeep = new ArrayList<>();
                    for (Album album : albumList) {
                        if (album.userIds().contains(friend.otherId)) {
                            albumToKeep.add(album);
                        }
                    }
                    albumList.clear();
                    albumList = albumToKeep;
                }

                // The map's album ids restrict both asset queries, and the map later turns the
                // grouped ids back into Album objects.
                for (Album album : albumList) {
                    albumMap.put(album.albumId, album);
                }

                assetsHash = new HashArrayList<>();
                selectedAssets.clear();

                assets = new ArrayList<>();
                assets.clear();

                //get Photos
                List<Photo> users_photo_list = ModelUtil.searchIn(
                        Photo.class, "AlbumId",
                        "Status = 'active' AND UserId = '" + Constants.user_id() + "'",
                        new ModelUtil.ParamsList(albumMap.keySet()));
                for (Photo photo : users_photo_list) {
                    assetsHash.put(photo.albumId, photo);
                    assets.add(photo);
                }

                // get videos
                List<Video> users_video_list = ModelUtil.searchIn(
                        Video.class, "AlbumId",
                        "Status = 'active' AND UserId = '" + Constants.user_id() + "'",
                        new ModelUtil.ParamsList(albumMap.keySet()));
                for (Video video : users_video_list) {

                    assetsHash.put(video.albumId, video);
                    assets.add(video);
                }
                sortPhotos(assetsHash);

                albums = new ArrayList<>();
                Set<String> albumIds = assetsHash.keySet();
                // Albums are listed in assetsHash key order, so an album appears only if at least
                // one of its assets was found.
                if (!albumMap.isEmpty()) {
                    for (String albumId : albumIds) {
                        albums.add(albumMap.get(albumId));
                    }
                }
                if (albums != null && !albums.isEmpty())
                    Album.sortedAlbums(albums);

                // Example: with no limit and 12 assets found, all 12 start selected.
                if (maxPhotoSelectCount == 0) {
                    selectedAssets.addAll(assets);
                }
                allPhotosSelected = !selectedAssets.isEmpty();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                centeredLoadingScreen.stopLoading();

                // The selection limit is set on the adapter before the data is handed over.
                getAdapter().setMaxSelectedPhoto(maxPhotoSelectCount);
                getAdapter().setData(albums, assetsHash, selectedAssets);
                selectedAssets.setCallback(FriendShareDialog.this);
                if (assetsHash.isEmpty()) {
                    showNoPhotoDialog();
                }

                toggleSelectButtonText();
                // Clearing the task means a later dismiss does not try to cancel a load that has
                // already finished.
                dataTask = null;
            }
        };
        dataTask.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    @Override
    protected void setupAdapter() {
        BaseGridlayoutManager layoutManager = new BaseGridlayoutManager(getContext(), Util.getNumberOfGridColumns());
        // The span lookup makes view type 0 fill a whole row, while every other item takes one
        // column.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // view type 0 is a header spanning the whole row
                if (adapter.getItemViewType(position) == 0) {
                    return Util.getNumberOfGridColumns();
                } else {
                    return 1;
                }
            }
        });
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addItemDecoration(new SpacesItemDecoration(PADDING));
        adapter = new AlbumSharePhotosGroupGridAdapter();
        getAdapter().setDimentions(ITEM_WIDTH, ITEM_HEIGHT);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void dataChanged() {
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                // The button is active exactly while the selection is non-empty; unlike the
                // envelope flow, it shows no count here.
                if (!selectedAssets.isEmpty()) {
                    spinnerButton.activate();
                } else {
                    spinnerButton.deactivate();
                }
                allPhotosSelected = selectedAssets.size() == 0 ? false : true;
                toggleSelectButtonText();
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void nextScreen() {

        spinnerButton.disable();
        spinnerButton.startLoading();

        // A new controller is built for each submit, with the friend as the only selected person.
        // It is closed right after submit is called.
        SharePhotosToFriendController controller = new SharePhotosToFriendController(friend);
        Set<Model> models = new HashSet<>();
        models.add(friend);

        controller.setSelectedPeople(models);
        controller.setSelectedAssets(new ArrayList<>(selectedAssets));

        controller.submit(getContext());
        controller.close();
    }

    /**
     * Any FriendStateChangedEvent dismisses the dialog, whichever friend it concerns.
     * afterShareUrl is opened at most once, and only when it is non-empty.
     */
    public void onEvent(FriendStateChangedEvent event) {
        dismiss();
        if(!shownWebUrl && !TextUtils.isEmpty(afterShareUrl)) {
            Intent intent = new Intent(getContext(), WebViewActivity.class);
            intent.putExtra("url",afterShareUrl);
            getContext().startActivity(intent);
            shownWebUrl = true;
        }
    }

    @Override
    public void dismiss() {
        // A load that is still pending is cancelled with interruption before the dialog is
        // dismissed.
        if (dataTask != null && !dataTask.isCancelled())
            dataTask.cancel(true);
        super.dismiss();
    }
}
