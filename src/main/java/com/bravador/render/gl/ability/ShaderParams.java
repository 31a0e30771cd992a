package com.bravador.render.gl.ability;

/**
 * Holds parameters that are bound to a shader program via
 * {@link com.bravador.render.gl.program.ShaderProgram#bindParams(ShaderParams)}.
 */
public class ShaderParams {
}
