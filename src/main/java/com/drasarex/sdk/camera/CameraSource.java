/*
 * One shared camera wrapper used in the order open, start preview, then stop and close.
 * startPreview sets the size, NV21 format and focus, attaches an off-screen texture and registers
 * this object as the preview callback. onPreviewFrame then passes each frame on together with the
 * size chosen at start. Every method except the frame callback synchronizes on the instance.
 */
package com.drasarex.sdk.camera;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.drasarex.sdk.listener.ListenerManager;
import com.drasarex.sdk.listener.NewFrameListener;
import com.drasarex.sdk.utils.LogUtil;

import java.io.IOException;
import java.util.List;

/**
 * The camera that films the print: its NV21 preview frames go to ListenerManager's NewFrameListener.
 * The picture itself is drawn by RendererController from those frames, so the preview goes to an
 * off-screen texture.
 */
public class CameraSource implements Camera.PreviewCallback {
    public static final int CAMERA_BACK = 1;
    /**
     * The preview size asked for: the size the recognition works on.
     */
    public static final int PREVIEW_WIDTH = 640;
    public static final int PREVIEW_HEIGHT = 480;

    private static final CameraSource instance = new CameraSource();

    public static CameraSource Instance() {
        return instance;
    }

    private Camera camera;
    private SurfaceTexture previewTexture;
    /**
     * These start at the requested size and are replaced by the supported size picked in
     * startPreview. Every forwarded frame reports them.
     */
    private int previewWidth = PREVIEW_WIDTH;
    private int previewHeight = PREVIEW_HEIGHT;

    private CameraSource() {
    }

    /**
     * @param facing CAMERA_BACK, or another value for the front; the first camera facing that way is opened.
     */
    public synchronized boolean openCamera(int facing) {
        // A second open returns true and keeps the camera already open, even if it faces the other
        // way.
        if (camera != null) {
            return true;
        }
        // If no camera faces the requested way, id stays 0 and the first camera is opened.
        int id = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            // Both sides are booleans, so the equality matches a back camera to a back request and
            // any other camera to a front request.
            if ((info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) == (facing == CAMERA_BACK)) {
                id = i;
                break;
            }
        }
        try {
            camera = Camera.open(id);
        } catch (RuntimeException e) {
            LogUtil.i("CameraSource", "openCamera: " + e.getMessage());
        }
        return camera != null;
    }

    public synchronized boolean startPreview() {
        if (camera == null) {
            return false;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = chooseSize(parameters.getSupportedPreviewSizes());
            // If there is no size list, the previous size is kept.
            if (size != null) {
                previewWidth = size.width;
                previewHeight = size.height;
            }
            parameters.setPreviewSize(previewWidth, previewHeight);
            parameters.setPreviewFormat(ImageFormat.NV21);
            // Continuous video focus is set only where the device supports it; otherwise the
            // default mode stays.
            if (parameters.getSupportedFocusModes() != null
                    && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            camera.setParameters(parameters);
            // The texture is never drawn. It only gives the preview an output, which startPreview
            // needs.
            previewTexture = new SurfaceTexture(10);
            camera.setPreviewTexture(previewTexture);
            camera.setPreviewCallback(this);
            camera.startPreview();
            return true;
        } catch (IOException | RuntimeException e) {
            LogUtil.i("CameraSource", "startPreview: " + e.getMessage());
            return false;
        }
    }

    /**
     * The supported size closest to PREVIEW_WIDTH x PREVIEW_HEIGHT.
     */
    private Camera.Size chooseSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        if (sizes != null) {
            for (Camera.Size s : sizes) {
                // Sizes are compared by area only. For the 640x480 target (307200 pixels), 720x480
                // (345600, off by 38400) beats 1280x720 (921600); on a tie the earlier size wins.
                if (best == null || Math.abs(s.width * s.height - PREVIEW_WIDTH * PREVIEW_HEIGHT)
                        < Math.abs(best.width * best.height - PREVIEW_WIDTH * PREVIEW_HEIGHT)) {
                    best = s;
                }
            }
        }
        return best;
    }

    public synchronized void stopPreview() {
        if (camera != null) {
            // The callback is removed before stopping, so no frame is forwarded after this.
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
    }

    public synchronized void closeCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
        if (previewTexture != null) {
            // The texture is released after the camera that fed it.
            previewTexture.release();
            previewTexture = null;
        }
    }

    public synchronized void setFlashTorchMode(boolean on) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // The listener is looked up on every frame, so clearing it stops delivery from the next
        // frame on.
        NewFrameListener listener = ListenerManager.Instance().getNewFrameListeners();
        if (listener != null && data != null) {
            listener.onNewFrame(data, previewWidth, previewHeight);
        }
    }
}
