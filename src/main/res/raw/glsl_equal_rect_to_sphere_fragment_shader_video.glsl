#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES u_Texture0;
varying vec2 v_TexCoordinate;

void main() {
    gl_FragColor = texture2D(u_Texture0, v_TexCoordinate);
}
