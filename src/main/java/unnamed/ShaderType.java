package unnamed;

// stage of a shader to compile
enum ShaderType {
    VertexShader,
    FragmentShader
}
