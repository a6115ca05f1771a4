uniform mat4 u_MVPMatrix;
uniform vec2 u_Frame;
attribute vec4 a_Position;
attribute vec2 a_TexCoordinate;
varying vec2 v_TexCoordinate;

// u_Frame: the frame shown and the width of one frame in the texture's strip.
void main()
{
    v_TexCoordinate = vec2((a_TexCoordinate.x + u_Frame.x) * u_Frame.y, a_TexCoordinate.y);
    gl_Position = u_MVPMatrix * a_Position;
}
