/*
 * Builds a quad that fills clip space from -1 to 1 and shows one sub-rectangle of an image. Each
 * of its four vertices stores x, y, z followed by s, t texture coordinates, and the texture
 * coordinates can be scaled by wrap factors. Two triangles index the quad. Both buffers are
 * direct, use native byte order and are rewound at the end of construction, so GL can read them
 * from their first element.
 */
package com.bravador.render.gl.mesh;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * A quad showing a sub-rectangle of an image plane.
 */
public class QuadMesh extends Mesh {

    private FloatBuffer vertices;
    private ShortBuffer indices;
    private int indexCount;

    public QuadMesh(float fullWidth, float fullHeight,
                    float uX, float uY,
                    float uWidth, float uHeight) {
        // Wrap factors of 1 keep the texture coordinates inside the chosen sub-rectangle.
        this(fullWidth, fullHeight, uX, uY, uWidth, uHeight, 1, 1);
    }

    public QuadMesh(float fullWidth, float fullHeight,
                    float uX, float uY,
                    float uWidth, float uHeight,
                    float sWrap, float tWrap) {

        // The t axis is flipped because image y grows downward while t grows upward. For example,
        // fullHeight 100, uY 25 and uHeight 50 give t0 = 0.75 and height = 0.5, so the bottom edge
        // gets t = 0.25.
        float s0 = uX / fullWidth;
        float t0 = 1f - uY / fullHeight;
        float width = uWidth / fullWidth;
        float height = uHeight / fullHeight;

        // The buffer holds 4 vertices of 5 floats at 4 bytes each, which is 80 bytes.
        vertices = ByteBuffer.allocateDirect(4*5*Float.BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();

        // vTopLeft
        vertices.put(new float[]{
                -1, 1, 0,
                sWrap * s0,
                tWrap * t0
        });
        // vTopRight
        vertices.put(new float[]{
                1, 1, 0,
                sWrap * (s0 + width),
                tWrap * t0
        });
        // vBottomLeft
        vertices.put(new float[]{
                -1, -1, 0,
                sWrap * s0,
                tWrap * (t0 - height)
        });
        // vBottomRight
        vertices.put(new float[]{
                1, -1, 0,
                sWrap * (s0 + width),
                tWrap * (t0 - height)
        });

        indices = ByteBuffer.allocateDirect(6 * Short.BYTES)
                .order(ByteOrder.nativeOrder())
                .asShortBuffer();
        // The triangles are top-left, top-right, bottom-right and then top-left, bottom-right,
        // bottom-left, so both have the same winding.
        indices.put(new short[]{0,1,3});
        indices.put(new short[]{0,3,2});

        indexCount = 6;

        // Each put advanced the buffer positions, so rewinding here is needed or readers would
        // start past the data.
        vertices.position(0);
        indices.position(0);
    }

    @Override
    public FloatBuffer getVertices() {
        return vertices;
    }

    @Override
    public int getStride() {
        // A vertex is 20 bytes: 3 position floats followed by 2 texture floats, matching the
        // interleaved layout.
        return (3+2)*Float.BYTES;
    }

    @Override
    public int getCoordsPerVertex() {
        return 3;
    }

    @Override
    public int getTexCoordsPerVertex() {
        return 2;
    }

    @Override
    public Buffer getIndices() {
        return getShortIndices();
    }

    public ShortBuffer getShortIndices() {
        return indices;
    }

    // GL_UNSIGNED_SHORT
    @Override
    public int getIndexType() {
        return GLES20.GL_UNSIGNED_SHORT;
    }

    @Override
    public int getIndexCount() {
        return indexCount;
    }
}
