#version 430 core
// Far terrain into the far shadow map (FarShadow): far_select's shadow commands, quads decoded as in
// far_terrain.vsh. The depth is passed on in the mapping FarShadow's info() hands the pack, clip z
// from [-1, 1] to [0, 1], whatever the clip control.

layout(location = 0) in int a_Record;

layout(std430, binding = 0) readonly buffer Geometry { uint geometry[]; };
layout(std430, binding = 1) readonly buffer Records { int records[]; };

uniform mat4 u_LightProjection; // orthographic, from camera-relative positions
uniform ivec3 u_CameraBlock;
uniform vec3 u_CameraFrac;

out float v_Depth;

void main() {
    uint w0 = geometry[(gl_VertexID >> 2) * 2];
    int corner = gl_VertexID & 3;
    int base = a_Record * 48;
    ivec3 origin = ivec3(records[base], records[base + 1], records[base + 2]);
    float scale = float(1 << records[base + 3]);

    ivec3 voxel = ivec3(w0 & 31u, w0 >> 5u & 31u, w0 >> 10u & 31u);
    int width = int(w0 >> 15u & 31u) + 1;
    int height = int(w0 >> 20u & 31u) + 1;
    int d = int(w0 >> 25u & 7u);
    int axis = d >> 1;
    int cu = corner == 1 || corner == 2 ? 1 : 0;
    int cv = corner >= 2 ? 1 : 0;
    float plane = float(voxel[axis == 0 ? 1 : axis == 1 ? 2 : 0] + (d & 1));
    vec3 local;
    if (axis == 0) {
        local = vec3(voxel.x + cu * width, plane, voxel.z + cv * height);
    } else if (axis == 1) {
        local = vec3(voxel.x + cu * width, voxel.y + cv * height, plane);
    } else {
        local = vec3(plane, voxel.y + cv * height, voxel.z + cu * width);
    }
    vec3 position = vec3(origin - u_CameraBlock) + local * scale - u_CameraFrac;
    gl_Position = u_LightProjection * vec4(position, 1.0);
    v_Depth = gl_Position.z * 0.5 + 0.5;
}
