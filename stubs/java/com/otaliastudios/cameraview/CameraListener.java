// Stand-in for the unserved CameraView 1.x library: the camera callbacks (all optional).
package com.otaliastudios.cameraview;

public abstract class CameraListener {
    public void onCameraOpened(CameraOptions options) {
    }

    public void onCameraClosed() {
    }

    public void onCameraError(CameraException exception) {
    }
}
