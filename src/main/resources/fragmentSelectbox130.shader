#version 130
// Selection box: one colour for its lines.
uniform vec3 inputColor;
out vec4 fragColor;
void main() {
    fragColor = vec4(inputColor, 1.0);
}
