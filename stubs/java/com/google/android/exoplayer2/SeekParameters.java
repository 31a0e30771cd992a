// Stand-in for the unserved ExoPlayer 2.x library: only the members the app calls; playback is handed to android.media.MediaPlayer.
package com.google.android.exoplayer2;

import android.media.MediaPlayer;

public final class SeekParameters {
    public static final SeekParameters PREVIOUS_SYNC = new SeekParameters(MediaPlayer.SEEK_PREVIOUS_SYNC);
    public static final SeekParameters DEFAULT = new SeekParameters(MediaPlayer.SEEK_CLOSEST);

    /** The MediaPlayer seek mode this stands for. */
    final int mode;

    private SeekParameters(int mode) {
        this.mode = mode;
    }
}
