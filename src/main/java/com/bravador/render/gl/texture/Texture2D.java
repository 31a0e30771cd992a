package com.bravador.render.gl.texture;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

/**
 * A {@link Texture} object that simply serves a {@link GLES20#GL_TEXTURE_2D}. To allow the
 * backing bitmap to be changed without recreating the complete texture object new bitmaps can
 * be uploaded to its texture object by calling {@link #uploadBitmap(Bitmap bmp)}.
 */
public class Texture2D extends Texture {

    /**
     * create() must run first; replaces level 0 with the bitmap and leaves this texture bound
     * afterwards.
     */
    public void uploadBitmap(Bitmap bmp) {
        GLES20.glBindTexture(getTarget(), textureId);
        GLUtils.texImage2D(getTarget(), 0, bmp, 0);
    }

    /**
     * Needs a current GL context; a bitmap wider or taller than this value cannot be uploaded.
     */
    public int getMaxTextureSize() {
        int maxTextureSize[] = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
        return maxTextureSize[0];
    }

    @Override
    public int getTarget() {
        return GLES20.GL_TEXTURE_2D;
    }

    /**
     * Returns a identity matrix.
     */
    @Override
    public float[] getTextureMatrix() {
        float matrix[] = new float[16];
        Matrix.setIdentityM(matrix, 0);
        return matrix;
    }
}
