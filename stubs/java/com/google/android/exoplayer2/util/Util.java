// Stand-in for the unserved ExoPlayer 2.x library: only the members the app calls; playback is handed to android.media.MediaPlayer.
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

public final class Util {

    public static String getUserAgent(Context context, String applicationName) {
        return applicationName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }

    /** 2 for an HLS playlist (.m3u8), 3 for any other media. */
    public static int inferContentType(Uri uri) {
        String path = uri.getPath();
        return path != null && path.toLowerCase().endsWith(".m3u8") ? 2 : 3;
    }
}
