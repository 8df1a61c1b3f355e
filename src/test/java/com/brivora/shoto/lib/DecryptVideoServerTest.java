package com.brivora.shoto.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brivora.shoto.lib.util.HideUtil;
import com.brivora.shoto.models.Device;
import com.brivora.shoto.models.Photo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class DecryptVideoServerTest {

    @Test
    public void servesTheBytesOfAFileHiddenByHideUtil() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Device device = new Device();
        device.deviceId = "device-1";
        device.userId = "user-1";
        device.token = "token-1";
        device.save();

        byte[] video = new byte[5000];
        new Random(7).nextBytes(video);
        File source = new File(context.getFilesDir(), "clip.mp4");
        Files.write(source.toPath(), video);
        Photo photo = new Photo();
        photo.photoId = "photo-1";
        photo.name = source.getAbsolutePath();

        HideUtil.hideFile(context, photo, null, false);
        File hidden = new File(HideUtil.getEncryptedPath("photo-1.bin"));
        for (int i = 0; i < 100 && source.exists(); i++) {
            Thread.sleep(50);
        }
        assertTrue(hidden.exists());

        DecryptVideoServer server = new DecryptVideoServer(0, context, hidden.getAbsolutePath());
        try {
            URL url = new URL("http://localhost:" + server.getListeningPort());
            assertArrayEquals(video, read((HttpURLConnection) url.openConnection()));

            HttpURLConnection ranged = (HttpURLConnection) url.openConnection();
            ranged.setRequestProperty("Range", "bytes=1000-");
            assertArrayEquals(Arrays.copyOfRange(video, 1000, video.length), read(ranged));
            assertEquals(206, ranged.getResponseCode());
        } finally {
            server.stop();
        }
    }

    private static byte[] read(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
