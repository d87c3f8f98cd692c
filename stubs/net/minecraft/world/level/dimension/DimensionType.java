/* Stand-in for Minecraft 1.20.1's DimensionType (stubs/): a dimension's fixed traits. */
package net.minecraft.world.level.dimension;

import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * @param f_223549_ hasSkyLight
 * @param f_63856_ hasCeiling
 * @param minY the lowest block y (a multiple of 16)
 * @param height the number of block layers (a multiple of 16)
 */
public record DimensionType(boolean f_223549_, boolean f_63856_, int minY, int height) {
    /** getStorageFolder: where a dimension's files live under the world folder. */
    public static Path m_196975_(ResourceKey<Level> dimension, Path worldFolder) {
        ResourceLocation id = dimension.m_135782_();
        if (id.equals(new ResourceLocation("minecraft", "overworld"))) {
            return worldFolder;
        }
        if (id.equals(new ResourceLocation("minecraft", "the_end"))) {
            return worldFolder.resolve("DIM1");
        }
        if (id.equals(new ResourceLocation("minecraft", "the_nether"))) {
            return worldFolder.resolve("DIM-1");
        }
        return worldFolder.resolve("dimensions").resolve(id.m_135827_()).resolve(id.m_135815_());
    }
}
