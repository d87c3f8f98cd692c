/* Stand-in for Embeddium's (Sodium 0.5 API) RenderSectionManager (stubs/): the fields the mod reads by
   reflection (regions, chunkRenderer, rebuildLists), and the section bookkeeping that fills them. A loaded
   chunk's sections wait for their first build (INITIAL_BUILD), a changed one for a rebuild (REBUILD); each
   frame the waiting sections in the camera's view within the render distance join the rebuild queues, as
   Sodium's visibility search adds them, and the queues are built (on this thread, within a time budget)
   and uploaded to their regions. */
package me.jellysquid.mods.sodium.client.render.chunk;

import it.unimi.dsi.fastutil.longs.Long2ReferenceOpenHashMap;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import me.jellysquid.mods.sodium.client.render.chunk.compile.ChunkBuilderMeshingTask;
import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegion;
import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegionManager;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

public class RenderSectionManager {
    /** Time a frame may spend building sections. */
    private static final long BUILD_BUDGET_NANOS = 50_000_000L;

    private final RenderRegionManager regions;
    private final ChunkRenderer chunkRenderer;
    /** The sections waiting for a background build, one queue per kind of update. */
    private final Map<ChunkUpdateType, ArrayDeque<RenderSection>> rebuildLists = new EnumMap<>(ChunkUpdateType.class);
    private final Long2ReferenceOpenHashMap<RenderSection> sections = new Long2ReferenceOpenHashMap<>();
    private final ClientLevel world;
    private final ChunkBuilderMeshingTask builder;

    public RenderSectionManager(RenderRegionManager regions, ChunkRenderer chunkRenderer, ClientLevel world) {
        this.regions = regions;
        this.chunkRenderer = chunkRenderer;
        this.world = world;
        this.builder = new ChunkBuilderMeshingTask(world);
        for (ChunkUpdateType type : ChunkUpdateType.values()) {
            rebuildLists.put(type, new ArrayDeque<>());
        }
    }

    /** A chunk column arrived: its sections wait for their first build. */
    public void onChunkAdded(int x, int z) {
        for (int y = world.m_151560_(); y < world.m_151561_(); y++) {
            long key = SectionPos.m_123209_(x, y, z);
            if (!sections.containsKey(key)) {
                RenderSection section = new RenderSection(x, y, z);
                section.setPendingUpdate(ChunkUpdateType.INITIAL_BUILD);
                sections.put(key, section);
                regions.createForChunk(x, y, z).addSection(section);
            }
        }
        // The neighbours' edge faces may now be hidden.
        scheduleRebuild(x - 1, z);
        scheduleRebuild(x + 1, z);
        scheduleRebuild(x, z - 1);
        scheduleRebuild(x, z + 1);
    }

    private void scheduleRebuild(int x, int z) {
        for (int y = world.m_151560_(); y < world.m_151561_(); y++) {
            scheduleRebuild(x, y, z);
        }
    }

    public void onChunkRemoved(int x, int z) {
        Set<RenderRegion> changed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (int y = world.m_151560_(); y < world.m_151561_(); y++) {
            RenderSection section = sections.remove(SectionPos.m_123209_(x, y, z));
            if (section == null) {
                continue;
            }
            section.delete();
            for (ArrayDeque<RenderSection> queue : rebuildLists.values()) {
                queue.remove(section);
            }
            RenderRegion region = regions.createForChunk(x, y, z);
            region.removeSection(section);
            if (region.isEmpty()) {
                regions.remove(region);
                region.delete();
                changed.remove(region);
            } else {
                changed.add(region);
            }
        }
        for (RenderRegion region : changed) {
            region.upload();
        }
    }

    public void scheduleRebuildAll() {
        for (RenderSection section : sections.values()) {
            if (section.getPendingUpdate() == null) {
                section.setPendingUpdate(ChunkUpdateType.REBUILD);
            }
        }
    }

    /** The section's blocks changed: it waits for a rebuild (a section never built keeps its first build). */
    public void scheduleRebuild(int x, int y, int z) {
        RenderSection section = sections.get(SectionPos.m_123209_(x, y, z));
        if (section != null && section.getPendingUpdate() == null) {
            section.setPendingUpdate(ChunkUpdateType.REBUILD);
        }
    }

    /**
     * One frame's terrain setup: waiting sections seen from the camera (camera-relative projection-view)
     * within the render distance (in blocks) are queued, then the queues are built and uploaded.
     */
    public void update(double cameraX, double cameraY, double cameraZ, Matrix4f viewProjection, float renderDistance) {
        FrustumIntersection frustum = new FrustumIntersection(viewProjection);
        for (RenderSection section : sections.values()) {
            ChunkUpdateType type = section.getPendingUpdate();
            if (type == null) {
                continue;
            }
            float x = (float) ((section.getChunkX() << 4) - cameraX);
            float y = (float) ((section.getChunkY() << 4) - cameraY);
            float z = (float) ((section.getChunkZ() << 4) - cameraZ);
            float dx = Math.max(0, Math.max(x, -x - 16)), dz = Math.max(0, Math.max(z, -z - 16));
            ArrayDeque<RenderSection> queue = rebuildLists.get(type);
            if (dx * dx + dz * dz <= renderDistance * renderDistance && frustum.testAab(x, y, z, x + 16, y + 16, z + 16)
                    && queue.size() < type.getMaximumQueueSize() && !queue.contains(section)) {
                queue.add(section);
            }
        }
        Set<RenderRegion> changed = Collections.newSetFromMap(new IdentityHashMap<>());
        long start = System.nanoTime();
        for (ChunkUpdateType type : ChunkUpdateType.values()) {
            ArrayDeque<RenderSection> queue = rebuildLists.get(type);
            for (RenderSection section; System.nanoTime() - start < BUILD_BUDGET_NANOS && (section = queue.poll()) != null; ) {
                if (section.isDisposed()) {
                    continue;
                }
                section.setPendingUpdate(null);
                ChunkBuilderMeshingTask.Output mesh = builder.execute(section.getChunkX(), section.getChunkY(),
                        section.getChunkZ());
                section.setMesh(mesh);
                section.setBlockEntities(mesh.blockEntities.isEmpty() ? null
                        : mesh.blockEntities.toArray(new BlockEntity[0]), null);
                changed.add(regions.createForChunk(section.getChunkX(), section.getChunkY(), section.getChunkZ()));
            }
        }
        for (RenderRegion region : changed) {
            region.upload();
        }
    }

    public interface BoxVisitor {
        void accept(float minX, float minY, float minZ, float maxX, float maxY, float maxZ);
    }

    /** Each built section with geometry, as a box relative to (x, y, z). */
    public void forEachSectionBox(double x, double y, double z, BoxVisitor visitor) {
        for (RenderSection section : sections.values()) {
            ChunkBuilderMeshingTask.Output mesh = section.getMesh();
            if (mesh == null || mesh.passes.isEmpty()) {
                continue;
            }
            float minX = (float) ((section.getChunkX() << 4) - x);
            float minY = (float) ((section.getChunkY() << 4) - y);
            float minZ = (float) ((section.getChunkZ() << 4) - z);
            visitor.accept(minX, minY, minZ, minX + 16, minY + 16, minZ + 16);
        }
    }
}
