package com.brivora.shoto;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivora.shoto.fragments.ShotoFeedFragmentTest;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.AssetCommentLikeEvent;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.models.Like;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.PhotoComment;
import com.brivora.shoto.stubs.server.StandInServer;
import com.brivora.shoto.views.dialogs.AssetCommentsDialog;
import com.google.gson.JsonObject;
import com.vanniktech.emoji.MyEmojiEditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class SocialActivityTest {
    private ActivityController<SocialActivity> screen;

    /**
     * Frames come every 16 ms of the looper's clock, as on a phone (the screen lays itself out again on each
     * pass: SocialActivity sets the window's width in a layout listener); the server's record starts empty.
     */
    @Before
    public void frames() throws Exception {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        StandInServer.shared().clearCalls();
    }

    @After
    public void close() {
        if (screen != null) screen.pause().stop().destroy();
        EditProfileActivityTest.closeAll();
    }

    /** Ann's photo, shared with the user and commented on by Ann; the app has synced it. */
    static Photo annsSharedPhoto(OtherPhone ann) throws Exception {
        JSONObject assets = new JSONObject().put("photos", new JSONArray().put(new JSONObject().put("sa", "2024-03-01T10:00:00.000Z").put("i", 1).put("b", 2000)))
                .put("videos", new JSONArray());
        JSONObject made = ann.call("POST", "api/v2/users/" + ann.userId + "/data/assets.json", assets);
        String photoId = made.getJSONArray("photos").getJSONObject(0).getString("id");
        ann.call("POST", "api/v2/users/" + ann.userId + "/data/share.json", new JSONObject().put("album_id", made.getJSONArray("albums").getJSONObject(0).getString("id"))
                .put("photo_ids", new JSONArray().put(photoId)).put("other_ids", new JSONArray().put(Constants.user_id())));
        ann.call("POST", "api/users/" + ann.userId + "/photos/" + photoId + "/comments.json", new JSONObject().put("message", "Sunset at the beach").put("started_at", "2024-03-01T11:00:00.000Z"));
        return ModelUtil.fetchIndex(photoId, Photo.class).get(photoId);
    }

    @Test
    public void friendsPhotoShowsItsCommentsTakesANewCommentAndALike() throws Exception {
        StandInServer server = StandInServer.shared();
        PhoneMedia.signUp("+14155550151");
        OtherPhone ann = ShotoFeedFragmentTest.joinsThroughInvite("+14155550152", "Ann Lee");
        Photo photo = annsSharedPhoto(ann);

        // The intent the profile feed card's comment button builds (ProfileFeedCardPresenter.openCommentsTab).
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SocialActivity.class)
                .putExtra("assetId", photo.photoId).putExtra("openComments", true);
        screen = Robolectric.buildActivity(SocialActivity.class, intent).setup();
        SocialActivity activity = screen.get();
        PhoneMedia.waitFor(() -> ShotoFeedFragmentTest.text(activity.getWindow().getDecorView()).contains("Sunset at the beach"));
        ShotoFeedFragmentTest.snap(activity, "social");
        String screen = ShotoFeedFragmentTest.text(activity.getWindow().getDecorView());
        assertTrue(screen.contains("Ann Lee") && screen.contains("1 Comments") && screen.contains("0 Likes"));
        assertEquals(1, server.callsTo("/bulk_photos/index").size());

        // Blank text leaves the send button off; the user types a comment and sends it.
        EditText box = find(activity.getWindow().getDecorView(), MyEmojiEditText.class);
        View send = ((View) box.getParent()).findViewById(R.id.sendButton);
        box.setText("   ");
        assertFalse(send.isEnabled());
        box.setText("Beautiful!");
        assertTrue(send.isEnabled());
        send.performClick();
        PhoneMedia.waitFor(() -> comments(server, photo.photoId) == 2);
        // The screen catches up with the server on its next refresh.
        PhoneMedia.waitFor(() -> ShotoFeedFragmentTest.text(activity.getWindow().getDecorView()).contains("2 Comments"));
        ShotoFeedFragmentTest.snap(activity, "social-commented");

        // On the likes page, with no likes yet, the user taps the heart.
        activity.socialParentView.getViewPager().setCurrentItem(0);
        PhoneMedia.waitFor(() -> activity.findViewById(R.id.spark_like_button).isShown());
        activity.findViewById(R.id.spark_like_button).performClick();
        PhoneMedia.waitFor(() -> likes(server, photo.photoId) == 1);
        PhoneMedia.waitFor(() -> ShotoFeedFragmentTest.text(activity.getWindow().getDecorView()).contains("1 Likes"));
        ShotoFeedFragmentTest.snap(activity, "social-liked");
    }

    /**
     * SocialActivity has no control to take a like or a comment back; the photo's comments over the photo
     * (AssetCommentsDialog, opened by SingleImageActivity) have them: the heart toggles, and a comment's
     * options offer Delete for the user's own comment only.
     */
    @Test
    public void likeAndOwnCommentCanBeTakenBackButNotSomeoneElsesComment() throws Exception {
        StandInServer server = StandInServer.shared();
        PhoneMedia.signUp("+14155550153");
        OtherPhone ann = ShotoFeedFragmentTest.joinsThroughInvite("+14155550154", "Ann Lee");
        Photo photo = annsSharedPhoto(ann);
        // The comments sync names the photo's album in what it tells the album and trip screens.
        List<String> albumIds = new CopyOnWriteArrayList<>();
        CommentsHeard heard = new CommentsHeard(albumIds);
        EventBus.getDefault().register(heard);
        Intent viewer = new Intent(RuntimeEnvironment.getApplication(), SingleImageActivity.class)
                .putExtra(States.extras.albumId.value(), photo.getAlbumId())
                .putExtra(States.extras.currentPhotoId.value(), photo.photoId)
                .putExtra(States.extras.photoIds.value(), new String[]{photo.photoId})
                .putExtra(States.extras.showComments.value(), true).putExtra(States.extras.showLikes.value(), false);
        SingleImageActivity activity = EditProfileActivityTest.start(SingleImageActivity.class, viewer);
        PhoneMedia.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AssetCommentsDialog);
        AssetCommentsDialog dialog = (AssetCommentsDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.commentList);
        PhoneMedia.waitFor(() -> list.getAdapter().getCount() == 1);
        PhoneMedia.waitFor(() -> !albumIds.isEmpty());
        EventBus.getDefault().unregister(heard);
        assertEquals(photo.getAlbumId(), albumIds.get(0));

        // The heart likes the photo; a second tap takes the like back.
        dialog.findViewById(R.id.likeButton).performClick();
        PhoneMedia.waitFor(() -> likes(server, photo.photoId) == 1 && Like.likedByMe(photo));
        dialog.findViewById(R.id.likeButton).performClick();
        PhoneMedia.waitFor(() -> likes(server, photo.photoId) == 0 && !Like.likedByMe(photo));

        // The user comments; Ann's comment offers no Delete, the user's own does, and deletes it.
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Nice one");
        dialog.findViewById(R.id.sendButton).performClick();
        PhoneMedia.waitFor(() -> comments(server, photo.photoId) == 2 && list.getAdapter().getCount() == 2
                && ((PhotoComment) list.getAdapter().getItem(1)).photoCommentId != null);
        String delete = activity.getString(R.string.delete);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        assertFalse(ShotoFeedFragmentTest.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(delete));
        ShadowDialog.getLatestDialog().dismiss();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), delete).performClick();
        PhoneMedia.waitFor(() -> comments(server, photo.photoId) == 1 && PhotoComment.getByAssetCount(photo) == 1
                && list.getAdapter().getCount() == 1);
        assertEquals(ann.userId, PhotoComment.getByAsset(photo).get(0).userId);
        dialog.dismiss();
    }

    public static class CommentsHeard {
        final List<String> albumIds;

        CommentsHeard(List<String> albumIds) {
            this.albumIds = albumIds;
        }

        public void onEvent(AssetCommentLikeEvent event) {
            albumIds.add(event.getAlbumId());
        }
    }

    static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static int comments(StandInServer server, String photoId) {
        int n = 0;
        for (JsonObject c : server.backend.list("comments")) if (photoId.equals(c.get("photo_id").getAsString()) && "active".equals(c.get("status").getAsString())) n++;
        return n;
    }

    static int likes(StandInServer server, String photoId) {
        int n = 0;
        for (JsonObject c : server.backend.list("likes")) if (photoId.equals(c.get("photo_id").getAsString()) && "active".equals(c.get("status").getAsString())) n++;
        return n;
    }
}
