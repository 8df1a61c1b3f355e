package com.brivora.shoto;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.controllers.RequestDataController;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.models.Friend;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Share;
import com.brivora.shoto.views.ListCoverViewMatchedAlbumView;
import com.brivora.shoto.views.dialogs.CreateAlbumDialog;
import com.brivora.shoto.views.textViews.BaseEditText;

import com.google.gson.JsonObject;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderHost.class)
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
        // A blank name is refused on the spot.
        ((BaseEditText) edit.findViewById(R.id.editTitle)).setText("  ");
        edit.findViewById(R.id.spinnerButton).performClick();
        assertEquals("The album name cannot be empty", ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isShowing());
        ((BaseEditText) edit.findViewById(R.id.editTitle)).setText("Goa");
        edit.findViewById(R.id.spinnerButton).performClick();
        AlbumsTestData.waitFor(() -> "Goa".equals(AlbumsTestData.server().backend.find("albums", albumId).get("title").getAsString()));
        assertEquals("Goa", Album.searchByAlbumId(albumId).title);

        activity.findViewById(R.id.map).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(albumId, map.getStringExtra(States.extras.albumId.value()));
    }

    @Test
    public void anotherAlbumGainingAViewerLeavesTheEditOnThisAlbum() throws Exception {
        AlbumsTestData.signUp("+14155550204");
        String albumId = AlbumsTestData.reportPhotos("2024-03-02T10:00:00.000Z", 15.49, 73.82, 1).getJSONArray("albums").getJSONObject(0).getString("id");
        String otherId = AlbumsTestData.reportPhotos("2024-06-10T10:00:00.000Z", 19.07, 72.87, 1).getJSONArray("albums").getJSONObject(0).getString("id");
        AlbumsTestData.sync();
        AlbumViewActivityNew activity = Robolectric.buildActivity(AlbumViewActivityNew.class, new Intent(RuntimeEnvironment.getApplication(),
                AlbumViewActivityNew.class).putExtra(States.extras.albumId.value(), albumId)).setup().get();
        AlbumsTestData.waitFor(() -> activity.assetsData.size() == 1);

        activity.findViewById(R.id.editAlbum).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        AlbumsTestData.waitFor(() -> edit.findViewById(R.id.loadingScreen).getVisibility() != View.VISIBLE);
        // While the edit is open, a sync gives the other album a new viewer.
        Album.searchByAlbumId(otherId).setUserIds(Collections.singletonList("f1"));
        ((BaseEditText) edit.findViewById(R.id.editTitle)).setText("Goa");
        edit.findViewById(R.id.spinnerButton).performClick();
        assertEquals("Goa", Album.searchByAlbumId(albumId).title);
        assertNotEquals("Goa", Album.searchByAlbumId(otherId).title);
    }

    @Test
    public void chosenPhotosMakeANewAlbumAtAChosenPlace() throws Exception {
        AlbumsTestData.signUp("+14155550202");
        JSONObject answer = AlbumsTestData.reportPhotos("2024-03-05T10:00:00.000Z", 15.49, 73.82, 2);
        String oldAlbum = answer.getJSONArray("albums").getJSONObject(0).getString("id");
        AlbumsTestData.sync();
        GeocoderHost.knows("Baga Beach", 15.55, 73.75);
        AlbumViewActivityNew screen = Robolectric.buildActivity(AlbumViewActivityNew.class, new Intent(RuntimeEnvironment.getApplication(),
                AlbumViewActivityNew.class).putExtra(States.extras.albumId.value(), oldAlbum)).setup().get();

        // The library's "create album": pick all photos, name the album, pick its place (Places host), done.
        new CreateAlbumDialog(screen, null).slideUp();
        Dialog pick = ShadowDialog.getLatestDialog();
        AlbumsTestData.waitFor(() -> ((RecyclerView) pick.findViewById(R.id.recyclerView)).getAdapter().getItemCount() > 0);
        // Nothing is picked yet: the header asks for photos and there is no add button.
        assertEquals("Select photos to create an album", ((TextView) pick.findViewById(R.id.pageTitle)).getText().toString());
        assertEquals(View.GONE, pick.findViewById(R.id.addPhotos).getVisibility());
        pick.findViewById(R.id.select_all).performClick();
        AlbumsTestData.waitFor(() -> pick.findViewById(R.id.addPhotos).getVisibility() == View.VISIBLE);
        pick.findViewById(R.id.addPhotos).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((BaseEditText) edit.findViewById(R.id.editTitle)).setText("Trek");
        edit.findViewById(R.id.editLocation).performClick();
        Dialog place = ShadowDialog.getLatestDialog();
        ((EditText) place.findViewById(R.id.searchView)).setText("baga");
        RecyclerView places = place.findViewById(R.id.recyclerView);
        AlbumsTestData.waitFor(() -> places.getAdapter().getItemCount() == 1 && places.findViewHolderForAdapterPosition(0) != null);
        places.findViewHolderForAdapterPosition(0).itemView.performClick();
        AlbumsTestData.waitFor(() -> "Baga Beach".equals(((TextView) edit.findViewById(R.id.editLocation)).getText().toString()));
        edit.findViewById(R.id.spinnerButton).performClick();

        AlbumsTestData.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        String newAlbum = shadowOf(screen).getNextStartedActivity().getStringExtra(States.extras.albumId.value());
        JsonObject onServer = AlbumsTestData.server().backend.find("albums", newAlbum);
        assertEquals("Trek", onServer.get("title").getAsString());
        assertEquals(15.55, onServer.get("lat").getAsDouble(), 1e-6);
        String photoId = answer.getJSONArray("photos").getJSONObject(0).getString("id");
        assertEquals(newAlbum, AlbumsTestData.server().backend.find("photos", photoId).get("album_id").getAsString());
        assertEquals(newAlbum, Photo.searchById(photoId).albumId);
    }

    @Test
    public void coverRowSetToAnAlbumWithoutFriendsDropsTheLastAlbumsFriends() throws Exception {
        AlbumsTestData.signUp("+14155550205");
        String albumId = AlbumsTestData.reportPhotos("2024-03-02T10:00:00.000Z", 15.49, 73.82, 1).getJSONArray("albums").getJSONObject(0).getString("id");
        String otherId = AlbumsTestData.reportPhotos("2024-06-10T10:00:00.000Z", 19.07, 72.87, 1).getJSONArray("albums").getJSONObject(0).getString("id");
        AlbumsTestData.sync();
        Friend friend = new Friend();
        friend.friendId = "fr1";
        friend.otherId = "f1";
        friend.status = States.status.active.value();
        friend.name = "Asha Rao";
        friend.save();
        Share share = new Share();
        share.shareId = "sf1";
        share.albumId = albumId;
        share.otherId = "f1";
        share.createdStatus = States.status.recommended.value();
        share.status = States.status.active.value();
        share.save();

        ListCoverViewMatchedAlbumView row = new ListCoverViewMatchedAlbumView(Robolectric.buildActivity(Activity.class).setup().get());
        row.setAlbum(Album.searchByAlbumId(albumId));
        row.setDetailsAsync();
        AlbumsTestData.waitFor(() -> row.findViewById(R.id.avatarList).getVisibility() == View.VISIBLE);
        row.setAlbum(Album.searchByAlbumId(otherId));
        row.setDetailsAsync();
        AlbumsTestData.waitFor(() -> row.findViewById(R.id.avatarList).getVisibility() == View.GONE);
        assertEquals("", ((TextView) row.findViewById(R.id.invitedText)).getText().toString());
    }

    @Test
    public void newItemsOfEachAskedFriendAreCountedOnce() throws Exception {
        AlbumsTestData.signUp("+14155550203");
        JSONObject answer = AlbumsTestData.reportPhotos("2024-03-02T10:00:00.000Z", 15.49, 73.82, 1);
        String albumId = answer.getJSONArray("albums").getJSONObject(0).getString("id");
        AlbumsTestData.sync();
        // Two friends were asked; since then each recommends 3 photos more (5 now, 2 before).
        for (String friend : new String[]{"f1", "f2"}) {
            Share share = new Share();
            share.shareId = "s" + friend;
            share.albumId = albumId;
            share.otherId = friend;
            share.createdStatus = States.status.recommended.value();
            share.requestedAt = "2024-03-03T10:00:00.000Z";
            share.updatedAt = "2024-03-04T10:00:00.000Z";
            share.recommendedPhotosCount = 5;
            share.recommendedVideosCount = 0;
            share.oldRecommendedPhotosCount = 2;
            share.save();
        }

        RequestDataController requestData = new RequestDataController(Album.searchByAlbumId(albumId), true);
        assertEquals(6, (int) requestData.getNewAssetsCount());
        assertEquals(6, (int) requestData.getUnrequestedPhotosCount());
    }
}
