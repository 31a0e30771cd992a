/*
 * Wraps an ExoPlayer that is built lazily on the first play() call and reused for every later
 * call. play() creates the player, attaches state and video listeners, binds the surface and
 * reports readiness, then builds a media source from the URI's inferred type and prepares it. When
 * playback ends, the internal listener notifies the owner and prepares the same source again, so
 * with auto-play on the video restarts. The control methods do nothing, or return -1, while no
 * player exists: before the first play() and after release().
 */
package com.huawei.cv80.printer_huawei.abroad.widget.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;

import com.huawei.cv80.printer_huawei.abroad.widget.util.LogFacade;

public class VideoPlayer implements PlayerApi.PlayerControl {

    private static final String TAG = VideoPlayer.class.getSimpleName();
    /**
     * Shared by both media source builders; it is wired to the same bandwidth meter as the
     * adaptive track selector, so measured network throughput feeds track choice.
     */
    private final DataSource.Factory dataSourceFactory;
    private final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    protected Context context;
    private SimpleExoPlayer player;
    private MediaSource mediaSource; // Media resource
    private PlayerApi.PlayerListener listener; // 播放事件监听listener
    /**
     * This value is applied again on every prepare(), including the re-prepare after playback
     * ends, so start() or pause() calls are overridden by it at that point.
     */
    private boolean playWhenReady = false; // 是否自动播放
    private boolean scaleCrop = false; // 是否裁剪全屏

    private static void log(String info, int level) {
        LogFacade.log(TAG, info, level);
    }

    /**
     * May stay null; the video listener checks it before each size callback.
     */
    private SizeListener sizeListener = null;


    /**
     * Only stores settings and builds the data source factory; no player exists until play() is
     * called.
     */
    VideoPlayer(Context context, PlayerApi.PlayerListener playbackListener, boolean autoReady, boolean scaleToCrop) {
        this.context = context;
        this.playWhenReady = autoReady;
        this.scaleCrop = scaleToCrop;
        this.listener = playbackListener;

        //用于网络传输
        this.dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context,
                "for test"), bandwidthMeter);
    }

    //设置视频尺寸改变监听者
    void setSizeListener(SizeListener listener) {
        this.sizeListener = listener;
    }

    /**
     * Play an video.
     */
    public void play(String szVideoPath, Surface mainSurface) {
        // Only the first call builds the player; later calls reuse it and swap only the source, so
        // their surface argument is ignored.
        if (player == null) {
            // 1. Create a default TrackSelector
            AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

            // 2. Create the player
            log("init szVideoPath" + szVideoPath, 3);

            int BUFFER_SEGMENT_SIZE = 4096;
            // The allocator hands out 4096-byte segments and, with the first argument true, trims
            // its memory when reset.
            DefaultAllocator allocator = new DefaultAllocator(true, BUFFER_SEGMENT_SIZE);

            // The final true makes the buffer-duration thresholds take priority over any byte-size
            // limit when deciding whether to keep loading.
            DefaultLoadControl loadControl = new DefaultLoadControl(allocator,
                    1500, //minBufferMs：表示Player里缓冲区数据少于minBufferMs毫秒就会开始请求加载数据。
                    3000, //maxBufferMs：表示Player里缓冲区数据大于maxBufferMs毫秒就会停止请求加载数据。
                    250, //bufferForPlaybackMs：表示Player里缓冲区数据小于bufferForPlaybackMs毫秒，就会卡住等待数据加载。
                    500, //bufferForPlaybackAfterRebufferMs：表示前面一次卡住之后需要Player里至少有bufferForPlaybackAfterRebufferMs毫秒数据，才会重新播放
                    0, //targetBufferBytes
                    true);

            player = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(context), trackSelector, loadControl);

            player.addListener(new PlayerEventListener());
            player.addVideoListener(new VideoListener() {

                @Override
                public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

                    log("onVideoSizeChanged", 3);

                    if (sizeListener != null) {
                        sizeListener.onVideoSizeChanged(width, height);
                    }
                }

                @Override
                public void onRenderedFirstFrame() {
                    log("onRenderedFirstFrame", 3);

                    // Assumes a non-null playback listener; the start event fires only when a
                    // frame is actually drawn, not when prepare() returns.
                    listener.onPlayStarted();
                }
            });

            player.setVideoSurface(mainSurface);

            if (scaleCrop) {
                //视频等比缩放然后裁剪平铺整个屏幕
                player.setVideoScalingMode(2);
            } else {
                // Mode 1 scales the whole video to fit the surface without cropping, which can
                // leave empty bars.
                player.setVideoScalingMode(1);
            }

            // Fires once, right after the player is created and before any source is prepared.
            listener.onPlayerReady(this);
            // Seeks snap to the nearest sync frame at or before the target, which makes them fast
            // but can land slightly earlier than requested.
            player.setSeekParameters(SeekParameters.PREVIOUS_SYNC);
        }

        // 3. Prepare the player with the source.
        this.mediaSource = buildMediaSource(Uri.parse(szVideoPath));
        // Preparing with a new source discards the previous one and starts from position 0.
        prepare();
    }


    // 设置媒体资源并按设定决定是否自动播放
    private void prepare() {
        player.prepare(mediaSource);
        player.setPlayWhenReady(playWhenReady);
    }


    /**
     * Returns an appropriate media source for given {@link Uri}.
     *
     * @param uri Media resource Uri.
     * @return an appropriate media source for given {@link Uri}.
     */
    private MediaSource buildMediaSource(Uri uri) {
        return this.buildMediaSource(uri, null, null);
    }

    /**
     * An appropriate media source for given {@link Uri} is returned.
     *
     * @param uri                  Media resource Uri.
     * @param handler              Processor.
     * @param mediaSourceListener  media source event listener
     * @return an appropriate media source for given {@link Uri}.
     */
    private MediaSource buildMediaSource(Uri uri, Handler handler, MediaSourceEventListener mediaSourceListener) {
        // Inferred from the URI's path: an .m3u8 path yields the HLS type and a plain file path
        // such as .mp4 yields the generic type.
        int type = Util.inferContentType(uri);
        log("buildMediaSource type: " + type + " , uri: " + uri, 3);

        switch (type) {

            case 3:
                // Type 3 is ExoPlayer's "other" type, served as a progressive file through the
                // extractor source.
                return new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri, handler, mediaSourceListener);

            case 2:
                // Type 2 is ExoPlayer's HLS type.
                return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri, handler, mediaSourceListener);

            default: {
                // DASH, SmoothStreaming and any other unlisted type end here; the exception
                // escapes play() after the player has already been created.
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }


    public void release() {
        if (player != null) {
            player.release();
            // Clearing the field makes the control methods no-ops and lets the next play() build a
            // fresh player.
            player = null;
        }
    }


    @Override
    public void start() {
        if (player != null) {
            player.setPlayWhenReady(true);
            player.getPlaybackState();
        }
    }


    @Override
    public void pause() {
        if (player != null) {
            player.setPlayWhenReady(false);
            player.getPlaybackState();
        }
    }

    @Override
    public int getDuration() {
        // Returns -1 while the duration is still unknown, for example before the source has
        // loaded; values are in milliseconds.
        return player != null && player.getDuration() != C.TIME_UNSET ? (int) player.getDuration() : -1;
    }

    @Override
    public int getCurrentPosition() {
        return player != null ? (int) player.getCurrentPosition() : -1;
    }

    @Override
    public void seekTo(int pos) {
        if (player != null) {
            int total = getDuration();
            // Clamps seeks past the end: with a total of 10000 and pos 12000 the player seeks to
            // 9999; an unknown duration (-1) skips the clamp.
            if (total >= 0 && pos >= total) {
                log("pos>=Duration! seekTo: " + pos + " , Total: " + getDuration(), 3);
                pos = total - 1;
            }
            player.seekTo(pos);
        }
    }

    @Override
    public boolean isPlaying() {
        // playing: state is neither 4 (ended) nor 1 (idle) and play-when-ready is set
        return player != null && player.getPlaybackState() != 4 && player.getPlaybackState() != 1 && player.getPlayWhenReady();
    }

    private class PlayerEventListener extends Player.DefaultEventListener {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

            log("PlayerEventListener onPlayerStateChanged " + playbackState, 3);
            switch (playbackState) {
                // The owner is told first, then the same source is prepared again from the start;
                // if auto-play was set, this loops the video.
                case 4:// playback ended
                    listener.onPlayStopped();
                    prepare();
                    break;
            }
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            log("PlayerEventListener onPositionDiscontinuity " + reason, 3);
        }
    }

    //接口 : 视频大小改变监听器
    public interface SizeListener {
        /**
         * Dimensions are in pixels, as reported by ExoPlayer's video size callback.
         */
        void onVideoSizeChanged(final int width, final int height);
    }
}
