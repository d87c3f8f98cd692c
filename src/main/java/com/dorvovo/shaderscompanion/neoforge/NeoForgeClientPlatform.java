/*
 * Supplies NeoForge-specific model and lighting queries to shared code through ClientPlatform,
 * preferring level-aware calls and falling back to context-free ones.
 */
package com.dorvovo.shaderscompanion.neoforge;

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

public final class NeoForgeClientPlatform implements ClientPlatform {

    /**
     * Only parts appended by this call are ever removed, so entries already in out survive a
     * failure; for example, if out held 3 parts and the model added 2 before throwing, subList(3,
     * 5) is cleared and out holds 3 again.
     */
    @Override
    public void collectParts(BlockStateModel model, BlockState state, RandomSource random,
            @Nullable BlockAndTintGetter level, @Nullable BlockPos pos, List<BlockStateModelPart> out) {
        if (level != null && pos != null) {
            int mark = out.size();
            try {
                model.collectParts(level, pos, state, random, out);
                return;
            } catch (RuntimeException ignored) {
                // Roll back any partial output and retry without level context.
                out.subList(mark, out.size()).clear();
            }
        }
        // Reached when level or pos is null, or when the level-aware call threw.
        model.collectParts(random, out);
    }

    @Override
    public int lightEmission(BlockState state, BlockGetter level, BlockPos pos) {
        // Uses the position-aware emission query, so the result may depend on level and pos, not
        // only on the state.
        return state.getLightEmission(level, pos);
    }
}
