/*
 * Lists the users who liked one asset, with the current user's own like first and the rest ordered
 * by friend name. setAsset or a matching AssetCommentLikeEvent starts a background load. That load
 * reads the asset's active likes, looks up friend records for the other users, sorts them, and
 * hands the list and the friend map to the adapter.
 */
package com.brivora.shoto.views.dialogs;

import android.content.Context;

import com.brivora.shoto.R;
import com.brivora.shoto.adapters.lists.PhotoLikesAdapter;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AssetCommentLikeEvent;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Like;
import com.brivora.shoto.threads.queues.executors.ListAdapterExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.BaseListView;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AssetLikesDialog extends AssetSocialDialog {
    PhotoLikesAdapter adapter;

    public AssetLikesDialog(Context context) {
        super(context);

        this.context = context;
        // Registered on the bus so likes for the shown asset are reloaded when they change.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void setAnimations() {
        getWindow().setWindowAnimations(R.style.dialog_animation);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.dialog_photo_likes);
    }

    @Override
    protected void setupList() {
        listView = (BaseListView) findViewById(R.id.listView);
        adapter = new PhotoLikesAdapter(context);
        listView.setAdapter(adapter);
    }

    @Override
    protected void setupViews() {
        // setupViews is called from the parent's onCreate, so the adapter exists only after the
        // first show.
        setupList();
    }

    @Override
    public void setAsset(AssetInterface asset) {
        super.setAsset(asset);

        getData(false);
    }

    @Override
    protected void getData(Boolean scrollBottom) {

        dataTask = new VoidTask() {
            List<Like> photoLikes;
            HashMap<String, Friend> friendHash;

            @Override
            protected Void doInBackground(Void... params) {
                if (isCancelled()) {
                    return null;
                }

                photoLikes = Like.getActiveByAsset(asset);

                // If several likes belong to the user, the last one's index is kept. The user's
                // own ids are not added to the friend lookup.
                int userIdx = -1;
                Set<String> fIds = new HashSet<>();
                for (int i = 0; i < photoLikes.size(); i++) {
                    Like like = photoLikes.get(i);
                    if (like.isUsers()) {
                        userIdx = i;
                    } else {
                        fIds.add(like.userId);
                    }
                }

                if (isCancelled()) {
                    return null;
                }

                friendHash = getFriends(fIds);

                final Like userLike;
                if (userIdx != -1) {
                    // The user's like is taken out before sorting and put back at the front
                    // afterwards.
                    userLike = photoLikes.remove(userIdx);
                } else {
                    userLike = null;
                }

                // Sorts in reverse order, ignoring case: comparing rhs to lhs puts "Bob" before
                // "Ann". Likes with no friend record get an empty name and end up last.
                Collections.sort(photoLikes, new Comparator<Like>() {
                    @Override
                    public int compare(Like lhs, Like rhs) {
                        Friend lhsFriend = friendHash.get(lhs.userId);
                        Friend rhsFriend = friendHash.get(rhs.userId);

                        String lhsName = lhsFriend == null ? "" : lhsFriend.name;
                        String rhsName = rhsFriend == null ? "" : rhsFriend.name;

                        return rhsName.compareToIgnoreCase(lhsName);
                    }
                });

                if (userLike != null) {
                    photoLikes.add(0, userLike);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (isCancelled()) {
                    return;
                }

                super.onPostExecute(aVoid);

                adapter.setData(photoLikes, friendHash);
            }
        };
        dataTask.executeOnExecutor(ListAdapterExecutor.getExecutor());
    }

    public void onEvent(AssetCommentLikeEvent e) {
        // Events with no id or for another asset are ignored.
        if (e.getAssetId() != null && e.getAssetId().equals(asset.getAssetId())) {
            getData(false);
        }
    }
}
