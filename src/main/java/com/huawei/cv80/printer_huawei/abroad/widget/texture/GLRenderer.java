/*
 * init must run with the GL context current and creates both shader programs, both textures and
 * both meshes; every other method uses them afterwards. setLayout and setCamera compute the flat
 * and sphere matrices when they are called, and draw only reads the stored matrices. The stored
 * coordinates link the two: setLayout saves the source's coordinates and setCamera applies them to
 * the sphere. Each draw picks the program and texture from the texture type and the mesh and
 * matrix from the display type. release deletes the programs and textures and clears the
 * initialized flag.
 */
package com.huawei.cv80.printer_huawei.abroad.widget.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import com.bravador.render.gl.mesh.Mesh;
import com.bravador.render.gl.mesh.QuadMesh;
import com.bravador.render.gl.mesh.SphereMesh;
import com.bravador.render.gl.program.EquirectSphereProgram;
import com.bravador.render.gl.program.ShaderProgram;
import com.bravador.render.gl.texture.ExternalTexture;
import com.bravador.render.gl.texture.FlippedTexture2D;
import com.bravador.render.gl.texture.Texture;
import com.bravador.render.gl.texture.Texture2D;
import com.bravador.render.util.GlUtil;
import com.huawei.cv80.printer_huawei.abroad.widget.player.source.PlaySource;
import com.selnorex.transform.CameraTransform;
import com.selnorex.transform.ScaleTransform;

import java.nio.FloatBuffer;

/**
 * Draws the current bitmap (texture type 0) or video frame (texture type 1) on the GL thread,
 * either onto a sphere seen through the camera (display type 0) or flat, fitted to the surface
 * with zoom and pan (display type 1).
 */
public class GLRenderer {
    /**
     * Used both for the sphere mesh and for the camera transform, so the eye is placed in the same
     * units as the sphere.
     */
    private static final float SPHERE_RADIUS = 500f;

    private boolean initialized = false;
    private int textureType = 0;
    private int displayType = 0;
    private int surfaceWidth;
    private int surfaceHeight;
    private float scale = 1f;
    /**
     * Set by setBitmap and never cleared, so after one upload the bitmap path stays drawable.
     */
    private boolean bitmapLoaded = false;
    /**
     * Saved by setLayout even when the surface size is unknown, and read by setCamera; if
     * setLayout has not run yet, the sphere gets no source rotation.
     */
    private PlaySource.Coordinates coordinates;

    private ShaderProgram bitmapProgram;
    private ShaderProgram videoProgram;
    private Texture2D bitmapTexture;
    private ExternalTexture videoTexture;
    private Mesh quad;
    private Mesh sphere;
    /**
     * Both matrices start as identity, so a draw before setLayout or setCamera uses an
     * untransformed mesh.
     */
    private float[] layoutMatrix = new float[16];
    private float[] cameraMatrix = new float[16];

    public GLRenderer() {
        Matrix.setIdentityM(layoutMatrix, 0);
        Matrix.setIdentityM(cameraMatrix, 0);
    }

    /**
     * Needs the EGL context current on this thread.
     */
    public void init(int width, int height, Context context) {
        bitmapProgram = new EquirectSphereProgram(1).build(context);
        videoProgram = new EquirectSphereProgram(0).build(context);
        bitmapTexture = (Texture2D) new FlippedTexture2D().create();
        videoTexture = (ExternalTexture) new ExternalTexture().create();
        quad = new QuadMesh(1, 1, 0, 0, 1, 1);
        sphere = new SphereMesh(64, 0, 0, 0, SPHERE_RADIUS);
        // The size is stored before initialized is set, so canDraw holds as soon as init returns
        // with a non-zero size.
        setSurfaceSize(width, height);
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setTextureType(int type) {
        textureType = type;
    }

    public void setDisplayType(int type) {
        displayType = type;
    }

    public void setSurfaceSize(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    /**
     * videoTexture is created in init, so this, getSurface and getMaxTextureSize work only after
     * init.
     */
    public void setFrameListener(ExternalTexture.FrameListener listener) {
        videoTexture.setListener(listener);
    }

    public Surface getSurface() {
        return videoTexture.getSurface();
    }

    public int getMaxTextureSize() {
        return bitmapTexture.getMaxTextureSize();
    }

    public void setBitmap(Bitmap bitmap) {
        bitmapTexture.uploadBitmap(bitmap);
        bitmapLoaded = true;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * Flat layout: fits the media (turned by rotation) into the surface, then zooms and pans by
     * the pixel offsets.
     */
    public void setLayout(int mediaWidth, int mediaHeight, int rotation, PlaySource.Coordinates transform,
                          float zoom, float translateX, float translateY) {
        coordinates = transform;
        // With no surface size, the previous layout matrix is kept and only the coordinates are
        // updated.
        if (surfaceWidth <= 0 || surfaceHeight <= 0) {
            return;
        }
        boolean turned = rotation == 90 || rotation == 270;
        // A 90° or 270° turn swaps width and height. Example: 1920x1080 media on a 1000x1000
        // surface unturned gives a ratio of 1.78, which is above 1, so scaleY becomes zoom × 1 /
        // 1.78 and the picture is letterboxed top and bottom.
        float mediaRatio = turned ? (float) mediaHeight / mediaWidth : (float) mediaWidth / mediaHeight;
        float surfaceRatio = (float) surfaceWidth / surfaceHeight;
        float scaleX = zoom;
        float scaleY = zoom;
        if (mediaRatio > surfaceRatio) {
            scaleY *= surfaceRatio / mediaRatio;
        } else {
            scaleX *= mediaRatio / surfaceRatio;
        }
        // Pixel offsets become normalized device units through 2 / size and are divided by the
        // scale factor; y is negated because screen y grows downward while GL y grows upward.
        layoutMatrix = new ScaleTransform(new Rect(0, 0, surfaceWidth, surfaceHeight), scaleX, scaleY,
                2 * translateX / surfaceWidth / scaleX, -2 * translateY / surfaceHeight / scaleY, rotation)
                .getTransformMatrix();
    }

    /**
     * Sphere view: yaw (xAxis) and pitch (yAxis) in degrees place the eye at focal distance; the
     * motion matrix and the source's coordinates turn the sphere.
     */
    public void setCamera(float fov, float focalLength, float xAxis, float yAxis, float[] matrix, int rotation) {
        if (surfaceWidth <= 0 || surfaceHeight <= 0) {
            return;
        }
        // Cloned so that the caller's array, which MotionModel reuses for every sensor event, is
        // not rotated in place.
        float[] model = matrix.clone();
        if (coordinates != null) {
            // The source's angles are applied in degrees, in the order x, then y, then z.
            Matrix.rotateM(model, 0, coordinates.x, 1, 0, 0);
            Matrix.rotateM(model, 0, coordinates.y, 0, 1, 0);
            Matrix.rotateM(model, 0, coordinates.z, 0, 0, 1);
        }
        Matrix.scaleM(model, 0, scale, scale, scale);
        // The pitch is measured from 90°: yAxis 30 becomes 60°, about 1.047 rad; xAxis is
        // converted to radians unchanged.
        cameraMatrix = new CameraTransform(new Rect(0, 0, surfaceWidth, surfaceHeight), 1, fov, focalLength,
                (float) Math.toRadians(90 - yAxis), (float) Math.toRadians(xAxis), SPHERE_RADIUS, model, rotation)
                .getTransformMatrix();
    }

    public boolean canDraw() {
        // Video frames can draw without a bitmap, but the bitmap path needs at least one
        // setBitmap.
        return initialized && surfaceWidth > 0 && surfaceHeight > 0 && (textureType == 1 || bitmapLoaded);
    }

    public void draw() {
        // The clear runs before the canDraw check, so a frame that cannot be drawn still shows
        // black.
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (!canDraw()) {
            return;
        }
        // Texture type 0 selects the bitmap, and any other value selects video; display type 1
        // selects the quad, and any other value the sphere.
        ShaderProgram program = textureType == 0 ? bitmapProgram : videoProgram;
        Texture texture = textureType == 0 ? bitmapTexture : videoTexture;
        Mesh mesh = displayType == 1 ? quad : sphere;
        program.use();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(texture.getTarget(), texture.getTextureId());
        GLES20.glUniform1i(program.getTextureLocation(), 0);
        GLES20.glUniformMatrix4fv(program.getMvpMatrixLocation(), 1, false, displayType == 1 ? layoutMatrix : cameraMatrix, 0);
        GLES20.glUniformMatrix4fv(program.getTextureMatrixLocation(), 1, false, texture.getTextureMatrix(), 0);
        // The vertex buffer is interleaved: positions start at float 0 and texture coordinates
        // start after getCoordsPerVertex floats, with one shared stride. Example: 3 position
        // floats and 2 texture floats give a 20-byte stride.
        FloatBuffer vertices = mesh.getVertices();
        vertices.position(0);
        GLES20.glVertexAttribPointer(program.getPositionLocation(), mesh.getCoordsPerVertex(), GLES20.GL_FLOAT, false, mesh.getStride(), vertices);
        GLES20.glEnableVertexAttribArray(program.getPositionLocation());
        vertices.position(mesh.getCoordsPerVertex());
        GLES20.glVertexAttribPointer(program.getTexCoordLocation(), mesh.getTexCoordsPerVertex(), GLES20.GL_FLOAT, false, mesh.getStride(), vertices);
        GLES20.glEnableVertexAttribArray(program.getTexCoordLocation());
        // Resetting the position leaves the buffer at its start for the next draw.
        vertices.position(0);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, mesh.getIndexCount(), mesh.getIndexType(), mesh.getIndices());
        GLES20.glDisableVertexAttribArray(program.getPositionLocation());
        GLES20.glDisableVertexAttribArray(program.getTexCoordLocation());
        GlUtil.checkGlError("draw");
    }

    public void release() {
        // Guarded by initialized, so a second call, or a call before init, deletes nothing.
        if (initialized) {
            bitmapProgram.delete();
            videoProgram.delete();
            bitmapTexture.delete();
            videoTexture.delete();
            initialized = false;
        }
    }
}
