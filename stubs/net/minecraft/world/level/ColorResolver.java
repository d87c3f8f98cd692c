/* Stand-in for Minecraft 1.20.1's ColorResolver (stubs/): a biome colour (grass, foliage, water) at a position. */
package net.minecraft.world.level;

import net.minecraft.world.level.biome.Biome;

@FunctionalInterface
public interface ColorResolver {
    /** getColor(biome, x, z) */
    int m_130045_(Biome biome, double x, double z);
}
