// Stand-in for the unserved ExoPlayer 2.x library: only the members the app calls; playback is handed to android.media.MediaPlayer.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

/** MediaPlayer opens file, content and http sources itself. */
public final class DefaultDataSourceFactory implements DataSource.Factory {
    public DefaultDataSourceFactory(Context context, String userAgent, DefaultBandwidthMeter listener) {
    }
}
