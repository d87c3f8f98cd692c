/* Stand-in for Minecraft 1.20.1's FogRenderer (stubs/): only the fog mode enum the mod names. */
package net.minecraft.client.renderer;

public class FogRenderer {
    private FogRenderer() {
    }

    public enum FogMode {
        FOG_SKY,
        FOG_TERRAIN
    }
}
