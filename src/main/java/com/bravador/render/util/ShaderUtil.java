/*
 * Static GL helpers with no shared state beyond TAG. compileShader and linkProgram wrap the
 * create, build and status-check steps; on failure they delete the failed object and throw with
 * the driver's info log. readRawTextFile loads shader source text from a raw resource. A typical
 * use reads two sources, compiles each, then links the two shaders.
 */
package com.bravador.render.util;

import android.content.Context;
import android.opengl.GLES20;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Compiles shaders, links programs and reads shader sources from raw resources; GL calls need a
 * current GL context.
 */
public class ShaderUtil {

    private static final String TAG = ShaderUtil.class.getSimpleName();

    public static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A zero status means failure. The log is read before the delete, because it goes away
        // with the shader.
        if (status[0] == 0) {
            String info = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("compileShader " + type + " failed: " + info);
        }
        // The caller owns the returned handle and must delete it when done.
        return shader;
    }

    /**
     * Binds the attributes to locations 0, 1, ... in the given order before linking.
     */
    public static int linkProgram(int vertexShader, int fragmentShader, String[] attributeNames) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        // Bindings take effect only at link time, so they have to come before glLinkProgram.
        for (int i = 0; i < attributeNames.length; i++) {
            GLES20.glBindAttribLocation(program, i, attributeNames[i]);
        }
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            String info = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("linkProgram failed: " + info);
        }
        // Runs only after a successful link.
        GlUtil.checkGlError("linkProgram");
        return program;
    }

    public static String readRawTextFile(Context context, int resId) {
        StringBuilder text = new StringBuilder();
        // The text is decoded as UTF-8. try-with-resources closes the reader and the resource
        // stream on every path.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getResources().openRawResource(resId), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line endings, so each line is given a newline again; any
                // non-empty result therefore ends in a newline.
                text.append(line).append('\n');
            }
        } catch (IOException e) {
            Logger.log(TAG, "readRawTextFile " + resId + " failed: " + e.getMessage(), 0);
            // The IOException is logged and rethrown unchecked, so a caller never receives a
            // partial source.
            throw new RuntimeException(e);
        }
        return text.toString();
    }
}
