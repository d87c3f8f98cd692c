/*
 * Declares the client-only calls whose results depend on the mod loader: a block model's quads and
 * render types for a state, a model's particle sprite, and the light a block emits at a position.
 * Callers go through the single INSTANCE, which Platform.load finds when the interface is first
 * initialized.
 */
package com.dorvovo.shaderscompanion.platform;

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

import org.jetbrains.annotations.Nullable;

/** Loader-specific calls used only on the client. */
public interface ClientPlatform {

    /**
     * Resolved by Platform.load at interface initialization; if no implementation is found, that
     * load throws and the interface can't be initialized.
     */
    ClientPlatform INSTANCE = Platform.load(ClientPlatform.class);

    /** A state's quads for one side and render type, as its loader renders them. */
    List<BakedQuad> blockQuads(BakedModel model, BlockState state, @Nullable Direction side,
                               RandomSource random, @Nullable BlockAndTintGetter level,
                               @Nullable BlockPos pos, @Nullable RenderType renderType);

    /** The render types a state's quads use. */
    List<RenderType> blockRenderTypes(BakedModel model, BlockState state, RandomSource random,
                                      @Nullable BlockAndTintGetter level, @Nullable BlockPos pos);

    /** The model's particle sprite. */
    TextureAtlasSprite particleIcon(BakedModel model);

    /** The light the block emits at a position. */
    int lightEmission(BlockState state, BlockGetter level, BlockPos pos);
}
