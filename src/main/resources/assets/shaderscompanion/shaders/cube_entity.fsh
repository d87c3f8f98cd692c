#version 330 core
// Cube and mirror views: entity fragments into the four view outputs, encoded as in
// cube_terrain.fsh; the id is the captured one as it stands (with EntityCapture's entity bit).

in vec3 v_Position;
in float v_Depth;
in vec4 v_Color;
in vec2 v_TexCoord;
in vec2 v_Light;
in vec3 v_Normal;
flat in uint v_Id;
flat in float v_Emission;

uniform sampler2D u_Texture;
uniform int u_Translucent;
uniform vec4 u_ClipPlane; // keeps dot(vec4(position, 1), plane) >= 0
uniform float u_LogDepth;
uniform float u_Near;

out vec4 outAlbedo;
out vec4 outData;
out float outDistance;
out vec4 outPreview;

vec2 octahedral(vec3 n) {
    n /= abs(n.x) + abs(n.y) + abs(n.z);
    vec2 e = n.z >= 0.0 ? n.xy : (1.0 - abs(n.yx)) * vec2(n.x >= 0.0 ? 1.0 : -1.0, n.y >= 0.0 ? 1.0 : -1.0);
    return e * 0.5 + 0.5;
}

void main() {
    if (dot(vec4(v_Position, 1.0), u_ClipPlane) < 0.0) discard;
    vec4 albedo = texture(u_Texture, v_TexCoord) * v_Color;
    if (albedo.a < (u_Translucent != 0 ? 0.004 : 0.1)) discard;

    vec3 normal = dot(v_Normal, v_Normal) > 1e-6 ? normalize(v_Normal) : vec3(0.0, 1.0, 0.0);
    uvec2 oct = uvec2(round(octahedral(normal) * 255.0));
    uvec2 light = uvec2(round(clamp(v_Light, 0.0, 1.0) * 255.0));

    outAlbedo = albedo;
    outData = vec4(float(oct.x << 8u | oct.y), float(light.x << 8u | light.y), float(v_Id & 0xFFFFu),
            v_Emission * 65535.0) / 65535.0;
    outDistance = length(v_Position);
    float lit = max(0.15 + 0.85 * max(v_Light.x, v_Light.y), v_Emission);
    outPreview = vec4(min(albedo.rgb * lit, vec3(1.0)), 1.0);
    gl_FragDepth = log2(max(v_Depth, u_Near) / u_Near) * u_LogDepth;
}
