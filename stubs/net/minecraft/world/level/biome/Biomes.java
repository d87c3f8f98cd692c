/* Stand-in for Minecraft 1.20.1's Biomes (stubs/): biome keys, and the default biome registry holding them. */
package net.minecraft.world.level.biome;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Biomes {
    /** PLAINS */
    public static final ResourceKey<Biome> f_48202_ = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("minecraft", "plains"));

    private Biomes() {
    }

    /** A biome registry with plains in its vanilla colours; a level's registries start from this. */
    public static MappedRegistry<Biome> createRegistry() {
        MappedRegistry<Biome> registry = new MappedRegistry<>(Registries.f_256952_, null);
        registry.register(f_48202_, new Biome(0x91BD59, 0x77AB2F, 0x3F76E4));
        return registry;
    }
}
