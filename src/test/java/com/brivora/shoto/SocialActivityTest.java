package com.brivora.shoto;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brivora.shoto.fragments.ShotoFeedFragmentTest;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.models.Like;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.PhotoComment;
import com.brivora.shoto.threads.queues.executors.AsyncTaskExecutor;
import com.brivora.shoto.threads.tasks.DeletePhotoCommentTask;
import com.brivora.shoto.threads.tasks.FetchAssetCommentsLikesTask;
import com.brivora.shoto.threads.tasks.SendPhotoCommentTask;
import com.brivora.shoto.threads.tasks.ToggleAssetLikeTask;
import com.brivora.shoto.stubs.server.StandInServer;
import com.google.gson.JsonObject;
import com.vanniktech.emoji.MyEmojiEditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.ref.WeakReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class SocialActivityTest {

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
        PhoneMedia.pauseFrames();
        OtherPhone ann = ShotoFeedFragmentTest.joinsThroughInvite("+14155550152", "Ann Lee");
        Photo photo = annsSharedPhoto(ann);

        // The intent the profile feed card's comment button builds (ProfileFeedCardPresenter.openCommentsTab).
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SocialActivity.class)
                .putExtra("assetId", photo.photoId).putExtra("openComments", true);
        SocialActivity activity = Robolectric.buildActivity(SocialActivity.class, intent).setup().get();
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

    @Test
    public void likeAndOwnCommentCanBeTakenBackButNotSomeoneElsesComment() throws Exception {
        StandInServer server = StandInServer.shared();
        PhoneMedia.signUp("+14155550153");
        OtherPhone ann = ShotoFeedFragmentTest.joinsThroughInvite("+14155550154", "Ann Lee");
        Photo photo = annsSharedPhoto(ann);
        WeakReference<Context> context = new WeakReference<>(RuntimeEnvironment.getApplication());

        // The photo's like button (ToggleAssetLikeTask) likes, then unlikes.
        new ToggleAssetLikeTask(context, photo).executeOnExecutor(AsyncTaskExecutor.getExecutor());
        PhoneMedia.waitFor(() -> Like.likedByMe(photo));
        assertEquals(1, likes(server, photo.photoId));
        new ToggleAssetLikeTask(context, photo).executeOnExecutor(AsyncTaskExecutor.getExecutor());
        PhoneMedia.waitFor(() -> !Like.likedByMe(photo));
        assertEquals(0, likes(server, photo.photoId));

        // The user's own comment can be deleted; Ann's stays, on the server and here.
        new SendPhotoCommentTask(context, photo, "Nice one", 1).executeOnExecutor(AsyncTaskExecutor.getExecutor());
        PhoneMedia.waitFor(() -> PhotoComment.getByAssetCount(photo) == 1);
        new FetchAssetCommentsLikesTask(photo).executeOnExecutor(AsyncTaskExecutor.getExecutor());
        PhoneMedia.waitFor(() -> PhotoComment.getByAssetCount(photo) == 2);
        PhotoComment annsComment = PhotoComment.getByAsset(photo).get(0), mine = PhotoComment.getByAsset(photo).get(1);
        assertEquals(Constants.user_id(), mine.userId);
        new DeletePhotoCommentTask(context, mine, photo).executeOnExecutor(AsyncTaskExecutor.getExecutor());
        PhoneMedia.waitFor(() -> PhotoComment.getByAssetCount(photo) == 1);
        new DeletePhotoCommentTask(context, annsComment, photo).executeOnExecutor(AsyncTaskExecutor.getExecutor());
        PhoneMedia.waitFor(() -> server.callsTo("photo_comments/").size() == 2);
        assertEquals(403, server.callsTo("photo_comments/").get(1).status);
        assertEquals(annsComment.photoCommentId, PhotoComment.getByAsset(photo).get(0).photoCommentId);
        assertEquals(1, comments(server, photo.photoId));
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
