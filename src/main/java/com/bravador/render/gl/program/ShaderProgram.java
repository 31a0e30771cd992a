/*
 * Base class for shader programs. build reads the sources through the subclass hooks, compiles and
 * links them, caches the locations of the shared MVP and texture-matrix uniforms and of the
 * position and texture-coordinate attributes, and then calls onLinked so the subclass can fetch
 * its own locations. build has to run on a thread with a current GL context before use or any
 * location getter. Until then those getters return 0, the int default.
 */
package com.bravador.render.gl.program;

import android.content.Context;
import android.opengl.GLES20;

import com.bravador.render.util.GlUtil;
import com.bravador.render.util.ShaderUtil;
import com.bravador.render.gl.ability.ShaderParams;

/**
 * Compiles and links a vertex and fragment shader and keeps the locations of the common
 * uniforms and attributes.
 */
public abstract class ShaderProgram {

    /**
     * This is set only at the end of build, so an error thrown during linking or lookups leaves
     * isLinked false.
     */
    private boolean linked = false;
    private int program;
    private int shaderId;

    private int mvpMatrixLocation;
    private int textureMatrixLocation;
    private int positionLocation;
    private int texCoordLocation;

    public ShaderProgram(int shaderId) {
        this.shaderId = shaderId;
    }

    /**
     * Binds the given parameters to this program.
     */
    public abstract void bindParams(ShaderParams params);

    public ShaderProgram build(Context c) {
        String vertexShader = readVertexSource(c, shaderId);
        String fragmentShader = readFragmentSource(c, shaderId);

        // The attribute names passed here must match the ones looked up below and the ones
        // declared in the shaders.
        program = ShaderUtil.linkProgram(
                ShaderUtil.compileShader(GLES20.GL_VERTEX_SHADER, vertexShader),
                ShaderUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader),
                new String[]{"a_Position", "a_TexCoordinate"});

        mvpMatrixLocation = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
        textureMatrixLocation = GLES20.glGetUniformLocation(program, "u_TextureMatrix");
        positionLocation = GLES20.glGetAttribLocation(program, "a_Position");
        texCoordLocation = GLES20.glGetAttribLocation(program, "a_TexCoordinate");

        // A missing uniform gives -1 without raising a GL error, so this check does not catch
        // misspelled names.
        GlUtil.checkGlError("glGetUniformLocation");
        // onLinked runs after the shared lookups, and any GL error it causes is caught by the next
        // check.
        onLinked(program);
        GlUtil.checkGlError("getExternalHandle");

        linked = true;
        return this;
    }

    public boolean isLinked() {
        return linked;
    }

    abstract void onLinked(int program);

    abstract String readVertexSource(Context c, int shaderId);
    abstract String readFragmentSource(Context c, int shaderId);

    public abstract int getTextureLocation();
    public abstract int getTexture1Location();

    public void delete() {
        GLES20.glDeleteProgram(program);
    }

    public void use() {
        GLES20.glUseProgram(program);
    }

    public int getMvpMatrixLocation() {
        return mvpMatrixLocation;
    }

    public int getTextureMatrixLocation() {
        return textureMatrixLocation;
    }

    public int getPositionLocation() {
        return positionLocation;
    }

    public int getTexCoordLocation() {
        return texCoordLocation;
    }

}
