package com.brivora.shoto;

import android.content.Intent;

import com.brivora.shoto.lib.States;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Photo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumViewActivityNewTest {

    @Test
    public void albumDetailShowsItsPhotos() throws Exception {
        AlbumsTestData.signUp("+14155550201");
        JSONObject answer = AlbumsTestData.reportPhotos("2024-03-02T10:00:00.000Z", 15.49, 73.82, 3);
        String albumId = answer.getJSONArray("albums").getJSONObject(0).getString("id");
        AlbumsTestData.sync();
        assertEquals(3, new com.activeandroid.query.Select().from(Photo.class).where("AlbumId = ?", albumId).count());
        System.out.println("DELTAS " + com.brivora.shoto.stubs.server.StandInServer.shared().backend.deltas(com.brivora.shoto.lib.Constants.user_id()));
        org.junit.Assert.assertNotNull(Album.searchByAlbumId(albumId));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumViewActivityNew.class)
                .putExtra(States.extras.albumId.value(), albumId);
        AlbumViewActivityNew activity = Robolectric.buildActivity(AlbumViewActivityNew.class, intent).setup().get();
        AlbumsTestData.waitFor(() -> false);
    }
}
