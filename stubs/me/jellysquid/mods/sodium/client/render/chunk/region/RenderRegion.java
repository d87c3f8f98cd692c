/* Stand-in for Embeddium's (Sodium 0.5 API) RenderRegion (stubs/): only the members the mod calls, plus
   the setters the renderer (the launcher) fills it through. A region is 8 x 4 x 8 sections; region
   coordinates are section coordinates shifted right by 3, 2 and 3. */
package me.jellysquid.mods.sodium.client.render.chunk.region;

import java.util.IdentityHashMap;
import java.util.Map;

import me.jellysquid.mods.sodium.client.gl.buffer.GlBuffer;
import me.jellysquid.mods.sodium.client.render.chunk.LocalSectionIndex;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.data.SectionRenderDataStorage;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

public class RenderRegion {
    public static final int REGION_SIZE = 8 * 4 * 8;

    private final int x;
    private final int y;
    private final int z;
    private final RenderSection[] sections = new RenderSection[REGION_SIZE];
    private final Map<TerrainRenderPass, SectionRenderDataStorage> storage = new IdentityHashMap<>();
    private DeviceResources resources;

    public RenderRegion(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** First section coordinate of the region on each axis. */
    public int getChunkX() {
        return x << 3;
    }

    public int getChunkY() {
        return y << 2;
    }

    public int getChunkZ() {
        return z << 3;
    }

    /** First block coordinate of the region on each axis. */
    public int getOriginX() {
        return getChunkX() << 4;
    }

    public int getOriginY() {
        return getChunkY() << 4;
    }

    public int getOriginZ() {
        return getChunkZ() << 4;
    }

    /** The section at a local index (LocalSectionIndex), or null. */
    public RenderSection getSection(int index) {
        return sections[index];
    }

    /** Puts the section at its place in this region; the section must lie inside the region. */
    public void addSection(RenderSection section) {
        if (section.getChunkX() >> 3 != x || section.getChunkY() >> 2 != y || section.getChunkZ() >> 3 != z) {
            throw new IllegalArgumentException("section outside region");
        }
        sections[LocalSectionIndex.pack(section.getChunkX(), section.getChunkY(), section.getChunkZ())] = section;
    }

    /** The pass's draw data, or null when no section of the region has geometry in it. */
    public SectionRenderDataStorage getStorage(TerrainRenderPass pass) {
        return storage.get(pass);
    }

    /** The pass's draw data, created (zeroed) on first use. */
    public SectionRenderDataStorage createStorage(TerrainRenderPass pass) {
        return storage.computeIfAbsent(pass, p -> new SectionRenderDataStorage());
    }

    /** The region's GPU buffers, or null before any geometry was uploaded. */
    public DeviceResources getResources() {
        return resources;
    }

    public void setResources(DeviceResources resources) {
        this.resources = resources;
    }

    /** The GPU buffers holding the region's vertices and sorted indices. */
    public static class DeviceResources {
        private final GlBuffer vertexBuffer;
        private final GlBuffer indexBuffer;

        public DeviceResources(GlBuffer vertexBuffer, GlBuffer indexBuffer) {
            this.vertexBuffer = vertexBuffer;
            this.indexBuffer = indexBuffer;
        }

        public GlBuffer getVertexBuffer() {
            return vertexBuffer;
        }

        public GlBuffer getIndexBuffer() {
            return indexBuffer;
        }
    }
}
