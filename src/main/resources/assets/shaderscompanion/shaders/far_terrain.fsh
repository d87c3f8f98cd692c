#version 430 core
// Far terrain fragments into the far layer (FarRenderer, FarTextures): the opaque pass into far_albedo,
// far_data and far_depth's red channel, the translucent pass into the translucent pair and its green.
//   albedo RGBA8:  the face colour with its corner shading; alpha 1 (opaque) or coverage (translucent)
//   data   RGBA16: normal (octahedral, x high byte, y low byte), light (block high byte, sky low
//                  byte, 0-255), pack id + 1 (0 none), emission (0-1), as the views write theirs
//   depth  RG32F:  window depth of the far planes (u_FarNear, u_DepthMapping), 1 where nothing is
// CLIP: the commands that reach into the chunk terrain or past the edge fade's start. LOG_DEPTH: no
// clip control, so the depth buffer takes log2(w / near) * u_LogDepth instead of reverse Z.

in vec3 v_Position;
in float v_Shade;
in float v_ViewZ;
flat in vec4 v_Colour;
flat in vec2 v_Light;
flat in float v_Emission;
flat in int v_Direction;
flat in int v_Material;

uniform int u_Translucent;
uniform vec2 u_DepthMapping; // (f + n) / (f - n), 2fn / (f - n)
uniform float u_FarNear;
#ifdef LOG_DEPTH
uniform float u_LogDepth;
uniform float u_Near;
#endif
#ifdef CLIP
uniform float u_ChunkRadius;
uniform float u_FadeStart;
uniform float u_FarRange;
uniform int u_FrameIndex;
#endif

layout(location = 0) out vec4 outAlbedo;
layout(location = 1) out vec4 outData;
layout(location = 2) out vec4 outDepth;

const vec3 NORMALS[6] = vec3[](vec3(0, -1, 0), vec3(0, 1, 0), vec3(0, 0, -1), vec3(0, 0, 1),
        vec3(-1, 0, 0), vec3(1, 0, 0));

#ifdef CLIP
const int BAYER[16] = int[](0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5);
#endif

vec2 octahedral(vec3 n) {
    n /= abs(n.x) + abs(n.y) + abs(n.z);
    vec2 e = n.z >= 0.0 ? n.xy : (1.0 - abs(n.yx)) * vec2(n.x >= 0.0 ? 1.0 : -1.0, n.y >= 0.0 ? 1.0 : -1.0);
    return e * 0.5 + 0.5;
}

void main() {
#ifdef CLIP
    // Left to the chunk terrain: the same cylinder far_select cuts by.
    float r = u_ChunkRadius;
    if (r > 0.0 && length(v_Position.xz) < r && abs(v_Position.y) < r) discard;
    // The edge fade, dithered, the pattern moving with the pack's 16-frame index.
    if (u_FadeStart > 0.0) {
        float fade = (length(v_Position) - u_FadeStart) / max(u_FarRange - u_FadeStart, 1.0);
        ivec2 p = ivec2(gl_FragCoord.xy) & 3;
        if (fade > fract((float(BAYER[p.y * 4 + p.x]) + 0.5) / 16.0 + float(u_FrameIndex) * 0.618034)) discard;
    }
#endif
    uvec2 oct = uvec2(round(octahedral(NORMALS[v_Direction]) * 255.0));
    uvec2 light = uvec2(round(v_Light * 255.0));
    outAlbedo = vec4(v_Colour.rgb * v_Shade, u_Translucent != 0 ? v_Colour.a : 1.0);
    outData = vec4(float(oct.x << 8u | oct.y), float(light.y << 8u | light.x), float(min(v_Material, 65535)),
            round(v_Emission * 65535.0)) / 65535.0;
    // The perspective depth of the far planes, the same in both passes' channels (the masks pick one).
    float distance = max(-v_ViewZ, u_FarNear);
    float depth = clamp(0.5 + 0.5 * (u_DepthMapping.x - u_DepthMapping.y / distance), 0.0, 1.0);
    outDepth = vec4(depth, depth, 0.0, 0.0);
#ifdef LOG_DEPTH
    gl_FragDepth = clamp(log2(max(1.0 / gl_FragCoord.w, u_Near) / u_Near) * u_LogDepth, 0.0, 1.0);
#endif
}
