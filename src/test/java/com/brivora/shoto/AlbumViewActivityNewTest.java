package com.brivora.shoto;

import android.app.Dialog;
import android.content.Intent;

import com.brivora.shoto.lib.States;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.views.textViews.BaseEditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlbumViewActivityNewTest {

    @Test
    public void albumShowsItsPhotosRenamesAndOpensItsMap() throws Exception {
        AlbumsTestData.signUp("+14155550201");
        JSONObject answer = AlbumsTestData.reportPhotos("2024-03-02T10:00:00.000Z", 15.49, 73.82, 3);
        String albumId = answer.getJSONArray("albums").getJSONObject(0).getString("id");
        AlbumsTestData.sync();

        // The intent an album card (AlbumMatchFragment, library lists) builds.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumViewActivityNew.class)
                .putExtra(States.extras.albumId.value(), albumId);
        AlbumViewActivityNew activity = Robolectric.buildActivity(AlbumViewActivityNew.class, intent).setup().get();
        AlbumsTestData.waitFor(() -> activity.assetsData.size() == 3);
        AlbumsTestData.waitFor(() -> activity.getAllPhotosFragment().getSectionPhotosAdapter().getItemCount() > 0);

        activity.findViewById(R.id.editAlbum).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        AlbumsTestData.waitFor(() -> edit.findViewById(R.id.loadingScreen).getVisibility() != android.view.View.VISIBLE);
        ((BaseEditText) edit.findViewById(R.id.editTitle)).setText("Goa");
        edit.findViewById(R.id.spinnerButton).performClick();
        AlbumsTestData.waitFor(() -> "Goa".equals(AlbumsTestData.server().backend.find("albums", albumId).get("title").getAsString()));
        assertEquals("Goa", Album.searchByAlbumId(albumId).title);

        activity.findViewById(R.id.map).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(albumId, map.getStringExtra(States.extras.albumId.value()));
    }
}
