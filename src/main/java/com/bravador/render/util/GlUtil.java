/*
 * Reads a single GL error flag. If it is set, the helper logs the operation name with the error
 * code in hex and throws a RuntimeException. For example, error 0x500 after glGenTextures gives
 * "glGenTextures: glError 0x500".
 */
package com.bravador.render.util;

import android.opengl.GLES20;
import android.util.Log;

public class GlUtil {

    private static final String tag = GlUtil.class.getSimpleName();

    public static void checkGlError(String opName) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            String msg = opName + ": glError 0x" + Integer.toHexString(error);
            Log.e(tag, msg);
            throw new RuntimeException(msg);
        }
    }
}
