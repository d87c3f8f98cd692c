/* Stand-in for Minecraft 1.20.1's ServerLevel (stubs/): a level on the server, with its server, chunk source and saved data. */
package net.minecraft.server.level;

import java.nio.file.Path;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;

    /** regionFolder: where this dimension's region files are saved. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType dimensionType,
                       RegistryAccess registryAccess, Path regionFolder, ChunkGenerator generator,
                       DimensionDataStorage dataStorage) {
        super(dimension, dimensionType, registryAccess, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this, new ChunkMap(regionFolder), generator);
        this.dataStorage = dataStorage;
    }

    /** getChunkSource */
    @Override
    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    /** getServer */
    public MinecraftServer m_7654_() {
        return server;
    }

    /** getDataStorage */
    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }
}
