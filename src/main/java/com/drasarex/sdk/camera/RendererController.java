/*
 * A singleton renderer for the camera background. The camera thread stores the latest frame
 * through onFrame under the instance lock. On the GL thread, init builds the program and two
 * textures, and configScreen fits the projection and the texture coordinates to the view and
 * frame. drawVideoBackground uploads the frame on each call, first refitting if the frame size has
 * changed. The static helpers drawQuad, setTextureParameters and createProgram keep no state.
 */
package com.drasarex.sdk.camera;

import android.opengl.GLES20;

import com.drasarex.sdk.core.Global;
import com.drasarex.sdk.utils.LogUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the camera picture: the latest NV21 frame is uploaded as a luminance and a chroma texture
 * and turned into RGB by the shader, filling the view.
 */
public class RendererController {
    private static final RendererController instance = new RendererController();

    public static RendererController Instance() {
        return instance;
    }

    private static final String VERTEX = "attribute vec4 aPos;\nattribute vec2 aTex;\nvarying vec2 vTex;\n"
            + "void main() {\n  gl_Position = aPos;\n  vTex = aTex;\n}\n";
    /**
     * NV21 stores V before U in each chroma pair. Uploaded as luminance-alpha, the first byte
     * reads as .r and the second as .a, hence v comes from r and u from a. The constants are the
     * usual BT.601 full-range factors.
     */
    private static final String FRAGMENT = "precision mediump float;\nvarying vec2 vTex;\n"
            + "uniform sampler2D yTex;\nuniform sampler2D uvTex;\nvoid main() {\n"
            + "  float y = texture2D(yTex, vTex).r;\n  vec4 vu = texture2D(uvTex, vTex);\n"
            + "  float v = vu.r - 0.5;\n  float u = vu.a - 0.5;\n"
            + "  gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);\n}\n";

    /**
     * Only the reference is kept, and its bytes are read at draw time.
     */
    private byte[] frame;
    private int frameWidth;
    private int frameHeight;
    private int program;
    private final int[] textures = new int[2];
    /**
     * x, y, u, v for the four corners of a triangle strip over the whole view.
     */
    private final FloatBuffer vertices = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    /**
     * Set after the first fit. Together with configuredWidth and configuredHeight it decides when
     * the projection must be fitted again.
     */
    private boolean projectResized;
    /**
     * An unscaled copy of the global projection, taken on the first fit.
     */
    private float[] originProject;
    private int viewWidth;
    private int viewHeight;
    private int configuredWidth;
    private int configuredHeight;

    private RendererController() {
    }

    /**
     * Called for every camera frame, from the camera's thread.
     */
    public synchronized void onFrame(byte[] data, int width, int height) {
        // drawVideoBackground copies all three fields under the same lock, so a frame is never
        // paired with another frame's size.
        frame = data;
        frameWidth = width;
        frameHeight = height;
    }

    /**
     * On the GL thread, once its surface is created.
     */
    public void init() {
        program = createProgram(VERTEX, FRAGMENT);
        // Rows are read as tightly packed bytes. With the default alignment of 4, a 642-wide
        // luminance row (642 bytes, not a multiple of 4) would be misread.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glGenTextures(2, textures, 0);
        for (int texture : textures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            setTextureParameters(GLES20.GL_TEXTURE_2D);
        }
    }

    /**
     * The camera frame fills the view, cropped to its ratio; a portrait view shows it turned a
     * quarter, as the sensor lies across the phone. The projection is fitted the same way, and
     * again whenever the frame size changes.
     */
    public void configScreen(int width, int height) {
        int imgW;
        int imgH;
        synchronized (this) {
            // Before the first frame arrives, the requested preview size is assumed.
            imgW = frameWidth > 0 ? frameWidth : CameraSource.PREVIEW_WIDTH;
            imgH = frameHeight > 0 ? frameHeight : CameraSource.PREVIEW_HEIGHT;
        }
        // The projection is fitted on the first call and again whenever the frame size differs
        // from the last fit. A change of view size alone only updates the quad.
        if (!projectResized || imgW != configuredWidth || imgH != configuredHeight) {
            // resizeProjectMatrix scales in place, so each fit starts from the unscaled projection.
            float[] project = Global.getOriginProject();
            if (originProject == null) {
                originProject = project.clone();
            }
            // The unscaled values are put back into the global array before it is scaled again.
            System.arraycopy(originProject, 0, project, 0, project.length);
            Global.resizeProjectMatrix(imgW, imgH, width, height, project);
            projectResized = true;
        }
        viewWidth = width;
        viewHeight = height;
        configuredWidth = imgW;
        configuredHeight = imgH;
        // Both ratios are taken as long side over short side, so orientation does not affect them.
        float viewRatio = (float) Math.max(width, height) / Math.min(width, height);
        float imgRatio = (float) imgW / imgH;
        // Whichever side is too long is cropped. For example, a 1080x1920 portrait view (ratio
        // 1.778) with a 640x480 frame (1.333) gives cu 1 and cv 0.75, so v spans 0.125 to 0.875
        // and a quarter of the frame height is cut.
        float cu = viewRatio > imgRatio ? 1 : viewRatio / imgRatio;
        float cv = viewRatio > imgRatio ? imgRatio / viewRatio : 1;
        float u0 = 0.5f - cu / 2, u1 = 0.5f + cu / 2, v0 = 0.5f - cv / 2, v1 = 0.5f + cv / 2;
        // In landscape, corners map straight across with v flipped, so the bottom of the screen
        // takes v1. In portrait the axes swap: screen x runs along v from v1 to v0, and screen y
        // runs along u from u1 to u0.
        float[] data = width >= height
                ? new float[]{-1, -1, u0, v1, 1, -1, u1, v1, -1, 1, u0, v0, 1, 1, u1, v0}
                : new float[]{-1, -1, u1, v1, 1, -1, u1, v0, -1, 1, u0, v1, 1, 1, u0, v0};
        // Rewound so put writes from the start. The second rewind leaves the buffer ready for
        // drawQuad.
        vertices.position(0);
        vertices.put(data).position(0);
    }

    public void drawVideoBackground() {
        byte[] data;
        int w;
        int h;
        synchronized (this) {
            data = frame;
            w = frameWidth;
            h = frameHeight;
        }
        // Drawing is skipped before the first frame, before init, or when the buffer is shorter
        // than NV21 needs (w*h luminance plus w*h/2 chroma; 640x480 needs 460800 bytes).
        if (data == null || program == 0 || data.length < w * h * 3 / 2) {
            return;
        }
        // A new frame size triggers a refit, but only once an earlier configScreen has supplied
        // the view size.
        if ((w != configuredWidth || h != configuredHeight) && viewWidth > 0 && viewHeight > 0) {
            configScreen(viewWidth, viewHeight);
        }
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        // The texture is re-specified on every draw from the first w*h bytes.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0, GLES20.GL_LUMINANCE,
                GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(data, 0, w * h).slice());
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[1]);
        // Chroma is half size in both axes; each texel is one interleaved V,U byte pair taken from
        // the w*h/2 bytes after luminance.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE_ALPHA, w / 2, h / 2, 0, GLES20.GL_LUMINANCE_ALPHA,
                GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(data, w * h, w * h / 2).slice());
        // The samplers are tied to units 0 and 1, matching the units the textures were just bound
        // to.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "yTex"), 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uvTex"), 1);
        drawQuad(program, vertices);
        // Unit 0 is left active for the next draw.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    /**
     * Draws a triangle strip of four (x, y, u, v) corners with the program's aPos and aTex.
     */
    public static void drawQuad(int program, FloatBuffer quad) {
        int pos = GLES20.glGetAttribLocation(program, "aPos");
        int tex = GLES20.glGetAttribLocation(program, "aTex");
        quad.position(0);
        // The 16-byte stride is one corner of four floats. Starting the position at 2 makes the
        // texture pointer begin at each corner's u.
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 16, quad);
        quad.position(2);
        GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_FLOAT, false, 16, quad);
        // Rewound so the caller's buffer is left at position 0.
        quad.position(0);
        GLES20.glEnableVertexAttribArray(pos);
        GLES20.glEnableVertexAttribArray(tex);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // The arrays are disabled again, so later draws with other programs do not read this
        // buffer.
        GLES20.glDisableVertexAttribArray(pos);
        GLES20.glDisableVertexAttribArray(tex);
    }

    public static void setTextureParameters(int target) {
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Clamping keeps edge samples from wrapping. GLES 2 also requires it for non-power-of-two
        // textures such as 640x480.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    public static int createProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // A failure is only written to the log, and the handle is returned either way.
        if (status[0] != GLES20.GL_TRUE) {
            LogUtil.i("RendererController", "link: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            LogUtil.i("RendererController", "compile: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
