/* Stand-in for Minecraft 1.20.1's ChunkSource (stubs/): a level's loaded chunks and its light engine. */
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ChunkSource {
    protected final Level level;
    /** The loaded chunks by ChunkPos.asLong; whoever loads or generates chunks puts them here. */
    public final Long2ObjectMap<LevelChunk> chunks = Long2ObjectMaps.synchronize(new Long2ObjectOpenHashMap<>());
    private final LevelLightEngine lightEngine;

    public ChunkSource(Level level) {
        this.level = level;
        this.lightEngine = new LevelLightEngine(this, true, level.m_6042_().f_223549_());
    }

    public Level getLevel() {
        return level;
    }

    /** getChunk(x, z, load): the loaded chunk, or null; the stand-in never loads on demand. */
    public LevelChunk m_62227_(int x, int z, boolean load) {
        return chunks.get(ChunkPos.m_45589_(x, z));
    }

    /** hasChunk(x, z) */
    public boolean m_5563_(int x, int z) {
        return chunks.containsKey(ChunkPos.m_45589_(x, z));
    }

    /** getLightEngine */
    public LevelLightEngine m_7827_() {
        return lightEngine;
    }

    /** Told by the light engine after it changed a section's light. */
    public void onLightUpdate(LightLayer layer, SectionPos pos) {
    }
}
