#version 430 core
// Far shadow depth (FarShadow): the vertex shader's [0, 1] depth, written as it is so the map holds
// what FarShadow's info() describes under either clip control. Depth only, no colour.

in float v_Depth;

void main() {
    gl_FragDepth = clamp(v_Depth, 0.0, 1.0);
}
