/*
 * Builds one OpenGL column-major 4x4 matrix from a perspective projection, a camera on a sphere, a
 * caller-supplied matrix, a Z-axis rotation and a fixed 90° X-axis turn. Each multiply appends on
 * the right, so a vertex gets the X turn first, then the Z rotation, the supplied matrix, the view
 * and finally the projection.
 */
package com.selnorex.transform;

import android.graphics.Rect;
import android.opengl.Matrix;

public class CameraTransform extends TransformBase {
    public CameraTransform(Rect bounds,
                           int renderScale,
                           float fovY,
                           float zNear,
                           float viewX,
                           float viewY,
                           float zFar,
                           float[] scaleMatrix,
                           float rotation) {
        super(bounds);
        scale = renderScale;
        float[] worldMatrix   = new float[16];
        float[] viewMatrix    = new float[16];
        float[] savedMatrix   = scaleMatrix.clone();
        float[] rotetMatrix   = new float[16];
        float[] flipZMatrix   = new float[16];
        // When zNear exceeds zFar, the near plane is moved toward the scene. For example,
        // zNear=200 and zFar=100 give 200 - 10000/200 + 0.1 = 150.1 and a far plane of 400.
        // Otherwise the near plane is 0.1.
        float nearPlane       = zNear <= zFar ? 0.1f : (zNear - (zFar * zFar) / zNear + 0.1f);
        float farPlane        = zNear + zFar + 100.f;
        // The aspect ratio divides the width by renderScale. For example, 1920x1080 with
        // renderScale 2 gives 960/1080 ≈ 0.889.
        Matrix.perspectiveM(worldMatrix, 0, fovY,
                (float) bounds.width() / renderScale / (float) bounds.height(),
                nearPlane,
                farPlane);
        // The eye sits at radius zNear, with viewX as the angle from the +Y axis and viewY as the
        // angle around it, both in radians. The center uses the same direction at radius
        // zNear-100, so the camera looks along that radial line with +Y as up.
        float[] eye = {(float)(zNear * Math.sin(viewX) * Math.cos(viewY)),
                (float) (zNear * Math.cos(viewX)),
                (float)(zNear * Math.sin(viewX) * Math.sin(viewY))};
        float[] center = {(float)((zNear - 100) * Math.sin(viewX) * Math.cos(viewY)),
                (float)((zNear - 100) * Math.cos(viewX)),
                (float)((zNear - 100) * Math.sin(viewX) * Math.sin(viewY))};

        Matrix.setLookAtM(viewMatrix, 0,
                eye[0],
                eye[1],
                eye[2],
                center[0],
                center[1],
                center[2],
                0, 1, 0 );

        Matrix.setIdentityM(rotetMatrix, 0);
        Matrix.setRotateM(rotetMatrix, 0, rotation, 0.0f, 0.0f, 1.0f);

        Matrix.setIdentityM(flipZMatrix, 0);
        Matrix.setRotateM(flipZMatrix, 0, 90, 1.0f, 0.0f, 0.0f);

        float[] transform = new float[16];
        Matrix.setIdentityM(transform, 0);

        Matrix.multiplyMM(transform, 0, transform, 0, worldMatrix, 0);
        Matrix.multiplyMM(transform, 0, transform, 0, viewMatrix, 0);
        Matrix.multiplyMM(transform, 0, transform, 0, savedMatrix, 0);

        Matrix.multiplyMM(transform, 0, transform, 0, rotetMatrix, 0);
        Matrix.multiplyMM(transform, 0, transform, 0, flipZMatrix, 0);
        this.transformMatrix = transform;
    }
}
