/* Stand-in for Minecraft 1.20.1's TrapDoorBlock (stubs/): a 3-pixel slab at the bottom or top, or upright when open. */
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class TrapDoorBlock extends Block {
    /** HALF */
    public static final EnumProperty<Half> f_57515_ = BlockStateProperties.HALF;
    private static final double THICK = 3.0 / 16.0;

    public TrapDoorBlock(Properties properties) {
        // Unlike the game's constructor, this one takes no BlockSetType and adds noOcclusion
        // itself, which the game leaves to the given properties.
        super(properties.noOcclusion());
        registerDefaultState(m_49966_().m_61124_(BlockStateProperties.f_61446_, false)
                .m_61124_(BlockStateProperties.POWERED, false).m_61124_(f_57515_, Half.BOTTOM));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The game's trapdoor also has a WATERLOGGED property; these states do not.
        builder.add(BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.f_61446_, f_57515_,
                BlockStateProperties.POWERED);
    }

    @Override
    public VoxelShape getShape(BlockState state) {
        if (state.m_61143_(BlockStateProperties.f_61446_)) {
            return slab(state.m_61143_(BlockStateProperties.HORIZONTAL_FACING).m_122424_());
        }
        return slab(state.m_61143_(f_57515_) == Half.TOP ? Direction.UP : Direction.DOWN);
    }

    /** A 3-pixel slab against the given side of the block. */
    static VoxelShape slab(Direction side) {
        return switch (side) {
            case DOWN -> Shapes.box(0, 0, 0, 1, THICK, 1);
            case UP -> Shapes.box(0, 1 - THICK, 0, 1, 1, 1);
            case NORTH -> Shapes.box(0, 0, 0, 1, 1, THICK);
            case SOUTH -> Shapes.box(0, 0, 1 - THICK, 1, 1, 1);
            case WEST -> Shapes.box(0, 0, 0, THICK, 1, 1);
            case EAST -> Shapes.box(1 - THICK, 0, 0, 1, 1, 1);
        };
    }
}
