/*
 * A first-time album card variant that shares the selected photos with the selected friends. init
 * reuses the parent setup and then rewires the action button: a tap starts its spinner, plays a
 * tap sound, attempts the share and turns off editing in the photos adapter. sharePhotos builds a
 * ShareAndRequestController from the inherited album, the selected friends, the smart settings and
 * the notification id. The header override builds a title, a subtitle and a highlighted message
 * from the matched friends and hands them to the adapter, while the two event hooks report
 * analytics.
 */
package com.brivora.shoto.views;

import android.content.Context;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.Gravity;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.SoundHelper;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.analytics.EventProperties;
import com.brivora.shoto.lib.controllers.ShareAndRequestController;
import com.brivora.shoto.lib.split.DynamicLabel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FirstTimeShareAlbumActivityView extends FirstTimeSwapAlbumActivityView {

    public FirstTimeShareAlbumActivityView(Context context) {
        super(context);
    }

    public FirstTimeShareAlbumActivityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        actionButton.setText(Util.getString(R.string.share_photos));
        actionButton.setGravity(Gravity.CENTER);
        actionButton.setOnClickListener((view) -> {
            actionButton.startLoading();
            SoundHelper.getInstance().playTap();
            sharePhotos();
            if (isEditable()) {
                sectionPhotosAdapter.setEditable(false);
            }
        });

        bottomText.setVisibility(GONE);
        setBackgroundColor(Util.getColor(R.color.gray_background));
    }

    protected void sharePhotos() {

        // An absent adapter and a null selection both become an empty set, so the check below then
        // skips the share.
        Set selectedAssets = sectionPhotosAdapter != null ? sectionPhotosAdapter.getSelectedList() : null;
        if (selectedAssets == null) {
            selectedAssets = new HashSet<>();
        }

        // Both the photos and the friends must be non-empty; otherwise no controller is built and
        // no analytics are sent.
        if (!selectedAssets.isEmpty() && !selectedFriends.isEmpty()) {
            ShareAndRequestController shareAndRequestController = new ShareAndRequestController(album);
            shareAndRequestController.setSelectedPeople(selectedFriends);
            // The set is copied into a list for the controller, in whatever order the set
            // iterates.
            shareAndRequestController.setSelectedAssets(new ArrayList<>(selectedAssets));
            shareAndRequestController.setFromRequest(false);
            shareAndRequestController.setSinglePhotoSharing(false);
            shareAndRequestController.setShouldUpload(true);
            shareAndRequestController.setViewAndShare(true);
            shareAndRequestController.setSmartShareSettings(smartSettings);
            shareAndRequestController.setNotificationId(notificationId);

            // Submits with this view's context; the two analytics events below are sent only on
            // this path.
            shareAndRequestController.submit(getContext());

            // analytics
            AnalyticsLib.track("expandedcardshared",
                    new EventProperties("type", Util.getString(R.string.view_and_share)));
            AnalyticsLib.track("photosshared", new EventProperties("Tab",
                    Util.getString(R.string.activity)));
        }
    }

    @Override
    protected void setHeaderDetails(int numberOfPhotos, int numberOfFriends) {
        String peopleNames = "";

        // Names for the title: one friend gives the name alone, two give "A & B", and three or
        // more give the first name plus and_n_other with the count of the rest, so four friends
        // pass 3.
        if (!matchedFriends.isEmpty()) {
            peopleNames = getName(matchedFriends.get(0));
            // another friend
            if (matchedFriends.size() == 2) {
                peopleNames += " & " + getName(matchedFriends.get(1));
            } else if (matchedFriends.size() > 2) {
                peopleNames += " ";
                peopleNames += Util.getString(R.string.and_n_other, new String[]{Integer.toString(matchedFriends.size() - 1)});
            }
        }

        DynamicLabel.Context labelContext = new DynamicLabel.Context();
        labelContext.put("assets", Integer.toString(numberOfPhotos));
        labelContext.put("users", peopleNames);
        // The title resource is rendered with the photo count and the names supplied under the
        // keys assets and users.
        String mainHeaderText = new DynamicLabel("", Util.getString(R.string.album_activity_first_time_share_title),
                labelContext).getBody();

        DynamicLabel.Context subheaderContext = new DynamicLabel.Context();
        subheaderContext.put("date", album.getFormattedDateRange());
        String subheader = new DynamicLabel("",
                Util.getString(R.string.album_activity_first_time_share_and_get_subtitle), subheaderContext).getBody();

        // Unlike the title, this text starts with the "you" string and counts every matched
        // friend: one friend gives "you & A", while three give "you" plus and_n_other with 3.
        String sharesWith = Util.getString(R.string.you);

        if (!matchedFriends.isEmpty()) {
            if (matchedFriends.size() == 1) {
                sharesWith += " & " + getName(matchedFriends.get(0));
            } else {
                sharesWith += " " + Util.getString(R.string.and_n_other,
                        new String[]{Integer.toString(matchedFriends.size())});
            }
        }
        DynamicLabel.Context messageContext = new DynamicLabel.Context();
        messageContext.put("users", sharesWith);
        // The lowercased share word and the sharesWith text are the phrases passed to
        // getHighlights for the message.
        List<String> entities = new ArrayList<>();
        entities.add(Util.getString(R.string.share).toLowerCase());
        entities.add(sharesWith);
        SpannableString toHighlight = new DynamicLabel("",
                Util.getString(R.string.album_activity_first_time_share_message), messageContext).getHighlights(1,
                entities);

        // Hands the title, the subtitle and the highlighted message to the adapter together with
        // the value 1.
        sectionPhotosAdapter.setCopies(mainHeaderText, subheader, toHighlight, 1);
    }

    @Override
    protected void sendUsersToggleEvent(boolean selected) {
        // Reports a friend thumbnail being selected or deselected, tagged with the view-and-share
        // type.
        AnalyticsLib.track(selected ? "friendthumbnailselected" : "friendthumbnaildeselected",
                new EventProperties("type", Util.getString(R.string.view_and_share)));
    }

    @Override
    protected void sendSinglePressEvents() {
        EventProperties props = new EventProperties();
        props.put(Util.getString(R.string.source), "Album activity tab");
        props.put("Type", Util.getString(R.string.view_and_share));
        AnalyticsLib.track("Share within Shoto - Photos Toggled", props);
    }
}
