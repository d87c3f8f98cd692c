#version 430 core
// The far debug view's full-screen triangle (FarRenderer.overlay draws three vertices, no attributes).

void main() {
    vec2 corner = vec2(gl_VertexID & 1, gl_VertexID >> 1 & 1) * 4.0 - 1.0;
    gl_Position = vec4(corner, 0.0, 1.0);
}
