/* Stand-in for Minecraft 1.20.1's ChestBlock (stubs/): a chest, drawn by its block entity's renderer rather than
   as a block model (as the game draws it), so placing one gives the chunk a ChestBlockEntity. */
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlock extends Block implements EntityBlock {
    public ChestBlock(Properties properties) {
        super(properties);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return BlockEntityType.f_58918_.m_155264_(pos, state);
    }
}
