package com.brivora.shoto.lib;

import com.facebook.soloader.SoLoader;

/**
 * Robolectric runs this in place of the manifest's CustomApplication ("Test" + its name). Fresco's
 * SoLoader has no native libraries here, so it goes to test mode before the real onCreate.
 */
public class TestCustomApplication extends CustomApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
