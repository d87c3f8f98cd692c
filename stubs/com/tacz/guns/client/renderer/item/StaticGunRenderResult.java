/* Stand-in for TaCZ's StaticGunRenderResult (stubs/): what ExternalGunItemVboRenderer.tryRender answers; the mod
   reads UNSUPPORTED (by reflection). */
package com.tacz.guns.client.renderer.item;

public enum StaticGunRenderResult {
    /** Drawn from the gun's static mesh, straight from its vertex buffer object. */
    RENDERED,
    /** The static mesh path cannot draw this gun; the caller falls back to the regular model. */
    UNSUPPORTED
}
