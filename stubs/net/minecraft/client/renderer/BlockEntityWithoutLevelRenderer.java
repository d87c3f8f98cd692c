/* Stand-in for Minecraft 1.20.1's BlockEntityWithoutLevelRenderer (stubs/): draws an item whose model is drawn in
   code, as a mod's item renderer extends it. The game's own such items (chests, shields) are not rebuilt. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class BlockEntityWithoutLevelRenderer {
    /** renderByItem: the item into the buffers given, at the pose stack's place. */
    public void m_108829_(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack,
                          MultiBufferSource buffers, int packedLight, int packedOverlay) {
    }
}
