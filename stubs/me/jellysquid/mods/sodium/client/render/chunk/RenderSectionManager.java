/* Stand-in for Embeddium's (Sodium 0.5 API) RenderSectionManager (stubs/): the fields the mod reads by
   reflection (regions, chunkRenderer, rebuildLists). */
package me.jellysquid.mods.sodium.client.render.chunk;

import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.Map;

import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegionManager;

public class RenderSectionManager {
    private final RenderRegionManager regions;
    private final ChunkRenderer chunkRenderer;
    /** The sections waiting for a background build, one queue per kind of update. */
    private final Map<ChunkUpdateType, ArrayDeque<RenderSection>> rebuildLists = new EnumMap<>(ChunkUpdateType.class);

    public RenderSectionManager(RenderRegionManager regions, ChunkRenderer chunkRenderer) {
        this.regions = regions;
        this.chunkRenderer = chunkRenderer;
        for (ChunkUpdateType type : ChunkUpdateType.values()) {
            rebuildLists.put(type, new ArrayDeque<>());
        }
    }
}
