/* Stand-in for Minecraft 1.20.1's ModelManager (stubs/): holds the baked block models. apply is the method the mod's
   mixin hooks at its end; the launcher calls it with what it baked. */
package net.minecraft.client.resources.model;

import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;

public class ModelManager {
    private Map<BlockState, BakedModel> modelsByState = Map.of();
    private BakedModel missingModel;

    /** Installs freshly baked models: one per block state, and the model for states without one. */
    public void apply(Map<BlockState, BakedModel> modelsByState, BakedModel missingModel) {
        this.modelsByState = Map.copyOf(modelsByState);
        this.missingModel = missingModel;
    }

    public BakedModel getBlockModel(BlockState state) {
        return modelsByState.getOrDefault(state, missingModel);
    }
}
