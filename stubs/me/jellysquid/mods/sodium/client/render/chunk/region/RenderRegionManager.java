/* Stand-in for Embeddium's (Sodium 0.5 API) RenderRegionManager (stubs/): only the members the mod calls,
   plus how the renderer (the launcher) adds regions. */
package me.jellysquid.mods.sodium.client.render.chunk.region;

import it.unimi.dsi.fastutil.longs.Long2ReferenceOpenHashMap;

import java.util.Collection;

public class RenderRegionManager {
    private final Long2ReferenceOpenHashMap<RenderRegion> regions = new Long2ReferenceOpenHashMap<>();

    public Collection<RenderRegion> getLoadedRegions() {
        return regions.values();
    }

    /** The region holding the section at these section coordinates, created when missing. */
    public RenderRegion createForChunk(int chunkX, int chunkY, int chunkZ) {
        int x = chunkX >> 3, y = chunkY >> 2, z = chunkZ >> 3;
        return regions.computeIfAbsent(key(x, y, z), k -> new RenderRegion(x, y, z));
    }

    /** Drops a region none of whose sections is loaded any more. */
    public void remove(RenderRegion region) {
        regions.remove(key(region.getChunkX() >> 3, region.getChunkY() >> 2, region.getChunkZ() >> 3));
    }

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFF) << 42 | ((long) y & 0xFFFFF) << 22 | ((long) z & 0x3FFFFF);
    }
}
