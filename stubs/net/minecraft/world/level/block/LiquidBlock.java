/* Stand-in for Minecraft 1.20.1's LiquidBlock (stubs/): a block holding a fluid; level 0 is a source, 1-7 flowing, 8-15 falling. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class LiquidBlock extends Block {
    private final FlowingFluid fluid;

    public LiquidBlock(FlowingFluid fluid, Properties properties) {
        // The stub adds noCollission itself for every liquid, whereas the game's LiquidBlock
        // leaves that to the properties it is given.
        super(properties.noCollission());
        this.fluid = fluid;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.LEVEL);
    }

    @Override
    public FluidState getFluidState(BlockState state) {
        int level = state.m_61143_(BlockStateProperties.LEVEL);
        if (level == 0) {
            return fluid.m_76145_();
        }
        return ((FlowingFluid) fluid.m_5615_()).state(level >= 8 ? 8 : 8 - level, level >= 8);
    }

    @Override
    public VoxelShape getShape(BlockState state) {
        return Shapes.empty();
    }

    /** Drawn by the fluid renderer, not as a block model. */
    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }
}
