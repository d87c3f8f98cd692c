/* Stand-in for Embeddium's (Sodium 0.5 API) RenderSection (stubs/): only the members the mod calls.
   One 16^3 section known to the renderer: its position, pending rebuild, running build and block
   entities, kept as plain fields that the renderer (the launcher) sets. */
package me.jellysquid.mods.sodium.client.render.chunk;

import me.jellysquid.mods.sodium.client.render.chunk.compile.ChunkBuilderMeshingTask;
import me.jellysquid.mods.sodium.client.util.task.CancellationToken;

import net.minecraft.world.level.block.entity.BlockEntity;

public class RenderSection {
    private final int chunkX;
    private final int chunkY;
    private final int chunkZ;
    private boolean disposed;
    private ChunkUpdateType pendingUpdate;
    private CancellationToken buildCancellationToken;
    private BlockEntity[] culledBlockEntities;
    private BlockEntity[] globalBlockEntities;
    private ChunkBuilderMeshingTask.Output mesh;

    public RenderSection(int chunkX, int chunkY, int chunkZ) {
        this.chunkX = chunkX;
        this.chunkY = chunkY;
        this.chunkZ = chunkZ;
    }

    public int getChunkX() {
        return chunkX;
    }

    public int getChunkY() {
        return chunkY;
    }

    public int getChunkZ() {
        return chunkZ;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void delete() {
        disposed = true;
    }

    /** Null when no rebuild is pending. */
    public ChunkUpdateType getPendingUpdate() {
        return pendingUpdate;
    }

    public void setPendingUpdate(ChunkUpdateType pendingUpdate) {
        this.pendingUpdate = pendingUpdate;
    }

    /** Non-null while a build of this section is running. */
    public CancellationToken getBuildCancellationToken() {
        return buildCancellationToken;
    }

    /** Block entities drawn only when the section is visible; null when there are none. */
    public BlockEntity[] getCulledBlockEntities() {
        return culledBlockEntities;
    }

    /** Block entities drawn whatever the section's visibility; null when there are none. */
    public BlockEntity[] getGlobalBlockEntities() {
        return globalBlockEntities;
    }

    /** Set from a finished build. */
    public void setBlockEntities(BlockEntity[] culled, BlockEntity[] global) {
        this.culledBlockEntities = culled;
        this.globalBlockEntities = global;
    }

    /** The last build's geometry, or null before the first build. */
    public ChunkBuilderMeshingTask.Output getMesh() {
        return mesh;
    }

    public void setMesh(ChunkBuilderMeshingTask.Output mesh) {
        this.mesh = mesh;
    }
}
