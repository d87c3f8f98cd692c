/* Stand-in for Minecraft 1.20.1's SectionPos (stubs/): only the members the mod calls. */
package net.minecraft.core;

public final class SectionPos {
    // Packed layout: x in 22 bits at 42, z in 22 bits at 20, y in 20 bits at 0.
    private static final long XZ_MASK = (1L << 22) - 1;
    private static final long Y_MASK = (1L << 20) - 1;

    private final int x;
    private final int y;
    private final int z;

    private SectionPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** of(x, y, z) in section coordinates */
    public static SectionPos m_123173_(int x, int y, int z) {
        return new SectionPos(x, y, z);
    }

    /** of(blockPos): the section holding the block */
    public static SectionPos m_123199_(BlockPos pos) {
        return new SectionPos(pos.m_123341_() >> 4, pos.m_123342_() >> 4, pos.m_123343_() >> 4);
    }

    /** asLong(x, y, z) */
    public static long m_123209_(int x, int y, int z) {
        return (x & XZ_MASK) << 42 | (z & XZ_MASK) << 20 | (y & Y_MASK);
    }

    /** asLong(blockPos) */
    public static long m_175568_(BlockPos pos) {
        return m_123209_(pos.m_123341_() >> 4, pos.m_123342_() >> 4, pos.m_123343_() >> 4);
    }

    /** blockToSection(packedBlockPos) */
    public static long m_123235_(long packedBlockPos) {
        return m_123209_(BlockPos.m_121983_(packedBlockPos) >> 4, BlockPos.m_122008_(packedBlockPos) >> 4,
                BlockPos.m_122015_(packedBlockPos) >> 4);
    }

    /** x(packed) */
    public static int m_123213_(long packed) {
        return (int) (packed >> 42);
    }

    /** y(packed) */
    public static int m_123225_(long packed) {
        return (int) (packed << 44 >> 44);
    }

    /** z(packed) */
    public static int m_123230_(long packed) {
        return (int) (packed << 22 >> 42);
    }

    /** x() */
    public int m_123170_() {
        return x;
    }

    /** y() */
    public int m_123206_() {
        return y;
    }

    /** z() */
    public int m_123222_() {
        return z;
    }

    /** asLong() */
    public long m_123252_() {
        return m_123209_(x, y, z);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SectionPos p && p.x == x && p.y == y && p.z == z;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(m_123252_());
    }

    @Override
    public String toString() {
        return "SectionPos{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
