#version 330 core
// Cube and mirror views: terrain fragments into the four view outputs (ViewProgram.OUTPUTS).
//   outAlbedo   RGBA8:  texture times colour, texture alpha
//   outData     RGBA16: normal (octahedral, x high byte, y low byte), light (block high byte, sky
//                       low byte, 0-255), pack id + 1 (0 none), emission (0-1)
//   outDistance R32F:   distance in blocks from the view's origin
//   outPreview  RGBA8:  a plainly lit colour for the debug preview
// Depth is logarithmic: 0 at u_Near, 1 where log2(depth / near) reaches 1 / u_LogDepth.

in vec3 v_Position;
in float v_Depth;
in vec4 v_Color;
in vec2 v_TexCoord;
in vec2 v_Light;
in vec3 v_Normal;
flat in int v_Id;
flat in float v_Emission;

uniform sampler2D u_BlockAtlas;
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
    vec4 texel = texture(u_BlockAtlas, v_TexCoord);
    vec4 albedo = vec4(texel.rgb * v_Color.rgb, texel.a);
    if (albedo.a < (u_Translucent != 0 ? 0.004 : 0.1)) discard;

    vec3 normal = dot(v_Normal, v_Normal) > 1e-6 ? normalize(v_Normal) : vec3(0.0, 1.0, 0.0);
    uvec2 oct = uvec2(round(octahedral(normal) * 255.0));
    uvec2 light = uvec2(round(clamp(v_Light, 0.0, 1.0) * 255.0));
    uint id = v_Id < 0 ? 0u : uint(min(v_Id + 1, 0x3FFF));

    outAlbedo = albedo;
    outData = vec4(float(oct.x << 8u | oct.y), float(light.x << 8u | light.y), float(id),
            round(v_Emission * 65535.0)) / 65535.0;
    outDistance = length(v_Position);
    float lit = 0.15 + 0.85 * max(v_Light.x, v_Light.y);
    outPreview = vec4(min(albedo.rgb * (v_Color.a * lit + v_Emission), vec3(1.0)), 1.0);
    gl_FragDepth = log2(max(v_Depth, u_Near) / u_Near) * u_LogDepth;
}
