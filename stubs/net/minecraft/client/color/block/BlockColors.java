/* Stand-in for Minecraft 1.20.1's BlockColors (stubs/): tint providers by block, filled by the launcher. */
package net.minecraft.client.color.block;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class BlockColors {
    public final Map<Block, BlockColor> providers = new IdentityHashMap<>();

    /** getColor: the block's tint, or -1 for a block without a provider. */
    public int m_92577_(BlockState state, @Nullable BlockAndTintGetter level, @Nullable BlockPos pos, int tintIndex) {
        BlockColor provider = providers.get(state.m_60734_());
        return provider == null ? -1 : provider.m_92566_(state, level, pos, tintIndex);
    }
}
