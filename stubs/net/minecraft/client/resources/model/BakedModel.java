/* Stand-in for Minecraft 1.20.1's BakedModel with Forge's model extensions (stubs/): only the members the mod calls.
   A model is whatever the launcher bakes; it answers these itself. */
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.ChunkRenderTypeSet;
import net.minecraftforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

public interface BakedModel {
    /** The quads on one side (null: the unculled ones) in one render type (null: all of them). */
    List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random,
                             ModelData data, @Nullable RenderType renderType);

    /** The render types the state's quads use. */
    ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data);

    TextureAtlasSprite getParticleIcon(ModelData data);

    /** The model data at a position; a model without any keeps the data it is given. */
    default ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData modelData) {
        return modelData;
    }
}
