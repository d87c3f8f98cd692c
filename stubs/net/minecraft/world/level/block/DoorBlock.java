/* Stand-in for Minecraft 1.20.1's DoorBlock (stubs/): a two-block door, a 3-pixel slab that swings on its hinge. */
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.shapes.VoxelShape;

public class DoorBlock extends Block {
    /** FACING: the direction the door faces (the cell in front of it). */
    public static final DirectionProperty f_52726_ = BlockStateProperties.HORIZONTAL_FACING;

    public DoorBlock(Properties properties) {
        super(properties.noOcclusion());
        registerDefaultState(m_49966_().m_61124_(BlockStateProperties.f_61446_, false)
                .m_61124_(BlockStateProperties.POWERED, false)
                .m_61124_(BlockStateProperties.DOOR_HINGE, DoorHingeSide.LEFT)
                .m_61124_(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(f_52726_, BlockStateProperties.f_61446_, BlockStateProperties.DOOR_HINGE,
                BlockStateProperties.POWERED, BlockStateProperties.DOUBLE_BLOCK_HALF);
    }

    /** Closed, the slab lies on the side away from the facing; open, it lies along the hinge side. */
    @Override
    public VoxelShape getShape(BlockState state) {
        Direction facing = state.m_61143_(f_52726_);
        if (!state.m_61143_(BlockStateProperties.f_61446_)) {
            return TrapDoorBlock.slab(facing.m_122424_());
        }
        boolean right = state.m_61143_(BlockStateProperties.DOOR_HINGE) == DoorHingeSide.RIGHT;
        return TrapDoorBlock.slab(right ? clockwise(facing) : clockwise(facing).m_122424_());
    }

    private static Direction clockwise(Direction d) {
        return switch (d) {
            case NORTH -> Direction.EAST;
            case EAST -> Direction.SOUTH;
            case SOUTH -> Direction.WEST;
            default -> Direction.NORTH;
        };
    }
}
