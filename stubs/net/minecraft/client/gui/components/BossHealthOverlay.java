/* Stand-in for Minecraft 1.20.1's BossHealthOverlay (stubs/): only the world-fog flag the mod reads. */
package net.minecraft.client.gui.components;

public class BossHealthOverlay {
    /** True while a shown boss bar asks for world fog; the launcher sets it from its boss events. */
    public boolean createWorldFog;

    /** shouldCreateWorldFog. */
    public boolean m_93715_() {
        return createWorldFog;
    }
}
