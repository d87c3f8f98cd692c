#version 430 core
// Far terrain fragments into the cube and mirror views (FarViews, with far_terrain.vsh built with VIEW),
// in the four outputs the views' own terrain writes (cube_terrain.fsh, ViewProgram.OUTPUTS):
//   outAlbedo RGBA8, outData RGBA16 (octahedral normal, block and sky light bytes, pack id + 1,
//   emission), outDistance R32F (blocks from the view's eye), outPreview RGBA8 (plainly lit),
// and the views' logarithmic depth: log2(w / u_Near) * u_LogDepth. The chunk terrain's cylinder is
// left to the view's own terrain; with u_WaterCut the view is cut at the water level, so the water
// surface there is left out.

in vec3 v_Position;
in float v_Shade;
flat in vec4 v_Colour;
flat in vec2 v_Light;
flat in float v_Emission;
flat in int v_Direction;
flat in int v_Material;
flat in int v_Water;

uniform int u_Translucent;
uniform float u_WaterCut;
uniform float u_ChunkRadius;
uniform vec3 u_Origin;
uniform float u_LogDepth;
uniform float u_Near;

layout(location = 0) out vec4 outAlbedo;
layout(location = 1) out vec4 outData;
layout(location = 2) out float outDistance;
layout(location = 3) out vec4 outPreview;

const vec3 NORMALS[6] = vec3[](vec3(0, -1, 0), vec3(0, 1, 0), vec3(0, 0, -1), vec3(0, 0, 1),
        vec3(-1, 0, 0), vec3(1, 0, 0));

vec2 octahedral(vec3 n) {
    n /= abs(n.x) + abs(n.y) + abs(n.z);
    vec2 e = n.z >= 0.0 ? n.xy : (1.0 - abs(n.yx)) * vec2(n.x >= 0.0 ? 1.0 : -1.0, n.y >= 0.0 ? 1.0 : -1.0);
    return e * 0.5 + 0.5;
}

void main() {
    float r = u_ChunkRadius;
    if (r > 0.0 && length(v_Position.xz) < r && abs(v_Position.y) < r) discard;
    if (u_WaterCut > 0.5 && v_Water != 0) discard;
    vec4 albedo = vec4(v_Colour.rgb * v_Shade, u_Translucent != 0 ? v_Colour.a : 1.0);
    uvec2 oct = uvec2(round(octahedral(NORMALS[v_Direction]) * 255.0));
    uvec2 light = uvec2(round(v_Light * 255.0));
    outAlbedo = albedo;
    outData = vec4(float(oct.x << 8u | oct.y), float(light.y << 8u | light.x), float(min(v_Material, 65535)),
            round(v_Emission * 65535.0)) / 65535.0;
    outDistance = length(v_Position - u_Origin);
    float lit = 0.15 + 0.85 * max(v_Light.x, v_Light.y);
    outPreview = vec4(min(albedo.rgb * lit + v_Emission * albedo.rgb, vec3(1.0)), 1.0);
    gl_FragDepth = clamp(log2(max(1.0 / gl_FragCoord.w, u_Near) / u_Near) * u_LogDepth, 0.0, 1.0);
}
