/* Stand-in for Embeddium's (Sodium 0.5 API) SodiumWorldRenderer (stubs/): only the members the mod calls,
   and the renderSectionManager field it reads by reflection. */
package me.jellysquid.mods.sodium.client.render;

import me.jellysquid.mods.sodium.client.render.chunk.RenderSectionManager;

public class SodiumWorldRenderer {
    /** The renderer of the current level; null while no level is rendered. */
    private static SodiumWorldRenderer instance;

    private final RenderSectionManager renderSectionManager;

    /** Becomes the current renderer. */
    public SodiumWorldRenderer(RenderSectionManager renderSectionManager) {
        this.renderSectionManager = renderSectionManager;
        instance = this;
    }

    public static SodiumWorldRenderer instanceNullable() {
        return instance;
    }
}
