/*
 * Plays a video, image or live source into a TextureView by rendering it with OpenGL on a separate
 * handler thread. View, surface, decoder and public-API callbacks never touch GL state directly:
 * each one packs its data into a Message and posts it through GLHandler, where RenderHandler runs
 * it by message code. The shared RenderState records whether EGL is bound, which surface is
 * current, the media size and a bitmask of pending redraw reasons. A Choreographer frame callback
 * and message 2 re-post each other once the renderer is initialised, and each tick draws only when
 * a flag or a camera update is pending. Detaching the view posts message 10, which stops the loop
 * and releases every renderer.
 */
package com.huawei.cv80.printer_huawei.abroad.widget.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Message;
import android.view.Choreographer;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.gles.egl.EGLRenderer;
import com.bravador.render.gl.texture.ExternalTexture;
import com.huawei.cv80.printer_huawei.abroad.widget.util.GLHandler;
import com.huawei.cv80.printer_huawei.abroad.widget.util.LogFacade;
import com.huawei.cv80.printer_huawei.abroad.widget.player.BitmapHolder;
import com.huawei.cv80.printer_huawei.abroad.widget.player.PlayerController;
import com.huawei.cv80.printer_huawei.abroad.widget.media.player.PlayerHost;
import com.huawei.cv80.printer_huawei.abroad.widget.player.VideoPlayer;
import com.huawei.cv80.printer_huawei.abroad.widget.player.ImageLoader.ImageCallback;
import com.huawei.cv80.printer_huawei.abroad.widget.player.source.ImageSource;
import com.huawei.cv80.printer_huawei.abroad.widget.player.source.LiveSource;
import com.huawei.cv80.printer_huawei.abroad.widget.player.source.PlaySource;
import com.huawei.cv80.printer_huawei.abroad.widget.player.source.VideoSource;
import com.huawei.cv80.printer_huawei.abroad.widget.player.PlayerApi.PlayerListener;
import com.huawei.cv80.printer_huawei.abroad.widget.touch.MotionController;
import com.huawei.cv80.printer_huawei.abroad.widget.util.viewconfig.ViewModeSwitcher;

import java.io.File;

public class MultiMediaPlayer {
    private static final String TAG = MultiMediaPlayer.class.getSimpleName();
    private CameraController frameSource;
    private GLRenderer glRenderer;
    private ViewModeSwitcher layoutCalculator;
    private PlayerController sourceManager;
    private MotionController displayController;

    /**
     * Running draw-time statistics that onDrawFrame updates for its average and maximum log line;
     * callbackCount is advanced only by frameCallback.
     */
    private class FrameStats {
        private int frameCount = 0;
        private int maxDuration = 0;
        private int callbackCount = 0;
        private double totalDuration = 0.0d;

        private FrameStats() {
        }
    }

    /**
     * Wraps one Message so it can be posted as a Runnable; run() dispatches on message.what, and
     * every branch ends without rethrowing except an unknown source type in case 9.
     */
    private class RenderHandler implements Runnable {
        private Message message = null;

        RenderHandler(Message message) {
            this.message = message;
        }

        public void run() {
            // frame, live-source and 0x0c messages are too frequent to log
            if (!(message.what == 2 || message.what == 8 || message.what == 12)) {
                MultiMediaPlayer.log("RenderThread handleMessage: 0x" + Integer.toHexString(message.what), 3);
            }
            PlaySource pendingSource;
            switch (message.what) {
                case 1:
                    // Drops a prepare for a surface that is no longer current: surfaceHash is
                    // overwritten on every onSurfaceTextureAvailable, so a message queued for an
                    // older surface no longer matches.
                    if (message.obj.hashCode() != MultiMediaPlayer.this.renderState.surfaceHash) {
                        MultiMediaPlayer.log("skip this prepare: Surface HashCode not equal", 2);
                        return;
                    } else if (MultiMediaPlayer.this.renderState.eglAvailable) {
                        MultiMediaPlayer.log("skip this prepare: EGL is Available", 2);
                        return;
                    } else {
                        MultiMediaPlayer.this.prepareSurface((SurfaceTexture) message.obj, message.arg1, message.arg2);
                        MultiMediaPlayer.this.renderState.eglAvailable = true;
                        // A source set before EGL existed was rejected by case 8 or 9 with "EGL is
                        // not available" but stays pending in sourceManager, so it is sent again
                        // now that it can be started.
                        if (MultiMediaPlayer.this.sourceManager.getPendingSource() != null) {
                            MultiMediaPlayer.this.dispatchCurrentSource();
                            return;
                        }
                        return;
                    }
                case 2:
                    // Keeps the Choreographer loop going: every message 2 schedules the next
                    // frameCallback, which posts another message 2, as long as glRenderer has been
                    // initialised.
                    if (MultiMediaPlayer.this.glRenderer.isInitialized()) {
                        Choreographer.getInstance().postFrameCallback(MultiMediaPlayer.this.frameCallback);
                    }
                    if (MultiMediaPlayer.this.eglRenderer == null || !MultiMediaPlayer.this.eglRenderer.isInitialized()) {
                        MultiMediaPlayer.log("onDoFrame skip: eglRenderTarget not initial", 4);
                        return;
                    } else if (MultiMediaPlayer.this.sourceManager.getCurrentType() == 0) {
                        MultiMediaPlayer.log("onDoFrame skip: current format none", 4);
                        MultiMediaPlayer.this.renderState.doFrameStatus = 0;
                        return;
                    } else if (!MultiMediaPlayer.this.renderState.eglAvailable) {
                        MultiMediaPlayer.log("onDoFrame skip: EGL unavailable", 4);
                        return;
                    } else if (MultiMediaPlayer.this.renderState.changingSource) {
                        MultiMediaPlayer.log("onDoFrame skip: Changing Source", 4);
                        return;
                    } else {
                        boolean b = MultiMediaPlayer.this.frameSource.consumePendingUpdate();
                        MultiMediaPlayer.log("onDoFrame lDoFrameStatus:" + MultiMediaPlayer.this.renderState.doFrameStatus + ", CheckCameraUpdate: " + b, 4);
                        // Draws only if some reason was recorded in doFrameStatus or the camera
                        // controller reports a pending change; for example, requestRedraw followed
                        // by a video frame gives 4 | 8 = 12, which draws once, and onDrawFrame
                        // then clears the mask to 0.
                        if (MultiMediaPlayer.this.renderState.doFrameStatus != 0 || b) {
                            MultiMediaPlayer.this.onDrawFrame(MultiMediaPlayer.this.frameSource.getCurrentState(), MultiMediaPlayer.this.frameSource.getMatrix());
                            return;
                        } else {
                            MultiMediaPlayer.log("onDoFrame skip: no update", 4);
                            return;
                        }
                    }
                case 3:
                    // A destroy is ignored unless a surface was bound; it only clears flags and
                    // eglAvailable, leaving EGL objects for prepareSurface to rebind to the next
                    // surface.
                    if (MultiMediaPlayer.this.renderState.eglAvailable) {
                        MultiMediaPlayer.this.resetState();
                        return;
                    } else {
                        MultiMediaPlayer.log("skip this destory: EGL is not Available", 2);
                        return;
                    }
                case 4:
                    MultiMediaPlayer.log("MSG_ON_RECEIVE_BITMAP", 3);
                    BitmapHolder holder = (BitmapHolder) message.obj;
                    if (MultiMediaPlayer.this.sourceManager.getCurrentType() == 3) {
                        // arg1 carries the hash of the source that requested the load, so a bitmap
                        // that finishes after the source changed is discarded instead of drawn.
                        if (holder == null || message.arg1 != MultiMediaPlayer.this.sourceManager.currentSourceHash()) {
                            MultiMediaPlayer.log("updateBitmap fail: bitmapInformation not equals CurrentSource", 1);
                        } else if (holder.bitmap == null) {
                            MultiMediaPlayer.log("updateBitmap fail: bitmap decode fail", 1);
                            ImageSource source = (ImageSource) MultiMediaPlayer.this.sourceManager.getCurrentSource();
                            if (source.pathListener != null) {
                                source.pathListener.onPathChanged(source.source, false);
                            }
                        } else {
                            // The bitmap's own size becomes the media size that onDrawFrame uses
                            // for layout and aspect ratio.
                            MultiMediaPlayer.this.renderState.width = holder.bitmap.getWidth();
                            MultiMediaPlayer.this.renderState.height = holder.bitmap.getHeight();
                            MultiMediaPlayer.this.updateBitmap(holder.bitmap);
                            ImageSource source = (ImageSource) MultiMediaPlayer.this.sourceManager.getCurrentSource();
                            if (source.pathListener != null) {
                                source.pathListener.onPathChanged(source.source, true);
                            }
                        }
                    } else {
                        MultiMediaPlayer.log("updateBitmap fail: current format not jpeg", 1);
                    }
                    // The holder is released on every path through this case once it has been
                    // handled, whether the bitmap was used or rejected.
                    if (holder != null) {
                        holder.release();
                        return;
                    }
                    return;
                case 5:
                    // Media size reported by the video player or the host listener; it is only
                    // stored here and read at the next draw.
                    MultiMediaPlayer.this.renderState.width = message.arg1;
                    MultiMediaPlayer.this.renderState.height = message.arg2;
                    return;
                case 6:
                    if (MultiMediaPlayer.this.glRenderer.isInitialized()) {
                        // Resizing only applies once the renderer exists, and the zoom is reset
                        // because it was computed for the old size.
                        MultiMediaPlayer.this.updateSurface((SurfaceTexture) message.obj, message.arg1, message.arg2);
                        MultiMediaPlayer.this.displayController.resetZoom();
                        return;
                    }
                    return;
                case 7:
                    MultiMediaPlayer.this.addUpdateFlag(4);
                    return;
                case 8:
                    // Type 2 sources arrive here from sendSourceMessage and start directly,
                    // without the pending-source and same-source checks of case 9.
                    if (MultiMediaPlayer.this.renderState.eglAvailable) {
                        pendingSource = (PlaySource) message.obj;
                        MultiMediaPlayer.this.startSource(pendingSource);
                        MultiMediaPlayer.this.glRenderer.setTextureType(1);
                        return;
                    }
                    MultiMediaPlayer.log("EGL is not available", 1);
                    return;
                case 9:
                    pendingSource = (PlaySource) message.obj;
                    PlaySource targetSource = MultiMediaPlayer.this.sourceManager.getPendingSource();
                    if (!MultiMediaPlayer.this.renderState.eglAvailable) {
                        MultiMediaPlayer.log("EGL is not available", 1);
                        return;
                    } else if (message.obj == null || !message.obj.equals(targetSource)) {
                        MultiMediaPlayer.log("Source prepare skip: Source not equals TargetSource", 1);
                        return;
                    } else if (MultiMediaPlayer.this.sourceManager.getCurrentSource() == null || !MultiMediaPlayer.this.sourceManager.getCurrentSource().isSameSource(targetSource)) {
                        MultiMediaPlayer.this.renderState.changingSource = true;
                        if (pendingSource.type == 3) {
                            MultiMediaPlayer.this.startSource(pendingSource);
                            MultiMediaPlayer.this.glRenderer.setTextureType(0);
                            return;
                        } else if (pendingSource.type == 1) {
                            MultiMediaPlayer.this.startSource(pendingSource);
                            MultiMediaPlayer.this.glRenderer.setTextureType(1);
                            return;
                        } else {
                            throw new RuntimeException("Unknow Play Format! " + pendingSource.type);
                        }
                    } else {
                        MultiMediaPlayer.log("Source prepare skip: CurrentSource equals TargetSource", 1);
                        return;
                    }
                case 10:
                    // Tears down rendering first, then clears glHandler before releasing it, so
                    // any later sendMessage call logs and returns -1 instead of posting to a
                    // released handler.
                    MultiMediaPlayer.this.releaseRender();
                    if (MultiMediaPlayer.this.glHandler != null) {
                        GLHandler handler = MultiMediaPlayer.this.glHandler;
                        MultiMediaPlayer.this.glHandler = null;
                        handler.release();
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * State shared between the listener callbacks and RenderHandler. width and height start at 1
     * so the aspect ratio in onDrawFrame is defined before any size is reported; surfaceHash
     * starts at -1 until a surface appears.
     */
    private class RenderState {
        private boolean changingSource = false;
        private boolean eglAvailable = false;
        private int height = 1;
        private int surfaceHash = -1;
        private int width = 1;
        private int doFrameStatus = 0;

        private RenderState() {
        }
    }

    public interface FrameListener {
        void onUpdate();
    }

    public interface ReadyListener {
        void onReady();
    }

    /**
     * Detaching the TextureView is the only trigger for message 10, the full render teardown.
     */
    private View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
        public void onViewDetachedFromWindow(View v) {
            MultiMediaPlayer.log("------onDetachedFromWindow-----", 1);
            Message message = new Message();
            message.what = 10;
            MultiMediaPlayer.this.sendMessage(message);
        }

        public void onViewAttachedToWindow(View v) {
            MultiMediaPlayer.log("------onAttachedToWindow-----", 1);
        }
    };

    private ImageCallback bitmapListener = new ImageCallback() {
        // A null holder is dropped here without posting; otherwise the request hash travels in
        // arg1 so case 4 can match it against the current source.
        public void onImageLoaded(BitmapHolder bitmapInformation, int requestHashCode) {
            if (bitmapInformation == null) {
                MultiMediaPlayer.log("mjpgSendBitmap fail: bitmap null or recycled", 1);
                return;
            }
            Message message = Message.obtain();
            message.what = 4;
            message.arg1 = requestHashCode;
            message.obj = bitmapInformation;
            MultiMediaPlayer.this.sendMessage(message);
        }
    };

    private Context context;

    private EGLRenderer eglRenderer;

    private Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        // Runs once per display frame while the loop is active and hands the actual work to the GL
        // thread as message 2.
        public void doFrame(long frameTimeNanos) {
            MultiMediaPlayer.this.stats.callbackCount++;
            MultiMediaPlayer.log("doFrame Callback: " + MultiMediaPlayer.this.stats.callbackCount, 4);
            Message message = Message.obtain();
            message.what = 2;
            MultiMediaPlayer.this.sendMessage(message);
        }
    };

    private FrameListener frameListener;
    private ReadyListener readyListener;
    /**
     * Receives size and stream reports from the player host; sizes go through message 5, while
     * stream bits are forwarded straight to the live source's listener on the calling thread.
     */
    private PlayerHost.HostListener sourceListener = new PlayerHost.HostListener() {
        public void onSizeChanged(int width, int height) {
            Message message = Message.obtain();
            message.arg1 = width;
            message.arg2 = height;
            message.what = 5;
            MultiMediaPlayer.this.sendMessage(message);
        }

        public void onStreamInfo(int bits) {
            // The bits are forwarded only when the current source has type 2, the type that
            // sources built as LiveSource carry.
            if (MultiMediaPlayer.this.sourceManager.getCurrentSource().type == 2) {
                LiveSource source = (LiveSource) MultiMediaPlayer.this.sourceManager.getCurrentSource();
                if (source.listener != null) {
                    source.listener.onStateChanged(bits);
                }
            }
        }
    };
    private GLHandler glHandler = null;

    private RenderState renderState = new RenderState();

    private FrameStats stats = new FrameStats();

    private TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // The hash is recorded before posting so that case 1 can later tell whether its
            // surface is still the newest one.
            MultiMediaPlayer.this.renderState.surfaceHash = surface.hashCode();
            MultiMediaPlayer.log("------onSurfaceTextureAvailable:" + width + "x" + height + ", hashCode:" + MultiMediaPlayer.this.renderState.surfaceHash, 3);
            Message message = Message.obtain();
            message.what = 1;
            message.obj = surface;
            message.arg1 = width;
            message.arg2 = height;
            MultiMediaPlayer.this.sendMessage(message);
        }

        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            MultiMediaPlayer.log("onSurfaceTextureSizeChanged:" + width + "x" + height, 3);
            Message message = Message.obtain();
            message.obj = surface;
            message.arg1 = width;
            message.arg2 = height;
            message.what = 6;
            MultiMediaPlayer.this.sendMessage(message);
        }

        // Returning false tells TextureView not to release the SurfaceTexture itself; message 3
        // only marks EGL unavailable on the render thread.
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            MultiMediaPlayer.log("++++++onSurfaceTextureDestroyed+++++ " + surface.hashCode(), 1);
            Message message = new Message();
            message.what = 3;
            MultiMediaPlayer.this.sendMessage(message);
            return false;
        }

        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            if (MultiMediaPlayer.this.frameListener != null) {
                MultiMediaPlayer.this.frameListener.onUpdate();
            }
        }
    };

    private TextureView textureView = null;

    /**
     * Video size changes take the same path as host size changes, message 5.
     */
    private VideoPlayer.SizeListener sizeListener = new VideoPlayer.SizeListener() {
        public void onVideoSizeChanged(int width, int height) {
            Message message = Message.obtain();
            message.arg1 = width;
            message.arg2 = height;
            message.what = 5;
            MultiMediaPlayer.this.sendMessage(message);
        }
    };

    private static void log(String log, int level) {
        LogFacade.log(TAG, log, level);
    }

    /**
     * Builds the TextureView and all controllers at once; rendering does not start until the
     * surface becomes available.
     */
    public MultiMediaPlayer(ViewGroup container) {
        initViews(container);
    }

    /**
     * Stops and clears only the playing source; GL and EGL objects are released later when the
     * view detaches.
     */
    public void release() {
        releaseSource();
    }

    public void setViewType(int type) {
        setViewTypeAndLayout(type, true);
    }

    public void setViewTypeAndLayout(int type, boolean calcLayout) {
        applyViewType(type, calcLayout);
    }

    public void setVideoSource(String filePath, boolean looping, boolean continueState, PlayerListener listener) {
        // Fails fast with IllegalStateException for a null path or a missing file, before anything
        // is queued.
        if (filePath == null || !new File(filePath).exists()) {
            throw new IllegalStateException("setPlayerVideoSource fail : file not found! " + filePath);
        }
        applyPlayerFormat(new VideoSource(filePath, looping, continueState, listener, this.sizeListener));
    }

    public void setDisplayMode(int mode) {
        applyDisplayMode(mode);
    }

    /**
     * Returns null until a surface has been bound and after it is destroyed or released, because
     * the TextureView holds no rendered content then.
     */
    public Bitmap getBitmap() {
        if (this.textureView == null || !this.renderState.eglAvailable) {
            return null;
        }
        return this.textureView.getBitmap();
    }

    public void setFrameListener(FrameListener listener) {
        this.frameListener = listener;
    }

    /**
     * The source is stored as pending before dispatch; if EGL is not ready yet, case 1 dispatches
     * it again once a surface is prepared.
     */
    private void applyPlayerFormat(PlaySource source) {
        log("setPlayerFormat" + source.type, 4);
        this.sourceManager.setPendingSource(source);
        dispatchCurrentSource();
    }

    private void dispatchCurrentSource() {
        sendSourceMessage(this.sourceManager.getPendingSource());
    }

    /**
     * Type 2 goes to message 8 and every other type to message 9, which checks that the source is
     * still pending and different from the current one.
     */
    private void sendSourceMessage(PlaySource playSource) {
        Message message = Message.obtain();
        if (playSource.type == 2) {
            message.what = 8;
        } else {
            message.what = 9;
        }
        message.arg1 = playSource.type;
        message.obj = playSource;
        sendMessage(message);
    }

    private void applyDisplayMode(int mode) {
        this.displayController.setInteractiveMode(mode);
    }

    /**
     * View type 4 switches the renderer's display type and bypasses the layout calculator; every
     * other type keeps display type 0 and recalculates the layout. Flag 1024 makes the next tick
     * redraw either way.
     */
    private void applyViewType(int type, boolean calcLayout) {
        log("setViewType" + type, 2);
        if (type == 4) {
            this.glRenderer.setDisplayType(1);
        } else {
            this.glRenderer.setDisplayType(0);
            this.layoutCalculator.switchView(type, calcLayout);
        }
        addUpdateFlag(1024);
    }

    public void requestRedraw() {
        Message message = Message.obtain();
        message.what = 7;
        sendMessage(message);
    }

    private void releaseSource() {
        log("releaseSource", 2);
        this.sourceManager.stop();
        this.sourceManager.resetCurrent();
    }

    /**
     * The surface listener is registered right after the view is added, so surface callbacks can
     * arrive as soon as the view is laid out; they only post messages, and no renderer work
     * happens until case 1 runs.
     */
    private void initViews(ViewGroup container) {
        log("------MultiMediaPlayer init-----", 1);
        this.context = container.getContext();
        this.textureView = new TextureView(this.context);
        container.addView(this.textureView);
        this.textureView.addOnAttachStateChangeListener(this.attachListener);
        this.textureView.setSurfaceTextureListener(this.surfaceListener);
        this.glRenderer = new GLRenderer();
        this.sourceManager = new PlayerController();
        this.sourceManager.setContext(this.context);
        this.frameSource = new CameraController();
        this.glHandler = new GLHandler();
        this.layoutCalculator = new ViewModeSwitcher(this.frameSource);
        this.displayController = new MotionController(this.context, this.frameSource, this.textureView);
        // A zoom or motion reset is reported to the outside through readyListener, if one is set.
        this.displayController.setListener(new MotionController.ResetListener() {
            public void onReset() {
                if (MultiMediaPlayer.this.readyListener != null) {
                    MultiMediaPlayer.this.readyListener.onReady();
                }
            }
        });
    }

    /**
     * ORs a reason into doFrameStatus; reasons accumulate until onDrawFrame clears the whole mask,
     * so several requests between ticks give only one draw.
     */
    private void addUpdateFlag(int flag) {
        this.renderState.doFrameStatus |= flag;
    }

    private int sendMessage(Message message) {
        return postMessage(message, 0);
    }

    /**
     * Returns 0 when the message was posted and -1 when the handler has already been released by
     * message 10.
     */
    private int postMessage(Message message, long delay) {
        int result = 0;
        GLHandler handler = this.glHandler;
        if (handler != null) {
            handler.post(new RenderHandler(message), delay);
        } else {
            log("glHandler is null! " + message.what, 0);
            result = -1;
        }
        return result;
    }

    /**
     * A null or recycled bitmap is not uploaded and changingSource stays set, but flag 128 is
     * still added so the next tick redraws.
     */
    private void updateBitmap(Bitmap bitmap) {
        log("updateBitmap", 3);
        if (bitmap == null || bitmap.isRecycled()) {
            log("updateBitmap with recycle bitmap!", 1);
        } else {
            this.glRenderer.setBitmap(bitmap);
            this.renderState.changingSource = false;
        }
        addUpdateFlag(128);
    }

    /**
     * Installed once after glRenderer.init; on every new external frame it ends the source switch,
     * reports the timestamp, latches the image with updateTexImage and flags a redraw with 8.
     */
    private void setupFrameListener() {
        this.glRenderer.setFrameListener(new ExternalTexture.FrameListener() {
            boolean logged = false;

            public void onFrame(SurfaceTexture surface) {
                if (!this.logged) {
                    MultiMediaPlayer.log("+++++++onFrameAvailable", 3);
                    this.logged = true;
                }
                MultiMediaPlayer.this.renderState.changingSource = false;
                MultiMediaPlayer.this.onTimestamp(surface.getTimestamp());
                surface.updateTexImage();
                MultiMediaPlayer.this.addUpdateFlag(8);
            }
        });
    }

    /**
     * Hook for subclasses that is called with each external frame's timestamp, read before
     * updateTexImage; the base version does nothing.
     */
    protected void onTimestamp(long time) {
    }

    /**
     * Redraws at the new size straight away, drawing only if the renderer can draw, and always
     * swaps buffers, so the surface shows a frame at its new dimensions without waiting for the
     * next tick.
     */
    private void updateSurface(SurfaceTexture surface, int width, int height) {
        log("surfaceUpdate w: " + width + " h: " + height + " surfaceTexture: " + surface.hashCode(), 3);
        this.glRenderer.setSurfaceSize(width, height);
        if (this.glRenderer.canDraw()) {
            this.glRenderer.draw();
        }
        this.eglRenderer.swapBuffers();
        addUpdateFlag(256);
    }

    /**
     * The first surface creates the EGLRenderer; a later surface rebinds the existing one and sets
     * flag 512 so the next tick redraws. The GL renderer is initialised only once, and that first
     * initialisation also starts the Choreographer loop.
     */
    private void prepareSurface(SurfaceTexture surface, int width, int height) {
        log("surfacePrepare w: " + width + " h: " + height + " surfaceTexture: " + surface.hashCode(), 3);
        if (this.eglRenderer == null) {
            this.eglRenderer = new EGLRenderer(surface);
        } else {
            this.glRenderer.setSurfaceSize(width, height);
            this.eglRenderer.setSurface(surface);
            addUpdateFlag(512);
        }
        if (!this.glRenderer.isInitialized()) {
            this.glRenderer.init(width, height, this.context);
            setupFrameListener();
            Choreographer.getInstance().postFrameCallback(this.frameCallback);
        }
    }

    /**
     * The decoder or loader writes into the renderer's input surface and is limited by the GL
     * maximum texture size.
     */
    private void startSource(PlaySource playSource) {
        this.sourceManager.play(playSource, this.glRenderer.getSurface(), this.glRenderer.getMaxTextureSize());
    }

    protected void onDrawFrame(CameraController.CameraState sourceParams, float[] cameraMatrix) {
        long drawStart = System.currentTimeMillis();
        PlaySource playSource = this.sourceManager.getCurrentSource();
        int videoWidth = this.renderState.width;
        int videoHeight = this.renderState.height;
        // For type 1 sources a rotation of 90 or 270 is handled by swapping the dimensions taken
        // from scaleY and scaleX and laying out with rotation 0; 180 also lays out with 0. For
        // example, scaleX 1920 and scaleY 1080 at 90 give 1080x1920 and a ratio of 0.5625.
        int rotation = playSource.rotation;
        if (playSource.type == 1) {
            switch (rotation) {
                case 90:
                case 270:
                    videoWidth = playSource.scaleY;
                    videoHeight = playSource.scaleX;
                    rotation = 0;
                    break;
                case 180:
                    rotation = 0;
                    break;
            }
        }
        float mediaRatio = ((float) videoWidth) / ((float) videoHeight);
        this.glRenderer.setLayout(videoWidth, videoHeight, rotation, playSource.transform, this.displayController.getZoom(), this.displayController.getTranslateX(mediaRatio), this.displayController.getTranslateY(mediaRatio));
        this.glRenderer.setScale(0.71428573f);
        // The camera gets the unmodified source rotation, not the value adjusted above for layout.
        this.glRenderer.setCamera(sourceParams.fov, sourceParams.focalLength, sourceParams.xAxis, sourceParams.yAxis, cameraMatrix, playSource.rotation);
        this.glRenderer.draw();
        this.eglRenderer.swapBuffers();
        // Wall-clock time from layout to swap; for example, draws of 10 ms and 20 ms give
        // frameCount 2, total 30, average 15 and maximum 20.
        int duration = (int) (System.currentTimeMillis() - drawStart);
        FrameStats stats = this.stats;
        stats.frameCount++;
        if (duration > this.stats.maxDuration) {
            stats = this.stats;
            stats.maxDuration = duration;
        }
        stats = this.stats;
        stats.totalDuration += duration;
        float avgDuration = (float) this.stats.totalDuration / this.stats.frameCount;
        log("onDoFrame done, duration: " + duration + " , avg: " + avgDuration + " , max: " + this.stats.maxDuration, 4);
        // Clearing the mask last means reasons added while this frame was being drawn are also
        // dropped.
        this.renderState.doFrameStatus = 0;
    }

    /**
     * Called for a destroyed surface; it keeps eglRenderer and glRenderer so prepareSurface can
     * rebind them to the next surface.
     */
    private void resetState() {
        this.renderState.doFrameStatus = 0;
        this.renderState.eglAvailable = false;
    }

    /**
     * Removing the frame callback first stops new message-2 ticks; the renderers are nulled after
     * release, so a later prepareSurface would create a new EGLRenderer.
     */
    private void releaseRender() {
        Choreographer.getInstance().removeFrameCallback(this.frameCallback);
        this.sourceManager.stop();
        this.sourceManager.resetCurrent();
        this.displayController.release();
        if (this.glRenderer != null) {
            this.glRenderer.release();
            this.glRenderer = null;
        }
        if (this.eglRenderer != null) {
            this.eglRenderer.release();
            this.eglRenderer = null;
        }
        this.renderState.doFrameStatus = 0;
        this.renderState.eglAvailable = false;
    }
}
