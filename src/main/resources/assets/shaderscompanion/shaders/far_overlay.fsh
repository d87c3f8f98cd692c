#version 430 core
// The far debug view (FarRenderer.overlay): the far layer lit plainly and fogged, over the screen.
// Units: 0 far_albedo, 1 far_data, 2 the translucent albedo, 3 the translucent data, 4 far_depth
// (red opaque, green translucent, 1 where nothing is), 5 the scene's depth (with u_UseScene). The far
// terrain shows only where the scene drew nothing; shown alone, the rest is the fog colour.

layout(binding = 0) uniform sampler2D s_Albedo;
layout(binding = 1) uniform sampler2D s_Data;
layout(binding = 2) uniform sampler2D s_TranslucentAlbedo;
layout(binding = 3) uniform sampler2D s_TranslucentData;
layout(binding = 4) uniform sampler2D s_Depth;
layout(binding = 5) uniform sampler2D s_SceneDepth;

uniform mat4 u_InverseProjection; // with its depth row for the far planes
uniform vec2 u_ScreenSize;
uniform int u_Alone;
uniform int u_UseScene;
uniform vec3 u_SunDir;
uniform float u_Daylight;
uniform float u_FarRange;
uniform vec3 u_FogColor;
uniform float u_FogStart;

layout(location = 0) out vec4 fragColor;

vec3 normalOf(float word) {
    uint v = uint(round(word * 65535.0));
    vec2 e = vec2(v >> 8u, v & 255u) / 255.0 * 2.0 - 1.0;
    vec3 n = vec3(e, 1.0 - abs(e.x) - abs(e.y));
    if (n.z < 0.0) n.xy = (1.0 - abs(n.yx)) * vec2(n.x >= 0.0 ? 1.0 : -1.0, n.y >= 0.0 ? 1.0 : -1.0);
    return normalize(n);
}

vec3 lit(vec4 albedo, vec4 data) {
    vec3 n = normalOf(data.r);
    uint light = uint(round(data.g * 65535.0));
    float block = float(light >> 8u) / 255.0;
    float sky = float(light & 255u) / 255.0;
    // The game's face shading, and a little more on faces toward the sun by day.
    float face = n.y > 0.5 ? 1.0 : n.y < -0.5 ? 0.5 : abs(n.z) > 0.5 ? 0.8 : 0.6;
    float sun = 0.85 + 0.15 * max(dot(n, u_SunDir), 0.0) * u_Daylight;
    float level = max(max(sky * mix(0.2, 1.0, u_Daylight), block), 0.05);
    return albedo.rgb * (face * sun * level + data.a);
}

vec3 fogged(vec3 colour, vec2 uv, float depth) {
    vec4 p = u_InverseProjection * vec4(uv * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
    float distance = length(p.xyz / p.w);
    return mix(colour, u_FogColor, clamp((distance - u_FogStart) / max(u_FarRange - u_FogStart, 1.0), 0.0, 1.0));
}

void main() {
    vec2 uv = gl_FragCoord.xy / u_ScreenSize;
    vec2 depth = texture(s_Depth, uv).rg;
    bool opaque = depth.r < 1.0;
    bool translucent = depth.g < 1.0;
    if (u_UseScene != 0 && texture(s_SceneDepth, uv).r < 1.0) discard;
    if (!opaque && !translucent) {
        if (u_Alone == 0) discard;
        fragColor = vec4(u_FogColor, 1.0);
        return;
    }
    vec3 colour = opaque ? fogged(lit(texture(s_Albedo, uv), texture(s_Data, uv)), uv, depth.r) : u_FogColor;
    if (translucent) {
        vec4 albedo = texture(s_TranslucentAlbedo, uv);
        colour = mix(colour, fogged(lit(albedo, texture(s_TranslucentData, uv)), uv, depth.g), albedo.a);
    }
    fragColor = vec4(colour, 1.0);
}
