/* Stand-in for Minecraft 1.20.1's WaterFluid (stubs/): the still and flowing water. */
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.fluids.FluidType;

public final class WaterFluid extends FlowingFluid {
    WaterFluid(boolean source) {
        super(source);
    }

    @Override
    public Fluid m_5613_() {
        return Fluids.WATER;
    }

    @Override
    public Fluid m_5615_() {
        return Fluids.FLOWING_WATER;
    }

    @Override
    public FluidType getFluidType() {
        return ForgeMod.WATER_TYPE.get();
    }

    /** The block's level: 0 for a source, 8 for falling, otherwise 8 minus the amount. */
    @Override
    protected BlockState createLegacyBlock(FluidState state) {
        int level = state.isSource() ? 0 : state.isFalling() ? 8 : 8 - state.getAmount();
        return Blocks.f_49990_.m_49966_().m_61124_(BlockStateProperties.LEVEL, level);
    }
}
