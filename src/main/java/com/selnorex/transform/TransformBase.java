/*
 * Holds the bounds, the render scale and two 4x4 matrices that start as identity. Subclass
 * constructors fill transformMatrix, and the getters hand out copies, so callers cannot change the
 * stored state.
 */
package com.selnorex.transform;

import android.graphics.Rect;
import android.opengl.Matrix;

public abstract class TransformBase {
    float[] transformMatrix = new float[16];
    float[] auxMatrix = new float[16];
    Rect bounds = null;
    // Divisor applied to the width when computing the aspect ratio.
    int scale = 1;

    TransformBase(Rect bounds) {
        this.bounds = bounds;
        Matrix.setIdentityM(transformMatrix, 0);
        Matrix.setIdentityM(auxMatrix, 0);
    }

    public Rect getBounds() {
        return new Rect(bounds);
    }

    public int getScale() {
        return scale;
    }

    public float[] getTransformMatrix() {
        return transformMatrix.clone();
    }

    public float[] getAuxMatrix() {
        return auxMatrix.clone();
    }
}
