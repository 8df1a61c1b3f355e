/*
 * Handles actions on a profile feed card: it opens the social screen for an asset, the full-screen
 * viewer for the notification's first cover asset, the profile picker and a single-photo share
 * dialog, and it styles card titles. setNotification must be called before openFullScreenImage,
 * because that method and the analytics it fires read the stored notification. Each action takes
 * its own Context to start the activity or dialog.
 */
package com.brivora.shoto.presenter;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.SpannableString;

import com.brivora.shoto.SingleImageActivity;
import com.brivora.shoto.SocialActivity;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.cache.GlobalCache;
import com.brivora.shoto.lib.util.FontUtil;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Notification;
import com.brivora.shoto.views.dialogs.contextual.ProfilePickerDialog;
import com.brivora.shoto.views.dialogs.sharing.PhotosShareDialog;

import java.util.ArrayList;
import java.util.List;

public class ProfileFeedCardPresenter {

    Context context;
    /**
     * Set through setNotification and null until then, so openFullScreenImage would throw if it
     * ran first.
     */
    Notification notification;

    FontUtil.TypefaceSpan mediumTypeFace;

    /**
     * Makes the medium typeface span once per presenter; prepareSpannableString reuses it for
     * every title.
     */
    public ProfileFeedCardPresenter(Context context) {
        this.context = context;
        mediumTypeFace = new FontUtil.TypefaceSpan(FontUtil.getFontName(1));
    }

    public void setNotification(Notification notification) {
        this.notification = notification;
    }

    public void openCommentsTab(Context context, AssetInterface asset, boolean openComments) {
        // The asset id and the openComments flag go to the social screen as extras, so the caller
        // decides whether it starts on the comments.
        final Intent intent = new Intent(context, SocialActivity.class);
        intent.putExtra("assetId", asset.getAssetId());
        intent.putExtra("openComments", openComments);
        context.startActivity(intent);
    }

    public void openFullScreenImage(Context context) {
        final Intent intent = new Intent(context, SingleImageActivity.class);

        final List<String> photoIds = new ArrayList<>();
        final List<String> videoIds = new ArrayList<>();

        // Only the first cover asset is shown, so the notification needs at least one. The viewer
        // gets a one-item photo list, an empty video list, and that same id as the current photo.
        photoIds.add(notification.getCoverAssets().get(0).getAssetId());
        intent.putExtra(States.extras.photoIds.value(), photoIds.toArray(new String[photoIds.size()]));
        intent.putExtra(States.extras.videoIds.value(), videoIds.toArray(new String[videoIds.size()]));
        intent.putExtra(States.extras.currentPhotoId.value(), notification.getCoverAssets().get(0).getAssetId());

        // The cover assets are cached for the viewer only when the notification's subject is
        // someone other than the signed-in user.
        if (!Constants.user_id().equals(notification.subjectId)) {
            GlobalCache.getInstance().setSingleImageViewAssets(notification.getCoverAssets());
        }
        context.startActivity(intent);
        sendAnalytics();
    }

    private void sendAnalytics() {
        // Like and comment notifications each log one event. Every other kind logs a card-view
        // event with its kind, plus a profile-update event tagged User when the subject is the
        // signed-in user and Friend otherwise.
        if (notification.kind(States.notificationType.photoLike)) {
            AnalyticsLib.track("PhotoLike_viewed");
        } else if (notification.kind(States.notificationType.photoComment)) {
            AnalyticsLib.track("PhotoComment_viewed");
        } else {
            AnalyticsLib.track("ppcardview", new EventProperties("Card viewed", notification.getKind()));
            AnalyticsLib.track("ProfileUpdate_viewed", new EventProperties("Type", ((Constants.user_id().equals(notification.subjectId)) ? "User" : "Friend")));
        }
    }

    public void openProfilePicker(Context context) {
        ProfilePickerDialog pickerDialog = new ProfilePickerDialog(context);
        pickerDialog.slideUp();
        AnalyticsLib.track("ppcardedit");
    }

    public void openShareDialog(Context context, AssetInterface asset, Album album) {
        // The dialog gets a one-element id array for this asset and no listener, and it is marked
        // single-photo before it slides up.
        final PhotosShareDialog dialog = new PhotosShareDialog(context, album, new String[]{asset.getAssetId()}, 2,
                (PhotosShareDialog.PhotoShareDialogListener) null);
        dialog.setSinglePhotoSharing(true);
        dialog.slideUp();
    }

    //Applies the medium typeface to the first word
    public SpannableString prepareSpannableString(String title) {

        // For "Someone liked your photo" the first word is "Someone", indexOf gives 0, and the
        // medium span covers 0 to 7. A title that starts with a space splits to an empty first
        // word, so start and end are both 0 and no character gets the medium face. A null title
        // throws here.
        String[] fullname = title.split(" ");
        if (fullname != null && fullname.length > 0) {
            int start = title.indexOf(fullname[0]);
            int end = start + fullname[0].length();
            SpannableString spannableString = new SpannableString(title);
            spannableString.setSpan(mediumTypeFace, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan("monospace", 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return spannableString;
        } else
            return new SpannableString(title);
    }
}
