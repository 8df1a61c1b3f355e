package com.brivora.shoto.scratch24;

import android.graphics.Color;
import com.brivora.shoto.*;
import com.brivora.shoto.models.Photo;
import com.brivora.shoto.threads.workers.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Scratch24Test {
    @Test
    public void scratch() throws Exception {
        PhoneMedia.signUp("+14155550242");
        PhoneMedia.add("DCIM/Camera/IMG_S1.jpg", 20_000, 1_700_000_000_000L);
        new PhotoCreatorWorker().run();
        Photo photo = Photo.getAll().get(0);
        System.out.println("SCR ext=" + photo.external);
        UploadWorker w = new UploadWorker();
        photo = (Photo) w.checkUrl(photo);
        try { w.markAsUploaded(photo, true, true, false, ""); } catch (Throwable t) { t.printStackTrace(System.out); }
        System.out.println("SCR ext=" + Photo.searchById(photo.photoId).external);
    }
}
