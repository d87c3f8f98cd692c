/* Stand-in for Minecraft 1.20.1's BlockAndTintGetter (stubs/): only the members the mod calls. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.lighting.LevelLightEngine;

public interface BlockAndTintGetter extends BlockGetter {
    /** getShade(direction, shade) */
    float m_7717_(Direction direction, boolean shade);

    /** getLightEngine */
    LevelLightEngine m_5518_();

    /** getBlockTint(pos, resolver) */
    int m_6171_(BlockPos pos, ColorResolver resolver);
}
