// Stand-in for the unserved ExoPlayer 2.x library: only the members the app calls; playback is handed to android.media.MediaPlayer.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.upstream.DefaultAllocator;

/** Buffering is MediaPlayer's own; the values are accepted and not used. */
public class DefaultLoadControl {
    public DefaultLoadControl(DefaultAllocator allocator, int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
            int bufferForPlaybackAfterRebufferMs, int targetBufferBytes, boolean prioritizeTimeOverSizeThresholds) {
    }
}
