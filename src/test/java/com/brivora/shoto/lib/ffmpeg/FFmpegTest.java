package com.brivora.shoto.lib.ffmpeg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.brivora.shoto.lib.ffmpeg.util.FileUtils;
import com.brivora.shoto.lib.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FFmpegTest {

    @Test
    public void executeMakesGifFromTwoFrames() throws Exception {
        if (System.getProperty(FileUtils.BINARY_SOURCE_SETTING) == null) {
            System.setProperty(FileUtils.BINARY_SOURCE_SETTING, "/usr/bin/ffmpeg");
        }
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getCacheDir(), "frames");
        dir.mkdirs();
        int[] colors = {Color.RED, Color.BLUE};
        for (int i = 0; i < colors.length; i++) {
            Bitmap frame = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            frame.eraseColor(colors[i]);
            FileUtil.writeBitmap(frame, new File(dir, "frame" + i + ".png").getAbsolutePath());
        }
        File gif = new File(dir, "out.gif");

        FFmpeg ffmpeg = FFmpeg.getInstance(context);
        AtomicBoolean loaded = new AtomicBoolean(false);
        ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
            @Override
            public void onSuccess() {
                loaded.set(true);
            }
        });
        assertTrue(loaded.get());

        AtomicBoolean succeeded = new AtomicBoolean(false);
        ffmpeg.execute(new String[]{"-y", "-framerate", "2", "-i", dir + "/frame%d.png", gif.getAbsolutePath()},
                new ExecuteBinaryResponseHandler() {
                    @Override
                    public void onSuccess(String message) {
                        succeeded.set(true);
                    }
                });

        assertTrue(succeeded.get());
        byte[] header = new byte[4];
        try (InputStream in = new FileInputStream(gif)) {
            in.read(header);
        }
        assertArrayEquals("GIF8".getBytes(), header);
    }

    @Test
    public void createBoomerangWithAsyncFinalStepMakesTheVideo() throws Exception {
        if (System.getProperty(FileUtils.BINARY_SOURCE_SETTING) == null) {
            System.setProperty(FileUtils.BINARY_SOURCE_SETTING, "/usr/bin/ffmpeg");
        }
        Context context = RuntimeEnvironment.getApplication();
        File video = new File(context.getCacheDir(), "clip/in.mp4");
        video.getParentFile().mkdirs();
        FFmpeg ffmpeg = FFmpeg.getInstance(context);
        assertTrue(ffmpeg.loadFFmpeg());
        ffmpeg.execute(new String[]{"-y", "-f", "lavfi", "-i", "testsrc=duration=2:size=64x64:rate=10",
                "-pix_fmt", "yuv420p", video.getAbsolutePath()}, null);

        // What BoomerangCreator asks for: the steps, then the final command in the background.
        AtomicBoolean finished = new AtomicBoolean(false);
        String output = ffmpeg.createBoomerang("t", video, new ExecuteBinaryResponseHandler() {
            @Override
            public void onFinish() {
                finished.set(true);
            }
        }, false);
        for (int i = 0; i < 600 && !finished.get(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(new File(output).length() > 0);
    }
}
