/*
 * Shows the camera preview on a GLES 2.0 surface and draws a Video widget on top of it, placed by
 * the pose of a tracked target. Recognition, tracking, loss and decode callbacks arrive through
 * ProcessListener and VideoDecodeListener, and each is posted with queueEvent. The fields video,
 * mVideoPath and needPlay are therefore read and written on the renderer thread, which also draws.
 * The usual sequence is onRecognized creating a hidden Video, then OnComplete arming needPlay with
 * a playable path. After that, onTracking sets the data source, makes the widget drawable and
 * updates its matrix, and onLost tears it down. onResume opens the camera and registers the
 * listener, and onPause undoes both.
 */
package com.drasarex.sdk.view;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import com.drasarex.sdk.HiARAPI;
import com.drasarex.sdk.camera.CameraSource;
import com.drasarex.sdk.camera.RendererController;
import com.drasarex.sdk.core.Gallery;
import com.drasarex.sdk.core.ModelInfo;
import com.drasarex.sdk.core.TargetInfo;
import com.drasarex.sdk.listener.ListenerManager;
import com.drasarex.sdk.listener.ProcessListener;
import com.drasarex.sdk.listener.VideoDecodeListener;
import com.drasarex.sdk.utils.LogUtil;
import com.drasarex.sdk.widget.Video;
import com.drasarex.sdk.widget.Widget;

import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 播放视频的类
 *
 */
public class CameraView extends GLSurfaceView implements ProcessListener, VideoDecodeListener {

    MyRenderer mRenderer;
    Context mContext;

    Widget video;

    private String mVideoPath;

    private boolean needPlay;
    Gallery gallery;

    public void setGallery(Gallery gallery) {
        this.gallery = gallery;
    }

    /**
     * Only the application context is kept. The client version must be set before setRenderer.
     * WHEN_DIRTY means frames are drawn only when a render is requested, not continuously.
     */
    public CameraView(Context context) {
        super(context);
        mContext = context.getApplicationContext();
        setEGLContextClientVersion(2);
        mRenderer = new MyRenderer();
        setRenderer(mRenderer);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.i("CameraView", "onResume: 1:" + CameraSource.Instance().openCamera(1));
        LogUtil.i("CameraView", "onResume: 2:" + CameraSource.Instance().startPreview());
        // Registered under key 0 for processing callbacks. onPause removes it, so callbacks stop
        // while paused.
        ListenerManager.Instance().addProcessListener(0, this);
    }

    @Override
    public void onPause() {
        LogUtil.i("CameraView", "onPause: ");
        CameraSource.Instance().stopPreview();
        CameraSource.Instance().closeCamera();
        ListenerManager.Instance().removeProcessListener(this);
        // The reset is posted before super.onPause(), so it runs on the renderer thread, where
        // every other access to video happens.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                clearWidget();
            }
        });
        super.onPause();
    }

    /**
     * Must run on the renderer thread. The cast assumes the widget is a Video.
     */
    private void clearWidget() {
        if (video != null) {
            ((Video) video).reset();
            video = null;
        }
    }

    @Override
    public void onRecognized(final List<TargetInfo> targets) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // Each target replaces the widget. With two targets, two Videos are created, only
                // the second is kept, and the listener is notified twice.
                for (TargetInfo target : targets) {
                    LogUtil.i("CameraView", "run: " );

                    // A playing video is reset before the reference is overwritten.
                    if (video != null && video instanceof Video && ((Video) video).isPlaying()) {
                        ((Video) video).reset();
                    }

                    // gallery must have been set through setGallery before the first recognition.
                    // The model's width and height size the widget.
                    ModelInfo modelInfo = gallery.getModelInfo(target.modelId);
                    video = new Video();

                    mVideoPath = target.hiARKeyItem.getVideoPath();
                    video.setWidth(modelInfo.width);
                    video.setHeight(modelInfo.height);
                    // The widget stays hidden until onTracking receives a decoded path after
                    // OnComplete.
                    video.setFitToDraw(false);
                    if (HiARAPI.getInstance().getRecoListener() != null) {
                        // The view is passed as the VideoDecodeListener, so the listener can
                        // answer later through OnComplete with the path to play.
                        HiARAPI.getInstance().getRecoListener().onReco(mVideoPath, CameraView.this);
                    }
                }

            }
        });
    }

    @Override
    public void onTracking(final List<TargetInfo> targets) {
        LogUtil.i("CameraView", "onTracking: " );
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // Only the first target's pose is used, and nothing happens until onRecognized has
                // created a widget.
                if (video != null && targets != null && targets.get(0) != null) {

                    LogUtil.i("CameraView", "run: mVideoPath:" + mVideoPath + " needplay:" + needPlay);
                    // This is a one-shot step. Clearing needPlay means the data source is set once
                    // per OnComplete, not on every tracking frame.
                    if (mVideoPath != null && needPlay) {
                        ((Video) video).setDataSource(mVideoPath);
                        video.setFitToDraw(true);
                        needPlay = false;
                    }

                    // The pose is re-applied on every tracking callback, so the video follows the
                    // target.
                    video.setParentMVMatirx(targets.get(0).pose);


                }
            }
        });
    }

    @Override
    public void onLost(List<TargetInfo> targets) {
        LogUtil.i("CameraView", "onLost: " );

            queueEvent(new Runnable() {
                @Override
                public void run() {
                    // The listener is told the current path before it is cleared below.
                    if(HiARAPI.getInstance().getRecoListener() != null) {
                        HiARAPI.getInstance().getRecoListener().onLost(mVideoPath);
                    }
                    if (video != null) {
                        ((Video) video).reset();
                        video = null;
                        mVideoPath = null;
                    }
                }
            });


    }

    @Override
    public void OnComplete(final String srcVideoPath, final String playVideoPath) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // This applies only when the completed source matches the current video's path.
                // mVideoPath then becomes playVideoPath, which the next onTracking loads.
                if (srcVideoPath == mVideoPath) {
                    needPlay = true;
                    mVideoPath = playVideoPath;
                }
            }
        });
    }



    public void setFlash(boolean mode) { CameraSource.Instance().setFlashTorchMode(mode);}

    /**
     * Runs on the renderer thread, in the same order as the events posted with queueEvent.
     */
    class MyRenderer implements GLSurfaceView.Renderer {

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            LogUtil.i("MyRenderer", "onSurfaceCreated: ") ;
            // Called once a GL context exists, so RendererController can create its GL resources
            // here.
            RendererController.Instance().init();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
            // The viewport and RendererController both receive the new surface size.
            RendererController.Instance().configScreen(width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

            // The camera background is drawn first. Depth test and culling are enabled only for
            // the widget and disabled afterwards, so the next frame's background pass runs without
            // them.
            RendererController.Instance().drawVideoBackground();

            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            GLES20.glEnable(GLES20.GL_CULL_FACE);

            // fitToDraw becomes true only in onTracking, so recognised but undecoded videos are
            // not drawn.
            if (video != null && video.fitToDraw()) {
                LogUtil.i("CameraView", "onDrawFrame: 22");
                video.draw();
            }
            LogUtil.i("CameraView", "onDrawFrame: 11");

            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glDisable(GLES20.GL_CULL_FACE);
        }
    }
}
