/*
 * Holds the finished mesh of one node: packed quads, per-range start, count and opaque count, a
 * palette of state and biome entries, bounds, timing and a count of dark quads. The static
 * `word0`, `word1` and `paletteEntry` pack values when a mesh is built, and the public `quad*` and
 * `palette*` readers unpack them for consumers. `stub` keeps everything except the quad buffer,
 * and `stubbed` tells such a copy from a genuinely empty mesh.
 */
package com.dorvovo.shaderscompanion.client.far;

/**
 * One node's quads as flat primitive arrays: two ints per quad, split into {@link #RANGES} ranges,
 * plus a palette of state and biome entries.
 *
 * <p>Word0: x, y, z in 5 bits each, width−1 and height−1 in 5 bits each, and the direction in 3.</p>
 *
 * <p>Word1: palette index in 14 bits, light in 8 and shading in 8, with two bits spare.</p>
 */
public final class NodeMesh {

    /**
     * Number of quad ranges per mesh.
     */
    public static final int RANGES = 12;

    public final long key;
    public final int level, x, y, z;

    public final long version;

    /**
     * Two ints per quad, or null in a stub.
     */
    public final int[] quads;

    public final int quadCount;
    /**
     * These arrays are indexed by range; `translucentQuads` and `borderQuads` read `RANGES`
     * entries from them.
     */
    public final int[] rangeStart, rangeCount, rangeOpaque;
    public final int[] palette;
    public final int[] box;
    public final long nanos;
    public final int darkQuads;

    NodeMesh(
            long key,
            long version,
            int[] quads,
            int quadCount,
            int[] rangeStart,
            int[] rangeCount,
            int[] rangeOpaque,
            int[] palette,
            int[] box,
            long nanos,
            int darkQuads
    ) {
        this.key = key;
        // Level and coordinates are decoded from `key` once here rather than by each reader.
        this.level = Node.keyLevel(key);
        this.x = Node.keyX(key);
        this.y = Node.keyY(key);
        this.z = Node.keyZ(key);
        this.version = version;
        this.quads = quads;
        this.quadCount = quadCount;
        this.rangeStart = rangeStart;
        this.rangeCount = rangeCount;
        this.rangeOpaque = rangeOpaque;
        this.palette = palette;
        this.box = box;
        this.nanos = nanos;
        this.darkQuads = darkQuads;
    }

    public boolean empty() {
        return this.quadCount == 0;
    }

    /**
     * The same mesh without its quad buffer: ranges, palette and bounds only.
     */
    NodeMesh stub() {
        // The stub shares the range, palette and box arrays with this mesh rather than copying
        // them.
        return new NodeMesh(
                this.key,
                this.version,
                null,
                this.quadCount,
                this.rangeStart,
                this.rangeCount,
                this.rangeOpaque,
                this.palette,
                this.box,
                this.nanos,
                this.darkQuads
        );
    }

    /**
     * True for a mesh whose quad buffer was dropped; {@link #quadCount} still reports the real number.
     */
    boolean stubbed() {
        // A mesh with no quads and a null buffer counts as empty, not stubbed.
        return this.quads == null && this.quadCount > 0;
    }

    public long bytes() {
        // Counts 8 bytes per quad (two ints) plus 4 per palette entry, using `quadCount` even for
        // a stub. For example, 100 quads and 10 entries give 840.
        return this.quadCount * 8L + this.palette.length * 4L;
    }

    /**
     * Quads outside the opaque part of each range.
     */
    public int translucentQuads() {
        int total = 0;
        for (int r = 0; r < RANGES; r++) {
            // Whatever part of a range is not opaque counts as translucent.
            total += this.rangeCount[r] - this.rangeOpaque[r];
        }
        return total;
    }

    /**
     * Quads in the odd ranges.
     */
    public int borderQuads() {
        int total = 0;
        for (int direction = 0; direction < RANGES; direction += 2) {
            // Adds ranges 1, 3, 5, 7, 9 and 11, the second range of each pair.
            total += this.rangeCount[direction + 1];
        }
        return total;
    }

    static int word0(int x, int y, int z, int width, int height, int direction) {
        // Subtraction binds tighter than shift, so `width - 1 << 15` means (width-1)<<15; widths
        // and heights of 1..32 fit in five bits. For example, x=1, y=2, z=3 with width and height
        // 1 and direction 0 gives 3137.
        return x | y << 5 | z << 10 | width - 1 << 15 | height - 1 << 20 | direction << 25;
    }

    static int word1(int paletteIndex, int light, int shading) {
        // A palette index of 14 bits allows up to 16384 entries. Light fills bits 14–21 and
        // shading bits 22–29.
        return paletteIndex | light << 14 | shading << 22;
    }

    public static int quadX(int w0) {
        return w0 & 0x1f;
    }

    public static int quadY(int w0) {
        return (w0 >> 5) & 0x1f;
    }

    public static int quadZ(int w0) {
        return (w0 >> 10) & 0x1f;
    }

    public static int quadWidth(int w0) {
        return ((w0 >> 15) & 0x1f) + 1;
    }

    public static int quadHeight(int w0) {
        return ((w0 >> 20) & 0x1f) + 1;
    }

    public static int quadDirection(int w0) {
        return (w0 >> 25) & 7;
    }

    public static int quadPalette(int w1) {
        return w1 & 0x3fff;
    }

    public static int quadLight(int w1) {
        return (w1 >> 14) & 0xff;
    }

    public static int quadShading(int w1) {
        // The unsigned shift keeps a set top bit from sign-extending into the result.
        return (w1 >>> 22) & 0xff;
    }

    // A palette entry is state | biome << 20.
    public static int paletteState(int entry) {
        return entry & 0xFFFFF;
    }

    public static int paletteBiome(int entry) {
        // The unsigned shift returns the top 12 bits as 0..4095.
        return entry >>> 20;
    }

    static int paletteEntry(int state, int biome) {
        // Shift binds tighter than `&`, which binds tighter than `|`, so the expression is (state
        // & 0xFFFFF) | (biome << 20). The state is cut to 20 bits, and biome bits past 11 are
        // shifted out of the int.
        return state & 0xFFFFF | biome << 20;
    }
}
