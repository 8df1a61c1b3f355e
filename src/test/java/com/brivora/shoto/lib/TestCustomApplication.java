package com.brivora.shoto.lib;

import com.brivora.shoto.stubs.server.StandInServer;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.soloader.SoLoader;

import java.io.IOException;

/**
 * Robolectric runs this in place of the manifest's CustomApplication ("Test" + its name). Fresco's
 * SoLoader has no native libraries here, so it goes to test mode before the real onCreate. The
 * stand-in backend starts first, so the app's URLs (read once, when SyncAPI loads) point at it.
 */
public class TestCustomApplication extends CustomApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        try {
            StandInServer.shared();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
        // Fresco's native memory and codecs are not loadable here: its pipeline keeps images in Java buffers.
        Fresco.shutDown();
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true).build());
    }
}
