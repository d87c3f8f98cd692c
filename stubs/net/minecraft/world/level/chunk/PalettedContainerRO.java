/* Stand-in for Minecraft 1.20.1's PalettedContainerRO (stubs/): read access to a paletted container. */
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

public interface PalettedContainerRO<T> {
    /** get(x, y, z) */
    T m_63087_(int x, int y, int z);

    /** maybeHas: whether any palette entry matches (entries no longer used may still be listed) */
    boolean m_63109_(Predicate<T> predicate);
}
