/*
 * Fabric's implementation of the client-side block-model hooks, where both answers come from the
 * model or the block state alone.
 */
package com.dorvovo.shaderscompanion.fabric;

import com.dorvovo.shaderscompanion.platform.ClientPlatform;

import java.util.List;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class FabricClientPlatform implements ClientPlatform {

    /**
     * The state argument is ignored as well, so the parts appended to out depend only on the model
     * and the random source.
     */
    @Override
    public void collectParts(BlockStateModel model, BlockState state, RandomSource random,
                             @Nullable BlockAndTintGetter level, @Nullable BlockPos pos,
                             List<BlockStateModelPart> out) {
        // Level and position are not used here.
        model.collectParts(random, out);
    }

    /**
     * Reads the state's own emission value. Level and pos go unused, so emission can't vary with
     * position here.
     */
    @Override
    public int lightEmission(BlockState state, BlockGetter level, BlockPos pos) {
        return state.getLightEmission();
    }
}
