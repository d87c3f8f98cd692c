/* Stand-in for Minecraft 1.20.1's LevelLightEngine (stubs/): a level's block and sky light layers. */
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;

public class LevelLightEngine {
    private final ChunkSource chunkSource;
    private final LightEngine blockEngine;
    private final LightEngine skyEngine;

    public LevelLightEngine(ChunkSource chunkSource, boolean hasBlockLight, boolean hasSkyLight) {
        this.chunkSource = chunkSource;
        this.blockEngine = hasBlockLight ? new BlockLightEngine(chunkSource) : null;
        this.skyEngine = hasSkyLight ? new SkyLightEngine(chunkSource) : null;
    }

    /** getLayerListener: the layer's engine, or an empty listener when the level has no such light. */
    public LayerLightEventListener m_75814_(LightLayer layer) {
        LightEngine engine = layer == LightLayer.BLOCK ? blockEngine : skyEngine;
        return engine != null ? engine : LayerLightEventListener.NONE;
    }

    /** Computes both layers of a chunk from its blocks and tells the chunk source which sections changed. */
    public void lightChunk(LevelChunk chunk) {
        for (LightLayer layer : LightLayer.values()) {
            LightEngine engine = layer == LightLayer.BLOCK ? blockEngine : skyEngine;
            if (engine == null) {
                continue;
            }
            boolean[] changed = engine.lightChunk(chunk);
            for (int s = 0; s < changed.length; s++) {
                if (changed[s]) {
                    chunkSource.onLightUpdate(layer, SectionPos.m_123173_(chunk.m_7697_().f_45578_, chunk.m_151568_(s),
                            chunk.m_7697_().f_45579_));
                }
            }
        }
    }

    /** queueSectionData: a section's light as the server sent it (null: none stored); the chunk source hears of it. */
    public void queueSectionData(LightLayer layer, SectionPos pos, DataLayer data) {
        LightEngine engine = layer == LightLayer.BLOCK ? blockEngine : skyEngine;
        if (engine == null) {
            return;
        }
        if (data == null) {
            engine.storage.remove(pos.m_123252_());
        } else {
            engine.storage.put(pos.m_123252_(), data);
        }
        chunkSource.onLightUpdate(layer, pos);
    }

    /** checkBlock: after a block changed, lights its chunk and the four around it again. */
    public void m_7174_(BlockPos pos) {
        int cx = pos.m_123341_() >> 4;
        int cz = pos.m_123343_() >> 4;
        int[][] order = {{0, 0}, {-1, 0}, {1, 0}, {0, -1}, {0, 1}, {0, 0}};
        for (int[] d : order) {
            LevelChunk chunk = chunkSource.m_62227_(cx + d[0], cz + d[1], false);
            if (chunk != null) {
                lightChunk(chunk);
            }
        }
    }

    /** Drops a chunk's light when it unloads. */
    public void removeChunk(LevelChunk chunk) {
        int min = chunk.m_151560_();
        int max = chunk.m_151561_();
        for (LightEngine engine : new LightEngine[] {blockEngine, skyEngine}) {
            if (engine != null) {
                engine.removeChunk(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_, min, max);
            }
        }
    }
}
