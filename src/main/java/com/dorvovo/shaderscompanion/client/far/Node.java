/*
 * Holds one node of the far terrain tree: either full voxel state and light arrays or a single
 * uniform value for each, a biome grid or a uniform biome, and the flags used for saving and
 * rebuilding. `expand` and `tryCompact` switch between the uniform and array forms, and `bytes`
 * reports the accounting size of whichever form is current. The static key helpers pack a level
 * and three coordinates into one long and unpack them again. `parentKey` and `octantInParent` tie
 * a node to its place one level up.
 */
package com.dorvovo.shaderscompanion.client.far;

import java.util.Arrays;

/**
 * One node of the far terrain tree.
 *
 * <p>A node owns two parallel 32×32×32 arrays, the state id and the light byte, in the
 * {@code y<<10 | z<<5 | x} layout, x varying fastest. Biome is an 8×8×8 grid. Each array is null
 * while one uniform value stands for the whole node.</p>
 */
final class Node {

    static final int SIZE = 32;
    /**
     * This is 32768 voxels, the length of both parallel arrays.
     */
    static final int VOXELS = SIZE * SIZE * SIZE;
    /**
     * This is 8×8×8, or 512 cells, each covering 4×4×4 voxels.
     */
    static final int BIOME_CELLS = (SIZE / 4) * (SIZE / 4) * (SIZE / 4);
    /**
     * Level count; a node at level L spans {@code 32 << L} blocks.
     */
    static final int LEVELS = 7;
    static final long COMPACT_BYTES = 272L;
    static final long ARRAY_BYTES = 163872L;
    static final long BIOME_BYTES = 1040L;
    /**
     * The size reported by `bytes` when both the voxel arrays and the biome array are present.
     */
    static final long FULL_BYTES = COMPACT_BYTES + ARRAY_BYTES + BIOME_BYTES;

    /**
     * Packed as 4 bits level, 10 bits y, 25 bits x, 25 bits z.
     */
    final long key;
    /**
     * These are in node units at this level, not in blocks.
     */
    final int level, x, y, z;

    /* Both arrays are null while the node can be represented by one state id and one light value. */
    int[] state;
    byte[] light;
    int uniformState;
    byte uniformLight;

    /* Null while one biome value stands for the whole node. */
    short[] biome;
    short uniformBiome;

    /**
     * Per-section hashes on level-zero nodes, one per {@link #sectionSlot}; null above level zero.
     */
    final long[] sectionHash;

    /**
     * Number of non-void voxels.
     */
    int known;

    boolean dirty;

    boolean stored;

    /**
     * Bitmask of changed child octants, indexed as {@link #octantInParent}.
     */
    int dirtyOctants;

    long rebuildDue;

    boolean queued;

    Node(int level, int x, int y, int z) {
        this.key = key(level, x, y, z);
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        // Eight slots are allocated only at level zero, one for each value of `sectionSlot`.
        this.sectionHash = level == 0 ? new long[8] : null;
    }

    int state(int i) {
        return this.state != null ? this.state[i] : this.uniformState;
    }

    int light(int i) {
        // Masking returns 0..255 instead of a sign-extended byte.
        return (this.light != null ? this.light[i] : this.uniformLight) & 0xff;
    }

    int biome(int i) {
        return this.biome != null ? this.biome[i] : this.uniformBiome;
    }

    boolean compact() {
        return this.state == null;
    }

    long bytes() {
        // Every node pays the compact cost, and the array and biome costs are added only for the
        // forms actually held.
        return COMPACT_BYTES + (this.state != null ? ARRAY_BYTES : 0L) + (this.biome != null ? BIOME_BYTES : 0L);
    }

    /**
     * Fresh arrays are already zero, so the fills run only for nonzero uniform values. Afterwards
     * the uniform fields keep their old values, but the accessors read the arrays instead.
     */
    void expand() {
        if (this.state == null) {
            this.state = new int[VOXELS];
            this.light = new byte[VOXELS];
            if (this.uniformState != 0) {
                Arrays.fill(this.state, this.uniformState);
            }
            if (this.uniformLight != 0) {
                Arrays.fill(this.light, this.uniformLight);
            }
        }
        if (this.biome == null) {
            this.biome = new short[BIOME_CELLS];
            if (this.uniformBiome != 0) {
                Arrays.fill(this.biome, this.uniformBiome);
            }
        }
    }

    /**
     * Collapses arrays whose values are all identical back to uniform values.
     */
    void tryCompact() {
        // State and light are tested together, so the node collapses only when both are constant.
        // A node whose light alone varies keeps both arrays, which preserves the rule that they
        // are null together.
        if (this.state != null) {
            int[] s = this.state;
            byte[] l = this.light;
            int s0 = s[0];
            byte l0 = l[0];
            boolean uniform = true;
            for (int i = 1; i < VOXELS; i++) {
                if (s[i] != s0 || l[i] != l0) {
                    uniform = false;
                    break;
                }
            }
            if (uniform) {
                this.uniformState = s0;
                this.uniformLight = l0;
                this.state = null;
                this.light = null;
            }
        }

        if (this.biome != null) {
            short b0 = this.biome[0];
            for (int i = 1; i < BIOME_CELLS; i++) {
                if (this.biome[i] != b0) {
                    return;
                }
            }
            this.uniformBiome = b0;
            this.biome = null;
        }
    }

    static long key(int level, int x, int y, int z) {
        // Level occupies bits 60–63, y bits 50–59, x bits 25–49 and z bits 0–24. Negative
        // coordinates are stored as two's complement truncated to the field width.
        return ((long) level << 60)
                | ((long) (y & 0x3FF) << 50)
                | ((long) (x & 0x1FFFFFF) << 25)
                | (z & 0x1FFFFFFL);
    }

    static int keyLevel(long key) {
        return (int) (key >>> 60);
    }

    static int keyX(long key) {
        // The shift left puts x's top bit at bit 63, and the arithmetic shift right sign-extends
        // it back. For example, a field of 0x1FFFFFF returns -1.
        return (int) ((key << 14) >> 39);
    }

    static int keyY(long key) {
        // Sign-extends the 10-bit y field, giving a range of -512..511.
        return (int) ((key << 4) >> 54);
    }

    static int keyZ(long key) {
        return (int) ((key << 39) >> 39);
    }

    static int index(int x, int y, int z) {
        // For example, (x=1, y=2, z=3) gives (2*32+3)*32+1 = 2145.
        return (y * SIZE + z) * SIZE + x;
    }

    static int biomeIndex(int x, int y, int z) {
        return (y * (SIZE / 4) + z) * (SIZE / 4) + x;
    }

    /**
     * A section's slot from the low bit of each section coordinate: {@code x | y<<1 | z<<2}.
     */
    static int sectionSlot(int sectionX, int sectionY, int sectionZ) {
        return (sectionX & 1) | ((sectionY & 1) << 1) | ((sectionZ & 1) << 2);
    }

    long parentKey() {
        // An arithmetic shift floors negative coordinates, so x=-1 and x=-2 share parent x=-1,
        // just as 0 and 1 share parent 0.
        return key(this.level + 1, this.x >> 1, this.y >> 1, this.z >> 1);
    }

    int octantInParent() {
        // Uses the same bit layout as `sectionSlot`, one bit for each axis parity.
        return (this.x & 1) | ((this.y & 1) << 1) | ((this.z & 1) << 2);
    }
}
