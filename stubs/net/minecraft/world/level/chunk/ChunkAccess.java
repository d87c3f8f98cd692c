/* Stand-in for Minecraft 1.20.1's ChunkAccess (stubs/): a 16-wide column of sections with heightmaps and block entities. */
package net.minecraft.world.level.chunk;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final LevelChunkSection[] sections;
    private final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    /** sections: one per section of the height range, bottom first. */
    protected ChunkAccess(ChunkPos chunkPos, LevelHeightAccessor levelHeightAccessor, LevelChunkSection[] sections) {
        if (sections.length != levelHeightAccessor.m_151559_()) {
            throw new IllegalArgumentException("Expected " + levelHeightAccessor.m_151559_() + " sections, got " + sections.length);
        }
        this.chunkPos = chunkPos;
        this.levelHeightAccessor = levelHeightAccessor;
        this.sections = sections;
    }

    /** getPos */
    public ChunkPos m_7697_() {
        return chunkPos;
    }

    /** getSections */
    public LevelChunkSection[] m_7103_() {
        return sections;
    }

    /** getSection(index) */
    public LevelChunkSection m_183278_(int index) {
        return sections[index];
    }

    /** getStatus */
    public abstract ChunkStatus m_6415_();

    /** getOrCreateHeightmapUnprimed: made from the blocks on first use, then kept up to date. */
    public synchronized Heightmap m_6005_(Heightmap.Types type) {
        return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t));
    }

    @Override
    public int m_141928_() {
        return levelHeightAccessor.m_141928_();
    }

    @Override
    public int m_141937_() {
        return levelHeightAccessor.m_141937_();
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        int index = m_151564_(pos.m_123342_());
        if (index < 0 || index >= sections.length) {
            return Blocks.f_50626_.m_49966_();
        }
        return sections[index].m_62982_(pos.m_123341_() & 15, pos.m_123342_() & 15, pos.m_123343_() & 15);
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        synchronized (blockEntities) {
            return blockEntities.get(pos);
        }
    }

    /** setBlockEntity */
    public void m_142169_(BlockEntity blockEntity) {
        synchronized (blockEntities) {
            blockEntities.put(blockEntity.m_58899_(), blockEntity);
        }
    }

    /** setBlockState(pos, state, isMoving): returns the old state, or null when nothing changed. */
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean isMoving) {
        int index = m_151564_(pos.m_123342_());
        if (index < 0 || index >= sections.length) {
            return null;
        }
        int x = pos.m_123341_() & 15;
        int y = pos.m_123342_() & 15;
        int z = pos.m_123343_() & 15;
        BlockState old = sections[index].m_62986_(x, y, z, state);
        if (old == state) {
            return null;
        }
        synchronized (this) {
            for (Heightmap heightmap : heightmaps.values()) {
                heightmap.update(x, pos.m_123342_(), z, state);
            }
        }
        // As the game's chunk does: a new block drops the old block's entity, and an entity block gets its own.
        if (old.m_60734_() != state.m_60734_()) {
            synchronized (blockEntities) {
                BlockEntity removed = blockEntities.remove(pos);
                if (removed != null) {
                    removed.setRemoved();
                }
            }
            createBlockEntity(pos, state);
        }
        return old;
    }

    /** An entity block's new block entity at pos, kept in the chunk; null for other blocks. */
    protected BlockEntity createBlockEntity(BlockPos pos, BlockState state) {
        if (!(state.m_60734_() instanceof net.minecraft.world.level.block.EntityBlock entityBlock)) {
            return null;
        }
        BlockEntity created = entityBlock.m_142194_(new BlockPos(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()), state);
        if (created != null) {
            m_142169_(created);
        }
        return created;
    }
}
