// Stand-in for the unserved CameraView 1.x library: what an opened camera offers (nothing is read from it).
package com.otaliastudios.cameraview;

public class CameraOptions {
}
