#version 400 core
// Image quad: the texture's colour (mono textures are swizzled to grey by the viewer).
in vec2 uv;
uniform sampler2D tex;
out vec4 fragColor;
void main() {
    fragColor = texture(tex, uv);
}
