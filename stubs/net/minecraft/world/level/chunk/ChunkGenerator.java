/* Stand-in for Minecraft 1.20.1's ChunkGenerator (stubs/): what makes a level's terrain. */
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public abstract class ChunkGenerator {
    /** getTypeNameForDataFixer: the stand-in has no data fixers, so generators give no name. */
    public Optional<ResourceKey<Codec<? extends ChunkGenerator>>> m_187743_() {
        return Optional.empty();
    }
}
