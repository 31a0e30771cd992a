// Stand-in for the unserved ExoPlayer 2.x library: only the members the app calls; playback is handed to android.media.MediaPlayer.
package com.google.android.exoplayer2.upstream;

/** MediaPlayer measures bandwidth itself. */
public final class DefaultBandwidthMeter {
}
