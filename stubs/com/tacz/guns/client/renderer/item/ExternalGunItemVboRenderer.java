/* Stand-in for TaCZ's ExternalGunItemVboRenderer (stubs/): the tryRender method the mod's TaczGunVboMixin hooks.
   The static gun mesh path is not rebuilt here, so every gun falls back (UNSUPPORTED). */
package com.tacz.guns.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class ExternalGunItemVboRenderer {
    private ExternalGunItemVboRenderer() {}

    public static StaticGunRenderResult tryRender(ItemStack stack, ItemDisplayContext displayContext, boolean isGui,
                                                  PoseStack poseStack, MultiBufferSource bufferSource, int light,
                                                  int overlay) {
        return StaticGunRenderResult.UNSUPPORTED;
    }
}
