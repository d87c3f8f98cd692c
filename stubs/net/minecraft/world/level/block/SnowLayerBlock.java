/* Stand-in for Minecraft 1.20.1's SnowLayerBlock (stubs/): one to eight layers of snow, each 2 pixels high. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SnowLayerBlock extends Block {
    public SnowLayerBlock(Properties properties) {
        super(properties.lightOccludedByShape());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.LAYERS);
    }

    @Override
    public VoxelShape getShape(BlockState state) {
        return Shapes.box(0, 0, 0, 1, state.m_61143_(BlockStateProperties.LAYERS) / 8.0, 1);
    }

    /** One layer less than drawn, so a single layer has no collision. */
    @Override
    public VoxelShape getCollisionShape(BlockState state) {
        int layers = state.m_61143_(BlockStateProperties.LAYERS);
        return layers == 1 ? Shapes.empty() : Shapes.box(0, 0, 0, 1, (layers - 1) / 8.0, 1);
    }
}
