/*
 * Loads the photos of one album, or of every album in a trip group, on a background executor and
 * shows them in a grid so the user can pick a cover photo. onCreate inflates the layout,
 * setupViews builds the grid and its adapter, and getData then starts a task that fills photos,
 * filters them, and hands them to the adapter on the UI thread. If no photo survives the filter, a
 * notice dialog offers to close both dialogs. The dialog registers on the event bus, and an
 * AlbumCoverChangedEvent closes it.
 */
package com.brivora.shoto.views.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;

import com.activeandroid.query.Select;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.PhotoSelectorAdapter;
import com.brivora.shoto.interfaces.AlbumInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.HashArrayList;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AlbumCoverChangedEvent;
import com.brivora.shoto.lib.split.Split;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.ThreadUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.models.Trip;
import com.brivora.shoto.models.TripGroupDecorator;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.BaseRecyclerView;
import com.brivora.shoto.views.CenteredLoadingScreen;
import com.brivora.shoto.views.buttons.AlphaImageButton;
import com.brivora.shoto.views.images.BaseImageView;
import com.brivora.shoto.views.listElements.GridItemDecoration;
import com.brivora.shoto.views.textViews.BaseTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SinglePhotoSelectorDialog extends AbstractDialog {
    int PADDING = Util.getCellPadding();
    AlphaImageButton cancelButton;
    List<Photo> photos;
    BaseTextView title;
    CenteredLoadingScreen centeredLoadingScreen;
    RelativeLayout container;
    BaseRecyclerView recyclerView;
    PhotoSelectorAdapter adapter;
    AlbumInterface album;
    List<Photo> selectedPhotos;
    Photo coverPhoto;

    /**
     * Placeholder thumbnail size only; setupViews replaces both values with a screen-based square
     * before the adapter reads them.
     */
    int ITEM_WIDTH = BaseImageView.size.getImageDimensions(BaseImageView.size.thumbnail).getWidth();
    int ITEM_HEIGHT = BaseImageView.size.getImageDimensions(BaseImageView.size.thumbnail).getHeight();

    public SinglePhotoSelectorDialog(Context context, AlbumInterface album) {
        super(context);
        this.album = album;
        initVars();
    }

    public SinglePhotoSelectorDialog(Context context, AlbumInterface album, int themeResId) {
        super(context, themeResId);
        this.album = album;
        initVars();
    }

    /**
     * The trip is wrapped in a TripGroupDecorator, so getData takes the multi-album branch for it.
     */
    public SinglePhotoSelectorDialog(Context context, Trip trip) {
        super(context);
        album = new TripGroupDecorator(trip);
        initVars();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupDefault(getLayout());

        // setupViews must run before getData, because the task's onPostExecute uses the adapter
        // and the loading screen that setupViews creates.
        setupViews();
        getData();
        EventBus.getDefault().register(this);
    }

    /**
     * Must run in every constructor before onCreate, since the background task appends to photos.
     */
    protected void initVars() {
        photos = new ArrayList<Photo>();
        selectedPhotos = new ArrayList<Photo>();
    }

    protected int getLayout() {
        return R.layout.dialog_photo_selector;
    }

    protected void setupAdapter() {
        adapter = new PhotoSelectorAdapter(ITEM_WIDTH, ITEM_HEIGHT);
        recyclerView.setAdapter(adapter);
    }

    protected void setupScreen() {
        title.setText(Util.getString(R.string.select_cover_photo_text));
    }

    protected void setupViews() {
        centeredLoadingScreen = findViewById(R.id.loadingScreen);
        centeredLoadingScreen.setBackgroundResource(R.drawable.rounded_lt_gray_background_5dp);
        centeredLoadingScreen.startLoading();
        recyclerView = findViewById(R.id.recyclerView);
        GridLayoutManager manager = new GridLayoutManager(getContext(), Util.getNumberOfGridColumns());

        recyclerView.setLayoutManager(manager);

        recyclerView.addItemDecoration(new GridItemDecoration(Util.getCellPadding(), true));

        container = findViewById(R.id.container);

        // Setup button to exit screen
        cancelButton = findViewById(R.id.action_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        title = findViewById(R.id.title);

        // The cell width is derived from the screen with 34dp reserved, and the height copies it
        // so every cell is square; this has to happen before setupAdapter, which passes these
        // values to the adapter.
        ITEM_WIDTH = Util.getPhotoThumbWidth(Util.dpToPx(34));
        ITEM_HEIGHT = ITEM_WIDTH;

        setupAdapter();
        setupScreen();
    }

    protected void getData() {
        // The task fills the shared photos list off the UI thread, and the adapter only receives
        // it in onPostExecute. showReceived stays true, so nothing is filtered, unless a
        // recommended share is found for the current user.
        dataTask = new VoidTask() {
            boolean showReceived = true;
            List<String> albumsIdsReceived = new ArrayList<>();
            // Maps an album id to the OtherId values of the current user's active shares of that
            // album; photos by those users stay visible even when received photos are hidden.
            HashArrayList<String, String> sharedAlbumIdToFriendIdsHash = new HashArrayList<>();

            @Override
            protected Void doInBackground(Void... params) {
                if(isCancelled()) return null;

                if(album instanceof Album) {
                    Album albm = (Album) album;

                    for (Photo photo : albm.getPhotos()) {
                        // Only photos that belong to the user or are downloadable can be offered.
                        if (photo.isUsers() || photo.isDownloadable()) photos.add(photo);
                    }

                    coverPhoto = albm.getCoverPhoto2();
                    // The flag counts as enabled for any remote value other than 1, including the
                    // default 0 used when the variable is unset.
                    boolean isSplitEnabled = Split.getInstance().
                            getVariable("number:show_received_photos_before_share", 0) != 1;
                    if (isSplitEnabled) {
                        // A recommended share of this album for the current user switches the
                        // dialog to hiding received photos, apart from those by actively shared
                        // friends.
                        if (new Select().from(Share.class)
                                .where("AlbumId = ? AND UserId = ? AND Status = ?",
                                        albm.albumId,
                                        Constants.user_id(),
                                        States.status.recommended.value()
                                ).exists()) {
                            showReceived = false;
                            albumsIdsReceived = new ArrayList();
                            albumsIdsReceived.add(albm.albumId);
                            sharedAlbumIdToFriendIdsHash.clear();
                            sharedAlbumIdToFriendIdsHash.put(albm.albumId, ModelUtil.search(Share.class,"OtherId","" +
                                    "AlbumId = '"+albm.albumId+"' AND UserId = '"+Constants.user_id()+"' AND Status = '"+States.status.active.value()+"'", new String[0]));
                        }
                    }
                } else if ( album instanceof TripGroupDecorator) {
                    TripGroupDecorator compositeAlbum = (TripGroupDecorator) album;

                    for(Photo photo : compositeAlbum.photos()) {
                        if(photo.isUsers() || photo.isDownloadable()) photos.add(photo);
                    }

                    coverPhoto = compositeAlbum.getCoverPhoto();

                    boolean isSplitEnabled = Split.getInstance().
                            getVariable("number:show_received_photos_before_share", 0) != 1;

                    // Reads the same remote variable as the single-album branch and follows the
                    // same rule.
                    if(isSplitEnabled) {
                        // Joins the quoted ids with commas, for example "'a','b','c'", for the IN clause.
                        StringBuilder albumIds = new StringBuilder();
                        if(compositeAlbum != null) {
                            Iterator<String> iter = compositeAlbum.getAlbumIds().iterator();
                            while (iter.hasNext()) {
                                String str = iter.next();
                                albumIds.append("'").append(str).append("'");
                                if (iter.hasNext()) {
                                    albumIds.append(",");
                                }
                            }
                        }
                        // One recommended share in any of the group's albums is enough to hide
                        // received photos for the whole group.
                        if(new Select().from(Share.class)
                                .where("AlbumId IN("+ albumIds + ") AND UserId = ? AND Status = ?",
                                        Constants.user_id(), States.status.recommended.value())
                                .exists()) {
                            showReceived = false;
                            albumsIdsReceived = new ArrayList();
                            Set<String> albumIdsList = compositeAlbum.getAlbumIds();
                            albumsIdsReceived.addAll(albumIdsList);
                            // A single query covers all the group's albums, so each album id below
                            // is mapped to the same combined friend list.
                            List<String> friendIds = ModelUtil.search(Share.class,"OtherId","" +
                                    "AlbumId IN ("+ albumIds +") AND UserId = '"+Constants.user_id()+"' AND Status = '"+States.status.active.value()+"'", new String[0]);
                            sharedAlbumIdToFriendIdsHash.clear();
                            for(String albumId : albumIdsList) {
                                sharedAlbumIdToFriendIdsHash.put(albumId, friendIds);
                            }
                        }
                    }
                }

                // A photo is removed only when received photos are hidden, it is not the user's
                // own, and its owner is not an active-share friend for its album. For example, if
                // album A maps to [f1], a photo in A by f1 stays while one by f2 is removed.
                Set<Photo> photoSeletedToRemove = new HashSet<>();
                for(Photo photo :photos ) {
                    List<String> friendsForAlbum = sharedAlbumIdToFriendIdsHash.get(photo.getAlbumId());
                    if(!showReceived && !photo.isUsers() && (friendsForAlbum == null || !friendsForAlbum.contains(photo.getUserId()))){
                        photoSeletedToRemove.add(photo);
                    }
                }
                // Removal is done after the loop because removing from photos while iterating over
                // it would throw ConcurrentModificationException.
                photos.removeAll(photoSeletedToRemove);
                return null;
            }
            @Override
            protected void onPostExecute(Void v) {
                // A cancelled task leaves the views untouched.
                if(isCancelled()) return;

                super.onPostExecute(v);

                adapter.setData(photos);
                // The adapter still gets the empty list, and the notice tells the user there is
                // nothing to choose.
                if(photos.isEmpty()){
                    showNoPhotoDialog();
                }
                centeredLoadingScreen.stopLoading();
            }
        };

        dataTask.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    protected void showNoPhotoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.DialogAppCompatTheme);
        builder.setMessage(Util.getString(R.string.no_photo_to_share_message));
        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Closes the selector as well as the notice, so the user is not left with an empty
                // grid.
                dismiss();
            }
        });
        builder.show();
    }

    /**
     * Called by the event bus when a cover change is reported; the analytics event is only sent
     * for a real Album, not for a trip group.
     */
    public void onEvent(AlbumCoverChangedEvent event){
        if(album instanceof Album) {
            AnalyticsLib.track("Opened Album View - Cover Art Changed");
        }
        // Dismissal is posted to the UI thread because the event may be delivered on another
        // thread.
        ThreadUtil.postToUiThread(new Runnable() {
            @Override
            public void run() {
                 dismiss();
            }
        });
    }
}
