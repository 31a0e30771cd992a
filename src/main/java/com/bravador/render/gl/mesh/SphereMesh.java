/*
 * Generates a sphere as a grid of (nSlices+1) by (nSlices+1) vertices. Longitude theta runs across
 * the columns and latitude phi runs down the rows. The inner writer fills positions and s, t
 * coordinates row by row, then fillIndices splits every grid cell into two triangles, and both
 * buffers are rewound. The last column gives theta = 2π, which has the same position as column 0
 * but s = 1, so the texture wraps around the seam without stretching back across the sphere.
 */
package com.bravador.render.gl.mesh;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class SphereMesh extends Mesh {

    private FloatBuffer vertices;
    private ShortBuffer indices;
    private int indexCount;

    public SphereMesh(int nSlices, float x, float y, float z, float radius) {
        // For example, nSlices 4 gives 25 vertices and 96 indices. A negative product means the
        // int multiplication overflowed.
        int nVertices = (nSlices + 1) * (nSlices + 1);
        if (nVertices < 0) {
            throw new RuntimeException("nSlices " + nSlices + " too big for vertex");
        }

        // Each of the nSlices × nSlices cells takes six indices, three for each of its two
        // triangles.
        indexCount = nSlices * nSlices * 6;
        vertices = ByteBuffer
                .allocateDirect(5 * nVertices * Float.BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        indices = ByteBuffer
                .allocateDirect(indexCount*Short.BYTES)
                .order(ByteOrder.nativeOrder())
                .asShortBuffer();

        SphereVertexWriter svw = new SphereVertexWriter();
        svw.fillVertices(vertices, nSlices, x, y, z, radius);
        // The row length is nSlices + 1 vertices, the same as the writer's width, so the index
        // arithmetic lines up with the vertex rows.
        fillIndices(nSlices, nSlices + 1);

        vertices.position(0);
        indices.position(0);
    }

    private void fillIndices(int nSlices, int width) {
        short indexData[] = new short[indexCount];
        int i = 0;
        // Vertex numbers are cast to short and read by GL as unsigned 16-bit values. With width 5,
        // cell (0,0) produces 0,5,6 and 0,6,1.
        for (int iy = 0; iy < nSlices; iy++) {
            for (int ix = 0; ix < nSlices; ix++) {
                indexData[i++] = (short) (iy * width + ix);
                indexData[i++] = (short) ((iy + 1) * width + ix);
                indexData[i++] = (short) ((iy + 1) * width + ix + 1);
                indexData[i++] = (short) (iy * width + ix);
                indexData[i++] = (short) ((iy + 1) * width + ix + 1);
                indexData[i++] = (short) (iy * width + ix + 1);
            }
        }
        indices.put(indexData, 0, indexCount);
    }

    @Override
    public FloatBuffer getVertices() {
        return vertices;
    }

    @Override
    public int getStride() {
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

    private class SphereVertexWriter {

        // writes one row of vertices at a time into the buffer
        private void fillVertices(FloatBuffer buffer, int nSlices, float x,
                                  float y, float z, float radius) {
            int width = nSlices + 1;
            int height = nSlices + 1;
            float vertex_buffer[] = new float[width * 5];
            // theta covers a full circle over nSlices columns, and phi covers pole to pole over
            // nSlices rows.
            float thetaIncrement = 2.0f * (float) Math.PI / nSlices;
            float phiIncrement = (float) Math.PI / nSlices;

            for (int iy = 0; iy < height; iy++) {
                for (int ix = 0; ix < width; ix++) {
                    int base = ix * 5;
                    float theta = ix * thetaIncrement;
                    float phi = iy * phiIncrement;
                    // These are spherical-to-Cartesian formulas with z as the polar axis. Row 0
                    // (phi = 0) collapses every column to the point (x, y, z + radius).
                    vertex_buffer[base] = x + radius * (float) Math.sin(phi)
                            * (float) Math.sin(theta);
                    vertex_buffer[base + 1] = y + radius * (float) Math.sin(phi)
                            * (float) Math.cos(theta);
                    vertex_buffer[base + 2] = z + radius * (float) Math.cos(phi);
                    // s and t grow linearly from 0 to 1 with column and row, which matches an
                    // equirectangular image layout.
                    vertex_buffer[base + 3] = (float) ix / nSlices;
                    vertex_buffer[base + 4] = (float) iy / nSlices;
                }
                // Row iy starts at float offset width × 5 × iy. Setting the position explicitly
                // places each row correctly no matter where the last put left the buffer.
                buffer.position(vertex_buffer.length * iy);
                buffer.put(vertex_buffer, 0, vertex_buffer.length);
            }
        }
    }

}
