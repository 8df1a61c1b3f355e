// Stand-in for com.google.android.exoplayer2.ExoPlayerFactory (ExoPlayer before 2.12, gone from the
// served 2.14.2): builds the player through SimpleExoPlayer.Builder.
package com.google.android.exoplayer2;

import android.content.Context;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context) {
        return new SimpleExoPlayer.Builder(context).build();
    }
}
