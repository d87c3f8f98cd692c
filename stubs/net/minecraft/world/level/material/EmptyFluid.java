/* Stand-in for Minecraft 1.20.1's EmptyFluid (stubs/): no fluid. */
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.fluids.FluidType;

/**
 * The fluid of every empty state: one shared state with amount 0, never a source, held by air.
 */
public final class EmptyFluid extends Fluid {
    private final FluidState state = new FluidState(this, 0, false);

    @Override
    public FluidState m_76145_() {
        return state;
    }

    @Override
    public boolean m_7444_(FluidState state) {
        return false;
    }

    @Override
    public FluidType getFluidType() {
        return ForgeMod.EMPTY_TYPE.get();
    }

    @Override
    protected BlockState createLegacyBlock(FluidState state) {
        return Blocks.f_50016_.m_49966_();
    }
}
