// Stand-in for the unserved ExoPlayer 2.x library: only the members the app calls; playback is handed to android.media.MediaPlayer.
package com.google.android.exoplayer2;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface EventListener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPositionDiscontinuity(int reason);
    }

    abstract class DefaultEventListener implements EventListener {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
        }
    }
}
