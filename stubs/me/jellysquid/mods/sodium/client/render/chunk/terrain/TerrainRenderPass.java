/* Stand-in for Embeddium's (Sodium 0.5 API) TerrainRenderPass (stubs/): only the members the mod calls. */
package me.jellysquid.mods.sodium.client.render.chunk.terrain;

public class TerrainRenderPass {
    private final boolean sorted;

    /** sorted: the pass draws with per-region sorted index buffers (translucency). */
    public TerrainRenderPass(boolean sorted) {
        this.sorted = sorted;
    }

    public boolean isSorted() {
        return sorted;
    }
}
