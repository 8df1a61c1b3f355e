package com.brivora.shoto.threads.workers;

import com.activeandroid.query.Select;
import com.brivora.shoto.PhoneMedia;
import com.brivora.shoto.interfaces.AssetInterface;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.models.Video;
import com.brivora.shoto.stubs.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PhotoCreatorWorkerTest {
    private static final long DAY = 24 * 3600_000L, T0 = 1_700_000_000_000L;

    /**
     * The phone scan takes the camera's and other apps' pictures and names their source (the
     * library's tabs are built on it); it leaves out videos under 100 KB and the files the app put
     * in its own ExternalShare folder.
     */
    @Test
    public void scanSortsPicturesBySourceAndSkipsWhatIsNotTheUsers() throws Exception {
        PhoneMedia.signUp("+14155550188");
        File camera = PhoneMedia.add("DCIM/Camera/IMG_1.jpg", 20_000, T0);
        File whatsapp = PhoneMedia.add("WhatsApp/Media/WhatsApp Images/IMG-WA1.jpg", 20_000, T0 + DAY);
        File instagram = PhoneMedia.add("Pictures/Instagram/IMG_3.jpg", 20_000, T0 + 2 * DAY);
        PhoneMedia.add("DCIM/Camera/VID_short.mp4", 50_000, T0 + 3 * DAY);
        PhoneMedia.add("Pictures/ExternalShare/IMG_4.jpg", 20_000, T0 + 4 * DAY);
        StandInServer.shared().clearCalls();

        new PhotoCreatorWorker().run();

        assertEquals("camera 0", source(camera));
        assertEquals("WhatsApp 6", source(whatsapp));
        assertEquals("Instagram 6", source(instagram));
        List<AssetInterface> all = new ArrayList<>(new Select().from(Photo.class).<Photo>execute());
        all.addAll(new Select().from(Video.class).<Video>execute());
        assertEquals(3, all.size());
        assertEquals(1, StandInServer.shared().callsTo("/data/assets").size());
    }

    private static String source(File file) {
        Photo photo = new Select().from(Photo.class).where("Name = ?", file.getAbsolutePath()).executeSingle();
        return photo.networkSubtype + " " + photo.network;
    }
}
