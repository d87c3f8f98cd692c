/* Stand-in for Minecraft 1.20.1's Biome (stubs/): a biome's colours. */
package net.minecraft.world.level.biome;

public class Biome {
    private final int grassColor;
    private final int foliageColor;
    private final int waterColor;

    /** Colours as 0xRRGGBB. */
    public Biome(int grassColor, int foliageColor, int waterColor) {
        this.grassColor = grassColor;
        this.foliageColor = foliageColor;
        this.waterColor = waterColor;
    }

    /** getGrassColor(x, z): the stand-in's biomes have one grass colour everywhere. */
    public int m_47464_(double x, double z) {
        return grassColor;
    }

    /** getFoliageColor */
    public int m_47542_() {
        return foliageColor;
    }

    /** getWaterColor */
    public int m_47560_() {
        return waterColor;
    }
}
