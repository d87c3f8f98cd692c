/* Stand-in for Minecraft 1.20.1's BiomeColors (stubs/): the three colour resolvers the mod compares against. */
package net.minecraft.client.renderer;

import net.minecraft.world.level.ColorResolver;

public class BiomeColors {
    /** GRASS_COLOR_RESOLVER. */
    public static final ColorResolver f_108789_ = (biome, x, z) -> biome.m_47464_(x, z);
    /** FOLIAGE_COLOR_RESOLVER. */
    public static final ColorResolver f_108790_ = (biome, x, z) -> biome.m_47542_();
    /** WATER_COLOR_RESOLVER. */
    public static final ColorResolver f_108791_ = (biome, x, z) -> biome.m_47560_();

    private BiomeColors() {
    }
}
