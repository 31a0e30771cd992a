/*
 * Shader program for spheres textured with equirectangular images. It loads one shared vertex
 * shader and chooses the fragment shader from shaderId: 1 selects the bitmap variant and any other
 * value selects the video variant. After linking, the only extra uniform it looks up is
 * u_Texture0. It has no second texture and takes no extra parameters.
 */
package com.bravador.render.gl.program;

import android.content.Context;
import android.opengl.GLES20;

import com.bravador.render.util.ShaderUtil;
import com.bravador.render.gl.ability.ShaderParams;
import com.bravador.render.R;

// handles vertex & fragment shader tied up to equirectangular sphere projections
public class EquirectSphereProgram extends ShaderProgram {

    /**
     * This stays -1 until onLinked runs. GL also returns -1 when the uniform is not active in the
     * linked program.
     */
    private int textureLocation = -1;

    public EquirectSphereProgram(int shaderId) {
        super(shaderId);
    }

    @Override
    void onLinked(int program) {
        this.textureLocation = GLES20.glGetUniformLocation(program, "u_Texture0");
    }

    @Override
    String readVertexSource(Context c, int shaderId) {
        return ShaderUtil.readRawTextFile(c, R.raw.glsl_equal_rect_to_sphere_vertex_shader);
    }

    @Override
    String readFragmentSource(Context c, int shaderId) {
        int shader = 0;
        // The shaderId given to the constructor decides this branch, so it must match the texture
        // type bound at draw time.
        switch (shaderId) {
            case 1:
                shader = R.raw.glsl_equal_rect_to_sphere_fragment_shader_bitmap;
                break;
            default:
                shader = R.raw.glsl_equal_rect_to_sphere_fragment_shader_video;
                break;
        }
        return ShaderUtil.readRawTextFile(c, shader);
    }

    @Override
    public int getTextureLocation() {
        return textureLocation;
    }

    @Override
    public int getTexture1Location() {
        return -1;
    }

    @Override
    public void bindParams(ShaderParams params) {
    }
}
