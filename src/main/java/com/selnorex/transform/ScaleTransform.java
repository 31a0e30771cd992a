package com.selnorex.transform;

import android.graphics.Rect;
import android.opengl.Matrix;

/**
 * Builds its matrix from identity by scaling, then translating, then rotating about Z, in degrees.
 */
public class ScaleTransform extends TransformBase {
    public ScaleTransform(Rect bounds,
                          float scaleX,
                          float scaleY,
                          float offsetX,
                          float offsetY,
                          float rotation) {
        this(bounds, scaleX, scaleY, offsetX, offsetY, rotation, 1);
    }

    /**
     * Each call appends on the right, so a point is rotated first, then offset, then scaled. The
     * offset is therefore multiplied by the scale: offsetX 10 with scaleX 2 moves points 20 units.
     * The other constructor passes renderScale 1.
     */
    public ScaleTransform(Rect bounds,
                          float scaleX,
                          float scaleY,
                          float offsetX,
                          float offsetY,
                          float rotation,
                          int renderScale) {
        super(bounds);
        this.scale = renderScale;
        // Scale coordinates.
        Matrix.scaleM(transformMatrix, 0, scaleX, scaleY, 1.f);
        // Offset coordinates.
        Matrix.translateM(transformMatrix, 0, offsetX, offsetY, 0.f);
        // Apply rotation.
        Matrix.rotateM(transformMatrix, 0, rotation, 0.0f, 0.0f, 1.0f);
    }
}
