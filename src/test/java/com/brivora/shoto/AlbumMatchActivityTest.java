package com.brivora.shoto;

import android.content.Intent;

import com.brivora.shoto.adapters.lists.AlbumMatchAdapter;
import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.threads.workers.NotificationWorker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlbumMatchActivityTest {

    /** What the face detector posts for a photo with one face (the device's detection is the host's part). */
    static void reportFace(String photoId) throws Exception {
        RequestParams params = new RequestParams();
        params.put("batch", new JSONArray().put(new JSONObject().put("photo_id", photoId).put("local_id", "f-" + photoId)
                .put("coordinates", new JSONArray("[10,10,50,50]"))));
        SyncAPI.getInstance().post(new Request(SyncAPI.getUserUrlV2("/faces/batch")), params);
    }

    @Test
    public void albumWithFoundFacesIsSuggestedAndOpens() throws Exception {
        AlbumsTestData.signUp("+14155550301");
        JSONObject answer = AlbumsTestData.reportPhotos("2024-04-05T10:00:00.000Z", 12.97, 77.59, 2);
        String albumId = answer.getJSONArray("albums").getJSONObject(0).getString("id");
        String faceless = AlbumsTestData.reportPhotos("2024-04-09T10:00:00.000Z", 12.97, 77.59, 1).getJSONArray("albums").getJSONObject(0).getString("id");
        reportFace(answer.getJSONArray("photos").getJSONObject(0).getString("id"));
        AlbumsTestData.sync();
        new NotificationWorker(true).run();

        // The feed's album match card opens this list (AlbumMatchViewCard).
        AlbumMatchActivity list = Robolectric.buildActivity(AlbumMatchActivity.class).setup().visible().get();
        AlbumsTestData.waitFor(() -> list.adapter.getItemCount() > 1);
        int card = list.adapter.getListItems().lastIndexOf(Album.searchByAlbumId(albumId));
        assertFalse(list.adapter.getListItems().contains(Album.searchByAlbumId(faceless))); // nothing found in it to suggest
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tag_and_share_header_title),
                ((AlbumMatchAdapter.HeaderInfo) list.adapter.getListItems().get(card - 1)).headerTitle);
        list.recyclerView.scrollToPosition(card);
        AlbumsTestData.waitFor(() -> list.recyclerView.findViewHolderForAdapterPosition(card) != null);

        list.recyclerView.findViewHolderForAdapterPosition(card).itemView.performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(albumId, open.getStringExtra(States.extras.albumId.value()));

        // Deleting it from its detail screen dismisses the suggestion.
        AlbumViewActivityNew detail = Robolectric.buildActivity(AlbumViewActivityNew.class, open).setup().get();
        detail.findViewById(R.id.editAlbum).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.deleteAlbum).performClick();
        AlbumsTestData.waitFor(() -> "hidden".equals(AlbumsTestData.server().backend.find("albums", albumId).get("status").getAsString()));
        AlbumsTestData.waitFor(() -> !list.adapter.getListItems().contains(Album.searchByAlbumId(albumId)));
        assertTrue(detail.isFinishing());
    }
}
