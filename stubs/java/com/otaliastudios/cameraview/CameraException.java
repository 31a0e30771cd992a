// Stand-in for the unserved CameraView 1.x library: a camera failure.
package com.otaliastudios.cameraview;

public class CameraException extends RuntimeException {
}
