package com.bravador.render.gl.mesh;

import java.nio.Buffer;
import java.nio.FloatBuffer;

/**
 * Mesh objects hold the vertex buffer and the index buffer used to render a geometry.
 */
public abstract class Mesh {

    // vertex buffer containing float (x,y,z) & optionally float (s,t) texture coordinate tuples
    public abstract FloatBuffer getVertices();

    // vertex stride in bytes
    public abstract int getStride();

    // number of position coords
    public abstract int getCoordsPerVertex();

    // number of texture coords (s,t)
    public abstract int getTexCoordsPerVertex();

    // indices giving the render order of the vertices
    public abstract Buffer getIndices();

    // GL type of the indices, e.g. GL_UNSIGNED_SHORT
    public abstract int getIndexType();

    // number of indices
    public abstract int getIndexCount();

}
