/* Stand-in for Embeddium's (Sodium 0.5 API) DefaultTerrainRenderPasses (stubs/): only the members the mod calls. */
package me.jellysquid.mods.sodium.client.render.chunk.terrain;

public final class DefaultTerrainRenderPasses {
    public static final TerrainRenderPass SOLID = new TerrainRenderPass(false);
    public static final TerrainRenderPass CUTOUT = new TerrainRenderPass(false);
    public static final TerrainRenderPass TRANSLUCENT = new TerrainRenderPass(true);

    private DefaultTerrainRenderPasses() {}
}
