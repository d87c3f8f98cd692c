#version 330 core
// Cube and mirror views: captured entities in EntityCapture's 36-byte vertex, drawn by
// ViewRenderer at locations 0 to 5. Light and meta are integer attributes (glVertexAttribIPointer).

in vec3 a_Position;  // relative to the camera the capture was taken from
in vec4 a_Color;
in vec2 a_TexCoord;
in uvec2 a_Light;    // block and sky light, 0 to 240 as in Minecraft's packed light
in vec3 a_Normal;
in uvec2 a_Meta;     // x the id (entity bit | pack id + 1), y 1 for emissive

uniform mat4 u_ViewProjection;
uniform vec3 u_Camera; // moves capture positions to the view's origin

out vec3 v_Position; // relative to the view's origin
out float v_Depth;
out vec4 v_Color;
out vec2 v_TexCoord;
out vec2 v_Light;
out vec3 v_Normal;
flat out uint v_Id;
flat out float v_Emission;

void main() {
    v_Position = a_Position + u_Camera;
    gl_Position = u_ViewProjection * vec4(v_Position, 1.0);
    v_Depth = gl_Position.w;
    v_Color = a_Color;
    v_TexCoord = a_TexCoord;
    v_Light = vec2(a_Light) / 240.0;
    v_Normal = a_Normal;
    v_Id = a_Meta.x;
    v_Emission = a_Meta.y != 0u ? 1.0 : 0.0;
}
