/* Stand-in for Minecraft 1.20.1's LavaFluid (stubs/): the still and flowing lava. */
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.fluids.FluidType;

public final class LavaFluid extends FlowingFluid {
    LavaFluid(boolean source) {
        super(source);
    }

    @Override
    public Fluid m_5613_() {
        return Fluids.LAVA;
    }

    @Override
    public Fluid m_5615_() {
        return Fluids.FLOWING_LAVA;
    }

    @Override
    public FluidType getFluidType() {
        return ForgeMod.LAVA_TYPE.get();
    }

    /** The block's level: 0 for a source, 8 for falling, otherwise 8 minus the amount. */
    @Override
    protected BlockState createLegacyBlock(FluidState state) {
        int level = state.isSource() ? 0 : state.isFalling() ? 8 : 8 - state.getAmount();
        return Blocks.LAVA.m_49966_().m_61124_(BlockStateProperties.LEVEL, level);
    }
}
