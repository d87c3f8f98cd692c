#version 430 core
// The lattice's open field (LatticeField): how open the space is around each half-block texel of
// one section, baked from the lattice's cell and shape textures. From the texel's centre, probes
// go out in u_ProbeMask + 1 directions spread evenly over the sphere, each at most u_Reach blocks
// (capped at one, the blocks next to the texel's), and stop at the first sub-cube that holds light
// back: a shape quarter of a current cell that is neither see-through nor without collision.
// Each probe counts the share of its reach it travelled; the shares are averaged, weighted by the
// cosine to each axis direction, so a texel inside a block reads 0 and one in open air reads 1.
//   lattice_open_a: +X, +Y, +Z openness, the section's tag
//   lattice_open_b: -X, -Y, -Z openness, the section's tag
// The open textures wrap like the lattice: texel = (2 * block coordinate) modulo their size.
// One dispatch of 4 x 4 x 4 groups covers a section's 32 x 32 x 32 texels.
layout(local_size_x = 8, local_size_y = 8, local_size_z = 8) in;

layout(binding = 0) uniform usampler3D u_Cells; // Lattice cell words, R32UI
layout(binding = 1) uniform usampler3D u_Shape; // 64 sub-cube bits x + 4z + 16y, low half in red, RG32UI
layout(binding = 0, rgba8) writeonly uniform image3D u_OpenA;
layout(binding = 1, rgba8) writeonly uniform image3D u_OpenB;

uniform ivec3 u_SectionMin;  // the section's minimum block
uniform ivec3 u_LatticeMin;  // the lattice window's minimum block
uniform ivec3 u_LatticeSize; // the lattice window in blocks, powers of two
uniform int u_Log2Width;
uniform int u_ProbeMask;     // probe directions - 1
uniform float u_Tag;
uniform float u_Reach;       // blocks a probe travels

const uint VALID = 1u << 31;
const uint SEE_THROUGH = 1u << 14;
const uint NO_COLLISION = 1u << 15;

// The sub-cube bits of a block that hold light back; none for a block outside the lattice window
// or not built for this place yet (its valid bit clear or its window parity another's).
uvec2 holding(ivec3 block) {
    if (any(lessThan(block, u_LatticeMin)) || any(greaterThanEqual(block, u_LatticeMin + u_LatticeSize))) {
        return uvec2(0u);
    }
    ivec3 texel = block & (u_LatticeSize - 1);
    uint cell = texelFetch(u_Cells, texel, 0).r;
    uint parity = uint(block.x >> u_Log2Width & 1) | uint(block.y >> findMSB(u_LatticeSize.y) & 1) << 1
            | uint(block.z >> u_Log2Width & 1) << 2;
    if ((cell & VALID) == 0u || (cell >> 28 & 7u) != parity || (cell & (SEE_THROUGH | NO_COLLISION)) != 0u) {
        return uvec2(0u);
    }
    return texelFetch(u_Shape, texel, 0).rg;
}

void main() {
    ivec3 halfBlock = u_SectionMin * 2 + ivec3(gl_GlobalInvocationID);
    ivec3 block = halfBlock >> 1;

    // The 3 x 3 x 3 blocks around the texel's block, index (y * 3 + z) * 3 + x from -1.
    uvec2 around[27];
    for (int y = 0; y < 3; y++) {
        for (int z = 0; z < 3; z++) {
            for (int x = 0; x < 3; x++) {
                around[(y * 3 + z) * 3 + x] = holding(block + ivec3(x, y, z) - 1);
            }
        }
    }

    // The centre in quarter blocks from the block's minimum corner: 1 or 3 on each axis.
    vec3 centre = vec3((halfBlock & 1) * 2 + 1);
    ivec3 texel = halfBlock & (imageSize(u_OpenA) - 1);

    // What every probe would find, without sending them: nothing held around the texel reads 1
    // every way, and a held centre stops every probe at once (0).
    uvec2 any = uvec2(0u);
    for (int i = 0; i < 27; i++) {
        any |= around[i];
    }
    int bit0 = ivec3(centre).x + 4 * ivec3(centre).z + 16 * ivec3(centre).y;
    uvec2 own = around[13];
    if (any == uvec2(0u) || ((bit0 < 32 ? own.x >> bit0 : own.y >> (bit0 - 32)) & 1u) != 0u) {
        float open = any == uvec2(0u) ? 1.0 : 0.0;
        imageStore(u_OpenA, texel, vec4(vec3(open), u_Tag));
        imageStore(u_OpenB, texel, vec4(vec3(open), u_Tag));
        return;
    }
    float reach = clamp(u_Reach, 0.0, 1.0);
    int steps = int(ceil(reach * 8.0));
    int probes = u_ProbeMask + 1;
    vec3 positive = vec3(0.0), negative = vec3(0.0), positiveWeight = vec3(0.0), negativeWeight = vec3(0.0);
    for (int i = 0; i < probes; i++) {
        // A Fibonacci sphere: even heights, golden-angle turns.
        float dy = 1.0 - (2.0 * float(i) + 1.0) / float(probes);
        float r = sqrt(max(0.0, 1.0 - dy * dy));
        float angle = 2.39996323 * float(i);
        vec3 direction = vec3(r * cos(angle), dy, r * sin(angle));

        // Samples every eighth of a block, half a sub-cube, from the centre outwards.
        float open = 1.0;
        for (int s = 0; s <= steps; s++) {
            float t = min(float(s) / 8.0, reach);
            ivec3 quarter = ivec3(floor(centre + direction * (t * 4.0)));
            ivec3 at = (quarter >> 2) + 1;
            ivec3 sub = quarter & 3;
            int bit = sub.x + 4 * sub.z + 16 * sub.y;
            uvec2 bits = around[(at.y * 3 + at.z) * 3 + at.x];
            if (((bit < 32 ? bits.x >> bit : bits.y >> (bit - 32)) & 1u) != 0u) {
                open = reach > 0.0 ? t / reach : 0.0;
                break;
            }
        }
        vec3 up = max(direction, 0.0);
        vec3 down = max(-direction, 0.0);
        positive += up * open;
        positiveWeight += up;
        negative += down * open;
        negativeWeight += down;
    }

    imageStore(u_OpenA, texel, vec4(positive / max(positiveWeight, vec3(1e-6)), u_Tag));
    imageStore(u_OpenB, texel, vec4(negative / max(negativeWeight, vec3(1e-6)), u_Tag));
}
