#version 430 core
// Far terrain selection (FarRenderer, FarShadow, FarViews): one invocation per record slot. A record
// (FarGpuBuffers.writeRecord, 48 ints) is the node's corner in blocks, its level (-1: empty), its
// quad and palette starts, its mesh bounds (6 bits each, in voxels), and per range (2d faces, 2d + 1
// skirt, direction d = -Y +Y -Z +Z -X +X) the absolute first quad, the quad count and the opaque
// count (opaque quads first). Each visible part of a range becomes one DrawElementsIndirectCommand
// {count, instanceCount, firstIndex, baseVertex, baseInstance}: 6 indices a quad through the static
// pattern, baseVertex = first quad * 4, baseInstance = the record, which the instance attribute
// hands to the vertex shader. Commands of region n go to n * u_Region + the region's count.
// Counters: ints 0-3 the region counts, 4 the nodes drawn, 5 the quads drawn.
// Regions: the main view 0 opaque, 1 opaque with CLIP, 2 translucent, 3 translucent with CLIP;
// the views (u_ViewRegions = 1) 0 opaque, 1 translucent; the shadow (u_ShadowDirs != 0) 0 opaque.

layout(local_size_x = 64) in;

layout(std430, binding = 1) readonly buffer Records { int records[]; };
layout(std430, binding = 2) writeonly buffer Commands { uint commands[]; };
layout(std430, binding = 3) buffer Counts { uint counts[8]; };

uniform ivec3 u_CameraBlock;
uniform vec3 u_CameraFrac;
uniform float u_K;           // level L takes over at k * 2^L blocks
uniform float u_Far;         // the far range
uniform int u_TopLevel;
uniform float u_ChunkRadius; // the chunk terrain's radius, 0 for none
uniform vec4 u_Planes[6];    // keep dot(xyz, p) + w >= 0, p relative to the camera
uniform int u_RecordCount;
uniform int u_Region;        // commands a region holds
uniform int u_OneQuad;       // one quad a command (a check)
uniform float u_FadeStart;   // the edge fade's start, 0 for none
uniform int u_ShadowDirs;    // shadow pass: the directions facing away from the light
uniform vec3 u_Eye;          // the eye relative to the camera, for the direction test
uniform int u_ViewRegions;   // 1: the views' two regions

// Distance from the camera (the origin) to a box.
float nearest(vec3 lo, vec3 hi) {
    return length(max(max(lo, -hi), vec3(0.0)));
}

uint quads;

void emit(int region, int first, int count, int record) {
    if (count <= 0) return;
    if (u_OneQuad != 0) count = 1;
    uint index = atomicAdd(counts[region], 1u);
    // Past the region's room the count still rises, which the views read as an overflow.
    if (index < uint(u_Region)) {
        uint at = (uint(region) * uint(u_Region) + index) * 5u;
        commands[at] = uint(count) * 6u;
        commands[at + 1u] = 1u;
        commands[at + 2u] = 0u;
        commands[at + 3u] = uint(first) * 4u;
        commands[at + 4u] = uint(record);
    }
    quads += uint(count);
}

void main() {
    int record = int(gl_GlobalInvocationID.x);
    if (record >= u_RecordCount) return;
    int base = record * 48;
    int level = records[base + 3];
    if (level < 0 || level > u_TopLevel) return;

    // The level test on the node's own box, as FarResidency keeps nodes: a node is drawn from its
    // own split out to its parent's.
    ivec3 corner = ivec3(records[base], records[base + 1], records[base + 2]);
    float size = float(32 << level);
    vec3 nodeLo = vec3(corner - u_CameraBlock) - u_CameraFrac;
    float near = nearest(nodeLo, nodeLo + size);
    if (near >= u_Far) return;
    if (level > 0 && near < u_K * float(1 << level)) return;
    if (level < u_TopLevel) {
        ivec3 parent = (corner >> (level + 6)) << (level + 6);
        vec3 parentLo = vec3(parent - u_CameraBlock) - u_CameraFrac;
        if (nearest(parentLo, parentLo + 2.0 * size) >= u_K * float(2 << level)) return;
    }

    // The mesh's bounds, in blocks relative to the camera.
    int b0 = records[base + 6], b1 = records[base + 7];
    float scale = float(1 << level);
    vec3 lo = nodeLo + vec3(b0 & 63, (b0 >> 6) & 63, (b0 >> 12) & 63) * scale;
    vec3 hi = nodeLo + vec3(b1 & 63, (b1 >> 6) & 63, (b1 >> 12) & 63) * scale;
    for (int i = 0; i < 6; i++) {
        vec4 plane = u_Planes[i];
        if (dot(plane.xyz, mix(lo, hi, step(vec3(0.0), plane.xyz))) + plane.w < 0.0) return;
    }

    // The chunk terrain's cylinder: a node wholly inside is left to it, one reaching into it is cut.
    bool clip = false;
    float r = u_ChunkRadius;
    if (r > 0.0) {
        float inner = length(max(max(lo.xz, -hi.xz), vec2(0.0)));
        float outer = length(max(abs(lo.xz), abs(hi.xz)));
        if (outer < r && lo.y > -r && hi.y < r) return;
        clip = inner < r && lo.y < r && hi.y > -r;
    }
    if (u_FadeStart > 0.0 && length(max(abs(lo), abs(hi))) > u_FadeStart) clip = true;

    bool shadow = u_ShadowDirs != 0;
    quads = 0u;
    for (int i = 0; i < 12; i++) {
        int d = i >> 1;
        if (shadow) {
            if ((u_ShadowDirs >> d & 1) != 0) continue;
        } else {
            // Faces of direction d can be seen only from their front side of the mesh's bounds.
            int axis = d == 0 || d == 1 ? 1 : d == 2 || d == 3 ? 2 : 0;
            if ((d & 1) == 1 ? u_Eye[axis] <= lo[axis] : u_Eye[axis] >= hi[axis]) continue;
        }
        int first = records[base + 8 + i];
        int count = records[base + 20 + i];
        int opaque = records[base + 32 + i];
        if (shadow) {
            emit(0, first, opaque, record);
        } else if (u_ViewRegions != 0) {
            emit(0, first, opaque, record);
            emit(1, first + opaque, count - opaque, record);
        } else {
            emit(clip ? 1 : 0, first, opaque, record);
            emit(clip ? 3 : 2, first + opaque, count - opaque, record);
        }
    }
    if (quads > 0u) {
        atomicAdd(counts[4], 1u);
        atomicAdd(counts[5], quads);
    }
}
