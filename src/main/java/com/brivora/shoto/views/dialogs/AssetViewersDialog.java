/*
 * Shows, in a dialog that slides in from the bottom, the friends who can see one photo or video,
 * or every displayable friend when showAllFriends is true. setAsset stores the asset and starts a
 * background task at once. The task either loads all friends, or collects the other party of each
 * active share in the asset's album whose photo or video id set holds the asset, then looks up the
 * active Friend rows for those ids. Back on the main thread, the result fills the adapter built in
 * setupList. If nothing is found, the dialog closes and a long toast says there are no viewers.
 */
package com.brivora.shoto.views.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.activeandroid.query.Select;
import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.PhotoViewersAdapter;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.SetNotifier;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.lib.util.ToastUtil;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.BaseRecyclerView;

import java.util.List;
import java.util.Set;

public class AssetViewersDialog extends AssetSocialDialog {

    PhotoViewersAdapter adapter;
    BaseRecyclerView rv;
    ImageView btnClose;
    AssetInterface asset;
    /**
     * When true, the share lookup is skipped and all friends are listed. The one-argument
     * constructor leaves it false.
     */
    boolean  showAllFriends = false;
    public AssetViewersDialog(Context context){
        super(context);
    }

    public AssetViewersDialog(Context context, boolean showAllFriends) {
        super(context);
        this.showAllFriends = showAllFriends;
    }

    @Override
    protected void setAnimations() {
        getWindow().setWindowAnimations(R.style.dialog_animation_bottom);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.dialog_photo_likes);
    }

    @Override
    protected void setupViews() {
        setupList();
    }

    /**
     * Loading begins as soon as the asset is set, so the adapter must already exist by the time
     * the task finishes.
     */
    @Override
    public void setAsset(AssetInterface asset) {
        this.asset = asset;
        getData(false);
    }

    @Override
    protected void setupList() {
        rv = findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(context));
        adapter = new PhotoViewersAdapter(context);
        rv.setAdapter(adapter);

        btnClose = findViewById(R.id.close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    @Override
    protected void getData(Boolean isUpdateRequest) {

        // Assigned to the inherited dataTask field. The isUpdateRequest flag is not read here.
        dataTask =  new VoidTask() {
            List<Friend> friends;
            @Override
            protected Void doInBackground(Void... voids) {
                if(showAllFriends) {
                    friends = Friend.getAllForDisplay();
                }
                else {
                    // Because this is a Set, a friend reached through several shares is added only
                    // once.
                    Set<String> viewerIds = new SetNotifier<>();
                    // Only active shares of the asset's album are scanned. Shares in other albums
                    // never count, even if they list the same id.
                    final List<Share> shares = new Select().from(Share.class).where("AlbumId = ? AND Status = ?", asset.getAlbumId(), States.status.active.value()).execute();
                    for(Share share : shares) {

                        // The asset type picks which id set is checked. An asset that is neither
                        // Photo nor Video adds nobody and ends in the empty path.
                        if(asset instanceof Photo) {
                            if(share.getPhotoIdSet().contains(asset.getAssetId())) {
                                viewerIds.add(share.otherId);
                            }
                        }
                        else if(asset instanceof Video) {
                            if(share.getVideoIdSet().contains(asset.getAssetId())) {
                                viewerIds.add(share.otherId);
                            }
                        }
                    }
                    // Keeps only friends whose row is active. Example: shares go to A and B, but
                    // B's Friend row is not active, so only A is shown.
                    friends = ModelUtil.searchIn(Friend.class, "OtherId", "Status = 'active'", new ModelUtil.ParamsList(viewerIds));
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Null and empty results are both treated as no viewers. The dialog is dismissed
                // before the toast appears.
                if (friends == null || friends.isEmpty()) {
                    dismiss();
                    showEmptyViewerMessage();
                    return;
                }
                adapter.setData(friends);
            }
        };
        dataTask.execute();

    }

    private void showEmptyViewerMessage() {
        ToastUtil.makeLongToast(Util.getString(R.string.no_viewers));
    }
}
