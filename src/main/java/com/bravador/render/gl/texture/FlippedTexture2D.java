package com.bravador.render.gl.texture;

import android.opengl.Matrix;

/**
 * A {@link Texture2D} whose texture matrix flips the texture vertically.
 */
public class FlippedTexture2D extends Texture2D {

    @Override
    public float[] getTextureMatrix() {
        float matrix[] = new float[16];
        Matrix.setIdentityM(matrix, 0);
        // flip vertical
        Matrix.translateM(matrix, 0, 0, 1, 0);
        Matrix.scaleM(matrix, 0, 1, -1, 1);
        return matrix;
    }
}
