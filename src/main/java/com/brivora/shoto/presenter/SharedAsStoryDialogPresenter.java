/*
 * Builds the dialog text saying an asset was shared as a story, in the background, and hands it to
 * the callback along with the remaining time and the owner's Friend record. When the asset or its
 * album's public end date can't be found, the text stays null and the callback is told to dismiss
 * instead. The callback must be non-null, because onPostExecute calls it without a check.
 */
package com.brivora.shoto.presenter;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;

import com.brivora.shoto.R;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.split.DynamicLabel;
import com.brivora.shoto.lib.util.TimeUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.threads.queues.executors.DialogLoaderExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SharedAsStoryDialogPresenter {

    SharedAsStoryDialogPresenterCallback callback;

    public SharedAsStoryDialogPresenter(SharedAsStoryDialogPresenterCallback callback) {
        this.callback = callback;
    }

    public void setData(final String assetId, final AssetInterface assetInterface) {
        new VoidTask() {
            Friend friend;
            SpannableString formattedText;
            long time = 0;
            AssetInterface mAsset;

            @Override
            protected Void doInBackground(Void... params) {
                // A passed-in asset is used as is. Otherwise the id is looked up first as a photo
                // and then as a video, and if neither matches, the dialog is dismissed.
                if (assetInterface != null)
                    mAsset = assetInterface;
                else {
                    mAsset = Photo.searchById(assetId);
                    if (mAsset == null) {
                        mAsset = Video.searchById(assetId);
                        if (mAsset == null)
                            return null;
                    }
                }
                String userId = mAsset.getUserId();
                Album album = mAsset.getAlbum();
                // The friend is found by the asset owner's user id and supplies the name shown in
                // the text.
                friend = Friend.searchByOtherId(userId);

                String endDate = album.getPublicEndedAt();
                if (endDate == null)
                    return null;
                // Milliseconds between the album's public end date and now, passed to the callback
                // as time. It stays 0 on the dismiss paths.
                time = (long) TimeUtil.timeDiff(endDate, TimeUtil.getISODate(), TimeUnit.MILLISECONDS);

                String message = Util.getString(R.string.shared_as_story_message);

                // The template is filled with the friend's name and a readable time left. Both
                // strings are also passed as triggers, so getHighlights bolds each one where it
                // appears in the result.
                DynamicLabel.Context labelContext = new DynamicLabel.Context();
                labelContext.put(Util.getString(R.string.name_), friend.getFancyName());
                String fancyDate = TimeUtil.getTimeDiffForDisappearingShare(TimeUtil.getISODate(), endDate);
                labelContext.put(Util.getString(R.string.time), fancyDate);

                List<String> trigger = new ArrayList<>();
                trigger.add(friend.getFancyName());
                trigger.add(fancyDate);
                DynamicLabel dynamicLabel = new DynamicLabel(null, message, labelContext);
                formattedText = dynamicLabel.getHighlights(Typeface.BOLD, trigger);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Empty or null text means doInBackground returned early.
                if (TextUtils.isEmpty(formattedText)) {
                    callback.onForceDismiss();
                    return;
                }
                callback.setFormattedText(formattedText, time, friend);
            }
        }.executeOnExecutor(DialogLoaderExecutor.getExecutor());
    }

    public interface SharedAsStoryDialogPresenterCallback {

        void setFormattedText(SpannableString formattedText, long time, Friend friend);

        void onForceDismiss();
    }
}
