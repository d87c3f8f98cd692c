/*
 * Implements ClientPlatform on Forge's model API, where quads and render types can depend on
 * per-position model data. Every position-aware query goes through data, which fetches that data
 * when both level and position are known and otherwise uses ModelData.EMPTY, so callers without a
 * world context still get quads.
 */
package com.dorvovo.shaderscompanion.forge;

import com.dorvovo.shaderscompanion.platform.ClientPlatform;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

/** Wraps Forge's extended quad API (model data attachments) behind the plain Platform view. */
public final class ForgeClientPlatform implements ClientPlatform {

    /**
     * Returns EMPTY for a null level or pos, and also when getModelData throws a RuntimeException,
     * so one bad model yields its default quads instead of aborting the caller.
     */
    private static ModelData data(BakedModel model, BlockState state,
                                  @Nullable BlockAndTintGetter level, @Nullable BlockPos pos) {
        if (level == null || pos == null) return ModelData.EMPTY;
        try {
            return model.getModelData(level, pos, state, ModelData.EMPTY);
        } catch (RuntimeException ignored) {
            // a model failing to supply data costs only the data
            return ModelData.EMPTY;
        }
    }

    @Override
    public List<BakedQuad> blockQuads(BakedModel model, BlockState state, @Nullable Direction face,
                                      RandomSource random, @Nullable BlockAndTintGetter level,
                                      @Nullable BlockPos pos, @Nullable RenderType layer) {
        // face and layer are handed to Forge unchanged, nulls included.
        return model.getQuads(state, face, random, data(model, state, level, pos), layer);
    }

    @Override
    public List<RenderType> blockRenderTypes(BakedModel model, BlockState state,
                                             RandomSource random, @Nullable BlockAndTintGetter level,
                                             @Nullable BlockPos pos) {
        var source = model.getRenderTypes(state, random, data(model, state, level, pos));
        // Copies the render types into a fresh ArrayList sized for two, so the caller gets its own
        // list to change without touching the model's set.
        List<RenderType> out = new ArrayList<>(2);
        for (RenderType t : source) out.add(t);
        return out;
    }

    @Override
    public TextureAtlasSprite particleIcon(BakedModel model) {
        // No world context is available here, so the sprite is always taken with EMPTY data.
        return model.getParticleIcon(ModelData.EMPTY);
    }

    @Override
    public int lightEmission(BlockState state, BlockGetter level, BlockPos pos) {
        // Uses the position-aware getLightEmission, so a block's light can vary with level and
        // position.
        return state.getLightEmission(level, pos);
    }
}
