/* Stand-in for Minecraft 1.20.1's BlockRenderDispatcher (stubs/): only the model lookup the mod calls. */
package net.minecraft.client.renderer.block;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    private final ModelManager models;

    public BlockRenderDispatcher(ModelManager models) {
        this.models = models;
    }

    /** getBlockModel. */
    public BakedModel m_110910_(BlockState state) {
        return models.getBlockModel(state);
    }
}
