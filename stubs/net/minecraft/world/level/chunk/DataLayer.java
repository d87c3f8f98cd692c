/* Stand-in for Minecraft 1.20.1's DataLayer (stubs/): 4096 light levels of a section, two per byte in 2048 bytes. */
package net.minecraft.world.level.chunk;

import java.util.Arrays;

public class DataLayer {
    public static final int SIZE = 2048;

    // Null while every entry still has defaultValue.
    private byte[] data;
    private final int defaultValue;

    public DataLayer() {
        this(0);
    }

    /** A layer reading the same level everywhere until something is set. */
    public DataLayer(int defaultValue) {
        this.defaultValue = defaultValue & 15;
    }

    public DataLayer(byte[] data) {
        if (data.length != SIZE) {
            throw new IllegalArgumentException("DataLayer should be 2048 bytes not: " + data.length);
        }
        this.data = data;
        this.defaultValue = 0;
    }

    private static int index(int x, int y, int z) {
        return y << 8 | z << 4 | x;
    }

    /** get(x, y, z) with local coordinates 0 to 15 */
    public int m_62560_(int x, int y, int z) {
        if (data == null) {
            return defaultValue;
        }
        int i = index(x, y, z);
        return data[i >> 1] >> ((i & 1) << 2) & 15;
    }

    /** set(x, y, z, level) */
    public void m_62564_(int x, int y, int z, int level) {
        int i = index(x, y, z);
        byte[] bytes = m_7877_();
        int shift = (i & 1) << 2;
        bytes[i >> 1] = (byte) (bytes[i >> 1] & ~(15 << shift) | (level & 15) << shift);
    }

    /** getData: the 2048 bytes, made real (filled with the default level) on first use */
    public byte[] m_7877_() {
        if (data == null) {
            data = new byte[SIZE];
            if (defaultValue != 0) {
                Arrays.fill(data, (byte) (defaultValue | defaultValue << 4));
            }
        }
        return data;
    }

    /** isDefinitelyHomogenous: true while no entry was set, so every entry reads the same. */
    public boolean m_280098_() {
        return data == null;
    }

    /** copy */
    public DataLayer m_62569_() {
        return data == null ? new DataLayer(defaultValue) : new DataLayer(data.clone());
    }

    @Override
    public String toString() {
        return data == null ? "DataLayer[all " + defaultValue + "]" : "DataLayer[2048 bytes]";
    }
}
