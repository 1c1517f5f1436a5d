#version 130
#extension GL_ARB_explicit_attrib_location : require
// Image quad: position (attribute 0) moved by the viewer's pan and zoom transform, texture
// coordinate (attribute 1) passed on to the fragment shader.
layout(location = 0) in vec2 position;
layout(location = 1) in vec2 texCoord;
uniform mat4 transform;
out vec2 uv;
void main() {
    uv = texCoord;
    gl_Position = transform * vec4(position, 0.0, 1.0);
}
