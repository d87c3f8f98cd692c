/* Stand-in for TaCZ's StaticGunRenderResult (stubs/): only the member the mod reads (by reflection). */
package com.tacz.guns.client.renderer.item;

public enum StaticGunRenderResult {
    /** The static mesh path cannot draw this gun; the caller falls back to the regular model. */
    UNSUPPORTED
}
