package com.bravador.render.gl.texture;

import android.opengl.GLES20;

import com.bravador.render.util.GlUtil;

/**
 * Texture objects create, hold and release textures and provide the texture matrices used by
 * the shaders to correct texture orientations.
 */
public abstract class Texture {

    /**
     * textureId stays 0 and created stays false until create() has finished its GL checks.
     */
    boolean created = false;
    int textureId = 0;

    Texture() {
    }

    /**
     * Contains the native handle needed for rendering.
     *
     * This method is only considered to be valid after {@link #create()} has been called.
     */
    public int getTextureId() {
        return textureId;
    }

    public abstract float[] getTextureMatrix();

    /**
     * GL_TEXTURE_2D or GL_TEXTURE_EXTERNAL_OES
     */
    public abstract int getTarget();

    /**
     * Needs a current GL context. Linear filtering without mipmaps keeps the texture complete,
     * since only level 0 is ever uploaded.
     */
    public Texture create() {
        int target = getTarget();
        int handles[] = new int[1];
        GLES20.glGenTextures(1, handles, 0);
        GlUtil.checkGlError("glGenTextures");
        textureId = handles[0];
        GLES20.glBindTexture(target, textureId);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Leaves the target unbound so later texture calls cannot change this object by accident.
        GLES20.glBindTexture(getTarget(), 0);
        GlUtil.checkGlError("createTextureId");
        created = true;
        return this;
    }

    /**
     * Does not reset created or textureId.
     */
    public void delete() {
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
    }

    public boolean isCreated() {
        return created;
    }
}
