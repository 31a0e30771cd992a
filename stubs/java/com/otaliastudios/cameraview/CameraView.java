// Stand-in for the unserved CameraView 1.x library: a plain view for the camera device; start, stop and destroy tell the listeners.
package com.otaliastudios.cameraview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class CameraView extends FrameLayout {
    private final List<CameraListener> listeners = new ArrayList<>();
    private boolean started;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addCameraListener(CameraListener listener) {
        listeners.add(listener);
    }

    public void clearCameraListeners() {
        listeners.clear();
    }

    public void start() {
        if (started) return;
        started = true;
        // Opens no camera: listeners get onCameraOpened at once with an empty CameraOptions,
        // whereas the library first opens the device camera.
        CameraOptions options = new CameraOptions();
        for (CameraListener l : new ArrayList<>(listeners)) l.onCameraOpened(options);
    }

    public void stop() {
        if (!started) return;
        started = false;
        for (CameraListener l : new ArrayList<>(listeners)) l.onCameraClosed();
    }

    public void destroy() {
        stop();
        listeners.clear();
    }
}
