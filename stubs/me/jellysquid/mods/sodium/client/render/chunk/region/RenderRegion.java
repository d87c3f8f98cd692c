/* Stand-in for Embeddium's (Sodium 0.5 API) RenderRegion (stubs/): only the members the mod calls, plus
   the setters the renderer (the launcher) fills it through. A region is 8 x 4 x 8 sections; region
   coordinates are section coordinates shifted right by 3, 2 and 3. */
package me.jellysquid.mods.sodium.client.render.chunk.region;

import java.nio.ByteBuffer;
import java.util.IdentityHashMap;
import java.util.Map;

import me.jellysquid.mods.sodium.client.gl.buffer.GlBuffer;
import me.jellysquid.mods.sodium.client.render.chunk.LocalSectionIndex;
import me.jellysquid.mods.sodium.client.model.quad.properties.ModelQuadFacing;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.compile.ChunkBuilderMeshingTask;
import me.jellysquid.mods.sodium.client.render.chunk.data.SectionRenderDataStorage;
import me.jellysquid.mods.sodium.client.render.chunk.data.SectionRenderDataUnsafe;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

import org.lwjgl.opengl.GL15C;
import org.lwjgl.system.MemoryUtil;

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

    /** Takes the section out of this region (its chunk was unloaded). */
    public void removeSection(RenderSection section) {
        int index = LocalSectionIndex.pack(section.getChunkX(), section.getChunkY(), section.getChunkZ());
        if (sections[index] == section) {
            sections[index] = null;
        }
    }

    public boolean isEmpty() {
        for (RenderSection section : sections) {
            if (section != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uploads the meshes of all the region's sections: their vertices one after the other in the vertex
     * buffer, each pass's draw data pointing at them, and for the sorted (translucent) pass the quads' indices,
     * relative to each facing's first vertex, in the index buffer. Needs a current GL context.
     */
    public void upload() {
        int vertexBytes = 0;
        int indexBytes = 0;
        for (RenderSection section : sections) {
            ChunkBuilderMeshingTask.Output mesh = section == null ? null : section.getMesh();
            if (mesh == null) {
                continue;
            }
            for (int p = 0; p < mesh.passes.size(); p++) {
                for (ByteBuffer facing : mesh.vertices.get(p)) {
                    int bytes = facing == null ? 0 : facing.position();
                    vertexBytes += bytes;
                    if (mesh.passes.get(p).isSorted()) {
                        indexBytes += bytes / ChunkBuilderMeshingTask.STRIDE / 4 * 6 * 4;
                    }
                }
            }
        }
        for (SectionRenderDataStorage data : storage.values()) {
            data.delete();
        }
        storage.clear();
        if (resources == null) {
            resources = new DeviceResources(new GlBuffer(), new GlBuffer());
        }
        ByteBuffer vertices = MemoryUtil.memAlloc(Math.max(1, vertexBytes));
        ByteBuffer indices = MemoryUtil.memAlloc(Math.max(4, indexBytes));
        try {
            for (int index = 0; index < REGION_SIZE; index++) {
                ChunkBuilderMeshingTask.Output mesh = sections[index] == null ? null : sections[index].getMesh();
                if (mesh == null) {
                    continue;
                }
                for (int p = 0; p < mesh.passes.size(); p++) {
                    TerrainRenderPass pass = mesh.passes.get(p);
                    long record = createStorage(pass).getDataPointer(index);
                    ByteBuffer[] facings = mesh.vertices.get(p);
                    for (int facing = 0; facing < ModelQuadFacing.COUNT; facing++) {
                        ByteBuffer data = facings[facing];
                        int count = data == null ? 0 : data.position() / ChunkBuilderMeshingTask.STRIDE;
                        if (count == 0) {
                            continue;
                        }
                        int firstVertex = vertices.position() / ChunkBuilderMeshingTask.STRIDE;
                        int indexOffset = indices.position();
                        vertices.put(data.duplicate().flip());
                        if (pass.isSorted()) {
                            for (int quad = 0; quad < count / 4; quad++) {
                                int v = quad * 4;
                                indices.putInt(v).putInt(v + 1).putInt(v + 2).putInt(v + 2).putInt(v + 3).putInt(v);
                            }
                        }
                        SectionRenderDataUnsafe.setFacing(record, facing, firstVertex, count / 4 * 6, indexOffset);
                    }
                }
            }
            vertices.flip();
            indices.flip();
            GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, resources.getVertexBuffer().handle());
            GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, vertices, GL15C.GL_STATIC_DRAW);
            GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, resources.getIndexBuffer().handle());
            GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, indices, GL15C.GL_STATIC_DRAW);
            GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, 0);
        } finally {
            MemoryUtil.memFree(vertices);
            MemoryUtil.memFree(indices);
        }
    }

    /** Frees the draw data and the GPU buffers (the region was dropped). */
    public void delete() {
        for (SectionRenderDataStorage data : storage.values()) {
            data.delete();
        }
        storage.clear();
        if (resources != null) {
            resources.getVertexBuffer().delete();
            resources.getIndexBuffer().delete();
            resources = null;
        }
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
