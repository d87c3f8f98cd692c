/* Stand-in for Minecraft 1.20.1's DimensionSpecialEffects (stubs/): only the thick-fog test the mod calls. */
package net.minecraft.client.renderer;

public class DimensionSpecialEffects {
    /** True in dimensions whose fog is thick everywhere, like the Nether. */
    private final boolean foggy;

    public DimensionSpecialEffects(boolean foggy) {
        this.foggy = foggy;
    }

    /** isFoggyAt. */
    public boolean m_5781_(int x, int z) {
        return foggy;
    }
}
