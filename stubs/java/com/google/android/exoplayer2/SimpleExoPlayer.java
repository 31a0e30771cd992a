// Stand-in for the unserved ExoPlayer 2.x library: only the members the app calls; playback is handed to android.media.MediaPlayer.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.Surface;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SimpleExoPlayer implements Player {
    private final Context context;
    private final List<Player.EventListener> listeners = new ArrayList<>();
    private final List<VideoListener> videoListeners = new ArrayList<>();
    private MediaPlayer mediaPlayer;
    private Surface surface;
    private int scalingMode;
    private SeekParameters seekParameters = SeekParameters.DEFAULT;
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    /** The position asked for by a seek still under way, or -1: ExoPlayer reports it until the seek is done. */
    private volatile long seekPosition = -1;

    SimpleExoPlayer(Context context) {
        this.context = context;
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void addVideoListener(VideoListener listener) {
        videoListeners.add(listener);
    }

    public void setVideoSurface(Surface surface) {
        this.surface = surface;
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    public void setVideoScalingMode(int mode) {
        scalingMode = mode;
    }

    public void setSeekParameters(SeekParameters seekParameters) {
        this.seekParameters = seekParameters == null ? SeekParameters.DEFAULT : seekParameters;
    }

    /** Opens the source in a fresh MediaPlayer; it starts once prepared if play-when-ready is set. */
    public void prepare(MediaSource source) {
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(mp -> {
            if (scalingMode == MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT
                    || scalingMode == MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING) {
                mp.setVideoScalingMode(scalingMode);
            }
            setState(STATE_READY);
            if (playWhenReady) {
                mp.start();
            }
        });
        mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> {
            for (VideoListener listener : videoListeners) {
                // Rotation and pixel aspect ratio are always passed as 0 and 1, unlike ExoPlayer,
                // which passes the stream's own values.
                listener.onVideoSizeChanged(width, height, 0, 1f);
            }
        });
        mediaPlayer.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                for (VideoListener listener : videoListeners) {
                    listener.onRenderedFirstFrame();
                }
            }
            return false;
        });
        mediaPlayer.setOnSeekCompleteListener(mp -> seekPosition = -1);
        mediaPlayer.setOnCompletionListener(mp -> setState(STATE_ENDED));
        // An error only moves the state to idle; ExoPlayer also reports it through onPlayerError,
        // which this stub's listener lacks.
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            setState(STATE_IDLE);
            return true;
        });
        try {
            Uri uri = source.getUri();
            if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                mediaPlayer.setDataSource(uri.getPath());
            } else {
                mediaPlayer.setDataSource(context, uri);
            }
            mediaPlayer.setSurface(surface);
            setState(STATE_BUFFERING);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            setState(STATE_IDLE);
        }
    }

    /**
     * Listeners are not told here, unlike ExoPlayer, which calls onPlayerStateChanged when
     * play-when-ready changes.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (state == STATE_READY) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return state;
    }

    public long getDuration() {
        return state == STATE_READY || state == STATE_ENDED ? mediaPlayer.getDuration() : C.TIME_UNSET;
    }

    public long getCurrentPosition() {
        if (state != STATE_READY && state != STATE_ENDED) {
            return 0;
        }
        return seekPosition >= 0 ? seekPosition : mediaPlayer.getCurrentPosition();
    }

    public void seekTo(long positionMs) {
        // A seek outside ready and ended is dropped here; ExoPlayer accepts a seek in any state.
        if (state == STATE_READY || state == STATE_ENDED) {
            seekPosition = positionMs;
            if (Build.VERSION.SDK_INT >= 26) {
                mediaPlayer.seekTo(positionMs, seekParameters.mode);
            } else {
                mediaPlayer.seekTo((int) positionMs);
            }
            if (state == STATE_ENDED) {
                setState(STATE_READY);
            }
        }
    }

    public void release() {
        releasePlayer();
        listeners.clear();
        videoListeners.clear();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        seekPosition = -1;
        state = STATE_IDLE;
    }

    private void setState(int newState) {
        state = newState;
        for (Player.EventListener listener : new ArrayList<>(listeners)) {
            listener.onPlayerStateChanged(playWhenReady, newState);
        }
    }
}
