/*
 * Plays a video file in a loop on a recognised target. setDataSource creates an external OES
 * texture, a SurfaceTexture on it and a MediaPlayer decoding into that surface. draw runs each GL
 * frame: it latches any new video frame and draws it as a quad sized by width and height, placed
 * by the GL projection times the parent pose. onFrameAvailable and draw share the frameAvailable
 * flag under the object lock. reset deletes a GL texture, so it belongs on the GL thread as well.
 */
package com.drasarex.sdk.widget;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import com.drasarex.sdk.camera.RendererController;
import com.drasarex.sdk.core.Global;
import com.drasarex.sdk.utils.LogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A video played in a loop on the recognised photo: MediaPlayer decodes into an external texture
 * that is drawn over the photo's rectangle.
 */
public class Video extends Widget implements SurfaceTexture.OnFrameAvailableListener {
    /**
     * Vertex shader: places each vertex by uMvp and maps texture coordinates through the
     * SurfaceTexture's transform uTexMatrix.
     */
    private static final String VERTEX = "uniform mat4 uMvp;\nuniform mat4 uTexMatrix;\n"
            + "attribute vec4 aPos;\nattribute vec2 aTex;\nvarying vec2 vTex;\nvoid main() {\n"
            + "  gl_Position = uMvp * aPos;\n  vTex = (uTexMatrix * vec4(aTex, 0.0, 1.0)).xy;\n}\n";
    /**
     * Fragment shader: sampling an external texture needs the OES extension and a
     * samplerExternalOES.
     */
    private static final String FRAGMENT = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\nvarying vec2 vTex;\nuniform samplerExternalOES sTex;\n"
            + "void main() {\n  gl_FragColor = texture2D(sTex, vTex);\n}\n";

    private MediaPlayer player;
    private SurfaceTexture surfaceTexture;
    private final int[] texture = new int[1];
    private int program;
    private boolean frameAvailable;
    private final float[] texMatrix = new float[16];
    private final float[] mvp = new float[16];
    /**
     * Four vertices of x, y, u, v floats: 16 floats of 4 bytes each, 64 bytes, in a direct buffer
     * so GL can read it.
     */
    private final FloatBuffer quad = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

    /**
     * Starts playing the file; on the GL thread, which owns the texture.
     */
    public void setDataSource(String path) {
        // Frees any earlier player and texture, so a second call switches to the new video.
        reset();
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture[0]);
        RendererController.setTextureParameters(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        surfaceTexture = new SurfaceTexture(texture[0]);
        surfaceTexture.setOnFrameAvailableListener(this);
        Surface surface = new Surface(surfaceTexture);
        player = new MediaPlayer();
        try {
            player.setSurface(surface);
            player.setDataSource(path);
            player.setLooping(true);
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            LogUtil.i("Video", "setDataSource " + path + ": " + e.getMessage());
        }
        surface.release();
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void reset() {
        if (player != null) {
            player.reset();
            player.release();
            player = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
            // The texture is deleted only when a SurfaceTexture existed, because setDataSource
            // creates the two together.
            GLES20.glDeleteTextures(1, texture, 0);
        }
    }

    @Override
    public synchronized void onFrameAvailable(SurfaceTexture st) {
        frameAvailable = true;
    }

    @Override
    public void draw() {
        if (surfaceTexture == null) {
            return;
        }
        // The shader program is compiled on the first draw and reused after that.
        if (program == 0) {
            program = RendererController.createProgram(VERTEX, FRAGMENT);
        }
        synchronized (this) {
            if (frameAvailable) {
                // updateTexImage must run on the GL thread; it latches the newest decoded frame
                // into the texture, and the flag is cleared so later frames latch only new ones.
                surfaceTexture.updateTexImage();
                frameAvailable = false;
            }
        }
        surfaceTexture.getTransformMatrix(texMatrix);
        Matrix.multiplyMM(mvp, 0, Global.getGLProject(), 0, parentMV, 0);
        // The quad is centred on the target's origin. For width 200 and height 100 its corners sit
        // at x ±100 and y ±50, with u and v running from 0 to 1.
        float w = width / 2, h = height / 2;
        quad.position(0);
        quad.put(new float[]{-w, -h, 0, 0, w, -h, 1, 0, -w, h, 0, 1, w, h, 1, 1}).position(0);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture[0]);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTex"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMvp"), 1, false, mvp, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        RendererController.drawQuad(program, quad);
    }
}
