#version 430 core
// Far terrain quads, drawn from far_select's commands (FarRenderer; with VIEW defined, FarViews).
// The instance attribute is the record (the command's baseInstance); gl_VertexID / 4 is the quad's
// place in the geometry buffer and gl_VertexID % 4 its corner. A quad is two words (NodeMesh):
//   word 0: x, y, z of its first voxel (5 bits each), width - 1, height - 1 (5 bits each), direction
//           (3 bits: -Y +Y -Z +Z -X +X)
//   word 1: palette index (14 bits), light (8: sky << 4 | block), corner shading (8: four 2-bit
//           levels), bit 31 a plant over an up face
// and a palette entry (after the mesh's quads) is state | biome << 20. Colours (six faces a state,
// RGBA red low), info (tint kinds, emission, pack id + 1) and biomes (grass, foliage, water,
// resolved) are StateColors' tables.

layout(location = 0) in int a_Record;

layout(std430, binding = 0) readonly buffer Geometry { uint geometry[]; };
layout(std430, binding = 1) readonly buffer Records { int records[]; };
layout(std430, binding = 4) readonly buffer Colours { uint colours[]; };
layout(std430, binding = 5) readonly buffer Info { uint info[]; };
layout(std430, binding = 6) readonly buffer Biomes { uint biomes[]; };

uniform mat4 u_ViewProjection; // from camera-relative positions
uniform ivec3 u_CameraBlock;
uniform vec3 u_CameraFrac;
uniform int u_StateCount;      // states with colours
uniform int u_BiomeCount;      // biomes with colours
uniform float u_PlantShade;    // what an up face under plants keeps of its colour
uniform vec2 u_PlantFade;      // the distances over which that shade fades out
uniform int u_WaterState;
uniform int u_SeaLevel;
uniform float u_WaterLower;    // 1: water at sea level sits at its surface height, 8/9 of a block
#ifdef VIEW
uniform vec4 u_ClipPlane;      // the view's cut, camera-relative
uniform vec3 u_Origin;         // the view's eye, camera-relative
#else
uniform vec2 u_Jitter;         // the pack's sub-pixel offset, in clip units
uniform vec4 u_ViewZ;          // the view matrix's z row
out float v_ViewZ;
#endif

out vec3 v_Position;           // camera-relative
out float v_Shade;             // corner shading
flat out vec4 v_Colour;
flat out vec2 v_Light;         // sky, block (with the state's emission), 0 to 1
flat out float v_Emission;
flat out int v_Direction;
flat out int v_Material;       // the pack's id + 1, 0 for none
flat out int v_Water;

void main() {
    int quad = gl_VertexID >> 2;
    int corner = gl_VertexID & 3;
    uint w0 = geometry[quad * 2];
    uint w1 = geometry[quad * 2 + 1];
    int base = a_Record * 48;
    ivec3 origin = ivec3(records[base], records[base + 1], records[base + 2]);
    int level = records[base + 3];
    float scale = float(1 << level);

    ivec3 voxel = ivec3(w0 & 31u, w0 >> 5u & 31u, w0 >> 10u & 31u);
    int width = int(w0 >> 15u & 31u) + 1;
    int height = int(w0 >> 20u & 31u) + 1;
    int d = int(w0 >> 25u & 7u);
    int axis = d >> 1;

    // The corner in the quad's (u, v): u along x (z for X faces), v along z (y for Z and X faces).
    // The order is counter-clockwise seen from the front; +Y, -Z and +X faces take it mirrored.
    int cu = corner == 1 || corner == 2 ? 1 : 0;
    int cv = corner >= 2 ? 1 : 0;
    if (d == 1 || d == 2 || d == 5) {
        int t = cu;
        cu = cv;
        cv = t;
    }
    int shading = int(w1 >> 22u & 255u);
    v_Shade = 0.4 + 0.2 * float(shading >> (2 * (cv == 0 ? cu : 3 - cu)) & 3);

    vec3 local;
    float plane = float(voxel[axis == 0 ? 1 : axis == 1 ? 2 : 0] + (d & 1));
    if (axis == 0) {
        local = vec3(voxel.x + cu * width, plane, voxel.z + cv * height);
    } else if (axis == 1) {
        local = vec3(voxel.x + cu * width, voxel.y + cv * height, plane);
    } else {
        local = vec3(plane, voxel.y + cv * height, voxel.z + cu * width);
    }
    local *= scale;

    uint entry = geometry[records[base + 5] + int(w1 & 0x3FFFu)];
    int state = int(entry & 0xFFFFFu);
    int biome = int(entry >> 20u);
    v_Water = state == u_WaterState ? 1 : 0;
    // The water surface at sea level, at any level, where the game draws it.
    if (d == 1 && v_Water != 0 && u_WaterLower > 0.0) {
        float top = float(origin.y) + local.y;
        if (top - scale < float(u_SeaLevel) && float(u_SeaLevel) <= top) {
            local.y = mix(local.y, float(u_SeaLevel - origin.y) - 1.0 / 9.0, u_WaterLower);
        }
    }
    v_Position = vec3(origin - u_CameraBlock) + local - u_CameraFrac;

    vec4 colour = vec4(0.5, 0.5, 0.5, 1.0);
    int emission = 0;
    v_Material = 0;
    if (state < u_StateCount) {
        colour = unpackUnorm4x8(colours[state * 6 + d]);
        uint inf = info[state];
        int kind = int(inf >> uint(2 * d) & 3u);
        if (kind != 0 && biome < u_BiomeCount) {
            colour.rgb *= unpackUnorm4x8(biomes[biome * 4 + kind - 1]).rgb;
        }
        emission = int(inf >> 12u & 15u);
        v_Material = int(inf >> 16u);
    }
#ifdef VIEW
    float distance = length(v_Position - u_Origin);
#else
    float distance = length(v_Position);
#endif
    if (d == 1 && (w1 & 0x80000000u) != 0u) {
        colour.rgb *= mix(u_PlantShade, 1.0, smoothstep(u_PlantFade.x, u_PlantFade.y, distance));
    }
    v_Colour = colour;
    int light = int(w1 >> 14u & 255u);
    v_Light = vec2(float(light >> 4), float(max(light & 15, emission))) / 15.0;
    v_Emission = float(emission) / 15.0;
    v_Direction = d;

    gl_Position = u_ViewProjection * vec4(v_Position, 1.0);
#ifdef VIEW
    gl_ClipDistance[0] = dot(u_ClipPlane.xyz, v_Position) + u_ClipPlane.w;
#else
    gl_Position.xy += u_Jitter * gl_Position.w;
    v_ViewZ = dot(u_ViewZ.xyz, v_Position) + u_ViewZ.w;
#endif
}
