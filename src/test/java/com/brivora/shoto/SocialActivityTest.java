package com.brivora.shoto;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brivora.shoto.fragments.ShotoFeedFragmentTest;
import com.brivora.shoto.lib.Constants;
import com.brivora.shoto.lib.util.ModelUtil;
import com.brivora.shoto.models.Photo;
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
        System.out.println(screen);
        assertTrue(screen.contains("Ann Lee"));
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
        ShotoFeedFragmentTest.snap(activity, "social-commented");

        // On the likes page, with no likes yet, the user taps the heart.
        activity.socialParentView.getViewPager().setCurrentItem(0);
        PhoneMedia.waitFor(() -> activity.findViewById(R.id.spark_like_button).isShown());
        activity.findViewById(R.id.spark_like_button).performClick();
        PhoneMedia.waitFor(() -> likes(server, photo.photoId) == 1);
        ShotoFeedFragmentTest.snap(activity, "social-liked");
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
