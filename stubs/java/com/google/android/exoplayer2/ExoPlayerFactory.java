// Stand-in for the unserved ExoPlayer 2.x library: only the members the app calls; playback is handed to android.media.MediaPlayer.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public final class ExoPlayerFactory {

    /** Track selection and buffering are left to MediaPlayer. */
    public static SimpleExoPlayer newSimpleInstance(DefaultRenderersFactory renderersFactory,
            DefaultTrackSelector trackSelector, DefaultLoadControl loadControl) {
        return new SimpleExoPlayer(renderersFactory.context);
    }
}
