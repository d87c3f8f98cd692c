/* Stand-in for Minecraft 1.20.1's LevelChunk (stubs/): a fully generated chunk that belongs to a level. */
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.core.IdMap;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    /** An all-air chunk of plains. */
    public LevelChunk(Level level, ChunkPos pos) {
        this(level, pos, emptySections(level));
    }

    public LevelChunk(Level level, ChunkPos pos, LevelChunkSection[] sections) {
        super(pos, level, sections);
        this.level = level;
    }

    private static LevelChunkSection[] emptySections(Level level) {
        Registry<Biome> biomes = level.m_9598_().m_175515_(Registries.f_256952_);
        IdMap<Holder<Biome>> biomeIds = biomes.m_206115_();
        Holder<Biome> plains = biomes.m_246971_(Biomes.f_48202_);
        LevelChunkSection[] sections = new LevelChunkSection[level.m_151559_()];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection(biomeIds, plains);
        }
        return sections;
    }

    /** getLevel */
    public Level m_62953_() {
        return level;
    }

    @Override
    public ChunkStatus m_6415_() {
        return ChunkStatus.f_62326_;
    }
}
