#version 330 core
// Cube and mirror views: Embeddium's terrain in the XHFP vertex format, drawn by ViewRenderer.
// ViewProgram binds these names to ViewRenderer's locations; the integer attributes are set up
// with glVertexAttribIPointer, so they are read here as integers.

in uvec4 a_PosId;      // xyz: (position in the section + 8) * 2048; w: section index in the region << 8 | material bits
in vec4 a_Color;       // rgb colour, a shade
in vec2 a_TexCoord;    // block atlas coordinates
in uvec2 a_LightCoord; // block and sky light, 0 to 240 as in Minecraft's packed light
in vec4 a_Normal;
in ivec2 a_BlockId;    // the pack's block id (-1 for none), render type
in ivec4 a_MidBlock;   // xyz offset to the block's centre, w the block's light emission

uniform mat4 u_ViewProjection;
uniform vec3 u_RegionOffset; // the region's origin relative to the view's origin

out vec3 v_Position; // relative to the view's origin
out float v_Depth;
out vec4 v_Color;
out vec2 v_TexCoord;
out vec2 v_Light;
out vec3 v_Normal;
flat out int v_Id;
flat out float v_Emission;

void main() {
    // The section's place in its 8 x 4 x 8 region: x in bits 5-7, y in bits 3-4, z in bits 0-2.
    uint section = a_PosId.w >> 8u & 0xFFu;
    vec3 sectionOffset = vec3(uvec3(section >> 5u & 7u, section >> 3u & 3u, section & 7u)) * 16.0;
    v_Position = vec3(a_PosId.xyz) / 2048.0 - 8.0 + sectionOffset + u_RegionOffset;
    gl_Position = u_ViewProjection * vec4(v_Position, 1.0);
    v_Depth = gl_Position.w;
    v_Color = a_Color;
    v_TexCoord = a_TexCoord;
    v_Light = vec2(a_LightCoord) / 240.0;
    v_Normal = a_Normal.xyz;
    v_Id = a_BlockId.x;
    v_Emission = float(a_MidBlock.w) / 15.0;
}
