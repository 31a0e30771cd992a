uniform mat4 u_MVPMatrix;
uniform mat4 u_TextureMatrix;
attribute vec4 a_Position;
attribute vec2 a_TexCoordinate;
varying vec2 v_TexCoordinate;

void main() {
    v_TexCoordinate = (u_TextureMatrix * vec4(a_TexCoordinate, 0.0, 1.0)).xy;
    gl_Position = u_MVPMatrix * a_Position;
}
