/*
 * Routes a play request to one of three backends by source type: a LivePlayer for type 2, a
 * VideoPlayer for type 1 and an ImageLoader for type 3. A play of a different type first releases
 * all backends; each backend is created only when missing, so plays of the same type reuse it.
 * After dispatch the source becomes current, and its type drives the next switch decision.
 * setContext must be called before video or image plays, since both backends are built with the
 * stored context.
 */
package com.huawei.cv80.printer_huawei.abroad.widget.player;

import android.content.Context;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.view.Surface;

import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;
import com.huawei.cv80.printer_huawei.abroad.widget.player.source.ImageSource;
import com.huawei.cv80.printer_huawei.abroad.widget.player.source.LiveSource;
import com.huawei.cv80.printer_huawei.abroad.widget.player.source.PlaySource;
import com.huawei.cv80.printer_huawei.abroad.widget.player.source.VideoSource;
import com.huawei.cv80.printer_huawei.abroad.widget.util.ExifReader;
import com.huawei.cv80.printer_huawei.abroad.widget.util.LogFacade;
import com.huawei.cv80.printer_huawei.abroad.widget.util.player.LivePlayer;

import lombok.SneakyThrows;

public class PlayerController {
    private static final String TAG = PlayerController.class.getSimpleName();
    /**
     * 如果是当前播放的直播资源，配置目标格式和缩放参数
     */
    private LivePlayer liveSource;
    /**
     * 如果是当前播放的图片资源
     */
    private ImageLoader imageLoader;
    private Context context;
    /**
     * 如果是当前播放的视频资源
     */
    private VideoPlayer player;
    /**
     * 0 initially, 1 after play, 2 after stop.
     */
    private int state = 0;
    private PlaySource currentSource = null;
    /**
     * Only stored and returned here.
     */
    private PlaySource pendingSource = null;

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * 操作播放资源
     */
    public void play(PlaySource source, Surface imageSink, int priority) {
        // With no current source the type is 0, so the first play of any non-zero type calls
        // release with nothing to free.
        if (source.type != getCurrentType()) {
            release();
        }
        switch (source.type) {
            case 2:
                LiveSource live = (LiveSource) source;
                // A live source already started is neither restarted nor reconfigured on repeated
                // play() calls, unless release() has dropped its player.
                if (!live.started || liveSource == null) {
                    startLive(live, imageSink);
                    // configureLive runs after startLive because it needs the LivePlayer that
                    // startLive creates.
                    live.started = true;//直播资源设置状态标志已启动
                    configureLive(live);
                }
                break;
            case 1:
                prepareVideo((VideoSource) source, imageSink, context);
                break;
            case 3:
                showImage((ImageSource) source, priority);
                break;
        }
        // State and current source are updated for every type, including types no case handles.
        setState(1);
        setCurrentSource(source);
    }

    private void setCurrentSource(PlaySource source){
        currentSource = source;
    }

    public PlaySource getCurrentSource(){
        return currentSource;
    }

    /**
     * Requires a source to have been played; with none, currentSource is null and this throws
     * NullPointerException.
     */
    public int currentSourceHash() {
        return currentSource.hashCode();
    }

    public void setPendingSource(PlaySource source){
        this.pendingSource = source;
    }

    public PlaySource getPendingSource() {
        return pendingSource;
    }

    public void resetCurrent(){
        if (currentSource != null) {
            // reset clears type and path on the shared object, so getCurrentType returns 0 and the
            // next play of any non-zero type releases the backends.
            currentSource.reset();
        }
    }

    public int getCurrentType() {
        PlaySource source = getCurrentSource();
        if (source == null) {
            return 0;
        } else {
            return source.type;
        }
    }

    /**
     * 停止播放
     */
    public void stop() {
        // The current source is kept, so a later play of the same type skips the release.
        release();
        setState(2);
    }

    private void setState(int state) {
        this.state = state;
    }

    /**
     * 配置直播资源的参数，包括帧缓冲队列，和解码缩放参数
     */
    private void configureLive(LiveSource live) {
        // Relies on liveSource being non-null, which play guarantees by calling startLive first.
        liveSource.setChannel(live.channel);
        liveSource.configure(live.stream, live.scaleX, live.scaleY);
    }

    /**
     * 开启直播
     */
    private void startLive(LiveSource live, Surface imageSink) {
        // start with surface, scale and channel runs only once per LivePlayer instance; later
        // plays just reconfigure it.
        if (liveSource == null) {
            AppLogger.logError(TAG, "livePlay++++");
            liveSource = new LivePlayer();
            liveSource.start(imageSink, live.scaleX, live.scaleY, live.channel);
            liveSource.setConfig(live.config);
        }
    }

    /**
     * 准备就绪播放视频
     */
    @SneakyThrows
    private void prepareVideo(VideoSource source, Surface imageSink, Context context) {
        // An empty path is rejected before any player is created; @SneakyThrows lets checked
        // exceptions escape undeclared.
        AppLogger.logError(TAG, "@@@@@@@@@@@@videoPrepare++++");
        if (TextUtils.isEmpty(source.source)) {
            throw new RuntimeException("Cannot begin playback: video path is empty");
        }
        // A reused player keeps the listener, looping and keepScreenOn of the VideoSource that
        // created it; the size listener and path are applied on every call.
        if (player == null) {
            player = new VideoPlayer(context, source.listener, source.looping, source.keepScreenOn);
        }
        player.setSizeListener(source.frameListener);
        player.play(source.source, imageSink);

        /*
        从视频中获取旋转角度和宽高
        */
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(source.source);
            String rotationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            source.rotation = rotationStr == null ? 0 : Integer.valueOf(rotationStr);//视频帧的旋转角度
            String scaleXStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            source.scaleX = Integer.valueOf(scaleXStr);
            String scaleYStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            source.scaleY = Integer.valueOf(scaleYStr);
        } finally {
            mediaMetadataRetriever.release();
        }
    }

    /**
     * 读取图片方向和尺寸，并提交给图片加载器
     */
    private void showImage(ImageSource source, int priority) {
        startImageLoader(source.listener);
        // EXIF is read only while loaded is false; this method never sets the flag.
        if (!source.loaded) {
            int res = ExifReader.getOrientation(source.source);
            // A negative result triggers one more read of the same file.
            if (res < 0) {
                res = ExifReader.getOrientation(source.source);
            }
            switch (res) {
                // Only the three rotate values give non-zero degrees; normal, any other
                // orientation and a negative result give 0.
                case ExifInterface.ORIENTATION_ROTATE_90:
                    source.rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    source.rotation = 180;
                    break;
                case  ExifInterface.ORIENTATION_ROTATE_270:
                    source.rotation = 270;
                    break;
                case  ExifInterface.ORIENTATION_NORMAL:
                default:
                    source.rotation = 0;
                    break;
            }
            source.scaleX = ExifReader.getImageWidth(source.source);
            source.scaleY = ExifReader.getImageLength(source.source);
        }
        // The priority reaches ImageLoader as arg2 and is used as the maximum texture size when
        // decoding.
        imageLoader.submitImage(source, priority);
    }

    /**
     * 开始发送指令，让图片加载器开始工作
     */
    private void startImageLoader(ImageLoader.ImageCallback callback) {
        AppLogger.logError(TAG, "MJPGPlay++++");
        // The loader is created and started once; the callback is replaced on each call so the
        // latest listener gets the bitmaps.
        if (imageLoader == null) {
            imageLoader = new ImageLoader(this.context);
            imageLoader.startWorker();
        }
        imageLoader.setCallback(callback);
    }

    /**
     * 释放播放器资源
     */
    public void release() {
        log("++++release+++++++++", 2);
        if (liveSource != null) {//直播资源
            liveSource.stop();
            liveSource = null;
        }
        if (imageLoader != null) {//图片资源
            // Clearing the callback first makes the worker drop any message it polls afterwards,
            // though a decode already past the check still reports.
            imageLoader.setCallback(null);
            imageLoader.stopWorker();
            imageLoader = null;
        }
        if (player != null) {//视频资源
            log("Release player", 3);
            player.release();
            player = null;
        }
    }

    private static void log(String msg, int logLevel) {
        LogFacade.log(TAG, msg, logLevel);
    }
}
