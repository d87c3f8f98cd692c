/* Stand-in for Embeddium's (Sodium 0.5 API) SodiumWorldRenderer (stubs/): only the members the mod calls,
   the renderSectionManager field it reads by reflection, and the calls through which the game (the
   launcher and the LevelRenderer stand-in) tells it about chunks, block changes and frames. Its terrain
   is in Oculus's shader vertex format (XHFP), as with a shader pack in use. */
package me.jellysquid.mods.sodium.client.render;

import me.jellysquid.mods.sodium.client.render.chunk.ChunkRenderer;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSectionManager;
import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegionManager;

import net.irisshaders.iris.compat.sodium.impl.vertex_format.terrain_xhfp.XHFPModelVertexType;
import net.minecraft.client.multiplayer.ClientLevel;

import org.joml.Matrix4f;

public class SodiumWorldRenderer {
    /** The renderer of the current level; null while no level is rendered. */
    private static SodiumWorldRenderer instance;

    private final RenderSectionManager renderSectionManager;

    /** Becomes the current renderer, of this level. */
    public SodiumWorldRenderer(ClientLevel world) {
        this.renderSectionManager = new RenderSectionManager(new RenderRegionManager(),
                new ChunkRenderer(new XHFPModelVertexType()), world);
        instance = this;
    }

    public static SodiumWorldRenderer instanceNullable() {
        return instance;
    }

    /** The level was left: no renderer until the next one. */
    public void setWorld(ClientLevel world) {
        if (world == null && instance == this) {
            instance = null;
        }
    }

    public void onChunkAdded(int x, int z) {
        renderSectionManager.onChunkAdded(x, z);
    }

    public void onChunkRemoved(int x, int z) {
        renderSectionManager.onChunkRemoved(x, z);
    }

    /** Every section is built again (the game's allChanged). */
    public void reload() {
        renderSectionManager.scheduleRebuildAll();
    }

    public void scheduleRebuildForChunk(int x, int y, int z) {
        renderSectionManager.scheduleRebuild(x, y, z);
    }

    /** A frame's terrain: builds what the camera sees (viewProjection camera-relative; distance in blocks). */
    public void setupTerrain(double x, double y, double z, Matrix4f viewProjection, float renderDistance) {
        renderSectionManager.update(x, y, z, viewProjection, renderDistance);
    }

    /** Hands each built section with geometry, as a camera-relative box, to a culling pass (the shadow pass). */
    public void forEachSectionBox(double x, double y, double z, RenderSectionManager.BoxVisitor visitor) {
        renderSectionManager.forEachSectionBox(x, y, z, visitor);
    }
}
