/* Stand-in for Minecraft 1.20.1's LevelChunk (stubs/): a fully generated chunk that belongs to a level. */
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.IdMap;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.entity.BlockEntity;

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

    /**
     * getBlockEntity: an entity block without one (a chunk read from disk or received whole) gets it now, as the
     * game's server chunk makes a missing one on demand and its client receives it with the chunk.
     */
    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        BlockEntity blockEntity = super.m_7702_(pos);
        if (blockEntity != null) {
            return blockEntity;
        }
        synchronized (blockEntities) {
            blockEntity = super.m_7702_(pos);
            return blockEntity != null ? blockEntity : createBlockEntity(pos, m_8055_(pos));
        }
    }

    /** setBlockEntity: the block entity now belongs to this chunk's level. */
    @Override
    public void m_142169_(BlockEntity blockEntity) {
        blockEntity.m_142339_(level);
        super.m_142169_(blockEntity);
    }

    @Override
    public ChunkStatus m_6415_() {
        return ChunkStatus.f_62326_;
    }
}
