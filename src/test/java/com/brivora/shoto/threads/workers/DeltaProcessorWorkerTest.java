package com.brivora.shoto.threads.workers;

import com.brivora.shoto.lib.States;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.models.Album;
import com.brivora.shoto.stubs.server.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeltaProcessorWorkerTest {

    @Test
    public void albumFromServerKeepsItsStatus() throws Exception {
        ContactsImporterTest.signUp(StandInServer.shared(), "+14155550122");
        RequestParams album = new RequestParams();
        album.put("name", "Goa");
        album.put("started_at", "2024-01-02T10:00:00.000Z");
        String albumId = new JSONObject(SyncAPI.getInstance().post(new Request(SyncAPI.getUserUrlV2("/albums")), album)).getString("id");

        new DeltaImporterWorker().run();
        new DeltaProcessorWorker().run();

        assertTrue(Album.searchByAlbumId(albumId).status(States.status.active));
    }
}
