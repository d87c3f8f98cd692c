/*
 * Reads private fields of the chunk renderer through reflection, exposing the section manager, its
 * region manager, the chunk vertex type and the rebuild task queues. The fields are looked up once
 * when the class initializes, so a missing field makes class initialization fail instead of each
 * call failing. sectionManager comes first: the other getters take its result.
 */
package com.dorvovo.shaderscompanion.client;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Map;

import me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer;
import me.jellysquid.mods.sodium.client.render.chunk.ChunkRenderer;
import me.jellysquid.mods.sodium.client.render.chunk.ChunkUpdateType;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSectionManager;
import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegionManager;
import me.jellysquid.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType;

final class SodiumAccess {

    private static final Field RENDER_SECTION_MANAGER = field(SodiumWorldRenderer.class, "renderSectionManager");
    private static final Field REGIONS = field(RenderSectionManager.class, "regions");
    private static final Field CHUNK_RENDERER = field(RenderSectionManager.class, "chunkRenderer");
    private static final Field REBUILD_LISTS = field(RenderSectionManager.class, "rebuildLists");

    private SodiumAccess() {}

    /**
     * Any lookup or access failure, runtime ones included, becomes an IllegalStateException that
     * names the owner class and the field.
     */
    private static Field field(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalStateException("Embeddium field " + owner.getSimpleName() + "." + name + " not found", e);
        }
    }

    static RenderSectionManager sectionManager(SodiumWorldRenderer renderer) throws IllegalAccessException {
        return (RenderSectionManager) RENDER_SECTION_MANAGER.get(renderer);
    }

    static RenderRegionManager regions(RenderSectionManager sections) throws IllegalAccessException {
        return (RenderRegionManager) REGIONS.get(sections);
    }

    static ChunkVertexType vertexType(RenderSectionManager sections) throws IllegalAccessException {
        return ((ChunkRenderer) CHUNK_RENDERER.get(sections)).getVertexType();
    }

    static Map<ChunkUpdateType, ArrayDeque<RenderSection>> taskLists(RenderSectionManager sections)
            throws IllegalAccessException {
        // The cast is unchecked; the map's generic types are not verified at runtime.
        return (Map<ChunkUpdateType, ArrayDeque<RenderSection>>) REBUILD_LISTS.get(sections);
    }
}
