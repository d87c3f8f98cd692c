/* Stand-in for Minecraft 1.20.1's ServerChunkCache (stubs/): a server level's chunks, its chunk map and its generator. */
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;

public class ServerChunkCache extends ChunkSource {
    /** chunkMap */
    public final ChunkMap f_8325_;
    private final ChunkGenerator generator;

    public ServerChunkCache(ServerLevel level, ChunkMap chunkMap, ChunkGenerator generator) {
        super(level);
        this.f_8325_ = chunkMap;
        this.generator = generator;
    }

    /** getGenerator */
    public ChunkGenerator m_8481_() {
        return generator;
    }
}
